package com.dalranix.core.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;

import com.dalranix.core.activity.ExActivity;
import com.dalranix.core.dto.UserToKnow;
import com.dalranix.core.remote.NetResult;
import com.dalranix.core.remote.RemoteAccess;
import com.dalranix.core.utils.AppkeyUtils;
import com.dalranix.core.utils.HandlerUtil;
import com.dalranix.core.utils.SharedPreferencesUtils;
import com.dalranix.core.utils.URIUtils;
import com.dalranix.core.utils.ViewUtils;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * 发布
 */
public class PubUserToKnow {

	private static final String PUB_USER_TO_KNOW = "PubUserToKnow";

	/**
	 * The counter is read before it is incremented, and the default is 1. So with afterRunCount 0
	 * the very first call already fetches and then stores 2, while with afterRunCount 3 the fetch
	 * starts once the stored count reaches 4.
	 */
	public static void execute(final Activity activity, int afterRunCount) {
		int runCount = readRunCount(activity);
		if (runCount > afterRunCount) {
			// This Handler binds to the calling thread's Looper, so execute must run on a thread
			// that has one, normally the UI thread. The dialog is then built there.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 200: {
						UserToKnow utk = (UserToKnow) msg.obj;
						// 执行前台操作
						showUserToKnowWithControl(activity, utk);
						break;
					}
					}
				}
			};
			final String appkey = AppkeyUtils.Get(activity);
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The stored record goes to the server along with the appkey, so the server
					// sees which notice id was last shown and how often.
					int[] utkInfo = getUserToKnowInfo(activity);
					NetResult<UserToKnow> result = RemoteAccess.findUserToKnow(appkey,
							utkInfo[0], utkInfo[1]);
					if (result.isSuccess()) {
						HandlerUtil.send(handler, 200, result.getResult());
					}
				}
			}).start();
		}
		// The count is incremented on every call, even when below the threshold or when the fetch
		// fails.
		markRunCount(activity);
	}

	public static void execute(ExActivity activity) {
		execute(activity, 0);
	}

	private static int readRunCount(Context context) {
		SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaPreferences(context);
		return sp.getInt("app_run_count", 1);
	}

	private static int markRunCount(Context context) {
		SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaPreferences(context);
		int runCount = sp.getInt("app_run_count", 1) + 1;
		sp.edit().putInt("app_run_count", runCount).commit();
		return runCount;
	}

	private static int[] getUserToKnowInfo(Activity context) {
		SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaPreferences(context);
		// The record has the form "id|showCount". With no record it reads as id 0 and count 0, so
		// any notice with a positive id counts as new.
		String states = sp.getString(PUB_USER_TO_KNOW, "0|0");
		String[] sps = states.split("\\|");
		int id = Integer.valueOf(sps[0]);
		int showCount = Integer.valueOf(sps[1]);
		return new int[] { id, showCount };
	}

	private static void showUserToKnowWithControl(final Activity activity, final UserToKnow utk) {
		int[] utkInfo = getUserToKnowInfo(activity);
		int id = utkInfo[0];
		int showCount = utkInfo[1];
		SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaPreferences(activity);
		SharedPreferences.Editor editor = sp.edit();
		// If it is the same notice and the server allows more shows, the count goes up, e.g.
		// stored "5|1" with a server count of 3 becomes "5|2". A higher id starts over at 1, e.g.
		// id 7 stores "7|1". Any other case shows nothing and leaves the record unchanged.
		if (utk.getId() == id && utk.getShowCount() > showCount) {
			showCount++;
			editor.putString(PUB_USER_TO_KNOW, id + "|" + showCount);
			showUserToKnow(activity, utk);
			editor.commit();
		} else if (utk.getId() > id) {
			editor.putString(PUB_USER_TO_KNOW, utk.getId() + "|1");
			showUserToKnow(activity, utk);
			editor.commit();
		}
	}

	private static void showUserToKnow(final Activity activity, final UserToKnow utk) {
		// 执行用户定义操作
		boolean execute = false;
		try {
			// getMethod finds only public methods, inherited ones included. A missing method, a
			// failed invoke or a non-Boolean result lands in the empty catch and leaves execute
			// false, so the default dialog appears. Only a true return skips it.
			Method method = activity.getClass().getMethod("onShowUserToKnow", UserToKnow.class);
			if (method != null) {
				Object obj = method.invoke(activity, utk);
				execute = (Boolean) obj;
			}
		} catch (Exception e) {
		}
		// 用户没有定义
		if (!execute) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(utk.getTitle())
					.setMessage(Html.fromHtml(utk.getContent()))
					.setPositiveButton(utk.getBtnOneText(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String url = utk.getBtnOneUri();
							executeUri(url, activity);
							dialog.cancel();
						}
					});
			if (utk.hasBtnTwo()) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String url = utk.getBtnTwoUri();
						executeUri(url, activity);
						dialog.cancel();
					}
				};
				// With three buttons, button two becomes neutral so that button three can take the
				// negative slot. With two buttons, button two is negative.
				if (utk.hasBtnThree()) {
					builder.setNeutralButton(utk.getBtnTwoText(), clickListener);
				} else {
					builder.setNegativeButton(utk.getBtnTwoText(), clickListener);
				}
			}
			if (utk.hasBtnThree()) {
				builder.setNegativeButton(utk.getBtnThreeText(), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String url = utk.getBtnThreeUri();
						executeUri(url, activity);
						dialog.cancel();
					}
				});
			}
			// The dialog is skipped if the activity is finishing, since showing it on a dying
			// window would fail.
			if(!activity.isFinishing()){
				builder.create().show();
			}
		}
	}
	
	private static void executeUri(String url, Activity activity) {
		if (url != null && url.startsWith("toAction://")) {
			url = url.substring(11).trim();
			if("feedback".equals(url)){// /出现了关键字
				try {
					Method method = activity.getClass().getMethod("toFeedback");
					if (method != null) {
						method.invoke(activity);
					}
				} catch (Exception e) {
				}
			}else {
				try {
					Intent intent;
					HashMap<String, String> map = new HashMap<String, String>();
					try {
						if (url.contains("?")) {
							String data = url.substring(url.indexOf("?") + 1);
							url = url.substring(0, url.indexOf("?"));
							String[] ds = data.split("&");
							for (String d : ds) {
								if (d.contains("=")) {
									map.put(d.substring(0, d.indexOf("=")),
											d.substring(d.indexOf("=") + 1));
								}
							}
						}
					} catch (Exception e) {
					}
					intent = new Intent(url);
					for (String key : map.keySet()) {
						intent.putExtra(key, map.get(key));
					}
					activity.startActivity(intent);
				} catch (Exception e) {
				}
			}
		} else {
			try {
				// Any other URL, including null, goes to URIUtils.create. A non-null result opens
				// an ACTION_VIEW intent, and an exception is shown to the user as a toast.
				Uri uri = URIUtils.create(url);
				if (uri != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(intent);
				}

			} catch (Exception e) {
				ViewUtils.toastString(e.getMessage());
			}
		}
	}
}
