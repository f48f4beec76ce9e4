/*
 * Tests VersionChecker against version.json served by the AppServer rule. The check is run both
 * directly through checkAndUpdate and through SettingActivity, which checks at start and from its
 * check_and_update preference. The SettingsThreads rule waits out the settings' background threads
 * after each test, so their dialogs and toasts don't leak into the next one. The cases cover: no
 * newer version; a download that falls back to the backup URL and ends in an install intent; a
 * required update that can't be declined; an answer that arrives after the screen has finished;
 * and server errors shown as toasts.
 */
package com.dalranix.core.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.dalranix.core.config.Config;
import com.dalranix.core.remote.AppServer;
import com.dalranix.core.utils.RUtils;
import com.dalranix.SettingsThreads;
import com.dalranix.screenshot.SettingActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The update check against the app server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {
	@Rule
	public AppServer app = new AppServer();
	@Rule
	public final SettingsThreads settingsThreads = new SettingsThreads();

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void version(int code, String url, String urlBak, boolean required) throws Exception {
		// versionInfo holds HTML that the dialog must show as plain text.
		app.put("version.json", "{\"versionCode\":" + code + ",\"versionInfo\":\"<b>New</b> things\",\"downloadUrl\":\"" + url
				+ "\",\"downloadUrlBak\":\"" + urlBak + "\",\"requiredUpdate\":" + required + "}");
	}

	private static boolean toasted(String name) throws Exception {
		// Polls for up to 5 s until the latest toast is the named string resource.
		return AppServer.waitFor(5000, () -> RUtils.getRString(name).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Settings runs the check at start and from its "check update" preference. */
	private static SettingActivity settings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private static AlertDialog newVersionDialog() throws Exception {
		String title = RUtils.getRString("mjkf_version_new_found");
		AlertDialog[] found = new AlertDialog[1];
		// Scans the shown dialogs and keeps the last one that is still showing with the
		// new-version title, so a dialog dismissed earlier is never returned.
		assertTrue(AppServer.waitFor(5000, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing() && title.equals(shadowOf((AlertDialog) d).getTitle().toString())) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		}));
		return found[0];
	}

	@Test
	public void noNewerVersionSaysSo() throws Exception {
		// An equal version code means there is no update, so the check from the preference must
		// end with the "already newest" toast.
		version(Config.VERSION_CODE, "", "", false);
		SettingActivity settings = settings();
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("check_and_update"));
		assertTrue(toasted("mjkf_version_your_is_new"));
	}

	@Test
	public void newerVersionDownloadsFromBackupAfterFailureAndInstalls() throws Exception {
		byte[] apk = "APK bytes".getBytes();
		app.put("files/app.apk", apk);
		// The main URL names a file the server doesn't have, so only the backup URL can deliver
		// the APK.
		version(Config.VERSION_CODE + 1, app.server.getUrl() + "/files/gone.apk", app.server.getUrl() + "/files/app.apk", false);
		settings();
		AlertDialog dialog = newVersionDialog();
		assertEquals("New things", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent[] install = new Intent[1];
		// The install intent is looked for among the activities the application started, for up to
		// 10 s, until one with the VIEW action appears.
		assertTrue(AppServer.waitFor(10000, () -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(install[0].getAction())));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The intent's data is a local file path, and that file's bytes must match the served APK
		// exactly.
		assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
	}

	@Test
	public void requiredUpdateCannotBeDeclined() throws Exception {
		version(Config.VERSION_CODE + 1, "", "", true);
		VersionChecker.checkAndUpdate(activity, false);
		AlertDialog dialog = newVersionDialog();
		// For a required update the decline button must not be visible.
		assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
		// Dismissing the dialog anyway must toast that the update is required and show the dialog
		// again as a new instance.
		dialog.dismiss();
		assertTrue(toasted("mjkf_version_you_must_update"));
		assertNotSame(dialog, newVersionDialog());
	}

	@Test
	public void aNewerVersionFoundAfterTheScreenClosedShowsNoDialog() throws Exception {
		version(Config.VERSION_CODE + 1, "", "", false);
		VersionChecker.checkAndUpdate(activity, false);
		// Finishing the activity before the answer arrives must mean no dialog is shown.
		activity.finish();
		// The condition is never true, so waitFor simply waits the full 2 s.
		AppServer.waitFor(2000, () -> false); // the local server has answered by then
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void serverErrorsAreToasted() throws Exception {
		// No version.json has been put, so the server answers 404 and the toast must carry that
		// code.
		VersionChecker.checkAndUpdate(activity, true);
		assertTrue(AppServer.waitFor(5000, () -> "The server could not answer (error 404).".equals(ShadowToast.getTextOfLatestToast())));
		// a server that can't be resolved: the settings' "check update" ends with the toast
		Config.SERVER_URL = "http://no-such-host.invalid";
		// The second part reaches the check through the settings screen with a host that can't be
		// resolved.
		SettingActivity settings = settings();
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("check_and_update"));
		assertTrue(toasted("mjkf_cannot_collect_to_server"));
		// After the failure, the progress dialog the check showed must no longer be showing.
		assertTrue(AppServer.waitFor(5000, () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing())));
	}
}
