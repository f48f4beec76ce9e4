/*
 * Drives four core screens under Robolectric and checks what each leaves behind. For About, it
 * checks the texts and the recommendation intent. For ExitActivity, it checks that open screens
 * finish, the wake lock is released and the package is sent to the background. For LogoutActivity,
 * it checks what the two buttons do to the default preferences, and for SendErrorActivity it
 * checks that the crash text is posted to a local HttpServer. The tests that change global values,
 * the SDK string or Config.SERVER_URL, put them back in finally blocks so later tests see the
 * usual values.
 */
package com.dalranix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dalranix.core.activity.AboutActivity;
import com.dalranix.core.activity.ExitActivity;
import com.dalranix.core.activity.LogoutActivity;
import com.dalranix.core.activity.SendErrorActivity;
import com.dalranix.core.app.ExApplication;
import com.dalranix.core.config.Config;
import com.dalranix.core.utils.ChannelUtils;
import com.dalranix.core.utils.RUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The About, Exit, Logout and SendErrorActivity screens. */
@RunWith(RobolectricTestRunner.class)
public class CoreScreensTest {

	@Test
	public void aboutShowsVersionAndTextsAndOpensRecommendations() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

		assertEquals("Version: " + Config.VERSION_NAME, ((TextView) about.findViewById(RUtils.getRID("about_version"))).getText().toString());
		String url = ((TextView) about.findViewById(RUtils.getRID("mjkf_about_url"))).getText().toString();
		// The link text must hold the host as plain text, with no anchor markup left over.
		assertTrue(url, url.contains("www.appserver.example") && !url.contains("<a"));

		about.findViewById(RUtils.getRID("about_more_recommend_soft")).performClick();
		// The recommendation button must start an intent whose action is
		// ChannelUtils.RECOMMEND_SOFT.
		assertEquals(ChannelUtils.RECOMMEND_SOFT, shadowOf(about).getNextStartedActivity().getAction());
	}

	@Test
	public void exitFinishesEveryScreenReleasesWakeLockAndEndsTheApp() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Opening a screen is expected to take a wake lock, which the exit screen must release.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The SDK >= 7 branch calls System.exit, which would end the test JVM; below 7 it restarts
		// the package through ActivityManager, which the host records.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "6");
		try {
			ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
			// Exit must finish screens opened before it, not only itself.
			assertTrue(about.isFinishing());
			assertTrue(exit.isFinishing());
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

			ActivityManager am = (ActivityManager) exit.getSystemService(Context.ACTIVITY_SERVICE);
			// The background package may be recorded some time after setup returns, so the test
			// polls every 20 ms for up to 5 s before asserting.
			long end = System.currentTimeMillis() + 5000;
			while (shadowOf(am).getBackgroundPackage() == null && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertEquals(exit.getPackageName(), shadowOf(am).getBackgroundPackage());
		} finally {
			// SDK_INT is never changed by the test, so it gives back the real SDK string for the
			// tests that follow.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", String.valueOf(Build.VERSION.SDK_INT));
		}
	}

	@Test
	public void logoutCancelKeepsSettingsAndSureClearsThemAndExits() {
		Context app = ExApplication.Get();
		// This stored value must survive a cancelled logout and be removed by a confirmed one.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("last_version_code", 1).commit();

		LogoutActivity cancelled = Robolectric.buildActivity(LogoutActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RUtils.getRString("mjkf_confirm_logout"), shadowOf(dialog).getMessage().toString());
		// The negative button cancels: the screen finishes, starts nothing, and the value stays 1.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cancelled.isFinishing());
		assertNull(shadowOf(cancelled).getNextStartedActivity());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("last_version_code", 0));

		LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class).setup().get();
		// In this dialog the neutral button confirms. It must remove the key and start
		// ExitActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Idling the main looper runs what the click posted before the checks read its effects.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("last_version_code"));
		Intent next = shadowOf(logout).getNextStartedActivity();
		assertEquals(ExitActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void sendErrorShowsTheReportAndSendsItToTheAppServer() throws Exception {
		// The latch lets the test thread wait for the request sent in the background. body[0]
		// carries the decoded form body back from the server thread.
		final CountDownLatch got = new CountDownLatch(1);
		final String[] body = new String[1];
		// Port 0 lets the system choose a free port. The test reads it back through getAddress to
		// build SERVER_URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mjkf/error", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			// The form body is URL-decoded so the checks can look for the appkey and the report
			// text as written.
			body[0] = URLDecoder.decode(out.toString("UTF-8"), "UTF-8");
			// Answering 200 with an empty JSON object and closing the exchange lets the activity's
			// request end normally.
			byte[] answer = "{}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
			got.countDown();
		});
		server.start();
		String oldUrl = Config.SERVER_URL;
		// The handler is bound at /mjkf/error and SERVER_URL ends in /mjkf, so the request only
		// arrives if the activity adds /error to SERVER_URL.
		Config.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/mjkf";
		try {
			Intent intent = new Intent(ExApplication.Get(), SendErrorActivity.class);
			// The report uses <br/> as its line break. The dialog must show the exception text,
			// and the sent body must keep the breaks as they are.
			intent.putExtra("excMsg", "class java.lang.IllegalStateException:boom<br/>at a.B.c(B.java:1)<br/>");
			SendErrorActivity activity = Robolectric.buildActivity(SendErrorActivity.class, intent).setup().get();

			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(dialog).getMessage().toString().contains("IllegalStateException:boom"));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(activity.isFinishing());

			// Waits up to 10 s for the request to reach the server before reading body[0].
			assertTrue(got.await(10, TimeUnit.SECONDS));
			assertTrue(body[0], body[0].contains("appkey=" + activity.getPackageName()));
			assertTrue(body[0], body[0].contains("IllegalStateException:boom<br/>at a.B.c(B.java:1)"));
		} finally {
			Config.SERVER_URL = oldUrl;
			// stop(0) closes the server without waiting for open exchanges.
			server.stop(0);
		}
	}
}
