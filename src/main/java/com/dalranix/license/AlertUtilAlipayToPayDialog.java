/*
 * Fetches the price through a callback, then shows a payment prompt that the user cannot dismiss,
 * either in the given Activity or in a host Activity started for it. The pay button hands the host
 * to the pay helper. The trial button opens the store listing, exits the app and cancels the
 * dialog. The cancel listener finishes a newly started host and exits the app.
 */
package com.dalranix.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.alipay.android.pay.PayUtil;
import com.alipay.android.pay.PayUtilConstants;
import com.dalranix.core.utils.URIUtils;

/**
 * 告诉用户，去支付宝支付。包含取消，去支付宝支付，下载试用版。
 * <p>
 * choose cancel --> ExitAppUtil.exitAppImmediately<br>
 * choose Pay --> AlipayUtil.pay<br>
 * choose Trail --> download trail version, --> ExitAppUtil.exitAppImmediately
 */
public class AlertUtilAlipayToPayDialog
{

	public static void alert(Context context)
	{
		PayUtil.readPrice("YOUR_PAY_APP_ID", new PayUtil.ReadPriceCallback()
		{

			@Override
			public void onRead(final float price)
			{
				// A price of 0 or less leaves the button label without a price; 12.5 gives
				// "(12.5元)".
				String priceString = price > 0 ? ("(" + price + "元)") : "";
				AlertInActivityUtil.alert(context, new AlertInActivityUtil.AlertReadyListener()
				{

					@Override
					public void onReady(Activity activity, boolean isNewActivity)
					{
						new AlertDialog.Builder(activity).setTitle(PayUtilConstants.AUTH_CHK_FAIL_TIP).setMessage(PayUtilConstants.AUTH_CHK_FAIL_MSG)
						// 去支付宝支付
								.setPositiveButton(PayUtilConstants.AUTH_CHK_FAIL_BTN_1.replace("@Price@", priceString), new DialogInterface.OnClickListener()
								{

									public void onClick(DialogInterface dialog, int which)
									{
										AlipayUtil.pay(activity, true);
									}
								})
								// 下载试用版
								.setNegativeButton(PayUtilConstants.AUTH_CHK_FAIL_BTN_2, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										downloadTrailVersion(activity);
										ExitAppUtil.exitAppImmediately(activity);
										// cancel runs the cancel listener below, so this path also
										// finishes a host started only for this dialog.
										dialog.cancel();
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									public void onCancel(DialogInterface dialog)
									{
										// Only a host started for this dialog is finished; a
										// caller's own Activity is left to the exit call.
										if (isNewActivity) {
											activity.finish();
										}
										ExitAppUtil.exitAppImmediately(activity);
									}
								}).setCancelable(false).show();
					}
				});
			}
		});
	}

	public static void downloadTrailVersion(Context context)
	{
		Uri uri = URIUtils.create("market://details?id=com.dalranix.screenshot");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Starting an Activity from a non-Activity context requires the new-task flag.
		if (!(context instanceof Activity) ) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
