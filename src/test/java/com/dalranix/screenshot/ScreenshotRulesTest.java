/*
 * Checks the smaller pieces the area shot rests on, each by itself: WordArea through a parcel
 * round trip, MosaicProcessor's block averaging, ShotScreenUtils drawing and saving a window, and
 * the about row starting and stopping the screen record. SettingsThreads.awaitEnd and running let
 * the last test wait for the record's thread to end.
 */
package com.dalranix.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalranix.SettingsThreads;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules the area shot rests on (WordArea's travel, mosaic blocks), ShotScreenUtils and the screen record. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotRulesTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	@Rule
	public final SettingsThreads settingsThreads = new SettingsThreads();

	@Test
	public void wordAreaTravelsInTheAreaExtra() {
		WordArea wa = new WordArea();
		wa.x = 10;
		wa.y = 20;
		wa.width = 300;
		wa.height = 400;
		Parcel p = Parcel.obtain();
		// Writing the Bundle into a Parcel and reading it back forces real marshalling, which an
		// Intent extra held in memory would skip.
		p.writeBundle(new Intent().putExtra("area", wa).getExtras());
		p.setDataPosition(0);
		// The class loader is needed to rebuild WordArea, a class that is not part of the
		// platform.
		Bundle b = p.readBundle(WordArea.class.getClassLoader());
		WordArea back = b.getParcelable("area");
		assertEquals(10, back.x);
		assertEquals(20, back.y);
		assertEquals(300, back.width);
		assertEquals(400, back.height);
		p.recycle();
	}

	@Test
	public void mosaicAveragesBlocksInsideTheRectAndLeavesTheRestClear() {
		// The left half (x 0..3) stays red and the right half (x 4..7) turns blue.
		Bitmap src = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.RED);
		for (int y = 0; y < 8; y++) {
			for (int x = 4; x < 8; x++) {
				src.setPixel(x, y, Color.BLUE);
			}
		}
		// Blocks of 4 start at the rect's left edge, giving columns 2..5 and 6..9, the latter cut
		// to 6..7; rows 0..3 form one block.
		Bitmap m = MosaicProcessor.makeMosaic(src, new Rect(2, 0, 10, 4), 4);
		assertEquals(8, m.getWidth());
		// Columns 2..5 hold two red and two blue pixels per row, so red and blue each average to
		// 255*2/4 = 127 after integer division.
		assertEquals(Color.argb(255, 127, 0, 127), m.getPixel(2, 0)); // block 2..5 spans red and blue
		assertEquals(Color.argb(255, 127, 0, 127), m.getPixel(5, 3));
		assertEquals(Color.BLUE, m.getPixel(7, 3)); // block 6..7, cut at the bitmap's edge
		// Pixels outside the rect stay transparent (0) instead of being copied from the source.
		assertEquals(0, m.getPixel(1, 0)); // left of the rect
		assertEquals(0, m.getPixel(3, 4)); // below the rect
	}

	@Test
	public void shotScreenUtilsDrawsTheWindowAndSavesIt() throws Exception {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Bitmap shot = ShotScreenUtils.takeScreenShot(a);
		// The shot is the decor view drawn at its full size.
		assertEquals(a.getWindow().getDecorView().getWidth(), shot.getWidth());
		assertEquals(a.getWindow().getDecorView().getHeight(), shot.getHeight());
		File f = new File(dir.getRoot(), "shot.jpg");
		ShotScreenUtils.savePic(shot, f.getPath());
		// Decoding the saved file shows it was written as a readable image of the same width.
		assertEquals(shot.getWidth(), BitmapFactory.decodeFile(f.getPath()).getWidth());
	}

	@Test
	public void aboutRunsTheScreencapSeriesAndExits() throws Exception {
		// the recording thread ends with runtime.exit(-1): refused here and recorded, so the test JVM lives on
		List<Integer> exits = new CopyOnWriteArrayList<Integer>();
		// Every other permission check passes, so only exit is affected.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit refused in the test");
			}
		});
		try {
			SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
			ListView list = a.getListView();
			ListAdapter adapter = list.getAdapter();
			int row = 0;
			// Walks the adapter to the about preference's row, since its position is not fixed.
			while (adapter.getItem(row) != a.findPreference("about")) {
				row++;
			}
			list.performItemClick(adapter.getView(row, null, list), row, adapter.getItemId(row));
			// The first tap on about starts recording.
			assertTrue(a.startRecord);
			// the su shell runs the 499 screencap commands, or exec fails where there is no su
			SettingsThreads.awaitEnd();
			assertFalse(SettingsThreads.running());
			// A second tap on the same row stops it.
			list.performItemClick(adapter.getView(row, null, list), row, adapter.getItemId(row));
			assertFalse(a.startRecord);
		} finally {
			// Removed in finally, so a failure does not leave exit refused for later tests.
			System.setSecurityManager(null);
		}
		// The recording thread asks to exit exactly once, with status -1.
		assertEquals(List.of(-1), exits);
	}
}
