package com.dalranix.core.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.dalranix.core.config.Config;

import java.security.MessageDigest;

public class MobileInfoUtil {
	/**
	 * The device's code: 32 lower-case hex digits, the MD5 of its Android id (of the build
	 * fingerprint when there is none), the same on every call.
	 */
	public static String GetDeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			id = Build.FINGERPRINT;
		}
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(id.getBytes("UTF-8"));
			final StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The device and app facts for a report, one "name: value" per line, lines ended by "\r\n".
	 */
	public static StringBuilder GetMobileInfo() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Brand: ").append(Build.BRAND).append("\r\n");
		sb.append("Model: ").append(Build.MODEL).append("\r\n");
		sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\r\n");
		sb.append("App version: ").append(Config.VERSION_NAME).append(" (").append(Config.VERSION_CODE).append(")\r\n");
		return sb;
	}
}
