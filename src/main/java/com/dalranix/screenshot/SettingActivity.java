/*
 * Builds the settings screen of a screenshot app and forwards most toggle changes to
 * iScreenshotService by starting the service and broadcasting iScreenshotService.ACTION with an
 * "action" extra. Almost all setup waits for the first onResume. There, onCreateActivityFirst
 * loads the preference XML and wires the listeners. Then onCreateActivity posts two delayed
 * messages to a main-thread handler: the first re-applies the stored toggle states to the service,
 * and the second runs root detection, which may uncheck the toggles and show dialogs. Until that
 * check runs, isDeviceRooted stays true, so checkRootDevice lets toggles through. onCreate also
 * groups MediaStore images by bucket into galleryEntities.
 */
package com.dalranix.screenshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.dalranix.core.activity.ExitActivity;
import com.dalranix.core.agent.PubUserToKnow;
import com.dalranix.core.agent.VersionChecker;
import com.dalranix.core.app.ExApplication;
import com.dalranix.core.utils.MobileInfoUtil;
import com.dalranix.core.utils.RUtils;
import com.dalranix.core.utils.SharedPreferencesUtils;
import com.dalranix.core.utils.URIUtils;
import com.dalranix.core.utils.ViewUtils;
import com.dalranix.license.UtilCheckIfPayProVersion;
import com.umeng.fb.UMFeedbackService;

import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.tedstein.AndroSS.TegraReadUtil;

public class SettingActivity extends SherlockPreferenceActivity {

	/**
	 * Registered in onCreateActivityFirst and unregistered in onDestroy, so the two must stay
	 * paired.
	 */
	private HomeKeyEventBroadCastReceiver receiver;
	/**
	 * Starts true so checkRootDevice accepts toggles before root detection runs; message 1 in
	 * onCreateActivity overwrites it with the RootUtils result.
	 */
	public boolean isDeviceRooted = true;

	/**
	 * Set from TegraReadUtil on first resume and again in onActivityResult; when true, both root
	 * dialogs in message 1 are skipped.
	 */
	private boolean isTegraDevice = false;
	public boolean isAuthed = false;
	public boolean isSupportDevice=true;
	/**
	 * Static handle to the most recently created instance, assigned after super.onCreate returns.
	 */
	public static SettingActivity last;

	/**
	 * One entry per image bucket, filled once in onCreate by queryGallery.
	 */
	private List<GalleryEntity> galleryEntities;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The MediaStore query runs synchronously on the main thread before the activity is set
        // up.
        galleryEntities = queryGallery(this);

