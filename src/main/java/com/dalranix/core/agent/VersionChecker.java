/*
 * Asks the server for the latest version on a background thread and routes the reply through a
 * static Handler, which closes the progress dialog and then shows an error, an "up to date" toast
 * or an update dialog. A required update gives a dialog without a cancel button, and its cancel
 * and dismiss listeners show it again until the user picks update. Choosing update hands the
 * download to NotificationBarDownloader, with a single fallback to a backup URL. The progress
 * dialog and the worker's arguments are held in static fields shared by all calls.
 */
package com.dalranix.core.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.webkit.URLUtil;

import com.dalranix.core.app.ExApplication;
import com.dalranix.core.config.Config;
import com.dalranix.core.dto.VersionUpdate;
import com.dalranix.core.remote.NetResult;
import com.dalranix.core.remote.RemoteAccess;
import com.dalranix.core.utils.AppkeyUtils;
import com.dalranix.core.utils.HandlerUtil;
import com.dalranix.core.utils.NetworkUtils;
import com.dalranix.core.utils.NotificationBarDownloader;
import com.dalranix.core.utils.RUtils;
import com.dalranix.core.utils.TagRunnable;
import com.dalranix.core.utils.ViewUtils;

public class VersionChecker {

	/**
	 * Message codes exchanged between the worker runnable and exHandler.
	 */
	private static final int WHAT_FOR_ERROR = 4444;
	private static final int WHAT_FOR_ERROR_STRING = 4445;
	private static final int WHAT_FOR_CHECK_NEW_VERSION = 4446;

