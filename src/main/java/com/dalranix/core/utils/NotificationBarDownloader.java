/*
 * Downloads on a background thread into update.apk in the app's external downloads folder, or in
 * its files folder when that is missing. Progress goes to one notification keyed by the URL's
 * hash. On success the main thread cancels it, starts the installer and calls onSuccess. On an IO
 * error the file is deleted, a failure notice replaces the progress, and onFailure gets the
 * message.
 */
package com.dalranix.core.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads an APK with its progress in the notification bar, then opens the installer for it. */
public class NotificationBarDownloader {

	/** Called on the main thread. */
	public interface ApkListener {
		void onSuccess();

		void onFailure(String reason);
	}

	private static final String CHANNEL_ID = "apk_download";

	public static void downloadAndInstallApk(Activity activity, final String url, final String title, final int bufferSize,
			final ApkListener listener) {
		final Context app = activity.getApplicationContext();
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android 8 on, notifications posted with CHANNEL_ID need this channel to exist
		// first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
		}
		// The same URL reuses the same notification id, so progress and failure notices replace
		// one another.
		final int notifyId = url.hashCode();
		final Handler main = new Handler(Looper.getMainLooper());
		final String failText = RUtils.getRString("download_fail");
		new Thread(new Runnable() {
			@Override
			public void run() {
				File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
				final File apk = new File(dir != null ? dir : app.getFilesDir(), "update.apk");
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(30000);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
					}
					// getContentLength is -1 when the server sends no length, and then the bar
					// stays at 0%.
					long total = conn.getContentLength(), done = 0;
					int shown = -1;
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					try {
						byte[] buf = new byte[bufferSize];
						for (int n; (n = in.read(buf)) != -1;) {
							out.write(buf, 0, n);
							done += n;
							// For example, 150000 of 600000 bytes gives 150000*100/600000 = 25;
							// done is a long, so done*100 stays clear of int overflow.
							int percent = total > 0 ? (int) (done * 100 / total) : 0;
							// The notification is posted once per whole-percent step, not once per
							// buffer read.
							if (percent != shown) {
								shown = percent;
								nm.notify(notifyId, build(app, title, percent + "%", percent, true));
							}
						}
					} finally {
						// The streams are closed here even when a read or write throws, before the
						// catch below runs.
						out.close();
						in.close();
						conn.disconnect();
					}
					// The installer start and the listener run on the main thread, as ApkListener
					// requires.
					main.post(new Runnable() {
						@Override
						public void run() {
							nm.cancel(notifyId);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							app.startActivity(intent);
							listener.onSuccess();
						}
					});
				} catch (final IOException e) {
					apk.delete();
					// Passing false gives the notice the error icon and no progress bar, and lets
					// a tap dismiss it.
					nm.notify(notifyId, build(app, title, failText, 0, false));
					main.post(new Runnable() {
						@Override
						public void run() {
							listener.onFailure(e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	@SuppressWarnings("deprecation")
	private static Notification build(Context context, String title, String text, int percent, boolean ongoing) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
		builder.setSmallIcon(ongoing ? android.R.drawable.stat_sys_download : android.R.drawable.stat_notify_error)
				.setContentTitle(title).setContentText(text).setOngoing(ongoing).setAutoCancel(!ongoing);
		if (ongoing) {
			builder.setProgress(100, percent, false);
		}
		return builder.build();
	}
}
