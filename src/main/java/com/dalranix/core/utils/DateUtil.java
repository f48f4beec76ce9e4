/*
 * Picks a time-stamp pattern by comparing the given time's year and day of year with the current
 * time in the default time zone.
 */
package com.dalranix.core.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	/**
	 * A message-list time stamp: "HH:mm" today, "MM-dd HH:mm" this year, else "yyyy-MM-dd HH:mm".
	 */
	public static String getMessageTimeStamp(long time) {
		final Calendar now = Calendar.getInstance();
		final Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		String pattern;
		if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
			pattern = "yyyy-MM-dd HH:mm";
		} else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
			pattern = "MM-dd HH:mm";
		} else {
			pattern = "HH:mm";
		}
		return new SimpleDateFormat(pattern).format(new Date(time));
	}
}
