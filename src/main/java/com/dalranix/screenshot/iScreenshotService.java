/*
 * Takes screenshots from a background service, triggered by broadcasts with an "action" extra, by
 * a shake, or by taps on a floating view. The receiver registered in onCreate dispatches each
 * action. A "screen_shot" broadcast without a get_content extra toggles a Handler loop that saves
 * a frame at a preference-driven interval. With that extra present, it captures once, optionally
 * crops to a WordArea, overlays any pending touch bitmap, and passes the result to onScreenshot.
 * An ongoing notification shows whether the loop is running, and tapping it re-sends the same
 * toggle broadcast. The paths share m_User_StopScreenShot, reShowIcon and the shake flag, all read
 * and written from the receiver, the handler and the view callbacks.
 */
package com.dalranix.screenshot;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.dalranix.core.app.ExApplication;
import com.dalranix.core.utils.RUtils;
import com.dalranix.core.utils.SharedPreferencesUtils;
import com.dalranix.core.utils.ViewUtils;
import com.dalranix.license.AlertUtilNoLicenseDialog;
import com.dalranix.license.UtilCheckIfPayProVersion;
import com.dalranix.screenshot.crop.CropActivity;
import com.dalranix.screenshot.trail.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements OnShakeListener so the ShakeListener created in onCreate can call onShake on this
 * instance.
 */
public class iScreenshotService extends Service implements ShakeListener.OnShakeListener {
    public static final String ACTION = "com.dalranix.screenshot.ACTION";
    /** Held by this app alone (signature level), so other apps can't send ACTION to the service. */
    public static final String PERMISSION = "com.dalranix.screenshot.permission.ACTION";

    /**
     * Static and rewritten on every received broadcast, whatever its action.
     */
    public static long lastActionTime = System.currentTimeMillis();
    /**
     * Whether the floating icon should become visible again after a capture hid it; a click and an
     * enabled show_float_screenshot set it, and a disabled one clears it.
     */
    private boolean reShowIcon = false;

    /**
     * Runs on the main thread and dispatches on the "action" string extra; an unknown or missing
     * action matches no branch and is ignored apart from the timestamp update.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            lastActionTime = System.currentTimeMillis();
            if ("show_screenshot_notification".equals(action)) {
                showStartScreenshotNotification();
            } else if ("start_yaohuangjieping_service".equals(action)) {
                start_yaohuangjieping_service();
            } else if ("end_yaohuangjieping_service".equals(action)) {
                end_yaohuangjieping_service();
            } else if ("show_float_screenshot".equals(action)) {
                boolean isChecked = intent.getBooleanExtra("isChecked", false);
                show_float_screenshot(isChecked);
            } else if ("check_and_show_screenshot_icon".equals(action)) {
                check_and_show_screenshot_icon();
            } else if ("screen_shot".equals(action)) {
                // Only the presence of the get_content key selects the single-capture path, even
                // when its value is false; without the key the broadcast toggles the repeating
                // loop.
                if (intent.hasExtra("get_content"))
                    on_screenshot_action((WordArea) intent.getParcelableExtra("area"), intent.getBooleanExtra("get_content", false));
                else
                    on_screenshot_action();
            }

        }
    };

    /**
     * True means the loop is stopped; it starts true, so the first toggle starts capturing.
     */
    private boolean m_User_StopScreenShot = true;
    /**
     * Milliseconds between loop captures, refreshed from the default preferences on each start.
     */
    private int m_User_screen_shot_interval = 1000;
    /**
     * Each message 0 captures the screen, saves and media-scans the file, and frees the bitmap,
     * then queues the next message 0 while the loop is on. With interval 1000, frames arrive about
     * once per second plus capture and save time.
     */
    private Handler m_Users_Screenshot_Handler = new Handler() {
        public void handleMessage(Message msg) {
            Bitmap bitmap = ScreenshotUtils.screenshot(getApplicationContext());

            if (bitmap != null) {
                File file = iScreenshotService.this.saveScreenshotBitmap(getApplicationContext(), bitmap);

                if (file != null && file.exists()) {
                    MediaScannerConnection.scanFile(iScreenshotService.this, new String[] { file.getAbsolutePath() }, null, null);
                    MediaScannerConnection.scanFile(iScreenshotService.this, new String[] { file.getAbsolutePath() }, null, null);
                }

                bitmap.recycle();
            }

            // The flag is checked after the capture, so a stop that happened during it ends the
            // loop here instead of scheduling another frame.
            if (!m_User_StopScreenShot)
                sendEmptyMessageDelayed(0, m_User_screen_shot_interval);
            else
                removeMessages(0);
        };
    };
    private FloatView float_screenshot;
    WindowManager wm;
    WindowManager.LayoutParams wmParams;
    /**
     * Soft references to source bitmaps that a crop or merge replaced, so the garbage collector
     * can reclaim them under memory pressure.
     */
    List<SoftReference<Bitmap>> mListBitmap = new ArrayList<SoftReference<Bitmap>>();

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter(ACTION);
        // Only senders holding PERMISSION can reach the receiver; onDestroy unregisters it.
        registerReceiver(broadcastReceiver, intentFilter, PERMISSION, null);
        ScreenshotUtils.init(this);
        new ShakeListener(this).setOnShakeListener(this);

