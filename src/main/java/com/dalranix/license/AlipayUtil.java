package com.dalranix.license;

import android.app.Activity;
import android.widget.Toast;

import com.alipay.android.pay.ListenerForPay;
import com.alipay.android.pay.PayUtil;
import com.dalranix.core.utils.RUtils;

/**
 * Pays for this package through Alipay (PayUtil.pay). A successful payment gives the licence; a
 * failed one is told, and with exitIfNotPaid the app exits, as cancelling the pay dialog does.
 */
public class AlipayUtil {
	public static void pay(final Activity activity, final boolean exitIfNotPaid) {
		PayUtil.pay(activity, activity.getPackageName(), UtilCheckIfPayProVersion.PAY_APP_ID, new ListenerForPay() {
			@Override
			public void success() {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						UtilCheckIfPayProVersion.hasLicense = true;
						Toast.makeText(activity, RUtils.getRString("pay_success"), Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void failure(final String reason) {
				// PayUtil reports read errors from its worker thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, RUtils.getRString("pay_failure") + " " + reason, Toast.LENGTH_LONG).show();
						if (exitIfNotPaid) {
							ExitAppUtil.exitAppImmediately(activity);
						}
					}
				});
			}
		});
	}
}
