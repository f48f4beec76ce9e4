/*
 * Shows an about screen. It fills a version label and several rich-text lines from string
 * resources, and opens a recommendation screen on tap. It also listens for the
 * system-dialogs-closing broadcast while the activity lives. The receiver registered in onCreate
 * is unregistered in onDestroy, so those two steps must stay paired.
 */
package com.dalranix.core.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.dalranix.core.config.Config;
import com.dalranix.core.utils.ChannelUtils;
import com.dalranix.screenshot.HomeKeyEventBroadCastReceiver;

public class AboutActivity extends ExActivity {
	private HomeKeyEventBroadCastReceiver receiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(getRLayoutID("mjkf_about"));
		final TextView tv = ((TextView) this.findViewById(getRID("about_version")));
		// The resource label and the version name are joined with no separator, so a label of
		// "Version: " plus "1.2" gives "Version: 1.2".
		tv.setText(getRString("mjkf_version_label") + Config.VERSION_NAME);
		
		//更多软件推荐
		this.findViewById(getRID("about_more_recommend_soft")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(ChannelUtils.RECOMMEND_SOFT);
				startActivity(intent);
			}
		});
		
		TextView mjkf_about_url = ((TextView) this.findViewById(getRID("mjkf_about_url")));
		// Html.fromHtml turns tags in these resource strings into styled text, so each string may
		// carry markup such as links or bold.
		mjkf_about_url.setText(Html.fromHtml(getRString("mjkf_about_url")));
		
		TextView mjkf_about_copy_right = ((TextView) this.findViewById(getRID("mjkf_about_copy_right")));
		mjkf_about_copy_right.setText(Html.fromHtml(getRString("mjkf_about_copy_right")));
		
		TextView mjkf_about_slogan = ((TextView) this.findViewById(getRID("mjkf_about_slogan")));
		mjkf_about_slogan.setText(Html.fromHtml(getRString("mjkf_about_slogan")));
		
		TextView mjkf_about_logos = ((TextView) this.findViewById(getRID("mjkf_about_logos")));
		mjkf_about_logos.setText(Html.fromHtml(getRString("mjkf_about_logos")));
		
		this.receiver = new HomeKeyEventBroadCastReceiver(this);
		// ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when the system closes transient dialogs, which
		// includes a Home key press.
		this.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// This must unregister the same receiver that onCreate registered, because unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		this.unregisterReceiver(this.receiver);
	}
}
