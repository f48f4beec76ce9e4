/*
 * Once the price is read, picks which purchase prompt to show after a failed license check. Only
 * one package name gets any prompt. When isChinese is true, the user is passed on to the payment
 * prompt. Other users see the reason with the price filled in, plus buttons to buy from the market
 * or download the trial. Buying also opens the retry dialog so the user can check again after
 * buying.
 */
package com.dalranix.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alipay.android.pay.PayUtil;
import com.alipay.android.pay.PayUtilConstants;
import com.dalranix.core.utils.RUtils;

/**
 * 在检查正式版之前，提供去广告剪裁的应用。
 */
public class AlertUtilNoLicenseDialog
{
	public static void alert(Context context, String reason)
	{
		final String _reason = reason;
		PayUtil.readPrice("YOUR_PAY_APP_ID", new PayUtil.ReadPriceCallback()
		{

			@Override
			public void onRead(final float price)
			{
				// Price without parentheses: 12.5 becomes "12.5元"; 0 or less becomes empty.
				String priceString = price > 0 ? (price + "元") : "";
				AlertInActivityUtil.alert(context, new AlertInActivityUtil.AlertReadyListener()
				{

					@Override
					public void onReady(Activity activity, boolean isNewActivity)
					{
						// 只给裁剪提供，去支付的链接
						if (!activity.getPackageName().equals("com.dalranix.ad.screenshot")) {
							// Only that package gets a dialog here. Every other package returns
							// without showing anything, closing a host started for it.
							if (isNewActivity) {
								activity.finish();
							}
							return;
						}

						if (DownloadProVersionHandler.isChinese(activity))
						{
							// Passing this Activity makes the payment prompt reuse it as host
							// instead of starting another one.
							AlertUtilAlipayToPayDialog.alert(activity);
							return;
						}

						String msg = _reason.replace("@Price@", priceString);

						new AlertDialog.Builder(activity).setTitle(PayUtilConstants.AUTH_CHK_FAIL_TIP).setMessage(msg)
								// 从市场下载正式版
								.setPositiveButton(RUtils.getRStringID("buy_from_market"), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										DownloadProVersionHandler.getProVersion(activity);
										// The retry dialog is given the raw reason and fills in
										// the price itself.
										AlertUtilCheckIfPayProVersionRetryDialog.alert(activity, _reason);
									}
								})

								// 下载试用版
								.setNegativeButton(PayUtilConstants.AUTH_CHK_FAIL_BTN_2, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										UtilDownloadTrailVersion.download(activity);
										// cancel runs the listener below, which finishes a newly
										// started host, and the app exit follows.
										dialog.cancel();
										ExitAppUtil.exitAppImmediately(activity);
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener()
								{

									@Override
									public void onCancel(DialogInterface dialog)
									{
										if (isNewActivity) {
											activity.finish();
										}
									}
								}).setCancelable(false).show();
					}
				});
			}
		});
	}
}
