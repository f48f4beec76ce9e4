/*
 * Shows the crash text from the intent in a dialog that back and outside touches cannot close, so
 * the user must pick a button. Sure posts the device info together with the crash text to the app
 * server on a new thread and then finishes; cancel only finishes.
 */
package com.dalranix.core.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import com.dalranix.core.remote.RemoteAccess;
import com.dalranix.core.utils.AppkeyUtils;
import com.dalranix.core.utils.MobileInfoUtil;

/**
 * Started by ExceptionHandler with the crash text ("excMsg", HTML lines). Shows it and asks
 * whether to send it to the app server; either answer closes the screen.
 */
public class SendErrorActivity extends ExActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Null when the extra is absent; both uses below put an empty string in its place.
		final String excMsg = getIntent().getStringExtra("excMsg");
		new AlertDialog.Builder(this)
		.setTitle("Error report")
		.setMessage(Html.fromHtml("The application stopped unexpectedly. Send this report?<br/><br/>" + (excMsg == null ? "" : excMsg)))
		.setPositiveButton(getRString("mjkf_sure"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String appkey = AppkeyUtils.Get(getExActivity());
				final String subject = MobileInfoUtil.GetMobileInfo().toString();
				// The device info's CRLF line breaks become <br/>, so it shows as HTML lines above
				// the crash text.
				final String content = "<p>" + subject.replace("\r\n", "<br/>") + "</p>" + (excMsg == null ? "" : excMsg);
				// The network call blocks, so it runs on its own thread; finish() below does not
				// wait for it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						RemoteAccess.sendError(appkey, subject, content);
					}
				}).start();
				finish();
			}
		})
		.setNegativeButton(getRString("mjkf_cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.setCancelable(false)
		.show();
	}
}
