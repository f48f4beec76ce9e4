/*
 * Shows a handed-over screenshot and lets the user paint, blur, emboss, erase or pixelate over it,
 * then writes the result to an image file or passes it to a share target. The image comes from the
 * static bitmap set by setShotResult. An optional "path" extra makes that file's folder browsable
 * with the up and next buttons or a horizontal fling. A TouchView over the image view draws with
 * one shared Paint, whose colour, width, alpha and mask filter come from preferences and are
 * changed by the pen buttons and the more menu. Saving copies the paint view's drawing cache into
 * the image view, and the emboss, blur and erase preference flags are kept consistent by onEmboss,
 * onBlur and onErase.
 */
package com.dalranix.screenshot.crop;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.dalranix.core.activity.ExActivity;
import com.dalranix.core.utils.AnimationLoader;
import com.dalranix.core.utils.RUtils;
import com.dalranix.core.utils.SharedPreferencesUtils;
import com.dalranix.core.utils.ViewUtils;
import com.dalranix.screenshot.ColorPickerDialog;
import com.dalranix.screenshot.HomeKeyEventBroadCastReceiver;
import com.dalranix.screenshot.ImageDirUtil;
import com.dalranix.screenshot.ScreenshotActivity;
import com.dalranix.screenshot.SettingActivity;
import com.dalranix.screenshot.TouchView;
import com.dalranix.screenshot.Version;
import com.dalranix.screenshot.WordArea;
import com.dalranix.screenshot.trail.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CropActivity extends ExActivity implements ColorPickerDialog.OnColorChangedListener {
	private Button actual_size_btn;

	/**
	 * Set by setShotResult before the activity starts, and shared by every instance; onCreate
	 * finishes at once when it is null. Replacing it through setShotResult recycles the bitmap
	 * held before.
	 */
	private static Bitmap shotResult;

	/**
	 * Registered in onCreate for ACTION_CLOSE_SYSTEM_DIALOGS, which the system broadcasts when the
	 * home key is pressed, and unregistered in onDestroy.
	 */
	private HomeKeyEventBroadCastReceiver receiver;
	private TouchView touchView;
	private String bitmapPath;
	private View mFingerView;
	private Paint mPaint;
	private MaskFilter mEmboss;
	private MaskFilter mBlur;
	/**
	 * Keys the generated save path to a soft reference on shotResult so onResumeFirst can look the
	 * image up by bitmapPath; the reference may be cleared under memory pressure, which
	 * onResumeFirst reports with a toast.
	 */
	private HashMap<String, SoftReference<Bitmap>> softBitmapList = new HashMap<String, SoftReference<Bitmap>>();
	private CropImageView image_view;
	private GestureDetector detector;
	private int screenHeight;

	/**
	 * Passes finger-view touches to the gesture detector so flings switch images; attached
	 * whenever painting is off and removed by onFingerPaint so strokes never trigger navigation.
	 */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return detector.onTouchEvent(event);
		}

	};

	/**
	 * The window feature and fullscreen flag are set before super.onCreate and setContentView,
	 * because window features must be requested before content is added. Listeners that use
	 * mFingerView, touchView or the pen buttons are created before those fields are assigned, but
	 * they only run on clicks after onCreate returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		setContentView(RUtils.getRLayoutID("mjkf_crop_ui"));
		bitmapPath = createPathForShotResult();
		// createPathForShotResult returns null only when no static screenshot was handed over, so
		// there is nothing to edit.
		if (bitmapPath == null) {
			ViewUtils.toastString("image file error");
			finish();
		} else {
			Intent intent = getIntent();
			String path = intent.getStringExtra("path");
			// With a path extra, each entry of that file's folder becomes browsable, and pathIndex
			// is the opened file's position, or 0 when no entry matches.
			if (path != null) {

				File f = new File(path);
				File parent = f.getParentFile();

				this.dirList = parent.listFiles();
				pathIndex = findPathIndex(path);
			}
			sp = SharedPreferencesUtils.getMinJieKaiFaPreferences(this);
			screenHeight = getResources().getDisplayMetrics().heightPixels;
			image_view = (CropImageView) findViewById(RUtils.getRID("crop_image_view"));

			// saveToImageView copies this view's drawing cache, so caching must be on before the
			// first save.
			findViewById(RUtils.getRID("paint_view")).setDrawingCacheEnabled(true);
			findViewById(RUtils.getRID("paint_view")).setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

			// OnClick Function
			findViewById(RUtils.getRID("crop_crop_btn")).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Bakes the strokes into the image view before paint mode is left, so the
					// bitmap returned is the one written below.
					Bitmap bitmap = saveToImageView();

					ViewUtils.setVisibility(tuya_area, View.GONE);
					ViewUtils.setVisibility(touchView, View.GONE);

					// Back to browse mode: the finger view takes touches again and the paint-only
					// buttons stay disabled until onFingerPaint runs.
					mFingerView.setFocusable(true);
					mFingerView.setClickable(true);
					mFingerView.setOnTouchListener(mOnTouchListener);
					findViewById(RUtils.getRID("cancel")).setEnabled(false);
					findViewById(RUtils.getRID("crop_crop_btn")).setEnabled(false);
					if (bitmap != null) {
						FileOutputStream out = null;
						try {
							// Overwrites the file being browsed, or uses the new timestamped path
							// when no folder was given or pathIndex is out of range.
							File path = new File(getCurrentPath());
							out = new FileOutputStream(path.getAbsolutePath());
							bitmap.compress(ScreenshotActivity.getCompressFormat(CropActivity.this), ScreenshotActivity.getCompressValue(CropActivity.this), out);
							MediaScannerConnection.scanFile(getExActivity(), new String[] { path.getAbsolutePath() }, null, null);
							showToast(getString(RUtils.getRStringID("screenshot_save_success")));
							// When started for a result, the saved path goes back to the caller
							// and the share prompt is skipped.
							if (getCallingActivity() != null) {
								setResult(RESULT_OK, new Intent().putExtra("path", path.getAbsolutePath()));
								finish();
								return;
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(CropActivity.this).setTitle(getString(RUtils.getRStringID("share_to_friend"))).setMessage(getString(RUtils.getRStringID("share_tip_content"))).setNegativeButton(RUtils.getRStringID("share"), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The shared file is rewritten just before the chooser opens,
									// so the content URI in the intent serves the current image.
									copyBitmapToPubliclyAccessibleFile();
									Intent intent = createShareIntent();

									startActivity(Intent.createChooser(intent, getString(RUtils.getRStringID("select_app_to_open"))));
								}
							}).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.show();
						} catch (FileNotFoundException e) {
							// Opening the stream fails when the folder is missing or not writable;
							// only that case is reported to the user.
							showToast(getString(RUtils.getRStringID("dir_not_exist_or_not_write")));
							e.printStackTrace();
						} finally {
							try {
								// Runs on success, on the early return for a calling activity, and
								// on failure, so the stream is always closed; close errors are
								// ignored.
								if (out != null) {
									out.close();
								}
							} catch (IOException e) {
							}
						}
					}

				}
			});

			findViewById(RUtils.getRID("crop_big_btn")).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Grows the view by 50 pixels in width and by a matching amount in height;
					// bigOrSmall keeps the aspect ratio.
					bigOrSmall(true, 50);
				}
			});
			findViewById(RUtils.getRID("crop_small_btn")).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					bigOrSmall(false, 50);
				}
			});

			findViewById(RUtils.getRID("preview")).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});

			findViewById(RUtils.getRID("cancel")).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Drops strokes and any mosaic without touching the image, then returns to
					// browse mode as the crop button does, but without saving.
					touchView.clearAllPath();
					touchView.clearMosaic();

					ViewUtils.setVisibility(tuya_area, View.GONE);
					ViewUtils.setVisibility(touchView, View.GONE);

					mFingerView.setFocusable(true);
					mFingerView.setClickable(true);
					mFingerView.setOnTouchListener(mOnTouchListener);
					findViewById(RUtils.getRID("cancel")).setEnabled(false);
					findViewById(RUtils.getRID("crop_crop_btn")).setEnabled(false);
				}
			});
			findViewById(RUtils.getRID("edit")).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					show_edit_mode();
				}
			});
			findViewById(RUtils.getRID("up")).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					on_up_click();
				}
			});
			findViewById(RUtils.getRID("next")).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					on_next_click();
				}
			});

			mFingerView = findViewById(RUtils.getRID("finger_view"));
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			// Without stored preferences the pen is opaque red with a 30 pixel stroke.
			mPaint.setColor(sp.getInt("tuya_color", 0xFFFF0000));
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(sp.getInt("tuya_line_weight", 30));

			// The emboss filter is built once; the blur filter is rebuilt in onMoreSetBlurClick
			// whenever the radius changes.
			mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
			mBlur = new BlurMaskFilter(sp.getInt("tuya_blur_value", 8), BlurMaskFilter.Blur.NORMAL);

			touchView = (TouchView) findViewById(RUtils.getRID("my_view"));
			touchView.setCropActivity(this);
			// Gives the TouchView this same Paint instance, so the setters called on mPaint
			// elsewhere change the object the view holds.
			touchView.mPaint = mPaint;
			actual_size_btn = (Button) findViewById(RUtils.getRID("actual_size_btn"));
			actual_size_btn.setOnClickListener(onClickListener);

			setTitle(getString(RUtils.getRStringID("explorer_screenshot")));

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

			receiver = new HomeKeyEventBroadCastReceiver(this);
			// home键监听
			IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			registerReceiver(receiver, homeFilter);

			detector = new GestureDetector(onGestureListener);
			// Each launch opens in edit mode, with the edit bar shown and the image sized to its
			// pixels.
			show_edit_mode();
		}
	}

	/**
	 * A null dirList, a pathIndex of -1 or an index past the end makes the array read throw; the
	 * exception is swallowed, f stays null and bitmapPath is returned instead.
	 */
	private String getCurrentPath() {
		String path = null;
		File f = null;
		try {
			f = dirList[pathIndex];
		} catch (Exception e) {
		}
		if (f != null)
			path = f.getAbsolutePath();
		if (path == null)
			path = bitmapPath;
		return path;
	}

	/**
	 * The tag tracks whether the image was zoomed. With "actual", the first press restores pixel
	 * size and relabels the button "paint". With "paint" or no tag yet, a press starts painting.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String tag = (String) actual_size_btn.getTag();
			if (tag == null || "paint".equals(tag)) {
				onFingerPaint();
			} else {
				actual_size_btn.setTag("paint");
				actual_size_btn.setText(getString(RUtils.getRStringID("paint")));
				resetImageViewSize();
			}
		}

	};
	private ImageButton pen_100;

	private ImageButton pen_85;

	private ImageButton pen_70;

	private ImageButton pen_55;

	private ImageButton pen_40;

	private ImageButton pen_25;
	/**
	 * Cached by getStatusBarHeight; when the lookup fails it stays 0, so the lookup is tried again
	 * on the next call.
	 */
	int statusBarHeight = 0;
	private ImageButton more_btn;
	/**
	 * Entries of the opened image's folder in listFiles order; entries that fail to decode are
	 * skipped while browsing.
	 */
	private File[] dirList;
	/**
	 * Position of the shown file in dirList; getFirstBitmap sets -1 and getLastBitmap sets
	 * dirList.length as starting points, so a scan's first step lands on index 0 or the last
	 * index.
	 */
	private int pathIndex;
	private SharedPreferences sp;

	/**
	 * Wraps around: past the last decodable file the scan restarts at index 0. If nothing decodes,
	 * showPath gets null and the view is unchanged.
	 */
	private void on_next_click() {
		Bitmap bitmap = getNextBitmap();
		if (bitmap == null) {
			bitmap = getFirstBitmap();
		}
		showPath(bitmap, true);
	}

	/**
	 * Mirror of on_next_click: before the first decodable file it wraps to the end of the folder.
	 */
	private void on_up_click() {
		Bitmap bitmap = getUpBitmap();
		if (bitmap == null) {
			bitmap = getLastBitmap();
		}
		showPath(bitmap, false);
	}

	/**
	 * Shows the edit bar and the painting layer, but leaves touches with the finger view and the
	 * crop and cancel buttons disabled until onFingerPaint runs.
	 */
	private void show_edit_mode() {
		findViewById(RUtils.getRID("edit_bar")).setVisibility(View.VISIBLE);
		ViewUtils.setVisibility(tuya_area, View.VISIBLE);
		ViewUtils.setVisibility(touchView, View.VISIBLE);
		mFingerView.setFocusable(true);
		mFingerView.setClickable(true);
		mFingerView.setOnTouchListener(mOnTouchListener);
		findViewById(RUtils.getRID("cancel")).setEnabled(false);
		findViewById(RUtils.getRID("crop_crop_btn")).setEnabled(false);
		resetImageViewSize();
	}

	/**
	 * Paths are compared by exact absolute path. The result is 0 when no entry matches and -1 when
	 * the folder listing is null.
	 */
	private int findPathIndex(String path) {
		int result = 0;
		int i = 0;
		if (dirList != null) {
			for (File f : dirList) {
				if (path.equals(f.getAbsolutePath())) {
					result = i;
					break;
				}
				i++;
			}
		} else {
			result = -1;
		}
		return result;
	}

	/**
	 * Steps forward until an entry decodes or the last index is reached. Example: with three
	 * entries and pathIndex 0, index 1 is tried; if it is not an image, index 2 is tried; then the
	 * loop stops with pathIndex 2 whatever the outcome.
	 */
	private Bitmap getNextBitmap() {
		Bitmap result = null;
		if (dirList == null)
			return null;
		while (pathIndex < dirList.length - 1 && result == null) {
			pathIndex++;
			result = getFileBitmap(pathIndex);
		}
		return result;
	}

	/**
	 * Setting -1 makes the first step of getNextBitmap try index 0.
	 */
	private Bitmap getFirstBitmap() {
		pathIndex = -1;
		return getNextBitmap();
	}

	/**
	 * The shown bitmap becomes shotResult, which recycles the previous one. left is true for next,
	 * choosing the left-in animation.
	 */
	private void showPath(Bitmap bitmap, Boolean left) {
		if (bitmap != null) {
			setShotResult(bitmap);
			image_view.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
			resetImageViewSize();
			if (left) {
				AnimationLoader.startAnimationShow(image_view, R.anim.mjkf_teach_new_left_in);
			} else {
				AnimationLoader.startAnimationShow(image_view, R.anim.mjkf_teach_new_right_in);
			}
		}
	}

	/**
	 * Setting dirList.length makes the first step of getUpBitmap try the last index.
	 */
	private Bitmap getLastBitmap() {
		if (dirList == null)
			return null;
		pathIndex = dirList.length;
		return getUpBitmap();
	}

	/**
	 * No null check is needed here: without a folder pathIndex is only ever 0 or -1, so the loop
	 * never runs and null is returned.
	 */
	private Bitmap getUpBitmap() {
		Bitmap result = null;
		while (pathIndex > 0 && result == null) {
			pathIndex--;
			result = getFileBitmap(pathIndex);
		}
		return result;
	}

	/**
	 * decodeFile yields null for directories and non-image files; indexes outside the list also
	 * give null.
	 */
	private Bitmap getFileBitmap(int index) {
		Bitmap result = null;
		if (dirList == null)
			return null;
		if (index > -1 && index < dirList.length) {
			try {
				result = BitmapFactory.decodeFile(dirList[index].getAbsolutePath());
			} catch (Exception e) {

			}
		}
		return result;
	}

	/**
	 * 保存涂鸦的内容到imageview中．
	 */
	public Bitmap saveToImageView() {
		// The cache bitmap is copied before destroyDrawingCache releases it; the copy is mutable
		// so it can be drawn on later.
		View view = findViewById(RUtils.getRID("paint_view"));

		Bitmap screenBitmap = view.getDrawingCache();
		Bitmap screenBitmap2 = screenBitmap.copy(screenBitmap.getConfig(), true);

		view.destroyDrawingCache();

		// The bitmap being replaced is recycled once it is no longer shown.
		BitmapDrawable bd = ((BitmapDrawable) image_view.getDrawable());
		if (bd != null) {
			Bitmap b = bd.getBitmap();
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
		}
		BitmapDrawable bd1 = new BitmapDrawable(getResources(), screenBitmap2);
		image_view.setImageDrawable(bd1);
		ViewUtils.setVisibility(tuya_area, View.GONE);
		ViewUtils.setVisibility(touchView, View.GONE);
		return screenBitmap2;
	}

	/**
	 * Handles the pen buttons and the more button. Pens map to stroke widths 80, 40, 20, 10, 5 and
	 * 3 pixels, which are saved as tuya_line_weight, and then reapply the drawing mode stored in
	 * preferences.
	 */
	private OnClickListener onTuyaClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int vid = v.getId();
			if (vid == RUtils.getRID("more")) {
				try {
					// PopupMenu exists only from API 11; when the class is missing, the list
					// dialog is used instead.
					Class.forName("android.widget.PopupMenu");
					showMorePopupMenu();
				} catch (ClassNotFoundException e) {
					showMoreAlertDialog();
				}
			} else {
				if (!Version.checkLicenseFunction(getExActivity()))
					return;
				// Eraser and mask filter are cleared first, so the preference-driven block below
				// decides afresh which one applies.
				mPaint.setXfermode(null);
				mPaint.setMaskFilter(null);

				float width = -1;

				makeAllPenSelected(false);

				// Enters paint mode before the width is applied, so the touch layer is visible and
				// positioned for the new pen.
				onFingerPaint();
				if (vid == RUtils.getRID("pen_100")) {
					width = 80;
					pen_100.setSelected(true);
				} else if (vid == RUtils.getRID("pen_85")) {
					width = 40;
					pen_85.setSelected(true);
				} else if (vid == RUtils.getRID("pen_70")) {
					width = 20;
					mPaint.setStrokeWidth(20);
					pen_70.setSelected(true);
				} else if (vid == RUtils.getRID("pen_55")) {
					width = 10;
					pen_55.setSelected(true);
				} else if (vid == RUtils.getRID("pen_40")) {
					width = 5;
					pen_40.setSelected(true);
				} else if (vid == RUtils.getRID("pen_25")) {
					width = 3;
					pen_25.setSelected(true);
				}

				// width stays -1 only for an unknown view id, which skips the update. Emboss wins
				// when its flag is set. Otherwise erase is kept only if strokes exist; otherwise
				// blur is applied and the erase flag is dropped.
				if (width > -1) {
					touchView.clearMosaic();
					mPaint.setStrokeWidth(width);
					sp.edit().putInt("tuya_line_weight", (int) width).apply();
					if (sp.getBoolean("tuya_emboss", false))
						onEmboss(true);
					else if (sp.getBoolean("tuya_erase", false)) {
						if (sp.getBoolean("tuya_blur", false)) {
							onBlur(true);
						}
						// Erasing needs existing strokes to clear, so with an unpainted layer the
						// eraser is replaced by blur.
						if (touchView != null && touchView.isPainted()) {
							onErase(true);
						} else {
							onBlur(true);
							sp.edit().putBoolean("tuya_erase", false).apply();
						}
					} else {
						onBlur(true);
						sp.edit().putBoolean("tuya_erase", false).apply();
					}
				}
			}

		}

	};

	/**
	 * Clears or sets the selected state of all six pens together; the click handler clears them
	 * before selecting the pressed one.
	 */
	private void makeAllPenSelected(boolean selected) {
		pen_100.setSelected(selected);
		pen_85.setSelected(selected);
		pen_70.setSelected(selected);
		pen_55.setSelected(selected);
		pen_40.setSelected(selected);
		pen_25.setSelected(selected);
	}

	/**
	 * Reapplies width and alpha from preferences. Alpha is a percentage scaled to 0 to 255, so the
	 * default 80 gives (int)(0.8 × 255) = 204.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		mPaint.setStrokeWidth(sp.getInt("tuya_line_weight", 30));
		mPaint.setAlpha((int) (sp.getInt("tuya_transparent", 80) / 100.0f * 255));
		// The touch layer is hidden on each resume, so painting again needs onFingerPaint to lay
		// it out.
		ViewUtils.setVisibility(touchView, View.GONE);
	}

	/**
	 * Sizes the image view to the bitmap's pixel dimensions, undoing any zoom from bigOrSmall or
	 * the touch listener; it does nothing without layout params or a bitmap.
	 */
	private void resetImageViewSize() {
		ViewGroup.LayoutParams params = image_view.getLayoutParams();
		if (params != null) {
			BitmapDrawable draw = (BitmapDrawable) image_view.getDrawable();
			if (draw != null) {
				Bitmap bitmap = draw.getBitmap();
				if (bitmap != null) {
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();

					params.width = width;
					params.height = height;

					image_view.setLayoutParams(params);
				}
			}
		}
	}

	/**
	 * Callback from ColorPickerDialog: stores the colour and reapplies the stored width and alpha,
	 * since setColor replaces the paint's alpha with the colour's own.
	 */
	@Override
	public void colorChanged(int color) {
		mPaint.setColor(color);
		sp.edit().putInt("tuya_color", color).apply();
		mPaint.setStrokeWidth(sp.getInt("tuya_line_weight", 30));
		mPaint.setAlpha((int) (sp.getInt("tuya_transparent", 80) / 100.0f * 255));
	}

	private View tuya_area;

	/**
	 * Enters paint mode: the paint area shows, the finger view stops taking touches so strokes
	 * don't fling, and crop and cancel are enabled. The touch layer is rebuilt only when hidden;
	 * if it is already visible, its strokes and position are kept.
	 */
	public void onFingerPaint() {
		if (tuya_area == null) {
			tuya_area = findViewById(RUtils.getRID("tuya_area"));
		}

		TouchView tv = touchView;
		ViewUtils.setVisibility(tuya_area, View.VISIBLE);
		mFingerView.setFocusable(false);
		mFingerView.setClickable(false);
		mFingerView.setOnTouchListener(null);
		findViewById(RUtils.getRID("cancel")).setEnabled(true);
		findViewById(RUtils.getRID("crop_crop_btn")).setEnabled(true);
		if (tv.getVisibility() != View.VISIBLE) {
			WordArea wa = getWordArea();
			tv.clearAllPath();
			tv.setVisibility(View.VISIBLE);
			tv.mPaint = mPaint;
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tv.getLayoutParams();
			lp.width = wa.width;
			lp.height = wa.height;
			lp.leftMargin = wa.x;
			// getWordArea added the status bar height to y, so subtracting it here leaves the
			// image view's top plus its top padding as the margin.
			lp.topMargin = wa.y - getStatusBarHeight();

			lp.gravity = Gravity.LEFT | Gravity.TOP;

			tv.setLayoutParams(lp);

			if (sp.getBoolean("tuya_emboss", false))
				onEmboss(true);
			else if (sp.getBoolean("tuya_erase", false)) {
				if (sp.getBoolean("tuya_blur", false)) {
					onBlur(true);
				}
				if (touchView != null && touchView.isPainted()) {
					onErase(true);
				} else {
					onBlur(true);
					sp.edit().putBoolean("tuya_erase", false).apply();
				}
			} else {
				onBlur(true);
				sp.edit().putBoolean("tuya_erase", false).apply();
			}
		}
	}

	/**
	 * 获取paint 覆盖 的 可编辑区域
	 */
	public WordArea getWordArea() {
		// Area covered by the image view: its left and top plus padding, its current size, and a
		// status bar offset on y. Example: left 0, top 100, paddingTop 10 and a 50 pixel bar give
		// y = 160.
		WordArea wa = new WordArea();
		wa.x = image_view.getPaddingLeft() + image_view.getLeft();
		wa.y = image_view.getPaddingTop() + image_view.getTop() + getStatusBarHeight();
		wa.height = image_view.getHeight();
		wa.width = image_view.getWidth();
		return wa;
	}

	/**
	 * The home item opens the settings screen; false is returned in every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent();
			intent.setClass(this, SettingActivity.class);
			startActivity(intent);
		}
		return false;
	}

	/**
	 * Shows the handed-over screenshot on first resume and attaches a zoom listener. Any zoom
	 * hides the paint area and switches the size button to "actual", so its next press restores
	 * pixel size.
	 */
	@Override
	protected void onResumeFirst() {
		super.onResumeFirst();
		if (bitmapPath == null) {
			toastString("the crop image error or no memory available.");
		} else {
			SoftReference<Bitmap> b = softBitmapList.get(bitmapPath);
			Bitmap bitmap = b.get();
			if (bitmap == null) {
				toastString("the crop image error or no memory available.");
			} else {
				BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
				image_view.setImageDrawable(bitmapDrawable);
				CropImageOnTouchListener listener = new CropImageOnTouchListener(image_view);
				listener.setIsZoom(true);
				listener.setOnZoomChangeListener(new CropImageOnTouchListener.OnZoomChangeListener() {

					@Override
					public void onZoomChanged(View view, int left, int top, int right, int bottom) {
						ViewUtils.setVisibility(tuya_area, View.GONE);
						actual_size_btn.setTag("actual");
						actual_size_btn.setText(getString(RUtils.getRStringID("actual_size")));
					}
				});
				image_view.setOnTouchListener(listener);
				toastString("左右滑动上一张下一张");
			}
		}
	}

	/**
	 * Inflates the share action and points it at the shared file; the file is rewritten when a
	 * target is picked, so the target reads the current image.
	 */
	private void showShareMenuItem(Menu menu) {
		getSupportMenuInflater().inflate(RUtils.getRMenuID("share_action_provider"), menu);
		MenuItem menuItem = menu.findItem(RUtils.getRID("menu_item_share_action_provider_action_bar"));

		ShareActionProvider sap = (ShareActionProvider) menuItem.getActionProvider();
		sap.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {

			@Override
			public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
				copyBitmapToPubliclyAccessibleFile();
				return false;
			}
		});

		sap.setShareIntent(createShareIntent());
	}

	/**
	 * The stream URI names the same file that copyBitmapToPubliclyAccessibleFile writes, with the
	 * extension taken from the current image format setting; read permission is granted to the
	 * receiving app.
	 */
	private Intent createShareIntent() {
		Intent result = new Intent(Intent.ACTION_SEND);
		result.setType("image/*");

		Uri uri = ShareProvider.getUri("android_iScreenshot_shared" + ScreenshotActivity.getExtImageFormat(this));
		result.putExtra(Intent.EXTRA_STREAM, uri);
		result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		result.putExtra(Intent.EXTRA_EMAIL, getRString("mjkf_share_to_email_title"));
		result.putExtra(Intent.EXTRA_SUBJECT, getRString("mjkf_share_to_email_title"));
		result.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getRString("mjkf_share_def_content")));

		return result;
	}

	/**
	 * Looks the image view up again and returns the bitmap it currently shows.
	 */
	public Bitmap getImageViewBitmap() {
		image_view = (CropImageView) findViewById(RUtils.getRID("crop_image_view"));
		BitmapDrawable bd = ((BitmapDrawable) image_view.getDrawable());
		return bd.getBitmap();
	}

	/**
	 * Merges any strokes into the shown image before writing the shared file. The merged bitmap
	 * replaces the old one, which is then recycled, and the paint layers are hidden.
	 */
	private void copyBitmapToPubliclyAccessibleFile() {
		image_view = (CropImageView) findViewById(RUtils.getRID("crop_image_view"));
		BitmapDrawable bd = ((BitmapDrawable) image_view.getDrawable());
		Bitmap bitmap = bd.getBitmap();

		if (touchView.isPainted()) {
			Bitmap touch = touchView.getBitmap();
			Bitmap bt = createBitmap(bitmap, touch);
			BitmapDrawable bd1 = new BitmapDrawable(getResources(), bt);
			image_view.setImageDrawable(bd1);
			bitmap.recycle();
			bitmap = bt;
			ViewUtils.setVisibility(tuya_area, View.GONE);
			ViewUtils.setVisibility(touchView, View.GONE);
		}

		copyBitmapToPubliclyAccessibleFile(this, bitmap, "android_iScreenshot_shared" + ScreenshotActivity.getExtImageFormat(this));
	}

	/**
	 * Writes into the app's private files folder under the given name, compressed with the format
	 * and quality from ScreenshotActivity settings.
	 */
	public static void copyBitmapToPubliclyAccessibleFile(Context context, Bitmap bitmap, String name) {
		FileOutputStream out = null;
		try {
			// The old file is deleted first; otherwise MODE_APPEND would add the new image after
			// the previous bytes.
			context.deleteFile(name);
			out = context.openFileOutput(name, Context.MODE_PRIVATE | Context.MODE_APPEND);
			bitmap.compress(ScreenshotActivity.getCompressFormat(context), ScreenshotActivity.getCompressValue(context), out);
		} catch (FileNotFoundException e) {
			Log.d("ShotScreenUtils", "Exception:FileNotFoundException");
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns null when no screenshot was handed over; otherwise it creates a new save path and
	 * records the screenshot under it.
	 */
	private String createPathForShotResult() {
		String result = null;
		if (shotResult != null) {
			result = createPath();
			softBitmapList.put(result, new SoftReference<Bitmap>(shotResult));
		}
		return result;
	}

	/**
	 * Builds a save path in the stored image folder, or the ImageDirUtil default, creating the
	 * folder if needed.
	 */
	private String createPath() {
		SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaPreferences(this);
		String store_dir = sp.getString("image_store_dir", ImageDirUtil.getDir());
		File file = new File(store_dir);
		if (!file.exists()) {
			file.mkdirs();
		}

		// Names follow the second-resolution timestamp pattern plus the image extension, so two
		// saves within the same second get the same name.
		SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String name = format.format(new Date());
		name = new File(file, name + ScreenshotActivity.getExtImageFormat(this)).getAbsolutePath();
		return name;
	}

	/**
	 * Resizes the image view by value pixels in width and keeps the aspect ratio for height. It
	 * also hides the paint area and marks the size button "actual". Any exception is swallowed.
	 */
	private void bigOrSmall(boolean big, int value) {
		try {
			ViewUtils.setVisibility(tuya_area, View.GONE);
			actual_size_btn.setTag("actual");
			actual_size_btn.setText(getString(RUtils.getRStringID("actual_size")));
			image_view = (CropImageView) findViewById(RUtils.getRID("crop_image_view"));
			ViewGroup.LayoutParams params = image_view.getLayoutParams();
			int width = params.width;
			int height = params.height;
			// A non-positive width means the params are MATCH_PARENT or WRAP_CONTENT, so the
			// drawable's size is used, fitted into 320 by 400 dip. Example at density 2: a
			// 1080×1920 image exceeds 640, so scale = 640/1080 gives 640×1137.
			if (width <= 0) {
				float dip1 = ViewUtils.ConvertDimension(getResources(), "1dip");
				width = image_view.getDrawable().getIntrinsicWidth();
				height = image_view.getDrawable().getIntrinsicHeight();
				float dip2 = dip1 * 400f;
				dip1 = dip1 * 320;
				if (width > dip1 || height > dip2) {
					float scale;
					if (width > dip1)
						scale = dip1 / width;
					else
						scale = dip2 / height;
					width *= scale;
					height *= scale;
				}
			}

			if (!big) {
				value = -value;
			}
			// Height grows in proportion: continuing the example, growing by 50 gives 690 wide and
			// 1137 + 50 × 1137/640 ≈ 1225 high.
			float scale = (float) height / width;
			params.width = (int) (width + value);
			params.height = (int) (height + value * scale);

			image_view.setLayoutParams(params);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// nothing was set up when onCreate finished early
		if (image_view == null) {
			return;
		}

		// The drawable is detached before its bitmap is recycled, so the view never draws a
		// recycled bitmap.
		BitmapDrawable bd = ((BitmapDrawable) image_view.getDrawable());
		if (bd != null) {
			Bitmap b = bd.getBitmap();
			if (b != null && !b.isRecycled()) {
				image_view.setImageDrawable(null);
				b.recycle();
			}
		}

		// Reached only after full setup, because image_view is assigned in the same branch that
		// registers the receiver.
		touchView.onDestroy();
		unregisterReceiver(receiver);
	}

	/**
	 * Reads the internal status_bar_height dimension by reflection and caches the pixel size. On
	 * failure it returns 0, and getWordArea and onFingerPaint then use no offset.
	 */
	public int getStatusBarHeight() {
		if (statusBarHeight == 0) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object o = c.newInstance();
				Field field = c.getField("status_bar_height");
				int resId = Integer.parseInt(field.get(o).toString());
				statusBarHeight = getResources().getDimensionPixelSize(resId);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return statusBarHeight;
	}

	private void onColorPickerClick() {
		new ColorPickerDialog(this, this, mPaint.getColor()).show();
	}

	/**
	 * Returns a new ARGB_8888 bitmap the size of src with watermark drawn over it at the origin;
	 * any part of watermark beyond src's size is clipped.
	 */
	public Bitmap createBitmap(Bitmap src, Bitmap watermark) {
		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图
		Canvas cv = new Canvas(newb);
		cv.drawBitmap(src, 0, 0, null);// 在 0，0坐标开始画入src
		cv.drawBitmap(watermark, 0, 0, null);
		cv.save(Canvas.ALL_SAVE_FLAG);// 保存
		cv.restore();
		return newb;
	}

	/**
	 * Lets the user pick alpha as a percentage from 10 to 100. OK stores it and applies it scaled
	 * to 0 to 255; cancel changes nothing.
	 */
	private void onTransparentSelect() {

		final SeekBar seek = new SeekBar(this);
		seek.setMax(100);

		seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Pushes any value below 10 back to 10, so strokes never become nearly invisible.
				if (progress < 10) {
					seek.setProgress(10);
				}
			}
		});

		seek.setProgress(sp.getInt("tuya_transparent", 80));

		new AlertDialog.Builder(this).setTitle(getString(RUtils.getRStringID("please_select_transparent"))).setView(seek).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int progress = seek.getProgress();
				sp.edit().putInt("tuya_transparent", progress).apply();
				mPaint.setAlpha((int) (progress / 100.0f * 255));
			}
		}).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();

	}

	/**
	 * Fallback for devices without PopupMenu. Item order must match the switch indexes 0 to 6.
	 */
	private void showMoreAlertDialog() {
		String[] items = { getString(RUtils.getRStringID("more_item_select_color")), getString(RUtils.getRStringID("more_item_select_transparent")), getString(RUtils.getRStringID("more_item_select_line_weight")),
				getString(RUtils.getRStringID("more_item_emboss")), getString(RUtils.getRStringID("more_item_blur")), getString(RUtils.getRStringID("more_item_erase")), getString(RUtils.getRStringID("more_item_mosaic")), };

		new AlertDialog.Builder(this).setTitle(getString(RUtils.getRStringID("more_item_title"))).setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// As with the pens, a failed license check stops here. The eraser is reset, and
				// the stored width (default 20 here) and alpha are reapplied before the chosen
				// action.
				if (!Version.checkLicenseFunction(getExActivity()))
					return;
				mPaint.setXfermode(null);
				mPaint.setStrokeWidth(sp.getInt("tuya_line_weight", 20));
				mPaint.setAlpha((int) (sp.getInt("tuya_transparent", 80) / 100.0f * 255));
				touchView.clearMosaic();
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
		}).create().show();
	}

	/**
	 * Lets the user pick a stroke width from 1 to 100 pixels. OK stores it and applies it,
	 * reapplying the stored alpha too.
	 */
	private void onSelectLineWeight() {
		final SeekBar seek = new SeekBar(this);
		seek.setMax(100);
		seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progress < 1) {
					seek.setProgress(1);
				}
			}
		});

		seek.setProgress(sp.getInt("tuya_line_weight", 20));

		new AlertDialog.Builder(this).setTitle(getString(RUtils.getRStringID("please_select_line_weight"))).setView(seek).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int progress = seek.getProgress();
				sp.edit().putInt("tuya_line_weight", progress).apply();
				mPaint.setStrokeWidth(progress);
				mPaint.setAlpha((int) (sp.getInt("tuya_transparent", 80) / 100.0f * 255));
			}
		}).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	/**
	 * Called only after the PopupMenu class lookup succeeds, so the API 11 requirement is met at
	 * run time.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showMorePopupMenu() {
		PopupMenu popup = new PopupMenu(this, more_btn);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(RUtils.getRMenuID("more_menu_popup_crop"), popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(android.view.MenuItem item) {
				if (!Version.checkLicenseFunction(getExActivity()))
					return false;
				mPaint.setXfermode(null);
				mPaint.setStrokeWidth(sp.getInt("tuya_line_weight", 30));
				mPaint.setAlpha((int) (sp.getInt("tuya_transparent", 80) / 100.0f * 255));
				// Same reset as the list dialog, except the width falls back to 30 instead of 20.
				int itemId = item.getItemId();
				touchView.clearMosaic();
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
	 * Asks for a mosaic block size from 4 to 50, starting at 6.
	 */
	private void onMoreMosaicClick() {
		final SeekBar seek = new SeekBar(this);
		seek.setMax(50);
		seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progress < 4) {
					seek.setProgress(4);
				}
			}
		});

		seek.setProgress(6);

		new AlertDialog.Builder(this).setTitle("请输入马赛克块大小").setView(seek).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Current strokes are baked into the image first. With the touch layer hidden,
				// onFingerPaint lays it out fresh and clears its paths, and then the mosaic is
				// drawn at the chosen block size.
				saveToImageView();
				ViewUtils.setVisibility(tuya_area, View.GONE);
				ViewUtils.setVisibility(touchView, View.GONE);
				onFingerPaint();
				int blockSize = seek.getProgress();

				touchView.drawMosaic(blockSize);

			}
		}).setNeutralButton(android.R.string.cancel, null).show();

	}

	/**
	 * Turns off emboss, then opens the blur dialog in erase mode, so OK applies both blur and the
	 * eraser.
	 */
	private void onMoreEraseClick() {
		sp.edit().putBoolean("tuya_emboss", false).apply();
		onMoreSetBlurClick(false);
	}

	private void onMoreEmbossClick() {
		onEmboss(true);
	}

	/**
	 * Asks for a blur radius from 1 to 80, starting from the stored value, default 8. OK rebuilds
	 * mBlur and stores the radius, then applies blur, followed by the eraser when isBlur is false.
	 */
	private void onMoreSetBlurClick(final boolean isBlur) {

		final View view = View.inflate(this, RUtils.getRLayoutID("setting_progress_view"), null);
		final SeekBar seek = (SeekBar) view.findViewById(RUtils.getRID("seek_bar"));
		final TextView text = (TextView) view.findViewById(RUtils.getRID("text"));
		seek.setMax(80);
		int progress = sp.getInt("tuya_blur_value", 8);

		seek.setProgress(progress);
		text.setText("set value is : " + progress);
		seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Lifts a zero value to 1 and shows it; for other values setProgress gets the
				// value already set, so nothing changes.
				if (progress < 1) {
					progress = 1;
				}
				seek.setProgress(progress);
				text.setText("set value is : " + progress);
			}
		});

		seek.setProgress(progress);

		new AlertDialog.Builder(this).setTitle(getString(RUtils.getRStringID("please_select_blur_value"))).setView(view).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				int progress = seek.getProgress();
				mBlur = new BlurMaskFilter(progress, BlurMaskFilter.Blur.NORMAL);
				sp.edit().putInt("tuya_blur_value", progress).apply();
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
	 * The CLEAR mode makes strokes remove pixels instead of adding colour; setting it clears the
	 * emboss flag. Turning it off only drops the xfermode and the erase flag.
	 */
	private void onErase(boolean use) {
		if (use) {
			if (sp.getBoolean("tuya_erase", false)) {
				onBlur(true);
			}
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			sp.edit().putBoolean("tuya_erase", true).apply();
			sp.edit().putBoolean("tuya_emboss", false).apply();
		} else {
			mPaint.setXfermode(null);
			sp.edit().putBoolean("tuya_erase", false).apply();
		}
	}

	/**
	 * Blur and emboss share the paint's single mask filter slot, so enabling blur clears the
	 * emboss flag.
	 */
	private void onBlur(boolean use) {
		if (use) {
			mPaint.setMaskFilter(mBlur);
			sp.edit().putBoolean("tuya_blur", true).apply();
			sp.edit().putBoolean("tuya_emboss", false).apply();
		} else {
			mPaint.setMaskFilter(null);
			sp.edit().putBoolean("tuya_blur", false).apply();
		}
	}

	/**
	 * Emboss rules out both blur and erase, so both flags are cleared; it does not reset the
	 * xfermode itself.
	 */
	private void onEmboss(boolean use) {
		if (use) {
			mPaint.setMaskFilter(mEmboss);
			sp.edit().putBoolean("tuya_emboss", true).apply();
			sp.edit().putBoolean("tuya_blur", false).apply();
			sp.edit().putBoolean("tuya_erase", false).apply();
		} else {
			mPaint.setMaskFilter(null);
			sp.edit().putBoolean("tuya_emboss", false).apply();
		}
	}

	/**
	 * Only flings are handled; every other gesture returns false.
	 */
	private OnGestureListener onGestureListener = new OnGestureListener() {

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		public void onLongPress(MotionEvent e) {
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			try {
				// Positive x means the finger moved left. Past 120 pixels either way shows the
				// next or previous image; shorter flings are ignored.
				float x = e1.getX() - e2.getX();
				if (x > 120) {
					showNext();
					result = true;
				} else if (x < -120) {
					showPrev();
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		public boolean onDown(MotionEvent e) {
			return false;
		}
	};

	/**
	 * Recycles the previously held bitmap before storing the new one.
	 */
	public static void setShotResult(Bitmap shotResult) {
		if (CropActivity.shotResult != null && !CropActivity.shotResult.isRecycled()) {
			CropActivity.shotResult.recycle();
		}
		CropActivity.shotResult = shotResult;
	}

	/**
	 * Fling targets that reuse the next and up button logic, wrap-around included.
	 */
	private void showNext() {
		on_next_click();

	}

	private void showPrev() {
		on_up_click();
	}
}
