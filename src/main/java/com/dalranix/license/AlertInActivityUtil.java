package com.dalranix.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * This activity exists only to host a dialog when the caller holds a context that is not an
 * Activity.
 */
public class AlertInActivityUtil extends Activity
{
	/**
	 * This field is static and is read in onCreate, so it must be set before the activity starts.
	 * A second alert before creation replaces it.
	 */
	public static AlertReadyListener listener;

	public static interface AlertReadyListener
	{
		/**
		 * isNewActivity is true when a new Activity was started to show the alert
		 */
		void onReady(Activity activity, boolean isNewActivity);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		listener.onReady(this, true);
	}

	/**
	 * show AlertDialog or ProgressDialog in Activity not Service
	 * 
	 * @param ctx
	 *            If it is an Activity, no new Activity is created and ctx is used
	 */
	public static void alert(Context ctx, AlertReadyListener listener)
	{
		if (ctx instanceof Activity)
		{	// Already an Activity, use it directly
			listener.onReady((Activity) ctx, false);
		} else
		{
			AlertInActivityUtil.listener = listener;
			Intent intent = new Intent();
			intent.setClass(ctx, AlertInActivityUtil.class);
			// NEW_TASK is required when starting an activity from a context that is not an
			// Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed, so the host can only be closed from the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
