package com.dalranix.core.utils;

import android.net.Uri;

public class URIUtils {
	/**
	 * The Uri of the given text, or null when it is null or not a valid URI.
	 */
	public static Uri create(String uri) {
		if (uri == null) {
			return null;
		}
		try {
			new java.net.URI(uri);
		} catch (java.net.URISyntaxException e) {
			return null;
		}
		return Uri.parse(uri);
	}
}