	private static ProgressDialog pd;// 进度条
	/**
	 * The tag must be an Object[] of {Activity, Boolean showLoading}, as set in checkAndUpdate. On
	 * success showLoading travels in the message's Bundle. A network error sends nothing, and any
	 * other failure sends WHAT_FOR_ERROR with the result code.
	 */
	private static TagRunnable<Object> checkUpdateRunnable = new TagRunnable<Object>() {
		@Override
		public void run() {
			Object[] tags = (Object[]) getTag();
			Activity act = (Activity) tags[0];
			Boolean showLoading = (Boolean) tags[1];
			String appkey = AppkeyUtils.Get(act);
			NetResult<VersionUpdate> result = RemoteAccess.getLastVersionInfo(appkey);
			if (result.isSuccess()) {
				if (exHandler != null) {
					Message msg = exHandler.obtainMessage(WHAT_FOR_CHECK_NEW_VERSION, new Object[] { act, result.getResult() });
					Bundle bundle = new Bundle();
					bundle.putBoolean("showLoading", showLoading);
					msg.setData(bundle);
					exHandler.sendMessage(msg);
				}
			} else if (!result.isNetworkError()) {
				HandlerUtil.send(exHandler, WHAT_FOR_ERROR, new Object[] { act, result.getCode() });
			}
		}
	};
	/**
	 * dispatchMessage is overridden, so every message comes here directly and its obj must be an
	 * Object[] whose first element is the Activity.
	 */
	private static Handler exHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			Object[] objs = (Object[]) msg.obj;
			Activity activity = (Activity) objs[0];
			switch (msg.what) {
			case WHAT_FOR_ERROR: {// 错误信息处理
				closeProgressDialog();
				Integer errCode = (Integer) objs[1];
				String errMsg;
				// "Cannot reach server" splits two ways: with no network at all the user gets the
				// settings dialog, while a working network that still cannot reach the server
				// gives a toast.
				if (errCode == NetResult.CODE_CANNOT_REACH_SERVER) {
					if (!NetworkUtils.isAvailable(ExApplication.Get())) {
						showNetworkErrorDialog(activity);
						return;
					}
					errMsg = RUtils.getRString("mjkf_cannot_collect_to_server");
					ViewUtils.toastString(errMsg);
					return;
				}

				errMsg = NetResult.getErrString(ExApplication.Get(), errCode);
				ViewUtils.toastString(errMsg);
				break;
			}
			case WHAT_FOR_ERROR_STRING: {// 错误信息处理
				closeProgressDialog();
				String errMsg = (String) objs[1];
				ViewUtils.toastString(errMsg);
				break;
			}
			case WHAT_FOR_CHECK_NEW_VERSION: {
				// 先关闭进度条
				closeProgressDialog();
				VersionUpdate version = (VersionUpdate) objs[1];
				int vcode = version.getVersionCode();
				// Only a server versionCode above Config.VERSION_CODE offers an update. An equal
				// or older one shows the "already newest" toast, and only for user-started checks.
				if (vcode > Config.VERSION_CODE) {
					onCheckNewVersion(activity, version);
				} else {
					boolean showLoading = msg.getData().getBoolean("showLoading", false);
					if (showLoading) {
						ViewUtils.toastString(RUtils.getRString("mjkf_version_your_is_new"));
					}
				}
				break;
			}
			}
		}
	};

	/**
	 * 检查版本
	 * 
	 * @param activity
	 * @param showLoading
	 */
	public static void checkAndUpdate(Activity activity, boolean showLoading) {
		// A background check (showLoading false) with no network just returns quietly. Only a
		// user-started check shows the network dialog and the progress dialog.
		if (!NetworkUtils.isAvailable(activity)) {
			if (showLoading) {
				showNetworkErrorDialog(activity);
			}
			return;
		}
		if (showLoading) {// 是否显示进度条
			showProgressDialog(activity, RUtils.getRString("mjkf_version_checking"));
		}
		Object[] tag = new Object[] { activity, showLoading };
		checkUpdateRunnable.setTag(tag);
		new Thread(checkUpdateRunnable).start();
	}

	/**
	 * 打开进度条对话框
	 */
	private static void showProgressDialog(Activity activity, String msg) {
		// Closing first keeps pd pointing at a single dialog, so an older one is not left open
		// without a reference.
		closeProgressDialog();
		if(!activity.isFinishing()){
			pd = new ProgressDialog(activity);
			pd.setMessage(msg);
			pd.show();
		}
	}

	/**
	 * 关闭进度条
	 */
	private static void closeProgressDialog() {
		// pd is cleared in finally, so a dismiss that throws still leaves no stale dialog behind.
		if (pd != null) {
			try {
				pd.dismiss();
				pd.cancel();
			} catch (Exception e) {
			} finally {
				pd = null;
			}
		}
	}

	/**
	 * 网络不可用回调
	 */
	private static void showNetworkErrorDialog(final Activity activity) {
		if(!activity.isFinishing()){
			new AlertDialog.Builder(activity)
			.setMessage(RUtils.getRString("mjkf_your_network_unavailable")).setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(RUtils.getRString("app_name") + " " + RUtils.getRString("tip")).setCancelable(true)
			.setPositiveButton(RUtils.getRString("mjkf_setting_network"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// On API levels above HONEYCOMB_MR2 (13) the general settings screen opens,
					// and on older ones the wireless settings.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {// 3.2以上打开设置界面，也可以直接用ACTION_WIRELESS_SETTINGS打开到wifi界面
						activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
					} else {
						activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}
			}).setNegativeButton(RUtils.getRString("mjkf_cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create().show();
		}
	}

	/**
	 * 提示新版本对话框
	 * 
	 * @param activity
	 * @param version
	 */
	private static void onCheckNewVersion(final Activity activity, final VersionUpdate version) {
		if (activity.isFinishing()) {
			return;
		}
		CharSequence cs = Html.fromHtml(version.getVersionInfo());
		// The one-element array lets the button listener set a flag that the cancel and dismiss
		// listeners later read.
		final boolean[] isUpdate = { false };// 判断是否是更新版本(约束标记变量)
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(RUtils.getRString("mjkf_version_new_found")).setMessage(cs);
		builder.setPositiveButton(RUtils.getRString("mjkf_version_update"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				isUpdate[0] = true;
				downloadAndInstallApk(activity, version, version.getDownloadUrl());
			}
		});
		// A required update gets no cancel button, and setCancelable(false) below also blocks back
		// and outside taps. In that case only the update button can close the dialog normally.
		if (!version.isRequiredUpdate()) {
			builder.setNegativeButton(RUtils.getRString("mjkf_cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		}
		// 判断强制更新
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);// 设置点击非对话框区域不能取消(点击空白区域不能退出)
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onUpdateAlertDialogCancel(activity, version, isUpdate);
			}

		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onUpdateAlertDialogCancel(activity, version, isUpdate);
			}
		});
		dialog.show();
	}

	private static void downloadAndInstallApk(final Activity activity, final VersionUpdate version, final String url) {
		NotificationBarDownloader.downloadAndInstallApk(activity//
				, url//
				, RUtils.getRString("setting_check_update")//
				, 512000//
				, new NotificationBarDownloader.ApkListener() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onFailure(String reason) {
						// The backup URL is tried only when the failing URL is the primary one,
						// and only if the backup is a network URL that differs from it. A failure
						// on the backup then matches no primary, so there is at most one retry.
						if (url.equals(version.getDownloadUrl()) && URLUtil.isNetworkUrl(version.getDownloadUrlBak()) && !version.getDownloadUrlBak().equals(version.getDownloadUrl())) {
							downloadAndInstallApk(activity, version, version.getDownloadUrlBak());
						}
					}
				});
	}

	/**
	 * 提示更新对话框的点击取消动作
	 * 
	 * @param activity
	 * @param version
	 * @param isUpdate
	 */
	private static void onUpdateAlertDialogCancel(Activity activity, VersionUpdate version, final boolean[] isUpdate) {
		// 是否强制更新
		if (version.isRequiredUpdate()) {
			// For a required update that was not chosen, the dialog is shown again with a toast. A
			// closed optional dialog, or a required one after update was picked, does nothing.
			if (!isUpdate[0]) {
				onCheckNewVersion(activity, version);
				ViewUtils.toastString(RUtils.getRString("mjkf_version_you_must_update"));
			}
		}
	}

}
