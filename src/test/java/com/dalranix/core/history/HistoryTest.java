/*
 * Checks history recording and the history screen. recordHistory reads the entry from the
 * activity's getHistory on another thread, so record() waits for that thread to be noted and then
 * joins it before anything is read. The tests cover skipping a repeat of the newest row,
 * newest-first ordering by saveTime, the 120-entry cap, reopening the entry with the highest id,
 * and removal. They also cover the list, delete and clear actions of HistoryActivity.
 */
package com.dalranix.core.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dalranix.core.activity.ExActivity;
import com.dalranix.core.activity.HistoryActivity;
import com.dalranix.core.db.DBInterface;
import com.dalranix.core.utils.RUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/** A screen that offers its history entry, noting the thread recordHistory reads it on. */
	public static class Page extends ExActivity {
		History history;
		/**
		 * volatile because it is written on the recording thread and polled from the test thread.
		 */
		volatile Thread worker;

		@Override
		public History getHistory() {
			worker = Thread.currentThread();
			return history;
		}
	}

	/**
	 * Each entry targets HistoryActivity and carries an int plus a string holding =, a newline and
	 * brackets, to check that the stored extras come back unchanged.
	 */
	private static History history(String name, long saveTime, int page) {
		History h = new History();
		h.name = name;
		h.clazz = HistoryActivity.class;
		h.saveTime = saveTime;
		h.datas.put("page", page);
		h.datas.put("title", "a=b\n[c]");
		return h;
	}

	private static void record(History h) throws InterruptedException {
		Page page = Robolectric.buildActivity(Page.class).get();
		page.history = h;
		HistoryUtil.recordHistory(page);
		// Polls up to 500 times at 10 ms for getHistory to be called, then joins that thread so
		// the row is stored before the test reads.
		for (int i = 0; i < 500 && page.worker == null; i++) {
			Thread.sleep(10);
		}
		page.worker.join(5000);
	}

	@Test
	public void recordsReadsOpensAndRemoves() throws Exception {
		Page page = Robolectric.buildActivity(Page.class).get();
		// With nothing stored there is no last entry to open, so the call returns false.
		assertFalse(HistoryUtil.intoLastHistory(page));
		record(history("Lesson 1", 1000, 1));
		record(history("Lesson 1", 1500, 1)); // equals the newest row: not stored again
		record(history("Lesson 2", 3000, 2));
		// Lesson 3 is recorded last but with an older saveTime, so it gets the highest id yet
		// sorts second.
		record(history("Lesson 3", 2000, 3));

		List<History> read = HistoryUtil.readHistories(page);
		assertEquals(3, read.size());
		assertEquals("Lesson 2", read.get(0).name); // newest saveTime first
		assertEquals("Lesson 1", read.get(2).name);
		// The int extra comes back as an Integer, not as a string.
		assertEquals(1, read.get(2).datas.get("page"));
		assertEquals("a=b\n[c]", read.get(2).datas.get("title"));

		assertTrue(HistoryUtil.intoLastHistory(page)); // the highest id: Lesson 3
		Intent started = shadowOf(page).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), started.getComponent().getClassName());
		// The stored datas become extras of the started intent, so page 3 identifies Lesson 3.
		assertEquals(3, started.getIntExtra("page", 0));

		// remove returns the number of rows deleted: positive the first time, and 0 on a second
		// call for the same id.
		assertTrue(HistoryUtil.remove(read.get(0).id) > 0);
		assertEquals(0, HistoryUtil.remove(read.get(0).id));
		assertEquals(2, HistoryUtil.readHistories(page).size());
		// removeAll returns how many rows it deleted, here the two left.
		assertEquals(2, HistoryUtil.removeAll());
		assertTrue(HistoryUtil.readHistories(page).isEmpty());
		assertNull(HistoryUtil.getLastHistory());
	}

	@Test
	public void recordingKeepsAtMost120Entries() throws Exception {
		// The 120 rows go straight into the database, outside recordHistory, with saveTime equal
		// to the lesson number.
		for (int i = 1; i <= 120; i++) {
			DBInterface.insertWithoutEqualsMaxId(history("Lesson " + i, i, i));
		}
		record(history("Lesson 121", 121, 121));
		// A null context is accepted here; recording the 121st entry dropped the oldest, so the
		// newest-first list ends with Lesson 2.
		List<History> read = HistoryUtil.readHistories(null);
		assertEquals(120, read.size());
		assertEquals("Lesson 2", read.get(119).name);
	}

	private static ListView loaded(HistoryActivity activity, int count) throws InterruptedException {
		ListView list = (ListView) activity.findViewById(RUtils.getRID("history_list"));
		// The adapter fills in later, so the loop sleeps and idles the main looper for up to about
		// 5 s until the count is reached.
		for (int i = 0; i < 500 && list.getAdapter().getCount() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, list.getAdapter().getCount());
		return list;
	}

	@Test
	public void historyActivityListsOpensDeletesAndClears() throws Exception {
		record(history("Lesson 1", 1000, 1));
		record(history("Lesson 2", 2000, 2));
		record(history("Lesson 3", 3000, 3));
		HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListView list = loaded(activity, 3);

		// Row 0 is the newest entry, Lesson 3, whose page extra is 3.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Lesson 3", ((android.widget.TextView) row.findViewById(RUtils.getRID("history_title"))).getText().toString());
		list.performItemClick(row, 0, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(3, started.getIntExtra("page", 0));

		// The row's delete button removes the entry from both the adapter and the database at
		// once, with no confirmation step.
		row.findViewById(RUtils.getRID("del_btn")).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Lesson 2", ((History) list.getAdapter().getItem(0)).name);
		assertEquals(2, HistoryUtil.readHistories(activity).size());

		// Clearing asks first; only the dialog's positive button empties the list and the
		// database.
		activity.findViewById(RUtils.getRID("clear_history_btn")).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(HistoryUtil.readHistories(activity).isEmpty());
	}
}
