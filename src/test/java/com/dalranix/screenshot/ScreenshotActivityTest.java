/*
 * Runs ScreenshotActivity under Robolectric with the licence answer coming from PayServerStandIn,
 * then follows a shot through the broadcast to iScreenshotService and into CropActivity. setUp
 * resets the shared pay server and opens a fresh trial for this device, package and app id, so
 * each test starts licensed unless it uses the trial up. The service is created before any screen,
 * so the broadcasts a screen sends have a receiver. Tests combine start, touch and editor: open
 * from the launcher, select by touch, press a button, then drain the looper to find the editor.
 */
package com.dalranix.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.alipay.android.pay.DeviceIDUtil;
import com.alipay.android.pay.PayUtil;
import com.alipay.android.pay.server.PayServerStandIn;
import com.dalranix.core.remote.AppServer;
import com.dalranix.core.utils.RUtils;
import com.dalranix.core.utils.SharedPreferencesUtils;
import com.dalranix.license.UtilCheckIfPayProVersion;
import com.dalranix.screenshot.crop.CropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.function.BooleanSupplier;

/** The area screenshot, behind the licence check, against the pay server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private PayServerStandIn pay;

	@Before
	public void setUp() throws Exception {
		// The server object is shared across tests, so reset is what keeps one test's trial uses
		// out of the next.
		pay = PayServerStandIn.shared();
		pay.reset();
		pay.startTrial(DeviceIDUtil.get(app), app.getPackageName(), UtilCheckIfPayProVersion.PAY_APP_ID);
		Robolectric.buildService(iScreenshotService.class, new Intent(app, iScreenshotService.class)).create();
	}

	static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
		// Polls the condition through AppServer.waitFor with a limit of 10000 and returns whether
		// it came true.
		return AppServer.waitFor(10000, cond);
	}

	/** Starts the screen from its launcher entry and waits for the licence check's answer. */
	private ScreenshotActivity start(boolean licensed) throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The package has more than one launcher entry; the second is the screenshot screen, as
		// the next line asserts.
		ResolveInfo ri = app.getPackageManager().queryIntentActivities(intent, 0).get(1);
		assertEquals(ScreenshotActivity.class.getName(), ri.activityInfo.name);
		intent.setClassName(app, ri.activityInfo.name);
		ScreenshotActivity a = Robolectric.buildActivity(ScreenshotActivity.class, intent).setup().get();
		// equals compares against the boxed expected value, so the wait lasts until hasLicense
		// holds exactly that answer.
		assertTrue(waitFor(() -> Boolean.valueOf(licensed).equals(UtilCheckIfPayProVersion.hasLicense)));
		return a;
	}

	private static void touch(ScreenshotActivity a, int action, int x, int y) {
		// Down time and event time are both now, so each event reaches the activity with a current
		// timestamp.
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		a.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
	}

	/** Runs the queued broadcast to the service and returns the editor it opened, or null. */
	private CropActivity editor() {
		// Idling lets the service act on the broadcast before the started activities are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Started activities other than CropActivity are consumed and skipped.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
			if (CropActivity.class.getName().equals(next.getComponent().getClassName())) {
				return Robolectric.buildActivity(CropActivity.class, next).setup().get();
			}
		}
		return null;
	}

	@Test
	public void selectedAreaAndFullScreenOpenTheEditor() throws Exception {
		ScreenshotActivity a = start(true);
		// Selects an area from (30,60) to (150,200).
		touch(a, MotionEvent.ACTION_DOWN, 30, 60);
		touch(a, MotionEvent.ACTION_MOVE, 150, 200);
		touch(a, MotionEvent.ACTION_UP, 150, 200);
		int w = a.word_area.getWidth(), h = a.word_area.getHeight();
		a.word_area.top(true); // shrinks from the top edge, as the other edges shrink
		a.word_area.left(true);
		// Each call moves its edge in by 3 px, so the area loses 3 in each dimension.
		assertEquals(h - 3, a.word_area.getHeight());
		assertEquals(w - 3, a.word_area.getWidth());
		// Captured before the click, so the expected size is the selection the screen hands over.
		WordArea area = a.word_area.getWordArea();
		a.findViewById(RUtils.getRID("bottom_left_btn")).performClick();
		// The screen closes itself and hands the shot to the service.
		assertTrue(a.isFinishing());
		assertEquals(iScreenshotService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		CropActivity crop = editor();
		// The editor's bitmap is cut to the selected area's size.
		assertEquals(area.width, crop.getImageViewBitmap().getWidth());
		assertEquals(area.height, crop.getImageViewBitmap().getHeight());

		// A second screen with no selection shoots the whole display.
		a = start(true);
		a.findViewById(RUtils.getRID("bottom_left_btn")).performClick();
		crop = editor();
		assertEquals(app.getResources().getDisplayMetrics().widthPixels, crop.getImageViewBitmap().getWidth());
		assertEquals(app.getResources().getDisplayMetrics().heightPixels, crop.getImageViewBitmap().getHeight());
	}

	@Test
	public void usedUpTrialIsRefusedTheShot() throws Exception {
		String dev = DeviceIDUtil.get(app);
		// Ten uses recorded through PayUtil use up the trial opened in setUp.
		for (int i = 0; i < 10; i++) {
			PayUtil.add(app, app.getPackageName(), UtilCheckIfPayProVersion.PAY_APP_ID);
		}
		// The uses reach the server asynchronously, so the count is awaited before the screen asks
		// for its licence.
		assertTrue(waitFor(() -> pay.uses(dev, app.getPackageName(), UtilCheckIfPayProVersion.PAY_APP_ID) == 10));
		ScreenshotActivity a = start(false);
		a.findViewById(RUtils.getRID("bottom_left_btn")).performClick();
		// Without a licence the button opens no editor.
		assertEquals(null, editor());
	}

	private void menuItem(String id) {
		// Calls the item's listener directly instead of showing the popup.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(RUtils.getRID(id)));
	}

	@Test
	public void pensAndMoreMenuSetTheStroke() throws Exception {
		ScreenshotActivity a = start(true);
		SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaPreferences(a);
		// The pen_100 button stores a line weight of 80, marks itself selected and shows the
		// drawing view.
		a.findViewById(RUtils.getRID("pen_100")).performClick();
		assertEquals(80, sp.getInt("tuya_line_weight", 0));
		assertTrue(a.findViewById(RUtils.getRID("pen_100")).isSelected());
		assertEquals(View.VISIBLE, a.findViewById(RUtils.getRID("my_view")).getVisibility());

		View more = a.findViewById(RUtils.getRID("more"));
		more.performClick();
		menuItem("color_picker");
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		// The picker's view holds the SeekBars; child 1 is taken as the red channel.
		SeekBar red = (SeekBar) ((android.view.ViewGroup) shadowOf(picker).getView()).getChildAt(1);
		red.setProgress(0);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Red dragged to 0 and confirmed is stored as opaque black.
		assertEquals(0xFF000000, sp.getInt("tuya_color", 0));

		more.performClick();
		menuItem("transparent");
		SeekBar seek = (SeekBar) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
		// Progress 3 is stored as 10 once the dialog's negative button is pressed.
		seek.setProgress(3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, sp.getInt("tuya_transparent", 0));

		more.performClick();
		// Turning emboss on leaves blur off.
		menuItem("emboss");
		assertTrue(sp.getBoolean("tuya_emboss", false));
		assertFalse(sp.getBoolean("tuya_blur", true));

		more.performClick();
		// Choosing erase clears emboss at once, while erase itself is set only when its dialog is
		// confirmed.
		menuItem("erase");
		assertFalse(sp.getBoolean("tuya_emboss", true));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sp.getBoolean("tuya_erase", false));
	}

	private String lastBroadcastAction() {
		// Takes the action extra of the most recent broadcast; get throws if nothing was sent.
		java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getStringExtra("action");
	}

	@Test
	public void cancelBackAndHomeCloseTheScreenAndAskForTheIcon() throws Exception {
		ScreenshotActivity first = start(true);
		// Two screens are open at once to show that closing from one finishes both.
		ScreenshotActivity second = start(true);
		second.findViewById(RUtils.getRID("bottom_right_btn")).performClick();
		assertTrue(first.isFinishing() && second.isFinishing());
		// Each way of closing sends the check_and_show_screenshot_icon action.
		assertEquals("check_and_show_screenshot_icon", lastBroadcastAction());

		ScreenshotActivity third = start(true);
		// Cleared so the next assertion can only see the broadcast that Back sends.
		shadowOf(app).clearBroadcastIntents();
		third.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(third.isFinishing());
		assertEquals("check_and_show_screenshot_icon", lastBroadcastAction());

		ScreenshotActivity fourth = start(true);
		// The home-key form of the system broadcast, with reason homekey, is what closes this
		// screen.
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fourth.isFinishing());
		assertEquals("check_and_show_screenshot_icon", lastBroadcastAction());
	}
}
