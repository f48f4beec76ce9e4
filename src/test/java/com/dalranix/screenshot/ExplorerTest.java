/*
 * Exercises ScreenImageExplorer under Robolectric over the image store folder. start writes three
 * small images and a subfolder, then builds the activity. The helpers read rows by asking the
 * adapter for views, fire options-menu entries and action-mode actions, and idle the main looper
 * so posted work lands before the asserts. Each test then checks started intents, files on disk
 * and the rows shown afterwards.
 */
package com.dalranix.screenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.dalranix.core.utils.RUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The explorer of the store folder. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {
	/**
	 * The store folder named by ImageDirUtil.getDir(); whatever is written here before the
	 * activity is built is what it lists.
	 */
	private final File dir = new File(ImageDirUtil.getDir());

	private ScreenImageExplorer start() throws Exception {
		EditorTest.writeImage(dir, "a.png", 6, 4, 0xFFFF0000);
		EditorTest.writeImage(dir, "b.jpg", 6, 4, 0xFF00FF00);
		EditorTest.writeImage(dir, "c.png", 6, 4, 0xFF0000FF);
		new File(dir, "sub").mkdirs();
		// setup() drives the activity through create, start and resume, so the tests can read rows
		// straight after it returns.
		return Robolectric.buildActivity(ScreenImageExplorer.class).setup().get();
	}

	private static View row(ScreenImageExplorer e, int i) {
		ListView list = (ListView) e.findViewById(RUtils.getRID("list"));
		// A null convertView makes the adapter build a fresh row each call, so rows reflect its
		// current data rather than any view on screen.
		return list.getAdapter().getView(i, null, list);
	}

	private static CheckBox box(ScreenImageExplorer e, int i) {
		return row(e, i).findViewById(RUtils.getRID("check_box"));
	}

	private static List<String> rows(ScreenImageExplorer e) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < ((ListView) e.findViewById(RUtils.getRID("list"))).getCount(); i++) {
			names.add(((TextView) row(e, i).findViewById(RUtils.getRID("text"))).getText().toString());
		}
		return names;
	}

	private static void idleAll() throws Exception {
		// Twenty rounds of idling with 20 ms sleeps, about 400 ms, give background work time to
		// post its results to the main looper.
		for (int i = 0; i < 20; i++, Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
		}
	}

	/** Picks an entry of the explorer's options menu. */
	private static void menu(ScreenImageExplorer e, String title) throws Exception {
		// The explorer's entries sit under the first item's submenu, so the menu is built through
		// onCreateOptionsMenu and searched by title; an unknown title fails with an AssertionError
		// naming it.
		MenuBuilder m = new MenuBuilder(e);
		e.onCreateOptionsMenu(m);
		com.actionbarsherlock.view.Menu sub = m.getItem(0).getSubMenu();
		for (int i = 0; i < sub.size(); i++) {
			if (title.equals(sub.getItem(i).getTitle())) {
				e.onOptionsItemSelected(sub.getItem(i));
				idleAll();
				return;
			}
		}
		throw new AssertionError(title);
	}

	/** Long-presses a row and picks an action of the action mode. */
	private static void longPress(ScreenImageExplorer e, int position, String action) throws Exception {
		ListView list = (ListView) e.findViewById(RUtils.getRID("list"));
		// The long-click listener is called directly with a null view and the position also passed
		// as the id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		// The action mode's menu is reached through the private field mActionMode of mMode, and
		// performItemAction is looked up by name on the menu's runtime class.
		Field f = e.mMode.getClass().getDeclaredField("mActionMode");
		f.setAccessible(true);
		Menu menu = ((android.view.ActionMode) f.get(e.mMode)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (action.equals(item.getTitle())) {
				menu.getClass().getMethod("performItemAction", MenuItem.class, int.class).invoke(menu, item, 0);
				idleAll();
				return;
			}
		}
		throw new AssertionError(action);
	}

	@Test
	public void listsTheFolderAndActsOnLongPress() throws Exception {
		ScreenImageExplorer e = start();
		// Files are listed by name, and the folder shows with a trailing slash.
		assertEquals(List.of("a.png", "b.jpg", "c.png", "sub/"), rows(e));

		longPress(e, 0, "Share");
		Intent chooser = shadowOf(e).getNextStartedActivity();
		// Share starts a chooser whose EXTRA_INTENT carries the ACTION_SEND intent.
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		longPress(e, 1, "Open");
		Intent view = shadowOf(e).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/jpeg", view.getType());

		longPress(e, 1, "Delete");
		assertFalse(new File(dir, "b.jpg").exists());
		assertEquals(List.of("a.png", "c.png", "sub/"), rows(e));
	}

	/**
	 * Covers select all, the left button clearing checks, deleting the checked rows and deleting
	 * everything.
	 */
	@Test
	public void selectAllInvertDeleteSelectedAndDeleteAll() throws Exception {
		ScreenImageExplorer e = start();
		menu(e, RUtils.getRString("select_all"));
		assertEquals(View.VISIBLE, box(e, 0).getVisibility());
		assertTrue(box(e, 0).isChecked());
		View bottom = e.findViewById(RUtils.getRID("bottom_area"));
		assertEquals(View.VISIBLE, bottom.getVisibility());

		e.findViewById(RUtils.getRID("b_left_btn")).performClick();
		assertFalse(box(e, 0).isChecked());
		box(e, 2).setChecked(true);
		ListView list = (ListView) e.findViewById(RUtils.getRID("list"));
		list.getAdapter().getView(0, row(e, 2), list); // scrolled: row 0 takes row 2's checked view
		// Only c.png goes: the checked view recycled into row 0 did not select a.png, so selection
		// follows positions, not views.
		e.findViewById(RUtils.getRID("b_right_btn")).performClick();
		idleAll();
		assertEquals(View.GONE, bottom.getVisibility());
		assertFalse(new File(dir, "c.png").exists());
		assertEquals(List.of("a.png", "b.jpg", "sub/"), rows(e));

		menu(e, RUtils.getRString("delete_all"));
		// Delete all removes the files but leaves the subfolder.
		assertArrayEquals(new String[] { "sub" }, dir.list());
		assertEquals(List.of("sub/"), rows(e));
	}

	@Test
	public void eachRowOpensTheEntryItNames() throws Exception {
		// Names sharing the prefix "trip" (trip.png, trip-1.png and the folder trip) check that
		// each row opens its own entry; "trip/" is listed after both files even though "trip"
		// sorts before them by name.
		EditorTest.writeImage(dir, "trip.png", 6, 4, 0xFFFF0000);
		EditorTest.writeImage(dir, "trip-1.png", 6, 4, 0xFF00FF00);
		new File(dir, "trip").mkdirs();
		ScreenImageExplorer e = Robolectric.buildActivity(ScreenImageExplorer.class).setup().get();
		assertEquals(List.of("trip-1.png", "trip.png", "trip/"), rows(e));
		ListView list = (ListView) e.findViewById(RUtils.getRID("list"));
		list.performItemClick(row(e, 0), 0, 0);
		// Clicking a file starts an activity carrying the file's absolute path in the "path"
		// extra.
		assertEquals(new File(dir, "trip-1.png").getAbsolutePath(), shadowOf(e).getNextStartedActivity().getStringExtra("path"));
		list.performItemClick(row(e, 2), 2, 2);
		// Inside the empty folder the rows are the parent's path and "../"; row 0 leads back to
		// the parent.
		assertEquals(List.of(dir.getPath(), "../"), rows(e));
		menu(e, RUtils.getRString("modify_path")); // a file, not a folder: the rows stay as they are
		AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(change).getView()).getChildAt(0)).setText(new File(dir, "trip.png").getPath());
		// With the file path typed in, the negative button applies it, and the title then shows
		// that path.
		change.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new File(dir, "trip.png").getPath(), e.getTitle().toString());
		list.performItemClick(row(e, 0), 0, 0); // row 0 still goes back to the folder
		assertEquals(dir.getPath(), e.getTitle().toString());
	}
}
