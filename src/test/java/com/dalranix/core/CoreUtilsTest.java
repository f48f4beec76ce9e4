/*
 * Checks core utilities under Robolectric. The application must install ExceptionHandler as the
 * default handler and read its config bundle. The float view's window parameters must come from
 * saved preferences and be returned as one shared object. URIUtils must give null on input it
 * cannot parse, the device ID must be a stable run of 32 lowercase hex digits, and DialogUtils
 * must be able to keep an AlertDialog open after a button click until it is made cancelable again.
 */
package com.dalranix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.WindowManager;

import com.dalranix.core.activity.AboutActivity;
import com.dalranix.core.app.ExApplication;
import com.dalranix.core.dialog.DialogUtils;
import com.dalranix.core.excatch.ExceptionHandler;
import com.dalranix.core.utils.MobileInfoUtil;
import com.dalranix.core.utils.SharedPreferencesUtils;
import com.dalranix.core.utils.URIUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules of the core utilities that the app rests on. */
@RunWith(RobolectricTestRunner.class)
public class CoreUtilsTest {

	@Test
	public void applicationRegistersCrashHandlerReadsConfigAndKeepsFloatPosition() {
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
		assertEquals("false", ExApplication.configRb.get("proguard"));

		ExApplication app = ExApplication.Get();
		// The saved x and y must appear in the window parameters.
		SharedPreferencesUtils.getMinJieKaiFaPreferences(app).edit().putInt("float_view_x", 120).putInt("float_view_y", 340).commit();
		WindowManager.LayoutParams params = app.getMyWmParams();
		assertEquals(120, params.x);
		assertEquals(340, params.y);
		// A second call must return the same object, not a fresh copy.
		assertSame(params, app.getMyWmParams());
	}

	@Test
	public void badUriIsNullAndDeviceIdIs32HexDigits() {
		assertNotNull(URIUtils.create("market://details?id=com.dalranix.screenshot"));
		// A space in the host is invalid URI syntax, so create must return null instead of
		// throwing. Null input must also give null.
		assertNull(URIUtils.create("http://bad host/with spaces"));
		assertNull(URIUtils.create(null));

		String id = MobileInfoUtil.GetDeviceID(ExApplication.Get());
		assertTrue(id, id.matches("[0-9a-f]{32}"));
		// The ID must be the same on a second call.
		assertEquals(id, MobileInfoUtil.GetDeviceID(ExApplication.Get()));
	}

	@Test
	public void dialogKeptOpenAfterClickUntilMadeCancelable() {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		final boolean[] dismissed = new boolean[1];
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setPositiveButton("settings", (d, w) -> DialogUtils.MakeNotCancelDialog(d))
				.setNegativeButton("retry", (d, w) -> {
					DialogUtils.MakeCanCancelDialog(d);
					d.cancel();
				})
				.setOnDismissListener(d -> dismissed[0] = true)
				.setCancelable(false)
				.show();

		// After MakeNotCancelDialog, the positive click must leave the dialog open, so the dismiss
		// listener has not run yet.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dismissed[0]);

		// The negative click first makes the dialog cancelable again, then cancels it, so this
		// time the dismiss listener runs.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dismissed[0]);
	}
}
