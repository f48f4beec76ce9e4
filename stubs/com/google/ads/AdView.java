// Stand-in for the AdMob SDK (com.google.ads), which is not served. There is no ad server here: the
// banner takes no room and loading an ad shows nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize) {
		super(activity);
		setVisibility(View.GONE);
	}

	public void loadAd(AdRequest request) {
	}
}
