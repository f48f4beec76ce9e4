/*
 * Shows a failed-check message with the price filled in and three choices: open Wi-Fi settings,
 * get the pro version, or retry the check. The price is read through a callback first, and the
 * dialog is hosted in the given Activity or in one started for it. The dialog is not cancelable by
 * the user. The pro and retry buttons call dialog.cancel, which runs the cancel listener and
 * finishes a host Activity started only for this dialog.
 */
package com.dalranix.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.alipay.android.pay.PayUtil;
import com.alipay.android.pay.PayUtilConstants;
import com.dalranix.core.dialog.DialogUtils;
import com.dalranix.core.utils.RUtils;

/**
 * Show error message, and can open network settings, get the pro version or retry the check
 */
public class AlertUtilCheckIfPayProVersionRetryDialog
{
	public static void alert(Context context, String reason)
	{
		final String _reason = reason;
		PayUtil.readPrice("YOUR_PAY_APP_ID", new PayUtil.ReadPriceCallback()
		{

			@Override
			public void onRead(final float price)
			{
				// Here the price has no parentheses: 12.5 becomes "12.5元", and 0 or less becomes
				// empty.
				String priceString = price > 0 ? (price + "元") : "";
				AlertInActivityUtil.alert(context, new AlertInActivityUtil.AlertReadyListener()
				{

					@Override
					public void onReady(Activity activity, boolean isNewActivity)
					{
						// The price arrives through a callback, so the host may have started
						// finishing in the meantime; no dialog is shown then.
						if (activity.isFinishing()) {
							return;
						}
						String msg = _reason.replace("@Price@", priceString);
						new AlertDialog.Builder(activity)
						.setMessage(msg)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(PayUtilConstants.AUTH_CHK_FAIL_TIP)
						.setPositiveButton(RUtils.getRString("mjkf_setting_network"),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
										DialogUtils.MakeNotCancelDialog(dialog);
									}
								})
						.setNeutralButton(RUtils.getRString("get_pro_version"),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										DownloadProVersionHandler.getProVersion(activity);
										DialogUtils.MakeCanCancelDialog(dialog);
										dialog.cancel();
									}
								})
						.setNegativeButton(RUtils.getRString("re_try"),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										// Retry runs the check again with this Activity as context
										// before this dialog is canceled.
										UtilCheckIfPayProVersion.check(activity);
										// 重试时，可以点击取消...
										DialogUtils.MakeCanCancelDialog(dialog);
										dialog.cancel();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								// With setCancelable(false), this listener runs only from the
								// dialog.cancel calls in the buttons above.
								if (isNewActivity) {
									activity.finish();
								}
							}
						})
						.setCancelable(false)
						.show();
					}
				});
			}
		});
	}
}
