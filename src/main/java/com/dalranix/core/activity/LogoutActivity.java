/*
 * Asks the user to confirm logout as soon as the activity starts. Confirming wipes all default
 * shared preferences and calls exitSystem, while cancelling dismisses the dialog and closes the
 * activity.
 */
package com.dalranix.core.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class LogoutActivity extends ExActivity {
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		new AlertDialog.Builder(this)
		.setMessage(this.getRString("mjkf_confirm_logout"))
		.setNeutralButton(this.getRString("mjkf_sure"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing the default preferences removes every value stored there, not only
				// login data; it also removes the guide's last_version_code, so a first-run guide
				// shows again.
				PreferenceManager.getDefaultSharedPreferences(getExActivity())
				.edit().clear().commit();
				
				LogoutActivity.this.exitSystem();
			}
		})
		.setNegativeButton(this.getRString("mjkf_cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		})
		.setCancelable(false)
		.create()
		.show();
	}
}
