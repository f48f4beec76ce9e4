/*
 * Opens SettingActivity under Robolectric and works it as a user would: tapping preference rows,
 * answering the dialogs they open and reading back stored values and summaries. start seeds the
 * run count first, because the screen reads it when it is created. click and dialog find the
 * dialog to answer among the several that can be shown at once, since the licence check shows its
 * own.
 */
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

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.dalranix.SettingsThreads;
import com.dalranix.core.utils.MobileInfoUtil;
import com.dalranix.core.utils.RUtils;
import com.dalranix.core.utils.SharedPreferencesUtils;

import org.junit.Rule;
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

/** The settings screen and the help page opened from use_help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public final SettingsThreads settingsThreads = new SettingsThreads();

	/**
	 * Every preference key the screen must contain.
	 */
	private static final String[] KEYS = { "unique_code", "start_notify", "yahangjieping", "float_screenshot",
			"play_screenshot_sound", "language", "save_format", "image_compress", "screen_shot_interval", "image_store_dir",
			"about", "use_help", "buy_no_ad_version", "my_feed", "check_and_update", "vote_this_app" };

	private SettingActivity start(int runCount) {
		// Written before the activity is built, because the vote prompt depends on the count at
		// creation.
		SharedPreferencesUtils.getMinJieKaiFaPreferences(RuntimeEnvironment.getApplication()).edit().putInt("this_app_run_count", runCount).commit();
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/** Taps the preference's row in the settings list, as a user does. */
	private static AlertDialog click(SettingActivity a, String key) {
		ListView list = a.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Compared by identity, since the adapter returns the Preference objects themselves.
			if (adapter.getItem(i) == a.findPreference(key)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				// Read before idling, so a dialog that idling brings up afterwards is not returned
				// in its place.
				AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
				shadowOf(Looper.getMainLooper()).idle();
				return shown;
			}
		}
		// fail throws; the return after it only satisfies Java's rule that the method return a
		// value.
		fail("no row for " + key);
		return null;
	}

	/** The shown dialog with this title or message (the licence check shows its own too). */
	private static AlertDialog dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a missing title or message into "null", so equals never meets a
			// null.
			if (d instanceof AlertDialog && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
					|| text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) {
				return (AlertDialog) d;
			}
		}
		return null;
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
		// By default the notification is on and the floating button off.
		assertTrue(((CheckBoxPreference) a.findPreference("start_notify")).isChecked());
		assertFalse(((CheckBoxPreference) a.findPreference("float_screenshot")).isChecked());
		// JPG and 80% compression are the summaries shown by default.
		assertEquals("JPG", a.findPreference("save_format").getSummary());
		assertEquals("80%", a.findPreference("image_compress").getSummary());
		assertEquals(ImageDirUtil.getDir(), a.findPreference("image_store_dir").getSummary());
		assertEquals(MobileInfoUtil.GetDeviceID(a), a.findPreference("unique_code").getSummary());
		assertEquals(Locale.getDefault().getDisplayName(), a.findPreference("language").getSummary());
	}

	/** Drags the dialog's seek bar to 0 and then to value, confirms; gives the text shown at 0. */
	private static String seek(SettingActivity a, String key, int value) {
		AlertDialog d = click(a, key);
		// The seek bar and its text are looked up by id inside the dialog's own view.
		SeekBar seek = shadowOf(d).getView().findViewById(RUtils.getRID("seek_bar"));
		seek.setProgress(0);
		// Reading the text at progress 0 gives the scale's lowest value.
		String floor = ((TextView) shadowOf(d).getView().findViewById(RUtils.getRID("text"))).getText().toString();
		seek.setProgress(value);
		// In these dialogs the negative button is the one that saves.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return floor;
	}

	@Test
	public void compressionAndIntervalDialogsStoreTheirValues() {
		SettingActivity a = start(0);
		// The compression scale starts at 10%; 55 is then stored and shown.
		assertEquals("10%", seek(a, "image_compress", 55));
		assertEquals(55, ScreenshotActivity.getCompressValue(a));
		assertEquals("55%", a.findPreference("image_compress").getSummary());
		String ms = str("screen_shot_interval_unit");
		// The interval scale starts at 100 of the screen_shot_interval_unit; 2500 is stored in the
		// default preferences and shown.
		assertEquals("100" + ms, seek(a, "screen_shot_interval", 2500));
		assertEquals(2500, PreferenceManager.getDefaultSharedPreferences(a).getInt("screen_shot_interval", 0));
		assertEquals("2500" + ms, a.findPreference("screen_shot_interval").getSummary());
	}

	@Test
	public void deviceCodeIsCopied() {
		SettingActivity a = start(0);
		AlertDialog d = click(a, "unique_code");
		// Item 0 copies the device code to the clipboard.
		shadowOf(d).clickOnItem(0);
		ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(MobileInfoUtil.GetDeviceID(a), clip.getText().toString());
	}

	@Test
	public void languageSwitchRestartsTheScreenInEnglish() {
		SettingActivity a = start(0);
		// Item 0 switches the language to English.
		shadowOf(click(a, "language")).clickOnItem(0);
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		// The restarted screen is asked, through show_dialog false, not to show its start dialog.
		assertFalse(next.getBooleanExtra("show_dialog", true));
		// The finishing activity's configuration already uses English.
		assertEquals(Locale.ENGLISH, a.getResources().getConfiguration().locale);
	}

	@Test
	public void votePromptOnlyAtTheFifthRunCount() {
		// Run count 4 brings no vote prompt; 5 brings one, with the vote button as its neutral
		// button.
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
		// The second item of the help dialog is about_i_screenshot.
		assertEquals(str("about_i_screenshot"), shadowOf(d).getItems()[1].toString());
		shadowOf(d).clickOnItem(1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(HtmlDocumentActivity.class.getName(), next.getComponent().getClassName());
		// The page is given a URL ending in /iScreenshot/help_doc.html.
		assertTrue(next.getStringExtra("url").endsWith("/iScreenshot/help_doc.html"));
		// Building the page checks that it sets up without throwing.
		Robolectric.buildActivity(HtmlDocumentActivity.class, next).setup();
	}

	@Test
	public void optionsMenuItemsAndFeedback() {
		SettingActivity a = start(0);
		// The screen fills an ActionBarSherlock MenuBuilder; its first item holds the submenu
		// checked below.
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		com.actionbarsherlock.view.Menu sub = menu.getItem(0).getSubMenu();
		String[] titles = { "about_mine", "how_to_use_this_app", "my_feed", "setting_check_update" };
		assertEquals(titles.length, sub.size());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(str(titles[i]), sub.getItem(i).getTitle());
		}
		// Item 2, my_feed, opens the Feedback dialog.
		a.onOptionsItemSelected(sub.getItem(2));
		assertNotNull(dialog("Feedback"));
	}

	@Test
	public void deviceWithoutRootGetsTheDialogAndTogglesTurnOff() throws Exception {
		// Build tags of release-keys make the root check fail.
		ShadowBuild.setTags("release-keys");
		SettingActivity a = start(0);
		CheckBoxPreference notify = (CheckBoxPreference) a.findPreference("start_notify");
		// The root check answers asynchronously; this polls for up to 5 s of real time, idling the
		// looper 50 ms each step, until the notify toggle turns off.
		for (long end = System.currentTimeMillis() + 5000; notify.isChecked() && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// The dialog titled your_mobile_no_root shows the no_root_mobile_un_narmal message.
		assertEquals(str("no_root_mobile_un_narmal"), shadowOf(dialog(str("your_mobile_no_root"))).getMessage().toString());
		// On a device without root, both the notification and the sound toggles end up off.
		assertFalse(notify.isChecked());
		assertFalse(((CheckBoxPreference) a.findPreference("play_screenshot_sound")).isChecked());
	}
}
