/*
 * Shows a partner screen at launch, counting in shared preferences how many times it has been
 * shown. On a loading launch that has already been shown twice, it swaps to a plain loading
 * background and skips the wait. Otherwise the root view opens a web page on tap. On first resume
 * of a loading launch it waits three seconds when the partner content is up, starts
 * SettingActivity, then finishes itself one second later.
 */
package com.dalranix.screenshot;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dalranix.core.activity.ExActivity;
import com.dalranix.core.utils.RUtils;
import com.dalranix.core.utils.SharedPreferencesUtils;

/**
 * 合作方式 延迟三秒钟启动
 */
public class PartnerActivity extends ExActivity implements View.OnClickListener {
    SharedPreferences mSharedPreferences;
    boolean isLoading = true;
    /**
     * Preference key for the running count of partner screen displays.
     */
    private static final String key = "show_loading_ad_count";

    /**
     * Decides in onResumeFirst whether the background task sleeps for three seconds.
     */
    private Boolean showAd = true;
    @Override
    protected void onCreateSetTheme() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(RUtils.getRLayoutID("partner"));
        // Absent extra counts as a loading launch.
        isLoading = getIntent().getBooleanExtra("isLoading", true);

        mSharedPreferences = SharedPreferencesUtils.getMinJieKaiFaPreferences(this);
        int showCount = mSharedPreferences.getInt(key, 0);

        // 启动加载时已显示过2次则不再显示广告
        if (showCount >= 2 && isLoading) {
            showAd = false;
            findViewById(RUtils.getRID("root")).setBackgroundResource(RUtils.getRDrawableID("loading"));
        } else {
            showAd = true;
            findViewById(RUtils.getRID("root")).setOnClickListener(this);
            // 显示次数加1
            mSharedPreferences.edit().putInt(key, showCount + 1).commit();
        }
    }
    @Override
    public void onClick(View v) {
        // Opens the partner page in whatever app handles ACTION_VIEW for that address.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse("http://www.partner.example/");
        intent.setData(content_url);
        startActivity(intent);
    }

    @Override
    protected void onResumeFirst() {
        // Without isLoading nothing advances automatically, and the activity stays until closed.
        if (isLoading) {
            new AsyncTask<Integer, Void, Void>() {
                @Override
                protected Void doInBackground(Integer... params) {
                    try {
                        if (showAd) {
                            // An interrupted sleep is swallowed and the task simply moves on.
                            Thread.sleep(3000);
                        }
                    } catch (InterruptedException e) {

                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    Intent intent = new Intent();
                    intent.setClass(PartnerActivity.this, SettingActivity.class);
                    startActivity(intent);
                    // onPostExecute runs on the main thread, so this Handler binds to its looper
                    // and finishes the activity one second after SettingActivity starts.
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            finish();
                        }
                    }.sendEmptyMessageDelayed(1, 1000);

                }
            }
                    .execute(0);
        }

    }
}
