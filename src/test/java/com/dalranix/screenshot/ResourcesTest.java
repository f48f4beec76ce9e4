/*
 * Scans the app's Java sources for getR*("name") calls with a literal name, resolves each kind and
 * name through the matching RUtils method, and checks that the resource exists and loads. Names
 * that resolve to 0 are gathered instead of failing at the first one, so one run reports all of
 * them.
 */
package com.dalranix.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.dalranix.core.utils.RUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Every resource the code asks for by name (RUtils and ExActivity's getR* calls) exists and loads. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	/**
	 * Group 1 is the kind after getR and group 2 the quoted name; a call whose argument is a
	 * variable or expression does not match and goes unchecked.
	 */
	private static final Pattern CALL = Pattern.compile("getR(ID|LayoutID|StringID|String|DrawableID|XmlID|StyleID|AnimID|RawID|MenuID)\\(\\s*\"([^\"]+)\"\\s*\\)");

	@Test
	public void everyNameLookedUpResolves() throws Exception {
		// The TreeSet keeps each kind-and-name pair once and in sorted order, so the list of
		// missing names comes out in a stable order.
		TreeSet<String> calls = new TreeSet<String>();
		List<Path> files = new ArrayList<Path>();
		for (String root : new String[] { "src/main/java", "stubs" }) {
			// Roots are relative to the working directory; an absent one is skipped, and the count
			// check below catches the case where neither is found.
			if (Files.isDirectory(Paths.get(root))) {
				try (Stream<Path> s = Files.walk(Paths.get(root))) {
					s.filter(p -> p.toString().endsWith(".java")).forEach(files::add);
				}
			}
		}
		for (Path f : files) {
			Matcher m = CALL.matcher(new String(Files.readAllBytes(f), "UTF-8"));
			while (m.find()) {
				calls.add(m.group(1) + " " + m.group(2));
			}
		}
		// Stops a regex or path that finds almost nothing from letting the test pass with nothing
		// checked.
		assertTrue("found the code's look-ups", calls.size() > 150);

		Resources res = RuntimeEnvironment.getApplication().getResources();
		List<String> missing = new ArrayList<String>();
		for (String call : calls) {
			String kind = call.substring(0, call.indexOf(' '));
			String name = call.substring(call.indexOf(' ') + 1);
			// "ID bottom_left_btn" calls RUtils.getRID("bottom_left_btn"); the kind String goes to
			// getRStringID, because the id, not the text, is needed here.
			int id = (Integer) RUtils.class.getMethod(kind.equals("String") ? "getRStringID" : "getR" + kind, String.class).invoke(null, name);
			if (id == 0) {
				missing.add(call);
				continue;
			}
			// Both String and StringID names must give non-blank text; other kinds beyond
			// drawables and raw files only have to resolve.
			if (kind.startsWith("String")) {
				assertTrue(name, res.getString(id).trim().length() > 0);
			} else if (kind.equals("DrawableID")) {
				assertNotNull(name, res.getDrawable(id, null));
			} else if (kind.equals("RawID")) {
				// read() returns -1 on an empty stream, so this requires at least one byte.
				assertTrue(name, res.openRawResource(id).read() >= 0);
			}
		}
		assertEquals("names that resolve to 0", new ArrayList<String>(), missing);
	}
}
