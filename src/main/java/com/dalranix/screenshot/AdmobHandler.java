package com.dalranix.screenshot;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * Puts an AdMob banner into a container when the ad SDK is in the build.
 */
public class AdmobHandler {

	public static boolean hasClazz() {
		try {
			Class.forName("com.google.ads.AdView");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static void loadAd(LinearLayout container, AdSize adSize) {
		AdView adView = new AdView((Activity) container.getContext(), adSize);
		container.addView(adView);
		adView.loadAd(new AdRequest());
	}
}