        // The floating view is inflated here but only attached to the window in
        // show_float_screenshot.
        float_screenshot = (FloatView) View.inflate(this, RUtils.getRLayoutID("float_screenshot_view"), null);
        float_screenshot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the icon before the capture, and reShowIcon lets a later
                // check_and_show_screenshot_icon make it visible again.
                reShowIcon = true;
                float_screenshot.setVisibility(View.GONE);
                on_screenshot_action();
            }
        });

        float_screenshot.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent();
                intent.setClass(iScreenshotService.this, SettingActivity.class);
                // NEW_TASK is needed because a Service context has no activity task to start into.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        });
    }

    private boolean yaohuangjieping = false;
    private long lastShakeTime = 0;

    /**
     * Toggles the loop: the same call starts it when stopped and stops it when running.
     */
    private void on_screenshot_action() {
        if (m_User_StopScreenShot)
            startScreenShot();
        else
            stopScreenShot();
    }

    private void stopScreenShot() {
        m_User_StopScreenShot = true;
        m_Users_Screenshot_Handler.removeMessages(0);
        showStartScreenshotNotification();
        Toast.makeText(this, getString(R.string.stoped_screen_trail), Toast.LENGTH_LONG).show();
    }

    private void startScreenShot() {
        m_User_StopScreenShot = false;
        // The message is only queued here; handleMessage runs after this method returns on the
        // same looper, so the interval read on the next line already applies to the first
        // reschedule.
        m_Users_Screenshot_Handler.sendEmptyMessage(0);
        m_User_screen_shot_interval = PreferenceManager.getDefaultSharedPreferences(this).getInt("screen_shot_interval", 1000);
        showStopScreenshotNotification();
        Toast.makeText(this, getString(R.string.started_screen_trail), Toast.LENGTH_LONG).show();
    }

    @SuppressWarnings("deprecation")
    private void showStartScreenshotNotification() {
        Intent intent = new Intent(ACTION);
        intent.putExtra("action", "screen_shot");

        // Both notifications use request code 0 and the same intent, so CANCEL_CURRENT swaps the
        // pending intent and a tap on either one sends the toggle broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new Notification.Builder(this)
                .setSmallIcon(RUtils.getRDrawableID("icon"))
                .setWhen(System.currentTimeMillis())
                .setContentTitle("Screenshot Trail")
                .setContentText(getString(R.string.start_screen_trail))
                .setContentIntent(pendingIntent)
                .getNotification();

        // NO_CLEAR keeps the notification from being removed by clear-all, and zero defaults turns
        // off sound, vibration and lights.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notification.defaults = 0;

        NotificationManager mNotificationManager = (NotificationManager) ExApplication.Get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id is used in the stop notification, so the start and stop notifications
        // replace each other rather than stacking.
        mNotificationManager.notify(RUtils.getRXmlID("screenshot_setting"), notification);
    }

    @SuppressWarnings("deprecation")
    private void showStopScreenshotNotification() {
        Intent intent = new Intent(ACTION);
        intent.putExtra("action", "screen_shot");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new Notification.Builder(this)
                .setSmallIcon(RUtils.getRDrawableID("icon"))
                .setWhen(System.currentTimeMillis())
                .setContentTitle("Screenshot Trail")
                .setContentText(getString(R.string.click_stop_screen_trail))
                .setContentIntent(pendingIntent)
                .getNotification();

        notification.flags = Notification.FLAG_NO_CLEAR;
        notification.defaults = 0;

        NotificationManager mNotificationManager = (NotificationManager) ExApplication.Get().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(RUtils.getRXmlID("screenshot_setting"), notification);
    }

    private void check_and_show_screenshot_icon() {
        if (reShowIcon) {
            float_screenshot.setVisibility(View.VISIBLE);
        }
    }

    private void on_screenshot_action(WordArea area, boolean get_content) {
        // hasLicense is a nullable Boolean, and only an explicit false blocks the capture; null
        // lets it proceed.
        if (UtilCheckIfPayProVersion.hasLicense != null && !UtilCheckIfPayProVersion.hasLicense) {
            AlertUtilNoLicenseDialog.alert(iScreenshotService.this, RUtils.getRString("check_no_license"));
        } else {
            Bitmap bitmap = ScreenshotUtils.screenshot(getApplicationContext());
            onGetScreenBitmap(bitmap, area, get_content);
            // Posts to the calling thread's looper so that, about one second after the capture,
            // the icon is shown again if reShowIcon is set.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    check_and_show_screenshot_icon();
                }
            }, 1000);
        }
    }

    /**
     * Draws watermark at the origin over a same-sized ARGB_8888 copy of src, clipping whatever
     * extends past src. A null watermark returns src itself without copying. The save/restore pair
     * leaves no net canvas state.
     */
    private static Bitmap createBitmap(Bitmap src, Bitmap watermark) {
        if (watermark != null) {
            int w = src.getWidth();
            int h = src.getHeight();
            Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(newb);
            cv.drawBitmap(src, 0, 0, null);
            cv.drawBitmap(watermark, 0, 0, null);
            cv.save(Canvas.ALL_SAVE_FLAG);
            cv.restore();
            return newb;
        }
        return src;
    }

    private void onGetScreenBitmap(Bitmap bitmap, WordArea area, boolean get_content) {
        // Falls back to capturing SettingActivity.last through ShotScreenUtils when the system
        // capture returned null.
        if (bitmap == null) {
            if (SettingActivity.last != null) {
                bitmap = ShotScreenUtils.takeScreenShot(SettingActivity.last);
            }
        }
        if (bitmap == null) {
            ViewUtils.toastString(getString(RUtils.getRStringID("screenshot_failure")));
        } else {
            Bitmap cropResult = bitmap;
            // Clamps the area into the bitmap. Example on 1080x1920 with x=-20, width=200: width
            // becomes 180 and x becomes 0. With x=1000, width=200: width becomes 80.
            if (area != null) {
                int x = area.x;
                int y = area.y;
                int width = area.width;
                int height = area.height;

                if (x < 0) {
                    width -= Math.abs(x);
                    x = 0;
                }
                if (y < 0) {
                    height -= Math.abs(y);
                    y = 0;
                }
                if (x + width > bitmap.getWidth()) {
                    width = bitmap.getWidth() - x;
                }

                if (y + height > bitmap.getHeight()) {
                    height = bitmap.getHeight() - y;
                }

                // createBitmap needs positive sizes, so an area clamped to nothing still yields at
                // least a 1x1 crop.
                if (height <= 0) {
                    height = 1;
                }

                if (width <= 0) {
                    width = 1;
                }
                cropResult = Bitmap.createBitmap(bitmap, x, y, width, height);

                mListBitmap.add(new SoftReference<Bitmap>(bitmap));
            }
            // From this service the context is the service itself, so onScreenshot opens
            // CropActivity rather than taking the Activity result path.
            onScreenshot(iScreenshotService.this, cropResult, get_content);
        }
    }

    private void show_float_screenshot(boolean isChecked) {
        // A non-null wm marks the view as attached, so it is added only once and onDestroy removes
        // it only then.
        if (wm == null) {
            wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            wmParams = ExApplication.Get().getMyWmParams();
            wm.addView(float_screenshot, wmParams);
        }
        // Any exception from changing visibility is swallowed, leaving the previous state.
        try {
            if (isChecked) {
                reShowIcon = true;
                ViewUtils.setVisibility(float_screenshot, View.VISIBLE);
            } else {
                reShowIcon = false;
                ViewUtils.setVisibility(float_screenshot, View.INVISIBLE);
            }
        } catch (Exception e) {
        }
    }

    public void onShake() {
        if (!yaohuangjieping) {
            return;
        }

        // Debounces shakes to one action per two seconds. Example: a shake at t=0 passes because
        // lastShakeTime starts at 0; t=1500 is ignored; t=2100 passes.
        if ((System.currentTimeMillis() - lastShakeTime) > 2 * 1000) {
            lastShakeTime = System.currentTimeMillis();
            // Like the notification, a shake toggles the repeating loop rather than taking a
            // single shot.
            on_screenshot_action();
        }
    }

    private void start_yaohuangjieping_service() {
        yaohuangjieping = true;
    }

    private void end_yaohuangjieping_service() {
        yaohuangjieping = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver, drains queued loop messages and detaches the floating view, so
        // no callback touches the service after destruction.
        unregisterReceiver(broadcastReceiver);
        m_Users_Screenshot_Handler.removeMessages(0);
        if (wm != null) {
            wm.removeView(float_screenshot);
        }
    }

    public void onScreenshot(Context context, Bitmap bitmap, boolean get_content) {
        if (bitmap != null) {
            // Merges a pending touch bitmap onto the capture once, then clears the static field so
            // the next capture does not reuse it.
            if (ScreenshotActivity.mTouchBitmap != null && !ScreenshotActivity.mTouchBitmap.isRecycled()) {
                Bitmap touchBitmap = ScreenshotActivity.mTouchBitmap;
                Bitmap merged = createBitmap(bitmap, touchBitmap);

                mListBitmap.add(new SoftReference<Bitmap>(bitmap));
                bitmap = merged;

                mListBitmap.add(new SoftReference<Bitmap>(touchBitmap));
                ScreenshotActivity.mTouchBitmap = null;
            }

            // Only an Activity context takes this path: the image is written to the store
            // directory and its file URI returned as the result, with OK only if the file exists.
            if (get_content && (context instanceof Activity)) {
                SharedPreferences settings = SharedPreferencesUtils.getMinJieKaiFaPreferences(context);
                String dir = settings.getString("image_store_dir", ImageDirUtil.getDir());
                File fileDir = new File(dir);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

                // Names are timestamps to the second plus the configured extension, so two saves
                // within one second share a name and the later overwrites the earlier.
                File file = new File(fileDir, df.format(new Date()) + ScreenshotActivity.getExtImageFormat(context));
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    bitmap.compress(ScreenshotActivity.getCompressFormat(context), ScreenshotActivity.getCompressValue(context), out);

                    bitmap.recycle();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                    }
                }

                Activity act = ((Activity) context);
                Intent intent = new Intent();
                intent.setData(Uri.fromFile(file));

                act.setResult(file.exists() ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
                act.finish();
                return;
            }

            // show screenshot up image

            Intent intent = new Intent();
            intent.setClass(context, CropActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The bitmap reaches CropActivity through a static setter rather than intent extras,
            // so it must be set before startActivity.
            CropActivity.setShotResult(bitmap);

            context.startActivity(intent);
            // When called from an Activity, that activity finishes after launching the crop
            // screen.
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }

    /**
     * Used by the loop; the file is returned even if the write failed, and the caller checks
     * exists() before scanning.
     */
    private File saveScreenshotBitmap(Context context, Bitmap bitmap) {

        SharedPreferences settings = SharedPreferencesUtils.getMinJieKaiFaPreferences(context);
        String dir = settings.getString("image_store_dir", ImageDirUtil.getDir());
        File fileDir = new File(dir);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

        File file = new File(fileDir, df.format(new Date()) + ScreenshotActivity.getExtImageFormat(context));
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(ScreenshotActivity.getCompressFormat(context), ScreenshotActivity.getCompressValue(context), out);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }

        return file;

    }
}
