package com.dalranix.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalranix.AppHost;
import com.dalranix.core.utils.MobileInfoUtil;
import com.dalranix.core.utils.RUtils;
import com.dalranix.core.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;

/** Job 2: the settings screen, its dialogs, the vote prompt, the menu and the root check; job 9 from use_help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static final String[] KEYS = { "unique_code", "start_notify", "yahangjieping", "float_screenshot",
			"play_screenshot_sound", "language", "save_format", "image_compress", "screen_shot_interval", "image_store_dir",
			"about", "use_help", "buy_no_ad_version", "my_feed", "check_and_update", "vote_this_app" };

	private final Context app = RuntimeEnvironment.getApplication();

	private SettingActivity start(int runCount) {
		AppHost.install();
		SharedPreferencesUtils.getMinJieKaiFaPreferences(app).edit().putInt("this_app_run_count", runCount).commit();
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Taps the preference's row in the settings list, as a user does. */
	private static AlertDialog click(SettingActivity a, String key) {
		ListView list = a.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == a.findPreference(key)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
				shadowOf(Looper.getMainLooper()).idle();
				return shown;
			}
		}
		fail("no row for " + key);
		return null;
	}

	/** The shown dialog with this title or message: other parts of the app (licence, network) show their own. */
	private static AlertDialog dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
					|| text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String str(String name) {
		return RUtils.getRString(name);
	}

	@Test
	public void screenHasEveryKeyWithItsSummaryAndDefaults() {
		SettingActivity a = start(0);
		for (String key : KEYS) {
			assertNotNull(key, a.findPreference(key));
		}
		assertTrue(((CheckBoxPreference) a.findPreference("start_notify")).isChecked());
		assertTrue(((CheckBoxPreference) a.findPreference("play_screenshot_sound")).isChecked());
		assertFalse(((CheckBoxPreference) a.findPreference("float_screenshot")).isChecked());
		assertEquals("JPG", a.findPreference("save_format").getSummary());
		assertEquals("80%", a.findPreference("image_compress").getSummary());
		assertEquals(ImageDirUtil.getDir(), a.findPreference("image_store_dir").getSummary());
		assertEquals(MobileInfoUtil.GetDeviceID(a), a.findPreference("unique_code").getSummary());
		assertEquals(Locale.getDefault().getDisplayName(), a.findPreference("language").getSummary());
	}

	@Test
	public void compressionAndIntervalDialogsStoreTheirValues() {
		SettingActivity a = start(0);
		AlertDialog d = click(a, "image_compress");
		SeekBar seek = shadowOf(d).getView().findViewById(RUtils.getRID("seek_bar"));
		TextView text = shadowOf(d).getView().findViewById(RUtils.getRID("text"));
		seek.setProgress(5);
		assertEquals("10%", text.getText().toString());
		seek.setProgress(55);
		ok(d);
		assertEquals(55, ScreenshotActivity.getCompressValue(a));
		assertEquals("55%", a.findPreference("image_compress").getSummary());

		d = click(a, "screen_shot_interval");
		seek = shadowOf(d).getView().findViewById(RUtils.getRID("seek_bar"));
		text = shadowOf(d).getView().findViewById(RUtils.getRID("text"));
		seek.setProgress(20);
		assertEquals("100" + str("screen_shot_interval_unit"), text.getText().toString());
		seek.setProgress(2500);
		ok(d);
		assertEquals(2500, PreferenceManager.getDefaultSharedPreferences(a).getInt("screen_shot_interval", 0));
		assertEquals("2500" + str("screen_shot_interval_unit"), a.findPreference("screen_shot_interval").getSummary());
	}

	@Test
	public void deviceCodeIsCopied() {
		SettingActivity a = start(0);
		AlertDialog d = click(a, "unique_code");
		assertEquals(str("copy"), shadowOf(d).getItems()[0].toString());
		shadowOf(d).clickOnItem(0);
		ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(MobileInfoUtil.GetDeviceID(a), clip.getText().toString());
	}

	@Test
	public void languageSwitchRestartsTheScreenInEnglish() {
		SettingActivity a = start(0);
		shadowOf(click(a, "language")).clickOnItem(0);
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra("show_dialog", true));
		assertEquals(Locale.ENGLISH, a.getResources().getConfiguration().locale);
	}

	@Test
	public void votePromptOnlyAtTheFifthRunCount() {
		start(4);
		assertNull(dialog(str("vote_comment_tip")));
		start(5);
		AlertDialog d = dialog(str("vote_comment_tip"));
		assertEquals(str("vote_comment_btn"), d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void helpOpensTheDocumentPage() {
		SettingActivity a = start(0);
		AlertDialog d = click(a, "use_help");
		assertEquals(str("about_i_screenshot"), shadowOf(d).getItems()[1].toString());
		shadowOf(d).clickOnItem(1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(HtmlDocumentActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra("url").endsWith("/iScreenshot/help_doc.html"));
		Robolectric.buildActivity(HtmlDocumentActivity.class, next).setup();
	}

	@Test
	public void deviceWithoutRootGetsTheDialogAndTogglesTurnOff() throws Exception {
		ShadowBuild.setTags("release-keys");
		SettingActivity a = start(0);
		AlertDialog d = null;
		for (long end = System.currentTimeMillis() + 5000; d == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			d = dialog(str("your_mobile_no_root"));
		}
		assertEquals(str("no_root_mobile_un_narmal"), shadowOf(d).getMessage().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(((CheckBoxPreference) a.findPreference("start_notify")).isChecked());
		assertFalse(((CheckBoxPreference) a.findPreference("play_screenshot_sound")).isChecked());
	}
}
