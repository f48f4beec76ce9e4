package com.dalranix.core.utils;

import android.content.Context;

public class AppkeyUtils {
	/**
	 * The key the app server knows this app by: its package name.
	 */
	public static String Get(Context context) {
		return context.getPackageName();
	}
}
