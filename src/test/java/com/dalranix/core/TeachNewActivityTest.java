/*
 * Runs the guide screen through GuideActivity, a small subclass of BaseTeachNewActivity with two
 * pages and AboutActivity as its target. The first test starts with no stored last_version_code.
 * The guide must show, store the current version code and toast once, a right-to-left drag must
 * flip it to the last page, and that page's enter button must open the target. The second test
 * stores the current code first, so the guide must go straight to the target, and reopening it
 * with isFirst false gives an enter button that only closes it.
 */
package com.dalranix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.dalranix.core.activity.AboutActivity;
import com.dalranix.core.activity.BaseTeachNewActivity;
import com.dalranix.core.app.ExApplication;
import com.dalranix.core.config.Config;
import com.dalranix.core.utils.RUtils;
import com.dalranix.screenshot.trail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Guide pages through a caller's BaseTeachNewActivity subclass. */
@RunWith(RobolectricTestRunner.class)
public class TeachNewActivityTest {

	/** The caller's guide: two pages, then AboutActivity. */
	public static class GuideActivity extends BaseTeachNewActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			ArrayList<Page> pages = new ArrayList<Page>();
			pages.add(new Page(R.drawable.icon, "first page"));
			// With two pages the second is also the last, so it is the one that carries the enter
			// button.
			pages.add(new Page(R.drawable.loading, "last page"));
			config(pages, AboutActivity.class);
			super.onCreate(savedInstanceState);
		}
	}

	private static boolean selected(LinearLayout indexes, int i) {
		// Each index entry is a LinearLayout whose second child is the marker, visible only for
		// the current page.
		return ((LinearLayout) indexes.getChildAt(i)).getChildAt(1).getVisibility() == View.VISIBLE;
	}

	@Test
	public void firstRunShowsPagesFlingsToTheLastAndEntersTheTarget() {
		ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class).setup();
		GuideActivity guide = controller.get();
		ViewFlipper flipper = (ViewFlipper) guide.findViewById(RUtils.getRID("flipper"));
		LinearLayout indexes = (LinearLayout) guide.findViewById(RUtils.getRID("teach_index_container"));
		assertEquals(2, flipper.getChildCount());
		assertTrue(selected(indexes, 0) && !selected(indexes, 1));
		// Showing the guide the first time stores Config.VERSION_CODE, which is what makes later
		// runs skip it.
		assertEquals(Config.VERSION_CODE, PreferenceManager.getDefaultSharedPreferences(guide).getInt("last_version_code", 0));
		assertEquals(RUtils.getRString("mjkf_teach_first_toast_string"), ShadowToast.getTextOfLatestToast());
		// Pausing and resuming must not repeat the first-run toast, so the count stays at 1.
		controller.pause().resume();
		assertEquals(1, ShadowToast.shownToastCount());

		long t = SystemClock.uptimeMillis();
		// The drag moves 150 pixels leftward, from x 400 to 250 at a fixed y, over 50 ms, and it
		// must count as a fling to the next page.
		guide.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		guide.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 330, 300, 0));
		guide.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 260, 300, 0));
		guide.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 250, 300, 0));
		// After the flip, the second page is displayed and the index marker moves with it.
		assertEquals(1, flipper.getDisplayedChild());
		assertTrue(!selected(indexes, 0) && selected(indexes, 1));

		// The enter button sits on the last page and must be visible there, with the first-run
		// text.
		Button enter = flipper.getChildAt(1).findViewById(RUtils.getRID("enter_btn"));
		assertEquals(View.VISIBLE, enter.getVisibility());
		assertEquals(RUtils.getRString("mjkf_teach_last_btn_first_text"), enter.getText().toString());
		enter.performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void laterRunsSkipTheGuideAndReopeningItOnlyCloses() {
		// Storing the current version code marks the guide as seen, so it must start the target at
		// once and finish.
		PreferenceManager.getDefaultSharedPreferences(ExApplication.Get()).edit().putInt("last_version_code", Config.VERSION_CODE).commit();
		GuideActivity skipped = Robolectric.buildActivity(GuideActivity.class).setup().get();
		assertEquals(AboutActivity.class.getName(), shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());
		assertTrue(skipped.isFinishing());

		// With isFirst false the guide still shows, but its enter button carries the not-first
		// text.
		Intent reopen = new Intent(ExApplication.Get(), GuideActivity.class).putExtra("isFirst", false);
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, reopen).setup().get();
		ViewFlipper flipper = (ViewFlipper) guide.findViewById(RUtils.getRID("flipper"));
		Button enter = flipper.getChildAt(1).findViewById(RUtils.getRID("enter_btn"));
		assertEquals(RUtils.getRString("mjkf_teach_last_btn_no_first_text"), enter.getText().toString());
		enter.performClick();
		// Idling runs what the click posted. The guide must then finish without starting another
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());
	}
}
