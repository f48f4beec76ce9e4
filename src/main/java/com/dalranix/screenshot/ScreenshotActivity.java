/*
 * Shows a full-screen overlay where the user drags out a rectangle over the screen, can draw on it
 * with a configurable pen, and then asks a background service to capture that rectangle or the
 * whole screen. Touches on the activity create and resize the selection held by word_area. The pen
 * buttons switch to painting, which sizes touchView to the selection and hands it the one shared
 * Paint. Pen colour, width, transparency, blur radius and the emboss/blur/erase mode live in
 * shared preferences and are reapplied to mPaint on resume, after menu choices and when painting
 * starts. Capturing copies any drawing into mTouchBitmap, hides the overlay, starts
 * iScreenshotService and broadcasts the request before finishing.
 */
package com.dalranix.screenshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalranix.core.utils.RUtils;
import com.dalranix.license.UtilCheckIfPayProVersion;

import java.util.HashSet;

/**
 * Implements OnColorChangedListener so that the ColorPickerDialog opened from onColorPickerClick
 * can report the chosen colour back through colorChanged.
 */
public class ScreenshotActivity extends Activity implements ColorPickerDialog.OnColorChangedListener {

	/**
	 * Holds every live instance so finishAll can close them all. Entries are removed by finishAll
	 * and when an instance is destroyed.
	 */
	private static HashSet<ScreenshotActivity> allActs = new HashSet<ScreenshotActivity>();

	/**
	 * Movable layout holding the selection rectangle; its getWordArea gives the position and size
	 * used both for the capture and for placing touchView.
	 */
	MoveAbleLinearLayout word_area;
	private Button bottom_left_btn;
	private View bottom_area;
	/**
	 * Read from the launch intent's "get_content" extra and passed along unchanged in the capture
	 * broadcast.
	 */
	private boolean get_content = false;
	/**
	 * One Paint is shared with touchView once painting starts, because onFingerPaint assigns it to
	 * tv.mPaint. Any later change to its width, alpha, mask filter or xfermode therefore applies
	 * to the next strokes at once.
	 */
	private Paint mPaint;
	private MaskFilter mEmboss;
	/**
	 * Rebuilt in onMoreSetBlurClick whenever a new radius is confirmed, because a BlurMaskFilter's
	 * radius is fixed when it is constructed.
	 */
	private MaskFilter mBlur;
	private View root;
	private SharedPreferences sp;
	private TouchView touchView;
	private ImageButton pen_100;
	private ImageButton pen_85;
	private ImageButton pen_70;
	private ImageButton pen_55;
	private ImageButton pen_40;
	private ImageButton pen_25;
	private ImageButton more_btn;
	private HomeKeyEventBroadCastReceiver receiver;
	private View screenshot_tip;

