package com.dalranix.license;

import android.app.Activity;

import com.alipay.android.pay.ListenerForCheckPay;
import com.alipay.android.pay.PayUtil;
import com.dalranix.core.utils.RUtils;

/**
 * Asks the pay server whether this device may use this package, and joins its answer to the
 * dialogs: paid sets hasLicense; a trial under TRAIL_COUNT uses sets hasLicense and counts one more
 * use; a used-up trial opens AlertUtilNoAuthDialog; not paid opens AlertUtilNoLicenseDialog; a
 * network or server error opens AlertUtilCheckIfPayProVersionRetryDialog, whose retry checks again.
 */
public class UtilCheckIfPayProVersion {
	/** The pay server's product id of this app, as the dialogs read its price. */
	public static final String PAY_APP_ID = "YOUR_PAY_APP_ID";
	/** Uses a trial package allows before the trial is over. */
	private static final int TRAIL_COUNT = 10;

	/** null until the pay server has answered a check (or a payment succeeded). */
	public static Boolean hasLicense = null;

	public static void check(final Activity activity) {
		final String packageName = activity.getPackageName();
		PayUtil.chk(activity, packageName, PAY_APP_ID, new ListenerForCheckPay() {
			@Override
			public void allow() {
				hasLicense = true;
			}

			@Override
			public void count(int count) {
				if (count < TRAIL_COUNT) {
					hasLicense = true;
					PayUtil.add(activity, packageName, PAY_APP_ID);
				} else {
					hasLicense = false;
					AlertUtilNoAuthDialog.alert(activity);
				}
			}

			@Override
			public void retry(String reason) {
				AlertUtilCheckIfPayProVersionRetryDialog.alert(activity, reason);
			}

			@Override
			public void dontAllow() {
				hasLicense = false;
				AlertUtilNoLicenseDialog.alert(activity, RUtils.getRString("check_no_license"));
			}
		});
	}
}
