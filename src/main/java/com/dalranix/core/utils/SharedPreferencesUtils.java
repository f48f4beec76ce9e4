package com.dalranix.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The core library's own preferences file, apart from the default one that preference screens
 * write.
 */
public class SharedPreferencesUtils {
	public static SharedPreferences getMinJieKaiFaPreferences(Context context) {
		return context.getSharedPreferences("minjiekaifa", Context.MODE_PRIVATE);
	}
}
