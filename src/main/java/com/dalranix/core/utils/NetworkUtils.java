/*
 * Reports connectivity from the system's active network, and treats a missing service or a missing
 * network as offline.
 */
package com.dalranix.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	/**
	 * Whether a network connection is up.
	 */
	public static boolean isAvailable(Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		final NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is still connecting counts as unavailable.
		return info != null && info.isConnected();
	}
}
