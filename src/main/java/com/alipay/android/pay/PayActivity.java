package com.alipay.android.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts the pay dialogs when PayUtil.pay is called with a context that is not an Activity, as
 * AlertInActivityUtil does for the licence alerts.
 */
public class PayActivity extends Activity {
	private static ReadyListener listener;

	public static interface ReadyListener {
		/** isNewActivity is true when this activity was started to host the payment. */
		void onReady(Activity activity, boolean isNewActivity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ReadyListener l = listener;
		listener = null;
		if (l == null) {
			finish();
		} else {
			l.onReady(this, true);
		}
	}

	public static void ready(Context context, ReadyListener readyListener) {
		if (context instanceof Activity) {
			readyListener.onReady((Activity) context, false);
		} else {
			listener = readyListener;
			Intent intent = new Intent(context, PayActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
