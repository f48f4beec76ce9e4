package com.dalranix.license;

import android.app.Activity;
import android.content.Context;

import com.dalranix.screenshot.Version;

/**
 * Opens the market page of the pro (ad-free) version (Version.getProVersion), and tells
 * Chinese-language users apart (they are offered Alipay instead).
 */
public class DownloadProVersionHandler {

	public static void getProVersion(Activity activity) {
		Version.getProVersion(activity);
	}

	public static boolean isChinese(Context context) {
		return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
	}
}
