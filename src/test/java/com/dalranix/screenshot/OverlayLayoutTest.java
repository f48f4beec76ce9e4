/*
 * Drives a MoveAbleLinearLayoutEx with raw touch events and reads its window layout params back as
 * "x,y widthxheight", so each assertion checks position and size together. A move must come more
 * than 120 ms after its down to take effect, which is why drag sleeps between the two. JUnit makes
 * a new test instance for each test, so every test gets a fresh overlay, and init() must run first
 * to add it to the window manager.
 */
package com.dalranix.screenshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.*;
import android.view.WindowManager.LayoutParams;
import com.dalranix.core.app.ExApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** MoveAbleLinearLayoutEx overlay window, sized by a corner, dragged whole. */
@RunWith(RobolectricTestRunner.class)
public class OverlayLayoutTest {
	final MoveAbleLinearLayoutEx overlay = new MoveAbleLinearLayoutEx(ExApplication.Get());

	/**
	 * The events carry times of 0, so only the sleep in drag puts a move past the 120 ms window,
	 * not the event times.
	 */
	String touch(int action, int x, int y) {
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		LayoutParams lp = (LayoutParams) overlay.getLayoutParams();
		return lp.x + "," + lp.y + " " + lp.width + "x" + lp.height;
	}

	String drag(int x0, int y0, int x1, int y1) throws Exception {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		Thread.sleep(130);
		return touch(MotionEvent.ACTION_MOVE, x1, y1);
	}

	@Test
	public void showsAsOverlaySizedByCornerAndDragged() throws Exception {
		overlay.init();
		// init() adds the overlay as the first view of the window manager.
		assertSame(overlay, ((ShadowWindowManagerImpl) shadowOf((WindowManager) ExApplication.Get().getSystemService(Context.WINDOW_SERVICE))).getViews().get(0));
		assertEquals(LayoutParams.TYPE_SYSTEM_ALERT, ((LayoutParams) overlay.getLayoutParams()).type);
		// Dragging from (200,200) to (400,300) keeps the position at 60,60 and sets the size to
		// the move's delta, 400-200 by 300-200.
		assertEquals("60,60 200x100", drag(200, 200, 400, 300));
		// This drag shifts the window by its delta (+10,-20), from 60,60 to 70,40, and keeps
		// 200x100.
		assertEquals("70,40 200x100", drag(160, 110, 170, 90));
		WordArea wa = overlay.getWordArea();
		// The word area sits 2 px inside the window's left and top edges, below the status bar,
		// and is 4 px narrower and 3 px shorter: 70+2, 40+2, 200-4, 100-3.
		assertEquals(72 + "," + (42 + overlay.getStatusBarHeight()) + " 196x97", wa.x + "," + wa.y + " " + wa.width + "x" + wa.height);
	}

	@Test
	public void firstCornerDragResizesFromTheShownSize() throws Exception {
		overlay.init();
		overlay.layout(0, 0, 300, 200); // shown at its content's size, the params still WRAP_CONTENT
		// The +10,+10 drag grows the laid-out 300x200, not the -2 params, giving 310x210.
		assertEquals("60,60 310x210", drag(355, 255, 365, 265));
	}

	@Test
	public void movesInTheFirst120msAreIgnoredAndSizeStaysAtLeast20dp() {
		overlay.init();
		touch(MotionEvent.ACTION_DOWN, 200, 200);
		// -2 is WRAP_CONTENT: a move at once after the down leaves the params untouched.
		assertEquals("60,60 -2x-2", touch(MotionEvent.ACTION_MOVE, 300, 300));
		overlay.bottomRight(true);
		// Shrinking from the corner stops at 20x20, the 20dp floor in pixels at this test's
		// density.
		assertEquals("60,60 20x20", touch(MotionEvent.ACTION_UP, 0, 0));
	}
}
