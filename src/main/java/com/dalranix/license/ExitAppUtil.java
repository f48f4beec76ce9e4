package com.dalranix.license;

import android.app.Activity;
import android.content.Context;

import com.dalranix.core.activity.ExitActivity;

/**
 * Ends the app at once: finishes its registered activities and the caller's, then kills the process.
 */
public class ExitAppUtil {
	public static void exitAppImmediately(Context context) {
		ExitActivity.finishActivity(null);
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
