/*
 * Tells the PRO build apart by the running package name and opens the store listing of the PRO
 * package.
 */
package com.dalranix.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalranix.core.app.ExApplication;
import com.dalranix.core.utils.URIUtils;

public class Version {
	public static final String	TRAIL	= "com.dalranix.screenshot";
	public static final String	PRO		= "com.dalranix.ad.screenshot";

	public static boolean isProVersion() {
		return PRO.equals(ExApplication.Get().getPackageName());
	}

	/**
	 * Returns true for any activity.
	 */
	public static boolean checkLicenseFunction(Activity act) {
		return true;
	}

	public static void getProVersion(Activity act) {

		Uri uri = URIUtils.create("market://details?id=com.dalranix.ad.screenshot");
		// If URIUtils cannot build the URI nothing is started; the intent is limited to the store
		// app's package, so no other handler opens it.
		if (uri != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setPackage("com.android.vending");
			act.startActivity(intent);
		}
	}

}
