package com.dalranix.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.android.pay.server.PayServerStandIn;
import com.dalranix.SettingsThreads;
import com.dalranix.core.utils.RUtils;
import com.dalranix.license.UtilCheckIfPayProVersion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric, its host: fires the manifest's launcher intent, prints the
 * partner screen's placeholder, lets PartnerActivity forward to SettingActivity as it does, and
 * prints what the settings screen shows.
 * README: mvn -q -B test -Dtest=StartApp (the pay server stand-in answers the licence check).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Rule
	public final SettingsThreads settingsThreads = new SettingsThreads();

	@Test
	public void launcherShowsSettings() throws Exception {
		PayServerStandIn.shared().addProduct(UtilCheckIfPayProVersion.PAY_APP_ID, "Screenshot Trail", "Area screenshots", 6.0f);
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity partner = Robolectric.buildActivity(launcher, launch).setup().get();
		ViewGroup root = (ViewGroup) partner.findViewById(RUtils.getRID("root"));
		System.out.println("== partner screen: " + ((TextView) root.getChildAt(0)).getText());

		Intent next = null;
		for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(partner).getNextStartedActivity();
		}
		assertNotNull("PartnerActivity forwards to SettingActivity", next);
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, next).create().start().postCreate(null).resume();
		// The host creates the service that the settings start on their first resume.
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull("SettingActivity starts the screenshot service", service);
		Robolectric.buildService(iScreenshotService.class, service).create().startCommand(0, 1);
		SettingActivity setting = controller.visible().get();
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("== " + setting.getTitle());
		print(setting.getPreferenceScreen(), "");
		for (long end = System.currentTimeMillis() + 5000; UtilCheckIfPayProVersion.hasLicense == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		System.out.println("licence check answered: hasLicense=" + UtilCheckIfPayProVersion.hasLicense);
	}

	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			System.out.println(indent + "- " + p.getTitle() + (p.getSummary() == null ? "" : ": " + p.getSummary()));
			if (p instanceof PreferenceGroup) {
				print((PreferenceGroup) p, indent + "  ");
			}
		}
	}
}
