package com.dalranix.core.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.dalranix.core.history.History;
import com.dalranix.core.utils.RUtils;
import com.dalranix.screenshot.crop.CropImageUtils;

/**
 * Base of the library's screens: resource lookups by name, toasts and dialogs, a first-resume
 * callback, the top bar hook, the app's screen wake lock held while a screen is resumed, and
 * registration in ExitActivity.activitys so exitSystem can close every screen.
 */
public class ExActivity extends SherlockActivity {
	private boolean resumed = false;
	private ProgressDialog progressDialog;
	/** One screen wake lock for the app, held while one of its screens is resumed. */
	private static PowerManager.WakeLock wakeLock;
	private static Context wakeLockApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreateSetTheme();
		super.onCreate(savedInstanceState);
		ExitActivity.activitys.add(this);
	}

	/**
	 * Sets ActionBarSherlock's light theme before the window is made; override to keep the
	 * manifest's theme.
	 */
	protected void onCreateSetTheme() {
		setTheme(RUtils.getRStyleID("Theme_Sherlock_Light"));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		initTopBar();
	}

	/**
	 * Runs after onCreate, when the content view is set; subclasses fill in the top bar.
	 */
	protected void initTopBar() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing()) {
			resumeWakeLock();
		}
		if (!resumed) {
			resumed = true;
			onResumeFirst();
		}
	}

	/**
	 * Runs on the first resume only.
	 */
	protected void onResumeFirst() {
	}

	@Override
	protected void onPause() {
		pauseWakeLock();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		closeProgressDialog();
		ExitActivity.activitys.remove(this);
		super.onDestroy();
	}

	private void resumeWakeLock() {
		if (wakeLock == null || wakeLockApp != getApplicationContext()) {
			wakeLockApp = getApplicationContext();
			final PowerManager pm = (PowerManager) wakeLockApp.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ExActivity");
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	/**
	 * Releases the app's screen wake lock (a screen going away, or the app ending).
	 */
	protected void pauseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Closes every registered screen and ends the process (ExitActivity).
	 */
	public void exitSystem() {
		final Intent intent = new Intent(this, ExitActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public ExActivity getExActivity() {
		return this;
	}

	public int getRID(String name) {
		return RUtils.getRID(name);
	}

	public int getRLayoutID(String name) {
		return RUtils.getRLayoutID(name);
	}

	public int getRDrawableID(String name) {
		return RUtils.getRDrawableID(name);
	}

	public int getRAnimID(String name) {
		return RUtils.getRAnimID(name);
	}

	public String getRString(String name) {
		return getString(RUtils.getRStringID(name));
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void toastString(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * A message with one button that closes it.
	 */
	public void alert(String message) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(getRString("mjkf_sure"), null).show();
	}

	/**
	 * A dialog with an optional sure button (running onSure) and an optional cancel button that
	 * only closes it; null button texts take mjkf_sure and mjkf_cancel.
	 */
	public AlertDialog showAlertDialog(String title, String message, boolean showSure, boolean showCancel,
			DialogInterface.OnClickListener onSure, String sureText, String cancelText) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message);
		if (showSure) {
			builder.setPositiveButton(sureText != null ? sureText : getRString("mjkf_sure"), onSure);
		}
		if (showCancel) {
			builder.setNegativeButton(cancelText != null ? cancelText : getRString("mjkf_cancel"), null);
		}
		return builder.show();
	}

	public void showProgressDialog(String message) {
		closeProgressDialog();
		progressDialog = ProgressDialog.show(this, null, message, true, false);
	}

	public void closeProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	/**
	 * The entry HistoryUtil.recordHistory stores for this screen; screens with history override it.
	 */
	public History getHistory() {
		return null;
	}

	/**
	 * Called by CropImageUtils with the path of the picked, taken or cropped image.
	 */
	public void onCropImage(String imagePath) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CropImageUtils.onActivityResult(this, requestCode, resultCode, data);
	}
}
