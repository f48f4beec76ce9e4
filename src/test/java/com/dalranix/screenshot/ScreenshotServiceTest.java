/*
 * Starts iScreenshotService as SettingActivity does and drives it only through its broadcasts, a
 * shaken accelerometer and touches on its floating button. Shots are saved to a temporary folder,
 * so the number of files there counts the shots taken. Broadcasts and the trail's timer run on the
 * main looper, so send and shake idle it before returning, and tests advance it with idleFor to
 * let the trail go on.
 */
package com.dalranix.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.dalranix.core.utils.RUtils;
import com.dalranix.core.utils.SharedPreferencesUtils;
import com.dalranix.screenshot.trail.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

/** The trail, the shake and the floating button of the running iScreenshotService. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotServiceTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<iScreenshotService> controller;
	private iScreenshotService service;

	@Before
	public void startService() {
		// Points the save folder at the temporary folder before the service starts, so every shot
		// of the test lands there.
		SharedPreferencesUtils.getMinJieKaiFaPreferences(app).edit().putString("image_store_dir", dir.getRoot().getPath()).commit();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Without an accelerometer in the shadow SensorManager there would be no sensor to send
		// shake events from.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// as SettingActivity starts it
		controller = Robolectric.buildService(iScreenshotService.class, new Intent(app, iScreenshotService.class));
		// startCommand(0, 1) passes flags 0 and start id 1.
		service = controller.create().startCommand(0, 1).get();
	}

	static void send(String action, boolean isChecked) {
		// The service tells requests apart by the action extra; isChecked carries the on or off
		// state of a toggle.
		Intent intent = new Intent(iScreenshotService.ACTION).putExtra("action", action).putExtra("isChecked", isChecked);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling runs the receiver, so its effect is visible as soon as send returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String notificationText() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the id of the screenshot_setting xml resource.
		Notification n = shadowOf(nm).getNotification(RUtils.getRXmlID("screenshot_setting"));
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private int files() {
		return dir.getRoot().list().length;
	}

	@Test
	public void screenShotBroadcastTogglesTheTrail() throws Exception {
		send("show_screenshot_notification", false);
		assertEquals(app.getString(R.string.start_screen_trail), notificationText());

		// One screen_shot broadcast starts the trail and takes the first shot at once.
		send("screen_shot", false);
		assertEquals(app.getString(R.string.started_screen_trail), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.click_stop_screen_trail), notificationText());
		assertEquals(1, files());
		// The format changes during the trail, and the next shot uses it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("save_format", "PNG").commit();
		sleep(1000); // the file names count real seconds
		// A second of looper time brings the trail's next shot.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, files());
		for (File f : dir.getRoot().listFiles()) { // the first shot in the default JPG, the second in PNG
			try (FileInputStream in = new FileInputStream(f)) {
				// JPEG files begin with byte 0xFF and PNG files with 0x89, so each file's real
				// format is checked against its name.
				assertEquals(f.getName().endsWith(".jpg") ? 0xFF : 0x89, in.read());
			}
		}

		// The same broadcast a second time stops the trail.
		send("screen_shot", false);
		assertEquals(app.getString(R.string.stoped_screen_trail), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.start_screen_trail), notificationText());
		// Three more seconds pass with no new file, so the timer has really stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(2, files());
	}

	@Test
	public void onlyThisAppsBroadcastsReachTheServiceAndDestroyEndsTheTrailAndTheButton() {
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		String[] held = info.requestedPermissions;
		// Emptying the requested permissions and denying PERMISSION makes the broadcast look as if
		// it came from an app that lacks it.
		info.requestedPermissions = new String[0]; // sent as by another app, which lacks the permission
		shadowOf(app).denyPermissions(iScreenshotService.PERMISSION);
		send("screen_shot", false);
		// The receiver never ran: no toast and no shot.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, files());

		// Restores the permission so later sends reach the service again.
		info.requestedPermissions = held;
		shadowOf(app).grantPermissions(iScreenshotService.PERMISSION);
		send("show_float_screenshot", true);
		send("screen_shot", false);
		assertEquals(1, files());
		// Destroying while the trail runs and the button is shown must end both.
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(1, files());
		// The floating button is no longer among the service's window manager views.
		assertTrue(((ShadowWindowManagerImpl) Shadow.extract(service.wm)).getViews().isEmpty());
	}

	private void shake() {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 20, 20, 9.8f }).build());
		// Idling runs the service's reaction before shake returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shakeTakesTheTrailOnlyWhenEnabled() {
		// A shake while the shake option is off takes no shot.
		shake();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, files());

		// With the shake option on, a shake starts the trail.
		send("start_yaohuangjieping_service", false);
		shake();
		assertEquals(app.getString(R.string.started_screen_trail), ShadowToast.getTextOfLatestToast());
		assertEquals(1, files());

		// With the option off again and the trail stopped, the shake must not restart it, so the
		// latest toast stays the stop message.
		send("end_yaohuangjieping_service", false);
		send("screen_shot", false); // stop the trail
		shake();
		assertEquals(app.getString(R.string.stoped_screen_trail), ShadowToast.getTextOfLatestToast());
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrown unchecked so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void floatingButtonShowsTapsLongTapsAndDrags() {
		send("show_float_screenshot", true);
		View[] views = ((ShadowWindowManagerImpl) Shadow.extract(service.wm)).getViews().toArray(new View[0]);
		// The button is the last view the service added.
		FloatView fv = (FloatView) views[views.length - 1];
		assertEquals(View.VISIBLE, fv.getVisibility());

		touch(fv, MotionEvent.ACTION_DOWN, 10, 10);
		sleep(50); // FloatView times taps by the real clock
		// A quick tap hides the button and starts the trail.
		touch(fv, MotionEvent.ACTION_UP, 10, 10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, fv.getVisibility());
		assertEquals(app.getString(R.string.started_screen_trail), ShadowToast.getTextOfLatestToast());
		// The icon broadcast brings the button back.
		send("check_and_show_screenshot_icon", false);
		assertEquals(View.VISIBLE, fv.getVisibility());

		touch(fv, MotionEvent.ACTION_DOWN, 10, 10);
		// Held past a second, the press counts as a long tap, even with the small moves that
		// follow.
		sleep(1100);
		touch(fv, MotionEvent.ACTION_MOVE, 12, 12);
		touch(fv, MotionEvent.ACTION_MOVE, 13, 13);
		touch(fv, MotionEvent.ACTION_UP, 12, 12);
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		// A service has no task of its own, so the settings screen must be started with
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertNull(shadowOf(app).getNextStartedActivity()); // one long tap opens the settings once

		touch(fv, MotionEvent.ACTION_DOWN, 10, 10);
		// A drag with no pause moves the button instead.
		touch(fv, MotionEvent.ACTION_MOVE, 200, 300);
		touch(fv, MotionEvent.ACTION_UP, 200, 300);
		// The stored x is 200 - 10, the drop point less the touch's offset inside the button, and
		// y also takes off the status bar: 300 - 10 - status bar height.
		assertEquals(190, SharedPreferencesUtils.getMinJieKaiFaPreferences(app).getInt("float_view_x", -1));
		assertEquals(290 - fv.getStatusBarHeight(), SharedPreferencesUtils.getMinJieKaiFaPreferences(app).getInt("float_view_y", -1));

		// isChecked false hides the button with INVISIBLE, not the GONE a tap uses.
		send("show_float_screenshot", false);
		assertEquals(View.INVISIBLE, fv.getVisibility());
	}
}
