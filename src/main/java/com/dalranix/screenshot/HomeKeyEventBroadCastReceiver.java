package com.dalranix.screenshot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for ACTION_CLOSE_SYSTEM_DIALOGS by a screen. When the reason is the home key, the
 * screen is closed and the service is asked to show its floating screenshot button again.
 */
public class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
	static final String SYSTEM_REASON = "reason";
	static final String SYSTEM_HOME_KEY = "homekey";

	private final Context context;

	public HomeKeyEventBroadCastReceiver(Context context) {
		this.context = context;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
				&& SYSTEM_HOME_KEY.equals(intent.getStringExtra(SYSTEM_REASON))) {
			if (context instanceof Activity) {
				((Activity) context).finish();
			}
			Intent icon = new Intent(iScreenshotService.ACTION);
			icon.putExtra("action", "check_and_show_screenshot_icon");
			ctx.sendBroadcast(icon);
		}
	}
}
