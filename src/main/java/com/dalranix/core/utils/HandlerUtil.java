package com.dalranix.core.utils;

import android.os.Handler;

public class HandlerUtil {
	/**
	 * Sends a message with the given what and obj; nothing when the handler is null.
	 */
	public static void send(Handler handler, int what, Object obj) {
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(what, obj));
		}
	}
}
