/*
 * Checks that a Region comes back unchanged from the database, from a Parcel and from its
 * pipe-joined string form. The region helper fills every field and gives fixed values to the ones
 * it does not take. Comparisons go through Region.ToString so that all eight fields are compared
 * at once.
 */
package com.dalranix.core.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.dalranix.core.db.DBInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegionTest {

	private static Region region(int id, int pid, String title, String pinyin) {
		Region r = new Region();
		r.id = id;
		r.pid = pid;
		r.title = title;
		r.pinyin = pinyin;
		r.category = 2;
		r.abb = "BJ";
		r.code = "110000";
		r.state = 1;
		return r;
	}

	@Test
	public void storesAndReadsBackThroughTheDatabase() {
		// The test expects rows to be read back in insertion order: the first row read is the
		// first one inserted, and readByMaxId gives the one with id 12.
		DBInterface.insertWithoutEqualsMaxId(region(11, 0, "北京", "beijing"));
		DBInterface.insertWithoutEqualsMaxId(region(12, 11, "朝阳", "chaoyang"));

		List<Region> all = DBInterface.readAll(Region.class);
		assertEquals(2, all.size());
		assertEquals(Region.ToString(region(11, 0, "北京", "beijing")), Region.ToString(all.get(0)));
		Region last = DBInterface.readByMaxId(Region.class);
		assertEquals(Region.ToString(region(12, 11, "朝阳", "chaoyang")), Region.ToString(last));
	}

	@Test
	public void parcelsAndPipeStringsRoundTrip() {
		// pinyin is left null to check that a null survives both the Parcel and the string form.
		Region r = region(12, 11, "朝阳", null);
		Parcel parcel = Parcel.obtain();
		r.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Region back = Region.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(Region.ToString(r), Region.ToString(back));
		assertEquals(Integer.valueOf(12), back.id);

		String line = Region.ToString(r);
		// Fields are joined with | in the order id, pid, title, pinyin, category, abb, code,
		// state, and a null field is written as the text null.
		assertEquals("12|11|朝阳|null|2|BJ|110000|1", line);
		Region parsed = Region.ToRegion(line);
		// Parsing turns the text null back into a real null, so the line round-trips exactly.
		assertNull(parsed.pinyin);
		assertEquals(line, Region.ToString(parsed));
	}
}
