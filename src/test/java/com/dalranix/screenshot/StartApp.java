package com.dalranix.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.dalranix.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host: fires the manifest's launcher intent, lets
 * PartnerActivity forward to SettingActivity as it does, and prints what the settings screen shows.
 * README: mvn -q -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void launcherShowsSettings() throws Exception {
		AppHost.install();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity partner = Robolectric.buildActivity(launcher, launch).setup().get();

		Intent next = null;
		for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(partner).getNextStartedActivity();
		}
		assertNotNull("PartnerActivity forwards to SettingActivity", next);
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());

		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + setting.getTitle());
		print(setting.getPreferenceScreen(), "");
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
