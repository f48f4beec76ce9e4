/*
 * Checks PubUserToKnow against the AppServer rule, which serves each announcement's JSON put under
 * usertoknow/<id>.json. shownAfter counts the announcement dialogs added by one execute call,
 * waiting up to 1.5 s for a new one to appear. The test expects each announcement to show as many
 * times as its showCount, with markup stripped from its content, and a new id to show once its
 * file exists.
 */
package com.dalranix.core.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.dalranix.core.remote.AppServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Announcements from the app server stand-in, each shown as many times as its show count. */
@RunWith(RobolectricTestRunner.class)
public class PubUserToKnowTest {
	@Rule
	public AppServer app = new AppServer();

	/**
	 * Set by shown() to the last announcement dialog it finds, so a test can inspect the one just
	 * shown.
	 */
	private static AlertDialog latest;

	private static String announcement(int id, int showCount) {
		return "{\"id\":" + id + ",\"showCount\":" + showCount + ",\"title\":\"News " + id + "\",\"content\":\"<i>Hello</i>\","
				+ "\"btnOneText\":\"OK\",\"btnOneUri\":\"http://example.com\",\"btnTwoText\":\"Later\"}";
	}

	/** Announcements shown so far (other dialogs, e.g. from other screens' threads, aside). */
	private static int shown() {
		// Counts only AlertDialogs whose title starts with "News ", the prefix that announcement()
		// gives every title.
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && shadowOf((AlertDialog) d).getTitle().toString().startsWith("News ")) {
				latest = (AlertDialog) d;
				n++;
			}
		}
		return n;
	}

	private static int shownAfter(Activity activity, int afterRunCount) throws Exception {
		int before = shown();
		PubUserToKnow.execute(activity, afterRunCount);
		// The result of waitFor is ignored: if nothing new appears within 1.5 s the difference is
		// just 0, which the cases expecting nothing need.
		AppServer.waitFor(1500, () -> shown() > before);
		return shown() - before;
	}

	@Test
	public void announcementShownOncePerShowCount() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		app.put("usertoknow/3.json", announcement(3, 2));
		// An afterRunCount of 1 must hold the announcement back, while 0 lets it show.
		assertEquals("not before the given run count", 0, shownAfter(activity, 1));
		assertEquals(1, shownAfter(activity, 0));
		AlertDialog dialog = latest;
		assertEquals("News 3", shadowOf(dialog).getTitle().toString());
		// The <i> markup in the content must be rendered as plain text, leaving only Hello.
		assertEquals("Hello", shadowOf(dialog).getMessage().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(AppServer.waitFor(1000, () -> !dialog.isShowing()));

		// With showCount 2, one more showing is expected after the first, and then none.
		assertEquals(1, shownAfter(activity, 0));
		assertEquals(0, shownAfter(activity, 0));
		// A new id with showCount 1 shows once and then no more.
		app.put("usertoknow/4.json", announcement(4, 1));
		assertEquals(1, shownAfter(activity, 0));
		assertEquals(0, shownAfter(activity, 0));
	}
}
