package com.dalranix.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's preferences: the default ones, which the settings screen writes, so every reader sees
 * the user's choices.
 */
public class SharedPreferencesUtils {
	public static SharedPreferences getMinJieKaiFaPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
