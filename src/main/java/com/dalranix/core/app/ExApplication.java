package com.dalranix.core.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import com.dalranix.core.excatch.ExceptionHandler;
import com.dalranix.core.utils.SharedPreferencesUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * The manifest's application class: the running instance for code without a context, the
 * configuration read from assets/config.properties, the floating button's window parameters, and
 * the crash handler, registered once.
 */
public class ExApplication extends Application {
	private static ExApplication instance;

	/** Settings from assets/config.properties, e.g. "proguard". */
	public static final HashMap<String, String> configRb = new HashMap<String, String>();

	private WindowManager.LayoutParams myWmParams;

	public static ExApplication Get() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		loadConfig();

		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		}
	}

	private void loadConfig() {
		configRb.clear();
		try {
			final InputStream in = getAssets().open("config.properties");
			try {
				final Properties p = new Properties();
				p.load(in);
				for (String key : p.stringPropertyNames()) {
					configRb.put(key, p.getProperty(key).trim());
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The floating button's window parameters, one instance shared by the service and FloatView,
	 * starting at the position FloatView saved last (float_view_x/float_view_y).
	 */
	public WindowManager.LayoutParams getMyWmParams() {
		if (myWmParams == null) {
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
					: WindowManager.LayoutParams.TYPE_PHONE;
			params.format = PixelFormat.RGBA_8888;
			params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			final SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaPreferences(this);
			params.x = sp.getInt("float_view_x", 0);
			params.y = sp.getInt("float_view_y", 0);
			myWmParams = params;
		}
		return myWmParams;
	}
}
