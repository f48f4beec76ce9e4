/*
 * Drives the screenshot editor as a user would. Images are written to the store folder, the
 * explorer opens the first one, and CropActivity is checked for zoom steps, the more menu,
 * painting and erasing, saving over the file, sharing through a content URI, and paging between
 * images. Native graphics mode is used so that bitmaps are really drawn and pixels can be read
 * back. Each click idles the main looper so that posted work finishes before anything is asserted.
 */
package com.dalranix.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.dalranix.core.utils.RUtils;
import com.dalranix.screenshot.crop.CropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** The editor, opened from the explorer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

	/**
	 * Writes a solid-colour PNG at full quality, creating the folder first; size and colour let
	 * later checks tell images apart by width or pixel colour.
	 */
	public static File writeImage(File dir, String name, int w, int h, int color) throws Exception {
		dir.mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/**
	 * The drawable's intrinsic width is the loaded image's own width, unaffected by the zoom
	 * applied to the view's layout width.
	 */
	private static int shownWidth(CropActivity a) {
		return ((ImageView) a.findViewById(RUtils.getRID("crop_image_view"))).getDrawable().getIntrinsicWidth();
	}

	private static void click(CropActivity a, String id) {
		a.findViewById(RUtils.getRID(id)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the store folder's first image from the explorer, as a user does. */
	private static CropActivity openFirst() {
		ScreenImageExplorer explorer = Robolectric.buildActivity(ScreenImageExplorer.class).setup().get();
		ListView list = (ListView) explorer.findViewById(RUtils.getRID("list"));
		// a.png is expected as the first row, and the started intent carries its absolute path
		// under path.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent open = shadowOf(explorer).getNextStartedActivity();
		assertEquals(new File(ImageDirUtil.getDir(), "a.png").getAbsolutePath(), open.getStringExtra("path"));

		CropActivity a = Robolectric.buildActivity(CropActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static void drag(View v, float y) {
		// A down, two moves and an up, each 15 px further right from x 5, so the stroke runs
		// through x 5, 20, 35 and 50 at height y.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			ScreenshotServiceTest.touch(v, actions[i], 5 + i * 15, y);
		}
	}

	@Test
	public void editorShowsZoomsPaintsSavesAndSharesAndPages() throws Exception {
		File dir = new File(ImageDirUtil.getDir());
		// a.png is 60x40 red and b.png is 30x20 blue, so the shown width tells which one is open.
		File first = writeImage(dir, "a.png", 60, 40, 0xFFFF0000);
		writeImage(dir, "b.png", 30, 20, 0xFF0000FF);

		CropActivity a = openFirst();
		assertEquals(60, shownWidth(a));
		View image = a.findViewById(RUtils.getRID("crop_image_view"));
		Button actual = (Button) a.findViewById(RUtils.getRID("actual_size_btn"));

		// One zoom-in step widens the view from 60 to 110 and relabels the actual-size button; one
		// zoom-out step returns it to 60.
		click(a, "crop_big_btn");
		assertEquals(110, image.getLayoutParams().width);
		assertEquals(RUtils.getRString("actual_size"), actual.getText().toString());
		click(a, "crop_small_btn");
		assertEquals(60, image.getLayoutParams().width);
		click(a, "crop_big_btn");
		// Actual size resets the width to 60 from any zoom, and the button label goes back to
		// paint.
		click(a, "actual_size_btn");
		assertEquals(60, image.getLayoutParams().width);
		assertEquals(RUtils.getRString("paint"), actual.getText().toString());

		click(a, "more");
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The more menu holds seven items; picking mosaic opens a dialog whose negative button
		// makes the painting view visible.
		assertEquals(7, popup.getMenu().size());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(RUtils.getRID("mosaic")));
		AlertDialog mosaic = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		mosaic.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, a.findViewById(RUtils.getRID("my_view")).getVisibility());

		// Zeroing the modified time proves that the save writes over a.png itself.
		first.setLastModified(0);
		click(a, "crop_crop_btn");
		assertTrue(first.lastModified() > 0);
		assertEquals(RUtils.getRString("screenshot_save_success"), ShadowToast.getTextOfLatestToast());
		// A share dialog follows the save, and its negative button starts a chooser that wraps an
		// ACTION_SEND.
		AlertDialog share = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(RUtils.getRString("share_to_friend"), shadowOf(share).getTitle().toString());
		share.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme()); // the private copy goes out through a read grant
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The shared content decodes to a 60 px wide image, the same one that was saved.
		try (InputStream in = a.getContentResolver().openInputStream(stream)) {
			assertEquals(60, BitmapFactory.decodeStream(in).getWidth());
		}

		// next moves to b.png and sizes the view to its 30x20; a second next wraps back to a.png,
		// and up returns to b.png.
		click(a, "next");
		assertEquals(30, shownWidth(a));
		assertEquals(30, image.getLayoutParams().width);
		assertEquals(20, image.getLayoutParams().height);
		click(a, "next");
		assertEquals(60, shownWidth(a));
		click(a, "up");
		assertEquals(30, shownWidth(a));
	}

	@Test
	public void firstStrokeAfterAPenTapPaintsAndEraseClearsIt() throws Exception {
		writeImage(new File(ImageDirUtil.getDir()), "a.png", 60, 40, 0xFF00FF00);
		CropActivity a = openFirst();
		// After a tap on a pen button, the very first stroke must already paint: pixel (20, 20)
		// lies on the stroke at y 20, and its red channel goes from 0 on the green image to 0xFF.
		click(a, "pen_85");
		TouchView touch = (TouchView) a.findViewById(RUtils.getRID("my_view"));
		drag(touch, 20);
		assertEquals(0xFF, Color.red(touch.getBitmap().getPixel(20, 20)));

		click(a, "more");
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Choosing erase and confirming with the negative button makes later strokes erase; the
		// same stroke then leaves the pixel at 0, fully transparent.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(RUtils.getRID("erase")));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		drag(touch, 20);
		assertEquals(0, touch.getBitmap().getPixel(20, 20));
	}
}
