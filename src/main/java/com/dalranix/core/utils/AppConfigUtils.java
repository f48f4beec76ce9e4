package com.dalranix.core.utils;

import android.content.Context;

import com.dalranix.core.dto.AppConfig;
import com.dalranix.core.remote.NetResult;
import com.dalranix.core.remote.RemoteAccess;

/** The app's settings from the app server. */
public class AppConfigUtils {

	/**
	 * Asks the app server for the app's settings, on a thread of its own so that any thread may
	 * call it (a crash on the main thread too), waiting at most 5 s. Null when none came.
	 */
	public static AppConfig Get(Context context) {
		final String appkey = AppkeyUtils.Get(context);
		final AppConfig[] config = new AppConfig[1];
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				NetResult<AppConfig> result = RemoteAccess.getAppConfig(appkey);
				if (result.isSuccess()) {
					config[0] = result.getResult();
				}
			}
		});
		thread.start();
		try {
			thread.join(5000);
		} catch (InterruptedException e) {
		}
		return config[0];
	}
}
