package com.dalranix.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the market page of the pro (ad-free) version, and tells Chinese-language users apart (they
 * are offered Alipay instead).
 */
public class DownloadProVersionHandler {
	private static final String PRO_PACKAGE = "com.dalranix.ad.screenshot";

	public static void getProVersion(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PRO_PACKAGE)));
	}

	public static boolean isChinese(Context context) {
		return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
	}
}