	/**
	 * The left button's tag picks its action. "take_full_screenp", set in onCreate, captures the
	 * whole screen. After the first touch-up the tag becomes "shot_confirm", so the same button
	 * then captures the selection.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == RUtils.getRID("bottom_left_btn")) {
				String tag = (String) bottom_left_btn.getTag();
				if ("take_full_screenp".equals(tag)) {
					onFullScreenshot();
				} else if ("shot_confirm".equals(tag)) {
					onScreenshot();
				}
			} else if (id == RUtils.getRID("bottom_right_btn")) {
				onCancel();
			}
		}
	};

	/**
	 * Set when a pen is chosen and cleared in onResume; while it is true, touches no longer switch
	 * word_area's background to word_area_n.
	 */
	private boolean isFingerPaint = false;
	/**
	 * The "more" button opens the options menu. Every other button is a pen, whose choice takes
	 * effect only when Version.checkLicenseFunction returns true.
	 */
	private View.OnClickListener onTuyaClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int vid = v.getId();
			if (vid == RUtils.getRID("more")) {
				// Fall back to a plain dialog where PopupMenu is unavailable
				try {
					Class.forName("android.widget.PopupMenu");
					showMorePopupMenu();
				} catch (ClassNotFoundException e) {
					showMoreAlertDialog();
				}
				return;
			}
			if (Version.checkLicenseFunction(ScreenshotActivity.this)) {
				// Clears the previous erase xfermode and mask filter so the mode is rebuilt from
				// the preferences below rather than carried over.
				mPaint.setXfermode(null);
				mPaint.setMaskFilter(null);
				makeAllPenSelected(false);
				word_area.setBackgroundResource(RUtils.getRDrawableID("word_area"));
				isFingerPaint = true;
				onFingerPaint();
				// Stays -1 when the id matches no pen, which skips saving. For example, pen_85
				// sets width 40 and stores 40 as tuya_line_weight.
				int newWeight = -1;
				if (vid == RUtils.getRID("pen_100")) {
					newWeight = 80;
					pen_100.setSelected(true);
				} else if (vid == RUtils.getRID("pen_85")) {
					newWeight = 40;
					pen_85.setSelected(true);
				} else if (vid == RUtils.getRID("pen_70")) {
					newWeight = 20;
					mPaint.setStrokeWidth(20);
					pen_70.setSelected(true);
				} else if (vid == RUtils.getRID("pen_55")) {
					newWeight = 10;
					pen_55.setSelected(true);
				} else if (vid == RUtils.getRID("pen_40")) {
					newWeight = 5;
					pen_40.setSelected(true);
				} else if (vid == RUtils.getRID("pen_25")) {
					newWeight = 3;
					pen_25.setSelected(true);
				}
				if (newWeight > -1) {
					mPaint.setStrokeWidth(newWeight);
					sp.edit().putInt("tuya_line_weight", newWeight).commit();
					// Restores the saved mode. Emboss wins. Erase is kept only if touchView
					// already holds a drawing; otherwise blur is used and the erase flag is
					// cleared. Blur is also the default.
					if (sp.getBoolean("tuya_emboss", false)) {
						onEmboss(true);
					} else if (sp.getBoolean("tuya_erase", false)) {
						if (sp.getBoolean("tuya_blur", false)) {
							onBlur(true);
						}
						if (touchView != null && touchView.isPainted()) {
							onErase(true);
						} else {
							onBlur(true);
							sp.edit().putBoolean("tuya_erase", false).commit();
						}
					} else {
						onBlur(true);
						sp.edit().putBoolean("tuya_erase", false).commit();
					}
				}
			}
		}
	};
	View tuya_area;
	/**
	 * Pixel size of one dip, used in onTouchEvent to turn the 20-dip offset into pixels.
	 */
	float _1dip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(RUtils.getRLayoutID("screen_shot"));
		// Registered in ExitActivity.activitys and allActs; onDestroy removes it from both.
		com.dalranix.core.activity.ExitActivity.activitys.add(this);
		allActs.add(this);
		sp = com.dalranix.core.utils.SharedPreferencesUtils.getMinJieKaiFaPreferences(this);

		root = findViewById(RUtils.getRID("root"));
		word_area = (MoveAbleLinearLayout) findViewById(RUtils.getRID("word_area"));
		word_area.setClickable(true);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		// With no saved colour the pen starts as opaque red.
		mPaint.setColor(sp.getInt("tuya_color", 0xFFFF0000));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(sp.getInt("tuya_line_weight", 20));
		// Light from direction (1,1,1), ambient 0.4, specular 6 and blur radius 3.5.
		mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
		// Radius comes from tuya_blur_value, default 1. The blur dialog keeps the saved value at
		// least 1.
		mBlur = new BlurMaskFilter(sp.getInt("tuya_blur_value", 1), BlurMaskFilter.Blur.NORMAL);

		pen_100 = (ImageButton) findViewById(RUtils.getRID("pen_100"));
		pen_85 = (ImageButton) findViewById(RUtils.getRID("pen_85"));
		pen_70 = (ImageButton) findViewById(RUtils.getRID("pen_70"));
		pen_55 = (ImageButton) findViewById(RUtils.getRID("pen_55"));
		pen_40 = (ImageButton) findViewById(RUtils.getRID("pen_40"));
		pen_25 = (ImageButton) findViewById(RUtils.getRID("pen_25"));
		more_btn = (ImageButton) findViewById(RUtils.getRID("more"));

		more_btn.setOnClickListener(onTuyaClickListener);
		pen_100.setOnClickListener(onTuyaClickListener);
		pen_85.setOnClickListener(onTuyaClickListener);
		pen_70.setOnClickListener(onTuyaClickListener);
		pen_55.setOnClickListener(onTuyaClickListener);
		pen_40.setOnClickListener(onTuyaClickListener);
		pen_25.setOnClickListener(onTuyaClickListener);
		// Marks pen_70 because its width, 20, equals the default tuya_line_weight.
		pen_70.setSelected(true);

		_1dip = com.dalranix.core.utils.ViewUtils.ConvertDimension(getResources(), "1dip");

		bottom_left_btn = (Button) findViewById(RUtils.getRID("bottom_left_btn"));
		// The first press of the left button captures the full screen, until a touch-up retags it.
		bottom_left_btn.setTag("take_full_screenp");
		bottom_left_btn.setOnClickListener(onClickListener);
		Button bottom_right_btn = (Button) findViewById(RUtils.getRID("bottom_right_btn"));
		bottom_right_btn.setOnClickListener(onClickListener);
		bottom_area = findViewById(RUtils.getRID("bottom_area"));

		get_content = getIntent().getBooleanExtra("get_content", false);

		touchView = (TouchView) findViewById(RUtils.getRID("my_view"));

		receiver = new HomeKeyEventBroadCastReceiver(this);
		// ACTION_CLOSE_SYSTEM_DIALOGS is the broadcast the system sends, for example, when the
		// home key is pressed; the receiver is unregistered in onDestroy.
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		UtilCheckIfPayProVersion.check(this);
	}

	/**
	 * Stores the colour, then reapplies the width and the alpha. The alpha must follow setColor
	 * because setColor also replaces the alpha with the colour's own. With tuya_transparent 80 the
	 * alpha is (80/100)*255 = 204.
	 */
	@Override
	public void colorChanged(int color) {
		mPaint.setColor(color);
		sp.edit().putInt("tuya_color", color).commit();
		mPaint.setStrokeWidth(sp.getInt("tuya_line_weight", 30));
		mPaint.setAlpha((int) ((sp.getInt("tuya_transparent", 80) / 100f) * 255));
	}

	/**
	 * Asks for opacity as a percent from 0 to 100 and only saves it and applies it to mPaint on
	 * OK. For example, 50 gives alpha 127.
	 */
	private void onTransparentSelect() {
		final SeekBar seek = new SeekBar(this);
		seek.setMax(100);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Holds the bar at 10 or above, so the lowest alpha reachable here is 25.
				if (progress < 10) {
					seek.setProgress(10);
				}
			}
		});
		seek.setProgress(sp.getInt("tuya_transparent", 80));
		// OK sits on the negative button and cancel on the neutral one. Cancel changes neither the
		// preference nor the paint.
		new AlertDialog.Builder(this).setTitle(getString(RUtils.getRStringID("please_select_transparent")))
				.setView(seek).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						int progress = seek.getProgress();
						sp.edit().putInt("tuya_transparent", progress).commit();
						mPaint.setAlpha((int) ((progress / 100f) * 255));
					}
				}).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

				}).show();
	}

	/**
	 * Fallback list for the "more" options. The clicked position selects the action, in the same
	 * order as the items array.
	 */
	private void showMoreAlertDialog() {
		String[] items = new String[] { getString(RUtils.getRStringID("more_item_select_color")),
				getString(RUtils.getRStringID("more_item_select_transparent")),
				getString(RUtils.getRStringID("more_item_select_line_weight")),
				getString(RUtils.getRStringID("more_item_emboss")), getString(RUtils.getRStringID("more_item_blur")), };
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(getString(RUtils
				.getRStringID("more_item_title")))
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Before each choice, removes any erase xfermode and reapplies the saved
						// width and alpha.
						mPaint.setXfermode(null);
						mPaint.setStrokeWidth(sp.getInt("tuya_line_weight", 20));
						mPaint.setAlpha((int) ((sp.getInt("tuya_transparent", 80) / 100f) * 255));
						switch (which) {
						case 0:
							onColorPickerClick();
							break;
						case 1:
							onTransparentSelect();
							break;
						case 2:
							onSelectLineWeight();
							break;
						case 3:
							onMoreEmbossClick();
							break;
						case 4:
							onMoreSetBlurClick(true);
							break;
						case 5:
							onMoreEraseClick();
							break;
						case 6:
							onMoreMosaicClick();
							break;
						}

					}
				}).create();

		alertDialog.show();
	}

	/**
	 * Asks for a stroke width from 0 to 100 pixels, held at least 1. On OK it saves
	 * tuya_line_weight, sets the width and reapplies the saved alpha.
	 */
	private void onSelectLineWeight() {
		final SeekBar seek = new SeekBar(this);
		seek.setMax(100);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A width of 0 is raised to 1.
				if (progress < 1) {
					seek.setProgress(1);
				}
			}
		});
		seek.setProgress(sp.getInt("tuya_line_weight", 20));
		new AlertDialog.Builder(this).setTitle(getString(RUtils.getRStringID("please_select_line_weight")))
				.setView(seek).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						int progress = seek.getProgress();
						sp.edit().putInt("tuya_line_weight", progress).commit();
						mPaint.setStrokeWidth(progress);
						mPaint.setAlpha((int) ((sp.getInt("tuya_transparent", 80) / 100f) * 255));
					}
				}).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

				}).show();
	}

	/**
	 * Inflates the options menu anchored to the more button and maps item ids to the same actions
	 * as the fallback dialog. Returning true marks the click as handled.
	 */
	private void showMorePopupMenu() {
		PopupMenu popup = new PopupMenu(this, more_btn);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(RUtils.getRMenuID("more_menu_popup_screenshot"), popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Clears the erase xfermode and reapplies the saved width and alpha before the
				// chosen action, as the fallback dialog does.
				mPaint.setXfermode(null);
				mPaint.setStrokeWidth(sp.getInt("tuya_line_weight", 30));
				mPaint.setAlpha((int) ((sp.getInt("tuya_transparent", 80) / 100f) * 255));
				int itemId = item.getItemId();
				if (itemId == RUtils.getRID("color_picker")) {
					onColorPickerClick();
				} else if (itemId == RUtils.getRID("transparent")) {
					onTransparentSelect();
				} else if (itemId == RUtils.getRID("line_weight")) {
					onSelectLineWeight();
				} else if (itemId == RUtils.getRID("emboss")) {
					onMoreEmbossClick();
				} else if (itemId == RUtils.getRID("blur")) {
					onMoreSetBlurClick(true);
				} else if (itemId == RUtils.getRID("erase")) {
					onMoreEraseClick();
				} else if (itemId == RUtils.getRID("mosaic")) {
					onMoreMosaicClick();
				}
				return true;
			}
		});
		popup.show();
	}

	/**
	 * Clears the emboss flag, then reuses the blur dialog with isBlur false so that OK turns erase
	 * on after blur.
	 */
	private void onMoreEraseClick() {
		sp.edit().putBoolean("tuya_emboss", false).commit();
		onMoreSetBlurClick(false);
	}

	private void onMoreMosaicClick() {
		Toast.makeText(this, "onMoreMosaicClick", Toast.LENGTH_LONG).show();
	}

	private void onMoreEmbossClick() {
		onEmboss(true);
	}

	/**
	 * Dialog with a bar from 0 to 80 for the blur radius and a live label. On OK it rebuilds
	 * mBlur, saves the radius and applies blur; with isBlur false it also enables erase.
	 */
	private void onMoreSetBlurClick(final boolean isBlur) {
		View view = View.inflate(this, RUtils.getRLayoutID("setting_progress_view"), null);
		final SeekBar seek = (SeekBar) view.findViewById(RUtils.getRID("seek_bar"));
		final TextView text = ((TextView) view.findViewById(RUtils.getRID("text")));
		seek.setMax(80);
		int pg = sp.getInt("tuya_blur_value", 1);
		seek.setProgress(pg);
		text.setText("set value is : " + pg);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Raises 0 to 1, since BlurMaskFilter rejects a radius of 0 or less.
				if (progress < 1) {
					progress = 1;
				}
				seek.setProgress(progress);
				text.setText("set value is : " + progress);
			}
		});
		seek.setProgress(pg);
		new AlertDialog.Builder(this).setTitle(getString(RUtils.getRStringID("please_select_blur_value"))).setView(view)
				.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						int progress = seek.getProgress();
						// mBlur is only placed on mPaint by the onBlur call below.
						mBlur = new BlurMaskFilter(progress, BlurMaskFilter.Blur.NORMAL);
						sp.edit().putInt("tuya_blur_value", progress).commit();
						if (isBlur) {
							onBlur(true);
						} else {
							onBlur(true);
							onErase(true);
						}
					}
				}).show();
	}

	/**
	 * Enabling sets a CLEAR xfermode, so strokes wipe pixels in touchView's drawing, then sets the
	 * erase flag and clears emboss. Disabling removes the xfermode and clears the flag.
	 */
	private void onErase(boolean erase) {
		if (erase) {
			if (sp.getBoolean("tuya_erase", false)) {
				onBlur(true);
			}
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			sp.edit().putBoolean("tuya_erase", true).commit();
			sp.edit().putBoolean("tuya_emboss", false).commit();
		} else {
			mPaint.setXfermode(null);
			sp.edit().putBoolean("tuya_erase", false).commit();
		}
	}

	/**
	 * Blur and emboss share the paint's single mask-filter slot, so enabling blur also clears the
	 * emboss flag.
	 */
	private void onBlur(boolean isBlur) {
		if (isBlur) {
			mPaint.setMaskFilter(mBlur);
			sp.edit().putBoolean("tuya_blur", true).commit();
			sp.edit().putBoolean("tuya_emboss", false).commit();
		} else {
			mPaint.setMaskFilter(null);
			sp.edit().putBoolean("tuya_blur", false).commit();
		}
	}

	/**
	 * Emboss excludes blur and erase and clears both flags. It does not touch the xfermode;
	 * callers reset that first.
	 */
	private void onEmboss(boolean emboss) {
		if (emboss) {
			mPaint.setMaskFilter(mEmboss);
			sp.edit().putBoolean("tuya_emboss", true).commit();
			sp.edit().putBoolean("tuya_blur", false).commit();
			sp.edit().putBoolean("tuya_erase", false).commit();
		} else {
			mPaint.setMaskFilter(null);
			sp.edit().putBoolean("tuya_emboss", false).commit();
		}
	}

	/**
	 * Used to clear every pen before the chosen one is marked.
	 */
	private void makeAllPenSelected(boolean select) {
		pen_100.setSelected(select);
		pen_85.setSelected(select);
		pen_70.setSelected(select);
		pen_55.setSelected(select);
		pen_40.setSelected(select);
		pen_25.setSelected(select);
	}

	/**
	 * Leaves painting mode, reapplies the saved width and alpha, and shows the bottom bar and the
	 * selection. touchView is hidden until onFingerPaint shows it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isFingerPaint = false;
		mPaint.setStrokeWidth(sp.getInt("tuya_line_weight", 30));
		mPaint.setAlpha((int) ((sp.getInt("tuya_transparent", 80) / 100f) * 255));
		com.dalranix.core.utils.ViewUtils.setVisibility(this.bottom_area, View.VISIBLE);
		com.dalranix.core.utils.ViewUtils.setVisibility((View) word_area.getParent(), View.VISIBLE);
		com.dalranix.core.utils.ViewUtils.setVisibility(touchView, View.GONE);
	}

	private void onColorPickerClick() {
		new ColorPickerDialog(this, this, mPaint.getColor()).show();
	}

	/**
	 * Captures only the current selection rectangle.
	 */
	private void onScreenshot() {
		sendScreenshotIntent(word_area.getWordArea());
	}

	/**
	 * Static, so it outlives this activity after finish; null means nothing was drawn.
	 */
	public static Bitmap mTouchBitmap = null;

	private void sendScreenshotIntent(WordArea word_area_pos) {
		if (touchView.isPainted()) {
			// Takes a separate mutable ARGB_8888 copy of the drawing, not a reference to
			// touchView's own bitmap.
			mTouchBitmap = touchView.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
		} else {
			mTouchBitmap = null;
		}
		// Hides the overlay before the capture request goes out.
		com.dalranix.core.utils.ViewUtils.setVisibility(root, View.GONE);
		// Starts the service first, then broadcasts "screen_shot". The "area" extra is left out
		// when word_area_pos is null, which is the full-screen case.
		startService(new Intent(com.dalranix.core.app.ExApplication.Get(), iScreenshotService.class));
		Intent screen_shot_intent = new Intent(iScreenshotService.ACTION);
		screen_shot_intent.putExtra("action", "screen_shot");
		if (word_area_pos != null) {
			screen_shot_intent.putExtra("area", word_area_pos);
		}
		screen_shot_intent.putExtra("get_content", get_content);
		sendBroadcast(screen_shot_intent);
		finish();
	}

	/**
	 * "PNG" maps to PNG. "JPG", any other value or no value maps to JPEG.
	 */
	public static Bitmap.CompressFormat getCompressFormat(Context context) {
		String suffix = PreferenceManager.getDefaultSharedPreferences(context).getString("save_format", "JPG");
		if ("JPG".equals(suffix)) {
			return Bitmap.CompressFormat.JPEG;
		} else if ("PNG".equals(suffix)) {
			return Bitmap.CompressFormat.PNG;
		} else {
			return Bitmap.CompressFormat.JPEG;
		}
	}

	/**
	 * File extension matching getCompressFormat: ".png" only for "PNG", otherwise ".jpg".
	 */
	public static String getExtImageFormat(Context context) {
		String suffix = PreferenceManager.getDefaultSharedPreferences(context).getString("save_format", "JPG");
		if ("JPG".equals(suffix)) {
			return ".jpg";
		} else if ("PNG".equals(suffix)) {
			return ".png";
		} else {
			return ".jpg";
		}

	}

	/**
	 * Quality from "image_compress", default 80, clamped to the range 10 to 100. For example, 150
	 * becomes 100 and 5 becomes 10.
	 */
	public static int getCompressValue(Context context) {
		int value = PreferenceManager.getDefaultSharedPreferences(context).getInt("image_compress", 80);
		if (value > 100) {
			value = 100;
		} else if (value < 10) {
			value = 10;
		}
		return value;
	}

	/**
	 * Closes every open instance, then asks the service to check for and show the screenshot icon.
	 */
	private void onCancel() {
		finishAll();
		checkAndShowScreenIcon();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed to onCancel and consumed, so it also closes all instances and not only
		// this one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onCancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Does its setup only while touchView is not yet visible. It shows the painting area and
	 * touchView, hands touchView mPaint and lays it over the selection.
	 */
	private void onFingerPaint() {
		if (tuya_area == null) {
			tuya_area = findViewById(RUtils.getRID("tuya_area"));
		}
		TouchView tv = touchView;
		if (tv.getVisibility() != View.VISIBLE) {
			com.dalranix.core.utils.ViewUtils.setVisibility(tuya_area, View.VISIBLE);
			WordArea currentArea = word_area.getWordArea();
			tv.setVisibility(View.VISIBLE);
			tv.mPaint = mPaint;
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tv.getLayoutParams();
			lp.width = currentArea.width;
			lp.height = currentArea.height;
			lp.leftMargin = currentArea.x;
			// The top margin subtracts the status bar height, the same value the touch handler
			// subtracts from raw coordinates.
			lp.topMargin = currentArea.y - word_area.getStatusBarHeight();
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			tv.setLayoutParams(lp);
			// Locks the selection so dragging no longer moves it while painting.
			word_area.setMoveAble(false);
			word_area.trueLayout = false;
			// Same mode restoration as the pen listener: emboss, erase only over an existing
			// drawing, otherwise blur.
			if (sp.getBoolean("tuya_emboss", false)) {
				onEmboss(true);
			} else if (sp.getBoolean("tuya_erase", false)) {
				if (sp.getBoolean("tuya_blur", false)) {
					onBlur(true);
				}
				if (touchView != null && touchView.isPainted()) {
					onErase(true);
				} else {
					onBlur(true);
					sp.edit().putBoolean("tuya_erase", false).commit();
				}
			} else {
				onBlur(true);
				sp.edit().putBoolean("tuya_erase", false).commit();
			}
		}
	}

	float downX;
	float downY;
	/**
	 * Last raw touch position. Each move is measured against it, then it is replaced so only new
	 * movement is added.
	 */
	int startRawX;
	int startRawY;
	float startX;
	float startY;
	/**
	 * 1 after a touch-down; raised once a move passes 8 px on both axes; reset to 0 on touch-up.
	 */
	private int pushDownCount = 0;
	/**
	 * Which corner of the selection follows the finger; see the mapping in onTouchEvent.
	 */
	private int direction = 4;
	/**
	 * Counts the selection gesture. The first touch-down while the tip is visible makes it 1;
	 * touch-up raises it further. Resizing happens only while it equals 1, so only that first drag
	 * shapes the selection.
	 */
	private int isPushDown = 0;

	@Override
	protected void onRestart() {
		super.onRestart();
		// Resets the gesture counter when the activity comes back from being stopped.
		isPushDown = 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getRawX();
			startY = event.getRawY();
			downX = startX;
			downY = startY;
			if (screenshot_tip == null) {
				screenshot_tip = findViewById(RUtils.getRID("screenshot_tip"));
			}
			startRawX = (int) event.getRawX();
			startRawY = (int) event.getRawY();
			// For example, at a density of 2 px per dip the offset is 40 px.
			int offset = (int) (_1dip * 20);
			pushDownCount = 1;
			if (!isFingerPaint) {
				word_area.setBackgroundResource(RUtils.getRDrawableID("word_area_n"));
			}
			if (screenshot_tip.getVisibility() == View.VISIBLE) {
				screenshot_tip.setVisibility(View.GONE);
				isPushDown++;
				// Starts a 1-pixel-wide selection at the touch point, moved by the offset. A touch
				// at raw x 300 with offset 40 gives left 260 and right 261.
				layoutView(startRawX, startRawY - word_area.getStatusBarHeight(), startRawX + 1, startRawY + 1, offset);
			}
			word_area.trueLayout = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (isPushDown == 1) {
				int mRawX = (int) event.getRawX();
				int mRawY = (int) event.getRawY();
				int distanceX = mRawX - startRawX;
				int distanceY = mRawY - startRawY;
				// Direction: 1 = down-right, 2 = down-left, 3 = up-right, 4 = up-left
				if (pushDownCount == 1) {
					// Needs more than 8 px on both axes before the first direction counts as set.
					// For example, a delta of (+12, +15) gives direction 1.
					if (Math.abs(distanceX) > 8 && Math.abs(distanceY) > 8) {
						if (distanceX < 0 && distanceY < 0) {
							direction = 4;
						} else if (distanceX > 0 && distanceY > 0) {
							direction = 1;
						} else if (distanceX > 0 && distanceY < 0) {
							direction = 3;
						} else if (distanceX < 0 && distanceY > 0) {
							direction = 2;
						}
						pushDownCount++;
					}
					if (distanceX < 0 && distanceY < 0) {
						direction = 4;
					} else if (distanceX > 0 && distanceY > 0) {
						direction = 1;
					} else if (distanceX > 0 && distanceY < 0) {
						direction = 3;
					} else if (distanceX < 0 && distanceY > 0) {
						direction = 2;
					}
				}
				int right = word_area.getRight();
				int bottom = word_area.getBottom();
				int left = word_area.getLeft();
				int top = word_area.getTop();
				// Direction 1 moves the right and bottom edges, 2 the left and bottom, 3 the right
				// and top, and anything else the left and top.
				if (direction == 1) {
					layoutView(left, top, right + distanceX, bottom + distanceY, 0);
				} else if (direction == 2) {
					layoutView(left + distanceX, top, right, bottom + distanceY, 0);
				} else if (direction == 3) {
					layoutView(left, top + distanceY, right + distanceX, bottom, 0);
				} else {
					layoutView(left + distanceX, top + distanceY, right, bottom, 0);
				}
				startRawX = mRawX;
				startRawY = mRawY;
			}
			break;
		case MotionEvent.ACTION_UP:
			// Ends the selection gesture, turns the left button into the confirm button and shows
			// the painting toolbar.
			isPushDown++;
			Button bottom_left_btn = ((Button) findViewById(RUtils.getRID("bottom_left_btn")));
			bottom_left_btn.setTag("shot_confirm");
			bottom_left_btn.setText(getString(android.R.string.ok));
			com.dalranix.core.utils.ViewUtils.setVisibility(findViewById(RUtils.getRID("tuya_area")), View.VISIBLE);
			if (!isFingerPaint) {
				word_area.setBackgroundResource(RUtils.getRDrawableID("word_area_n"));
			}
			word_area.trueLayout = false;
			pushDownCount = 0;
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Shifts all four edges up and left by the offset. Moves pass 0, so only the first touch-down
	 * uses a non-zero offset.
	 */
	private void layoutView(int left, int top, int right, int bottom, int offset) {
		word_area.layoutView(left - offset, top - offset, right - offset, bottom - offset);
	}

	/**
	 * finish only schedules destruction, so the onDestroy removals run after this loop and clear,
	 * and the set is not changed while it is being iterated.
	 */
	public static void finishAll() {
		for (ScreenshotActivity allAct : allActs) {
			allAct.finish();
		}
		allActs.clear();
	}

	/**
	 * Passing null leaves the "area" extra out of the broadcast.
	 */
	public void onFullScreenshot() {
		sendScreenshotIntent(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		allActs.remove(this);
		com.dalranix.core.activity.ExitActivity.activitys.remove(this);
		touchView.onDestroy();
		word_area.onDestroy();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
	}

	/**
	 * Starts the service first so it exists to receive the "check_and_show_screenshot_icon"
	 * broadcast.
	 */
	private void checkAndShowScreenIcon() {
		startService(new Intent(com.dalranix.core.app.ExApplication.Get(), iScreenshotService.class));
		Intent intent = new Intent(iScreenshotService.ACTION);
		intent.putExtra("action", "check_and_show_screenshot_icon");
		sendBroadcast(intent);
	}

}