        ExitActivity.activitys.add(this);
		// The theme and the window features are applied before super.onCreate, because window
		// features must be requested before any content is added.
		setTheme(RUtils.getRStyleID("Theme_Sherlock_Light"));
		requestWindowFeature((long) Window.FEATURE_PROGRESS);
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		last = this;
	}

	/**
	 * Assigned in onCreateActivityFirst; the interval and compression dialogs read and write
	 * through it, and they are only reachable after that method ran.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * Makes onResume run the one-time setup only on the first resume of this instance.
	 */
	private boolean isFirstResume = true;
	/**
	 * Holds the launch count as it was before this launch's increment; onResume uses it to decide
	 * whether to ask for a rating.
	 */
	private int run_count;
	/**
	 * 执行首次的activity  初始化代码
	 */
	@SuppressWarnings("deprecation")
	private void onCreateActivityFirst() {
		// Before Android 4.0 the older layout file is used.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The SDK level is parsed from the Build.VERSION.SDK string; API 14 and later get
			// screenshot_setting, older releases get screenshot_setting_8.
			addPreferencesFromResource(RUtils.getRXmlID("screenshot_setting"));//如果是4.0 系统使用新的UI框架
		} else {
			addPreferencesFromResource(RUtils.getRXmlID("screenshot_setting_8"));
		}

		// Hides the progress indicators requested in onCreate so they do not show while idle.
		setSupportProgressBarIndeterminateVisibility(false);
		setSupportProgressBarVisibility(false);
		sharedPreferences = getPreferenceManager().getSharedPreferences();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Shows the device ID as the summary; tapping offers a single "copy" item that puts the ID
		// on the clipboard, and returning false keeps the default click handling.
		Preference unique_code = findPreference("unique_code");
		unique_code.setSummary(MobileInfoUtil.GetDeviceID(this));
		unique_code.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				String[] strings = { RUtils.getRString("copy") };
				new AlertDialog.Builder(SettingActivity.this)
						.setTitle(RUtils.getRString("app_tip"))
						.setItems(strings, new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								clip.setText(MobileInfoUtil
										.GetDeviceID(SettingActivity.this));
							}
						}).show();
				return false;
			}

		});

		Preference notify = findPreference("start_notify");
		// Turning the toggle on needs checkRootDevice; if it fails, the box is unchecked 200 ms
		// later. Returning true lets the preference commit the new value first, and an immediate
		// reset would be overwritten by that commit.
		OnPreferenceChangeListener onPreferenceChangeListener = new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				boolean isChecked = (Boolean) newValue;
				if (isChecked) {
					if (checkRootDevice())
						showScreenshotNotification();
					else
						setTwoStatePreferenceChecked(preference, false);
				} else {
					hideScreenshotNotification();
				}
				return true;
			}
		};
		notify.setOnPreferenceChangeListener(onPreferenceChangeListener);

		// Keyed "yahangjieping", the same key that message 0 in onCreateActivity reads back.
		Preference yaohuangjieping = findPreference("yahangjieping");
		yaohuangjieping
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean isChecked = (Boolean) newValue;
						if (isChecked) {
							if (checkRootDevice())
								startYaohuangjiepingService();
							else
								setTwoStatePreferenceChecked(preference, false);
						} else {
							endYaohuangjiepingService();
						}
						return true;
					}
				});

		Preference float_screenshot = findPreference("float_screenshot");
		float_screenshot
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Unlike the other toggles, the root check here also covers switching off.
						// Without root, no broadcast is sent in either direction and the box is
						// reset to unchecked.
						if (checkRootDevice()) {
							boolean isChecked = (Boolean) newValue;
							onFloatScreenshotClicked(isChecked);
						} else {
							setTwoStatePreferenceChecked(preference, false);
						}
						return true;
					}
				});

		Preference play_screenshot_sound = findPreference("play_screenshot_sound");

		play_screenshot_sound.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked = (Boolean) newValue;
                // Only gated by root; nothing is sent to the service, the stored value is just
                // read elsewhere.
                if (isChecked && !checkRootDevice()){
                    setTwoStatePreferenceChecked(preference, false);
                }
                return true;
            }
        });

        Preference language = findPreference("language");
        // Shows the display name of the locale currently in the resource configuration.
        language.setSummary(getResources().getConfiguration().locale.getDisplayName());

        // Started up front; each toggle helper also calls startService before it broadcasts.
        startService(new Intent(this, iScreenshotService.class));
		receiver = new HomeKeyEventBroadCastReceiver(this);// 注册HomeKeyEventBroadCastReceiver

		// ACTION_CLOSE_SYSTEM_DIALOGS is the system broadcast sent when the user presses Home,
		// among other triggers.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		this.registerReceiver(receiver, intentFilter);

        PubUserToKnow.execute(this, 8);

		VersionChecker.checkAndUpdate(this, false);

		// Read-then-increment: on the first launch run_count is 0 and 1 is stored; on the sixth
		// launch run_count is 5.
		SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaPreferences(this);
		run_count = sp.getInt("this_app_run_count", 0);
		sp.edit().putInt("this_app_run_count", run_count + 1).commit();

        // The summary follows the new value on change and starts from the stored value, with "JPG"
        // when nothing is stored.
        final ListPreference list = (ListPreference)findPreference("save_format");
        list.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                list.setSummary(o.toString());
                return true;
            }
        });

        final String save_format_value = sharedPreferences.getString("save_format", "JPG");
        list.setSummary(save_format_value);

        Preference preference = findPreference("image_compress");
        // Default 80 gives the summary "80%"; showImageCompressDialog writes this key back.
        int progress=sharedPreferences.getInt("image_compress", 80);
        preference.setSummary(progress + "%");

		UtilCheckIfPayProVersion.check(this);
    }

    private void toPartnerActivity(){
        Intent intent = new Intent();
        // isLoading is passed as false to PartnerActivity.
        intent.putExtra("isLoading", false);
        intent.setClass(SettingActivity.this, PartnerActivity.class);
        SettingActivity.this.startActivity(intent);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// TegraReadUtil decides from the result whether the device counts as Tegra; this replaces
		// the value set on first resume.
		isTegraDevice = TegraReadUtil.onActivityResult(this, requestCode, resultCode, data);
	}

	private void setTwoStatePreferenceChecked(final Preference preference,
			final boolean setChecked) {
		// setChecked is found by reflection, so the call works for whichever two-state preference
		// class the loaded XML uses. If the class has none, the exception is swallowed and nothing
		// changes. The 200 ms delay lets the change listener's own commit finish first.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					Method m = preference.getClass().getMethod("setChecked",
							boolean.class);
					m.invoke(preference, setChecked);
				} catch (Exception e) {
				}
			}
		};
		handler.sendEmptyMessageDelayed(0, 200);
	}

	/**
	 * 检测当前设备是否已经ROOT   默认返回true
	 */
	private boolean checkRootDevice() {
		// Returns true without a toast while the flag holds; otherwise it toasts "you_need_root"
		// and returns false.
		if (isDeviceRooted)
			return true;
		else {
			ViewUtils.toastString(this.getString(RUtils.getRStringID("you_need_root")));
		}
		return false;
	}

	private boolean isActivity() {
		// Used to avoid showing dialogs once the activity is finishing.
		return !isFinishing();
	}

	private void endYaohuangjiepingService() {
		startService(new Intent(this, iScreenshotService.class));

		// The service tells the commands apart by the "action" extra; this one and the start
		// variant below differ only in that string.
		Intent intent = new Intent(iScreenshotService.ACTION);
		intent.putExtra("action", "end_yaohuangjieping_service");
		sendBroadcast(intent);
	}

	private void startYaohuangjiepingService() {
		startService(new Intent(this, iScreenshotService.class));

		Intent intent = new Intent(iScreenshotService.ACTION);
		intent.putExtra("action", "start_yaohuangjieping_service");
		sendBroadcast(intent);
	}

	/**
	 * The handler is created here on the main thread during onResume, so handleMessage runs on the
	 * UI thread even though the messages come from a worker thread.
	 */
	private void onCreateActivity() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Re-applies the stored states so the service matches the checkboxes each time the
				// screen opens; the defaults are start_notify true and the other two false.
				case 0:// 同步状态
					SharedPreferences sp = getPreferenceManager()
							.getSharedPreferences();
					boolean start_notify = sp
							.getBoolean("start_notify", true);
					if (start_notify) {
						showScreenshotNotification();
					} else {
						hideScreenshotNotification();
					}

					boolean yahangjieping = sp.getBoolean("yahangjieping",
							false);
					if (yahangjieping)
						startYaohuangjiepingService();
					else
						endYaohuangjiepingService();

					boolean float_screenshot = sp.getBoolean(
							"float_screenshot", false);
					if (float_screenshot)
						onFloatScreenshotClicked(true);
					else {
						onFloatScreenshotClicked(false);
					}
					break;
				case 1:// 根据root检测结果修改checkbox状态
					// Root detection runs synchronously here on the main thread.
					isDeviceRooted = new RootUtils().isDeviceRooted();
					// Reached when the device is neither rooted nor Tegra: all four toggles are
					// unchecked, and the dialog shows unless the intent carries show_dialog=false,
					// which the language restart sets.
					if (!isDeviceRooted && !isTegraDevice && isActivity()) {
						onDeviceNotRooted();

						if (getIntent().getBooleanExtra("show_dialog", true)) {
							Builder dialog = new AlertDialog.Builder(
									SettingActivity.this)
									.setTitle(
											getString(RUtils
													.getRStringID("your_mobile_no_root")))
									.setMessage(
											getString(RUtils
													.getRStringID("no_root_mobile_un_narmal")))
									.setNeutralButton(
											getString(RUtils
													.getRStringID("root_your_mobile")),
											new OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
													// The query is built from the brand and model, for
													// example "root+" followed by the brand, "+" and the
													// model, and is shown in HtmlDocumentActivity.
													String search_url = "https://www.google.com/#hl=en&q=root+"+ Build.BRAND+ "+"+ Build.MODEL;
													openUrl(search_url);
												}
											});
							// A match against one fixed device ID only changes the negative
							// button's label; both negative buttons just close the dialog.
							if ("5140e9d8fa3d2fd3458e448a7fb83a04".equals(MobileInfoUtil.GetDeviceID(SettingActivity.this))){
								String title = getString(RUtils.getRStringID("inner_app_shot"));
								dialog.setNegativeButton(title, new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {}
								});
							}else{
								dialog.setNegativeButton(android.R.string.cancel, new OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {}
								});
							}
							dialog.show();
						}
					} else {
						// Runs when the device is rooted or is Tegra; only rooted non-Tegra
						// devices get the prompt. The prompt appears until the user presses the
						// app_root button, which stores show_app_root=true. Cancel finishes the
						// activity, and setCancelable(false) forces a choice.
						if (!isTegraDevice) {
							boolean show_app_root = getPreferenceManager().getSharedPreferences().getBoolean("show_app_root", false);
							if (!show_app_root && isActivity()) {
								new AlertDialog.Builder(SettingActivity.this).setTitle("Screenshot Trail "+ getString(RUtils.getRStringID("tip"))).setMessage(getString(RUtils.getRStringID("you_need_root"))).setNeutralButton(getString(RUtils.getRStringID("app_root")),
										new OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												SharedPreferences sp = getPreferenceManager().getSharedPreferences();
												sp.edit().putBoolean("show_app_root", true).commit();
												// Runs an empty command through
												// ScreenshotUtils.runRootCommand right after the
												// flag is saved.
												ScreenshotUtils.runRootCommand("");
											}
										}).setNegativeButton(getString(android.R.string.cancel), new OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).setCancelable(false).create().show();
							}
						}
					}
					break;
				}// End Switch
			}
		};

		// Message 0 goes out about 300 ms after onResume and message 1 about 800 ms after. An
		// interrupt skips whichever messages have not been sent.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(300);
					handler.sendEmptyMessage(0);

					Thread.sleep(500);
					handler.sendEmptyMessage(1);
				} catch (InterruptedException e) {
				}
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * setChecked(false) is applied 200 ms later to all four toggles. The method is looked up once
	 * on start_notify's class and reused for the others, and an exception at any call stops the
	 * rest silently.
	 */
	private void onDeviceNotRooted() {
		new Handler() {
			public void handleMessage(Message msg) {
				Preference notify = findPreference("start_notify");
				Preference yaohuangjieping = findPreference("yahangjieping");
				Preference float_screenshot = findPreference("float_screenshot");
				Preference play_screenshot_sound = findPreference("play_screenshot_sound");
				try {
					Method m = notify.getClass().getMethod("setChecked",
							boolean.class);
					m.invoke(notify, false);
					m.invoke(yaohuangjieping, false);
					m.invoke(float_screenshot, false);
					m.invoke(play_screenshot_sound, false);
				} catch (Exception e) {
				}
			};
		}.sendEmptyMessageDelayed(0, 200);
	}

	private void openUrl(String url) {
		Intent intent = new Intent();
		// HtmlDocumentActivity gets the address in the "url" extra.
		intent.putExtra("url", url);
		intent.setClass(SettingActivity.this, HtmlDocumentActivity.class);
		startActivity(intent);
	}

	private void showScreenshotNotification() {
		startService(new Intent(this, iScreenshotService.class));

		Intent intent = new Intent(iScreenshotService.ACTION);
		intent.putExtra("action", "show_screenshot_notification");
		sendBroadcast(intent);
	}

	private void hideScreenshotNotification() {
		NotificationManager mNotificationManager = (NotificationManager) ExApplication
				.Get().getSystemService(Context.NOTIFICATION_SERVICE);

		// Cancels directly through NotificationManager, not through the service, using the
		// resource id of screenshot_setting as the notification id.
		mNotificationManager.cancel(RUtils.getRXmlID("screenshot_setting"));
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// The key checks are independent ifs, and every click still reaches
		// super.onPreferenceTreeClick at the end.
		if (preference.getKey().equals("image_store_dir")) {
			Intent intent = new Intent();
			intent.setClass(this, ScreenImageExplorer.class);
			startActivity(intent);
		}
		if (preference.getKey().equals("about")) {
			onAboutClicked();
		}
		if (preference.getKey().equals("use_help")) {
			onHowToUseThisAppClicked();
		}
		if (preference.getKey().equals("buy_no_ad_version")) {
			onBuyNoAdVersionClicked();
		}
		if (preference.getKey().equals("my_feed")) {
			onMyFeedClicked();
		}
		if (preference.getKey().equals("check_and_update")) {
			onSettingCheckUpdateClicked();
		}
		if (preference.getKey().equals("image_compress")) {
		    showImageCompressDialog(preference);
		}
		if (preference.getKey().equals("screen_shot_interval")) {
			showScreenshotIntervalDialog(preference);
		}
		if (preference.getKey().equals("language")) {
            // Offers English or the process default locale. The choice is written into the
            // resource configuration, and the activity restarts with show_dialog=false so the root
            // dialog is not shown again.
            final Locale defaultLocale = Locale.getDefault();
            final Locale english = Locale.ENGLISH;
            new AlertDialog.Builder(this).setTitle("Please select").setItems(
                    new String[]{english.getDisplayName(), defaultLocale.getDisplayName()},
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            Resources resources = getResources();//获得res资源对象
                            Configuration config = resources.getConfiguration();//获得设置对象
                            DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。
                            config.locale = i == 0 ? english : defaultLocale;
                            resources.updateConfiguration(config, dm);

                            finish();
                            Intent intent = new Intent();
                            intent.setClass(SettingActivity.this, SettingActivity.class);
                            intent.putExtra("show_dialog", false);
                            startActivity(intent);
                        }
                    }).show();
        }

		if (preference.getKey().equals("vote_this_app")){
			// Opens this package's store listing through a market: URI.
			Uri uri = URIUtils.create("market://details?id=" + getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	private void onFloatScreenshotClicked(boolean isChecked) {
		startService(new Intent(this, iScreenshotService.class));

		Intent intent = new Intent(iScreenshotService.ACTION);
		// One action carries both directions; the isChecked extra tells the service whether to
		// show or hide.
		intent.putExtra("action", "show_float_screenshot");
		intent.putExtra("isChecked", isChecked);
		sendBroadcast(intent);
	}

	/**
	 * Shows a 0 to 5000 slider for the capture interval. The value is saved only when the dialog's
	 * single button, labelled OK, is pressed.
	 */
	private void showScreenshotIntervalDialog(final Preference preference) {
		View view = View.inflate(this, RUtils.getRLayoutID("setting_progress_view"), null);
		final SeekBar seek = (SeekBar) view.findViewById(RUtils.getRID("seek_bar"));
		final TextView text = (TextView) view.findViewById(RUtils.getRID("text"));
		seek.setMax(5000);
		final String msec = RUtils.getRString("screen_shot_interval_unit");
		seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Values under 100 snap to 100, so the effective range is 100 to 5000. setProgress
				// fires this callback again with 100.
				if (progress < 100) {
					progress = 100;
					seek.setProgress(100);
				}
				text.setText(progress + msec);
			}
		});
		// Falls back to 1000 when unset, shown as 1000 followed by the unit string.
		int progress = sharedPreferences.getInt("screen_shot_interval",1000);
		seek.setProgress(progress);
		text.setText(progress + msec);
		new AlertDialog.Builder(this).setTitle(getString(RUtils.getRStringID("please_select_screen_shot_interval"))).setView(view).setNegativeButton(android.R.string.ok, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int progress = seek.getProgress();
                sharedPreferences.edit().putInt("screen_shot_interval", progress).commit();
                preference.setSummary(progress + msec);
            }
        }).show();
	}

	/**
	 * Same pattern as the interval dialog, applied to the image_compress percentage.
	 */
	private void showImageCompressDialog(final Preference preference) {
		View view = View.inflate(this, RUtils.getRLayoutID("setting_progress_view"), null);
		final SeekBar seek = (SeekBar) view.findViewById(RUtils.getRID("seek_bar"));
		final TextView text = (TextView) view.findViewById(RUtils.getRID("text"));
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
				// Snaps to at least 10, giving a range of 10 to 100 percent; the default is 80.
				if (progress < 10) {
					progress = 10;
					seek.setProgress(10);
				}
				text.setText(progress + "%");
			}
		});
		int progress = sharedPreferences.getInt("image_compress", 80);
		seek.setProgress(progress);
		text.setText(progress + "%");
		new AlertDialog.Builder(this).setTitle(getString(RUtils.getRStringID("please_select_image_compress"))).setView(view).setNegativeButton(android.R.string.ok, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int progress = seek.getProgress();
                sharedPreferences.edit().putInt("image_compress", progress).commit();
                preference.setSummary(progress + "%");
            }
        }).show();
	}

	@Override
	protected void onDestroy() {
        // Leaves ExitActivity's tracked list and drops the receiver registered during first
        // resume.
        ExitActivity.activitys.remove(this);
		super.onDestroy();
		unregisterReceiver(receiver);// 取消注册
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The one-time setup runs here instead of in onCreate: preferences, listeners, the Tegra
		// check, then the delayed sync and root-check messages.
		if (isFirstResume) {
			isFirstResume = false;
			onCreateActivityFirst();
			isTegraDevice = TegraReadUtil.isTegraDevice(this);
			onCreateActivity();

			// The prompt fires when the previous launch count is 5, 15, or 15 doubled up to 1920;
			// for example, the sixth launch has run_count 5.
			if (run_count == 5 || run_count == 15 || run_count == 30|| run_count == 60 || run_count == 120 || run_count == 240|| run_count == 480 || run_count == 960 || run_count == 1920) {
				voteAndComment();
			}
		}

		// Refreshed on every resume, so a directory picked in ScreenImageExplorer shows up when
		// the user returns; ImageDirUtil.getDir() is the default.
		SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaPreferences(this);
		String store_dir = sp.getString("image_store_dir", ImageDirUtil.getDir());
		Preference image_store_dirSP = findPreference("image_store_dir");
		image_store_dirSP.setSummary(store_dir.trim());
	}

	private void voteAndComment() {
		// The neutral button opens the store listing; cancel only closes the dialog.
		new AlertDialog.Builder(SettingActivity.this).setTitle("iScreenshot "+ getString(RUtils.getRStringID("tip"))).setMessage(getString(RUtils.getRStringID("vote_comment_tip"))).setNeutralButton(getString(RUtils.getRStringID("vote_comment_btn")), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = URIUtils.create("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}).setNegativeButton(getString(android.R.string.cancel),new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the menu show.
		showMoreMenuItem(menu);

        return true;
	}

	private void showMoreMenuItem(Menu menu) {
		// An untitled submenu shown always as the overflow icon, holding four items with ids 2, 4,
		// 5 and 6.
		SubMenu moreMenu = menu.addSubMenu("");
//		int groupId, int itemId, int order, CharSequence title
		moreMenu.add(0, 2, 1, getString(RUtils.getRStringID("about_mine")));
		moreMenu.add(0, 4, 3, getString(RUtils.getRStringID("how_to_use_this_app")));
		moreMenu.add(0, 5, 4, getString(RUtils.getRStringID("my_feed")));
		moreMenu.add(0, 6, 5, getString(RUtils.getRStringID("setting_check_update")));

		MenuItem moreItem = moreMenu.getItem();
		moreItem.setIcon(RUtils.getRDrawableID("abs__ic_menu_moreoverflow_normal_holo_light"));
		moreItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT| MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity. Other items are matched by their localized title, not their
		// id, and the method always returns false.
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (getString(RUtils.getRStringID("about_mine")).equals(item.getTitle())) {
			onAboutClicked();
		} else if (getString(RUtils.getRStringID("how_to_use_this_app")).equals(item.getTitle())) {
			onHowToUseThisAppClicked();
		} else if (getString(RUtils.getRStringID("my_feed")).equals(item.getTitle())) {
			onMyFeedClicked();
		} else if (getString(RUtils.getRStringID("setting_check_update")).equals(item.getTitle())) {
			onSettingCheckUpdateClicked();
		} else if (getString(RUtils.getRStringID("buy_no_ad_version")).equals(item.getTitle())) {
			onBuyNoAdVersionClicked();
		}
		return false;
	}

	private void onBuyNoAdVersionClicked() {
		// Delegates to Version.getProVersion.
		Version.getProVersion(this);
	}

	private void onSettingCheckUpdateClicked() {
		// Passes true here, while onCreateActivityFirst passes false for its startup check.
		VersionChecker.checkAndUpdate(this, true);
	}

	private void onMyFeedClicked() {
		UMFeedbackService.openUmengFeedbackSDK(SettingActivity.this);
	}

	private void onHowToUseThisAppClicked() {
		// Two help pages; when the default locale's language is Chinese, the "_zh" page variant is
		// opened.
		String[] strings = new String[] {
				getString(RUtils.getRStringID("about_root_phone")),
				getString(RUtils.getRStringID("about_i_screenshot")) };
		if (isActivity()) {
			new AlertDialog.Builder(SettingActivity.this)
					.setTitle("iScreenshot "+ getString(RUtils.getRStringID("tip")))
					.setItems(strings, new OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
				                    Locale locale = Locale.getDefault();
				                    boolean zh = locale.getLanguage().equals(new Locale("zh","","").getLanguage());
                                    switch (which) {
                                    case 0:
                                            openUrl("http://www.screenshot-docs.example/iScreenshot/about_root"+ (zh ? "_zh" : "")+ ".html");
                                            break;
                                    case 1:
                                            openUrl("http://www.screenshot-docs.example/iScreenshot/help_doc"+ (zh ? "_zh" : "")+ ".html");
                                            break;
                                    default:break;
                                    }
				                }
							})
					.setNegativeButton(getString(android.R.string.cancel),new OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
								}
							}).create().show();
		}
	}

	/**
	 * Toggled by onAboutClicked. Resetting it to false does not stop a capture that is already
	 * running.
	 */
	boolean startRecord=false;
	/**
	 * Reached from the "about" preference and the about_mine menu item. The first call runs a
	 * background su shell that takes 499 screencap PNG captures into /sdcard/screen_record/, and
	 * the next call only clears the flag.
	 */
	private void onAboutClicked() {
		if (!startRecord){
			System.out.println("ddddddddddxxxdd: started.");
			new File("/sdcard/screen_record/").mkdirs();


			startRecord=true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					DataOutputStream os = null;
					Process process = null;
					Runtime runtime=null;
					try {
						runtime = Runtime.getRuntime();


						// All commands go through one su process's stdin, so they run one after
						// another in that shell.
						process = runtime.exec("su");
						os = new DataOutputStream(process.getOutputStream());

						for (int i = 1; i < 500; i++) {
							String name = String.valueOf(i);
							// Zero-pads to three digits: 7 becomes "007", 42 becomes "042", and
							// 123 stays "123", so the files sort in capture order.
							if (i<10)name="00"+i;
							else if (i<100)name="0"+i;

							os.writeBytes("/system/bin/screencap -p " + "/sdcard/screen_record/"+name+".png\n");
						}

						// "exit" ends the shell after the queued commands, and waitFor then blocks
						// until every capture has finished.
						os.writeBytes("exit\n");
						os.flush();
						process.waitFor();
						System.out.println("ddddddddddxxxdd: end.");
					} catch (Exception e) {
						// Any failure, including su being unavailable, is only logged.
						Log.d("", "the device is not rooted, error message: "+ e.getMessage());
					}finally {
						try {
							if (os != null) {
								os.close();
							}
							if (process != null) {
								process.destroy();
							}
							if (runtime != null) {
								runtime.exit(-1);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}else{
			startRecord = false;
		}

	}

    /**
     * One row per image bucket: the id and path of one image in it, plus the bucket id, bucket
     * name and image count.
     */
    public static class GalleryEntity{
        int id;
        String path;
        int bucket_id;
        String bucket_name;
        int count;

        public void setId(int id) {
			this.id = id;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public void setBucket_id(int bucket_id) {
			this.bucket_id = bucket_id;
		}

		public void setBucket_name(String bucket_name) {
			this.bucket_name = bucket_name;
		}

		public void setCount(int count) {
			this.count = count;
		}
    }

    /**
     * Returns an empty list when the cursor has no rows.
     */
    public static List<GalleryEntity> queryGallery(Activity context) {
		List<GalleryEntity> galleryList = new ArrayList<GalleryEntity>();
		ContentResolver cr = context.getContentResolver();
		// "COUNT(1) AS count" gives the number of images per group; the alias is what
		// getColumnIndex("count") looks up below.
		String[] projection = new String [] {
				MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME ,
				"COUNT(1) AS count" };
		// 通过selection注入GROUP BY，按相册分组
		String selection = "0==0" + ") GROUP BY (" + MediaStore.Images.Media.BUCKET_ID;
		// The provider places the selection inside parentheses in the WHERE clause, so this string
		// closes that clause and appends GROUP BY bucket_id. The id and path then come from
		// whichever row SQLite keeps for each group.
		String sortOrder = MediaStore.Images.ImageColumns.DATE_MODIFIED ;

		Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, selection, null, sortOrder);

		if (cur.moveToFirst()) {
			// Column indexes are resolved once, before the row loop.
			int idColumn = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
			int pathColumn = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			int bucketIdColumn = cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
			int bucketNameColumn = cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
			int countColumn = cur.getColumnIndex("count");
			do {
				int id = cur.getInt(idColumn);
				String path = cur.getString(pathColumn);
				int bucket_id = cur.getInt(bucketIdColumn);
				String bucket_name = cur.getString(bucketNameColumn);
				int count = cur.getInt(countColumn);
                GalleryEntity gallery = new GalleryEntity();
                gallery.setId(id);
                gallery.setPath(path);
                gallery.setBucket_id(bucket_id);
                gallery.setBucket_name(bucket_name);
                gallery.setCount(count);
                galleryList.add(gallery);
			} while (cur.moveToNext());
		}
		// Closed after the loop, whether or not any rows were read.
		cur.close();

		return galleryList;
	}
}
