/*
 * Runs the licence check against a local pay server for each answer it can give: unreachable,
 * trial in use, trial used up, paid, and unpaid with no trial. Each test starts with hasLicense
 * null and a server holding one product priced at 6.0. The settings screen runs the check when it
 * starts, and each later check counts one trial use. Dialogs, toasts and started activities are
 * found by polling the main looper through waitUntil, because answers arrive after the check
 * returns.
 */
package com.dalranix.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.alipay.android.pay.DeviceIDUtil;
import com.alipay.android.pay.server.PayServerStandIn;
import com.dalranix.SettingsThreads;
import com.dalranix.core.remote.AppServer;
import com.dalranix.core.utils.RUtils;
import com.dalranix.screenshot.SettingActivity;
import com.dalranix.screenshot.WordArea;
import com.dalranix.screenshot.crop.CropActivity;
import com.dalranix.screenshot.iScreenshotService;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * UtilCheckIfPayProVersion.check, as SettingActivity runs it, on each answer of the pay server
 * stand-in, with the dialogs it opens, their prices, a payment, and the area screenshot it gates.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilCheckIfPayProVersionTest {
	@Rule
	public final SettingsThreads settingsThreads = new SettingsThreads();

	/**
	 * The product id the check asks about, which the server sells under this id.
	 */
	private static final String PID = UtilCheckIfPayProVersion.PAY_APP_ID;
	private PayServerStandIn server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Before PayUtil loads: shared() puts the stand-in's URL into dalranix.payserver.url.
		server = PayServerStandIn.shared();
		// The server object is shared across tests, so reset drops what earlier tests stored
		// before the product is added again.
		server.reset();
		server.addProduct(PID, "Screenshot Trail", "Area screenshots", 6.0f);
		app = RuntimeEnvironment.getApplication();
		// hasLicense is static, and null means not yet known; clearing it before and after each
		// test keeps one test's answer out of the next.
		UtilCheckIfPayProVersion.hasLicense = null;
	}

	@After
	public void tearDown() {
		UtilCheckIfPayProVersion.hasLicense = null;
	}

	@Test
	public void serverDownOpensRetryDialogWhoseRetryChecksAgain() throws Exception {
		// With the server stopped the check gets no answer, so the screen shows a dialog whose
		// negative button is the retry one, and hasLicense stays null.
		server.stop();
		Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		AlertDialog retry = dialog(d -> RUtils.getRString("re_try").equals(button(d, DialogInterface.BUTTON_NEGATIVE)));
		assertNull(UtilCheckIfPayProVersion.hasLicense);

		server = PayServerStandIn.shared(); // back on the same port
		server.addProduct(PID, "Screenshot Trail", "Area screenshots", 6.0f);
		String dev = DeviceIDUtil.get(setting);
		// A trial is started before retrying, so the repeated check gets a yes and counts one use.
		server.startTrial(dev, app.getPackageName(), PID);
		retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil("the retry checks again and counts a trial use", () -> server.uses(dev, app.getPackageName(), PID) == 1);
		assertEquals(Boolean.TRUE, UtilCheckIfPayProVersion.hasLicense);
	}

	@Test
	public void trialOverOpensNoAuthAndRefusesTheAreaScreenshotUntilPaid() throws Exception {
		// The ANDROID_ID is fixed before the device id is read, and the trial and use counts are
		// keyed on that device id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "trial-device");
		String dev = DeviceIDUtil.get(app), pn = app.getPackageName();
		server.startTrial(dev, pn, PID);
		Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The screen's own start counts use 1. Each pass waits for the count, confirms the licence
		// still holds and checks again, so the 11th check finds ten uses and the trial over.
		for (int i = 1; i <= 10; i++) {
			final int uses = i;
			waitUntil("use " + i + " counted", () -> server.uses(dev, pn, PID) == uses);
			assertEquals(Boolean.TRUE, UtilCheckIfPayProVersion.hasLicense);
			UtilCheckIfPayProVersion.check(setting);
		}
		AlertDialog noAuth = dialog(d -> RUtils.getRString("get_pro_version").equals(button(d, DialogInterface.BUTTON_POSITIVE)));
		assertTrue(message(noAuth), message(noAuth).contains("(6.0元)"));
		assertEquals(Boolean.FALSE, UtilCheckIfPayProVersion.hasLicense);
		// The refused check does not count as a use.
		assertEquals(10, server.uses(dev, pn, PID));

		// The screenshot service must exist to receive the broadcast, and clearing earlier starts
		// makes the next started activity the one this request opens.
		Robolectric.buildService(iScreenshotService.class).create();
		shadowOf(app).clearNextStartedActivities();
		sendAreaScreenshot();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("refused: the licence alert opens", AlertInActivityUtil.class.getName(), started.getComponent().getClassName());
		// This package gets no pay dialog: the host started for it closes again.
		assertTrue(Robolectric.buildActivity(AlertInActivityUtil.class, started).create().get().isFinishing());

		// After payment, one more check turns hasLicense true, and the same request then opens the
		// crop editor.
		server.markPaid(dev, pn, PID);
		UtilCheckIfPayProVersion.check(setting);
		waitUntil("paid", () -> Boolean.TRUE.equals(UtilCheckIfPayProVersion.hasLicense));
		shadowOf(app).clearNextStartedActivities();
		sendAreaScreenshot();
		started = shadowOf(app).getNextStartedActivity();
		assertEquals("taken: the editor opens", CropActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "zh")
	public void unpaidProVersionOffersAlipayWhosePaymentIsAnsweredUnpaid() throws Exception {
		ProVersion pro = Robolectric.buildActivity(ProVersion.class).setup().get();
		UtilCheckIfPayProVersion.check(pro);
		AlertDialog toPay = dialog(d -> button(d, DialogInterface.BUTTON_POSITIVE).contains("(6.0元)"));
		assertEquals(Boolean.FALSE, UtilCheckIfPayProVersion.hasLicense);

		toPay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the payment answers", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Payment failed"));
		assertFalse(UtilCheckIfPayProVersion.hasLicense);
		assertTrue("not paid: the app exits", ShadowProcess.wasKilled(Process.myPid()) && pro.isFinishing());
	}

	@Test
	public void unpaidProVersionOutsideChinaShowsNoLicenseWithPriceAndMarket() throws Exception {
		ProVersion pro = Robolectric.buildActivity(ProVersion.class).setup().get();
		UtilCheckIfPayProVersion.check(pro);
		AlertDialog noLicense = dialog(d -> RUtils.getRString("buy_from_market").equals(button(d, DialogInterface.BUTTON_POSITIVE)));
		assertEquals(RUtils.getRString("check_no_license").replace("@Price@", "6.0元"), message(noLicense));
		assertEquals(Boolean.FALSE, UtilCheckIfPayProVersion.hasLicense);
	}

	/** The pro build, whose package the pay server sells without a trial. */
	public static class ProVersion extends Activity {
		@Override
		public String getPackageName() {
			return "com.dalranix.ad.screenshot";
		}
	}

	/**
	 * Sends the service's screenshot broadcast for a 10 by 10 area with get_content false, then
	 * idles so the receiver runs before the caller looks at started activities.
	 */
	private void sendAreaScreenshot() {
		WordArea area = new WordArea();
		area.width = 10;
		area.height = 10;
		app.sendBroadcast(new Intent(iScreenshotService.ACTION).putExtra("action", "screen_shot").putExtra("area", area).putExtra("get_content", false));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A missing button reads as an empty string, so the predicates can compare text without null
	 * checks.
	 */
	private static String button(AlertDialog d, int which) {
		return d.getButton(which) == null ? "" : d.getButton(which).getText().toString();
	}

	private static String message(AlertDialog d) {
		// Read through the shadow; a dialog without a message gives an empty string.
		CharSequence m = shadowOf(d).getMessage();
		return m == null ? "" : m.toString();
	}

	private interface DialogTest {
		boolean test(AlertDialog d);
	}

	/**
	 * Polls for up to 10 s for a showing AlertDialog that passes test; if several match, the last
	 * one in shown order is returned.
	 */
	private static AlertDialog dialog(DialogTest test) throws Exception {
		AlertDialog[] found = new AlertDialog[1];
		waitUntil("dialog", () -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing() && test.test((AlertDialog) d)) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static void waitUntil(String what, BooleanSupplier done) throws Exception {
		// The 10 s limit covers the server round trips, and a timeout fails the test with the text
		// in what.
		assertTrue(what, AppServer.waitFor(10000, done));
	}
}
