/*
 * Ends the whole application. On start it finishes every activity in the static activitys set,
 * then a background thread either restarts the package on old platforms or kills its own process.
 * finishActivity can also be called alone, to finish every tracked activity or, through
 * finishActivityWithout, all but one.
 */
package com.dalranix.core.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ExitActivity extends ExActivity {
	public static Set<Activity> activitys = new HashSet<Activity>();
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		this.pauseWakeLock();
		
		//关闭所有的activity
		ExitActivity.finishActivity(null);

		//更好的结束程序
		new Thread(new Runnable() {
			public void run() {
				System.gc();
				
				// Build.VERSION.SDK is a string and is parsed here. Below Android 2.1 the package
				// is restarted; otherwise the process kills itself.
				if (Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR_MR1) {
					//强制结束程序
					ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					am.restartPackage(getPackageName());
				} else {
					//结束程序进程
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
			}
		}).start();
		
		System.gc();
		finish();
	}
	
	public static void finishActivityWithout(Activity activity) {
		final ArrayList<Activity> exclude = new ArrayList<Activity>();
		exclude.add(activity);
		finishActivity(exclude);
	}
	
	public static void finishActivity(ArrayList<Activity> exclude) {
		for (Activity activity : activitys) {
			try {
				// A null exclude list finishes every tracked activity; otherwise only the
				// activities not in the list are finished, so finishActivityWithout(a) keeps just
				// a. Exceptions from finish are ignored, so one failure does not stop the rest.
				if (exclude == null) {
					activity.finish();
				} else if (!exclude.contains(activity)) {
					activity.finish();
				}
			} catch (Exception e) {}
		}
	}
}
