// Stand-in for the Umeng feedback SDK (com.umeng.fb), which is not served. There is no feedback
// server here: the feedback dialog keeps what the user sends in the app's own preferences
// ("umeng_fb", key "messages", one message a line).
package com.umeng.fb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

public class UMFeedbackService {

	public static void openUmengFeedbackSDK(final Activity activity) {
		final EditText text = new EditText(activity);
		text.setHint("Your feedback");
		new AlertDialog.Builder(activity).setTitle("Feedback").setView(text)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String message = text.getText().toString().trim();
						if (message.length() > 0) {
							SharedPreferences sp = activity.getSharedPreferences("umeng_fb", Context.MODE_PRIVATE);
							String all = sp.getString("messages", "");
							sp.edit().putString("messages", all + message.replace('\n', ' ') + "\n").commit();
							Toast.makeText(activity, "Thank you for your feedback", Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
