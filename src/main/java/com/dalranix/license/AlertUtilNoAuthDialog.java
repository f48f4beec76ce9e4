/*
 * Shows the trial-over message with the price inserted into HTML text, and offers the pro version
 * or quitting. The price is read through a callback first, and the dialog is hosted in the given
 * Activity or in one started for it. Both buttons cancel the non-cancelable dialog, which finishes
 * a host started just for it. The cancel button also exits the app.
 */
package com.dalranix.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import com.alipay.android.pay.PayUtil;
import com.dalranix.core.utils.RUtils;

/**
 * 试用版次数到了之后，警告弹出对话框，及购买去广告正式版.
 * <p>
 * Usage: AlertUtilNoAuthDialog.alert(this);
 */
public class AlertUtilNoAuthDialog
{
	public static void alert(Context context)
	{

		PayUtil.readPrice("YOUR_PAY_APP_ID", new PayUtil.ReadPriceCallback()
		{

			@Override
			public void onRead(final float price)
			{
				String priceString = price > 0 ? ("(" + price + "元)") : "";
				AlertInActivityUtil.alert(context, new AlertInActivityUtil.AlertReadyListener()
				{

					@Override
					public void onReady(Activity activity, boolean isNewActivity)
					{

						String negativeText = RUtils.getRString("cancel");

						// The message is parsed as HTML, so the resource text may carry markup;
						// the price shows as "(12.5元)", or as nothing when it is 0 or less.
						String message = RUtils.getRString("tril_count_is_over").replace("@Price@", priceString);

						new AlertDialog.Builder(activity).setTitle(RUtils.getRString("app_tip"))
								.setMessage(Html.fromHtml(message))
								.setPositiveButton(RUtils.getRString("get_pro_version"), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										DownloadProVersionHandler.getProVersion(activity);
										dialog.cancel();
									}
								}).setNegativeButton(negativeText, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										// cancel fires the cancel listener, which finishes a host
										// Activity started for this dialog.
										dialog.cancel();
										ExitAppUtil.exitAppImmediately(activity);
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener()
								{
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
