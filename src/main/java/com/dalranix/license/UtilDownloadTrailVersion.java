package com.dalranix.license;

import android.content.Context;

/**
 * Opens the market page of the trial version (AlertUtilAlipayToPayDialog.downloadTrailVersion).
 */
public class UtilDownloadTrailVersion {
	public static void download(Context context) {
		AlertUtilAlipayToPayDialog.downloadTrailVersion(context);
	}
}
