/*
 * getResId first reads the static int field called name from the nested class R_CLASS$type. If
 * that class or field is missing, it falls back to Resources.getIdentifier in the application's
 * package. The typed getters only fix the type string, and getRString turns the id into text.
 */
package com.dalranix.core.utils;

import android.content.Context;

import com.dalranix.core.app.ExApplication;

import java.lang.reflect.Field;

/**
 * Resource ids by name. The app's R class (aapt merges ActionBarSherlock's resources into it)
 * is read first, so names like "Theme_Sherlock_Light" resolve; otherwise Resources.getIdentifier.
 * An unknown name gives 0.
 */
public class RUtils {
	private static final String R_CLASS = "com.dalranix.screenshot.trail.R";

	public static int getRID(String name) {
		return getResId("id", name);
	}

	public static int getRLayoutID(String name) {
		return getResId("layout", name);
	}

	public static int getRStringID(String name) {
		return getResId("string", name);
	}

	public static int getRDrawableID(String name) {
		return getResId("drawable", name);
	}

	public static int getRXmlID(String name) {
		return getResId("xml", name);
	}

	public static int getRStyleID(String name) {
		return getResId("style", name);
	}

	public static int getRAnimID(String name) {
		return getResId("anim", name);
	}

	public static int getRRawID(String name) {
		return getResId("raw", name);
	}

	public static int getRMenuID(String name) {
		return getResId("menu", name);
	}

	public static String getRString(String name) {
		return ExApplication.Get().getString(getRStringID(name));
	}

	private static int getResId(String type, String name) {
		try {
			// For example, getRStringID("download_fail") reads the field download_fail of
			// com.dalranix.screenshot.trail.R$string.
			final Class<?> clz = Class.forName(R_CLASS + "$" + type, true, RUtils.class.getClassLoader());
			final Field field = clz.getField(name);
			return field.getInt(null);
		} catch (Exception e) {
			final Context context = ExApplication.Get();
			// Without an application context the fallback has nothing to search, so 0 is returned.
			if (context == null) {
				return 0;
			}
			return context.getResources().getIdentifier(name, type, context.getPackageName());
		}
	}
}
