package com.dalranix.core.utils;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.dalranix.core.app.ExApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewUtils {
	private static final Pattern DIMENSION = Pattern.compile("^\\s*(-?[0-9]*\\.?[0-9]+)\\s*(px|dip|dp|sp|pt|in|mm)\\s*$");

	/**
	 * Converts a dimension such as "1dip", "12sp" or "3px" to pixels for the given resources.
	 */
	public static float ConvertDimension(Resources res, String dimension) {
		final Matcher m = DIMENSION.matcher(dimension);
		if (!m.matches()) {
			throw new IllegalArgumentException("bad dimension: " + dimension);
		}
		final float value = Float.parseFloat(m.group(1));
		final String unit = m.group(2);
		int type;
		if ("px".equals(unit)) {
			type = TypedValue.COMPLEX_UNIT_PX;
		} else if ("sp".equals(unit)) {
			type = TypedValue.COMPLEX_UNIT_SP;
		} else if ("pt".equals(unit)) {
			type = TypedValue.COMPLEX_UNIT_PT;
		} else if ("in".equals(unit)) {
			type = TypedValue.COMPLEX_UNIT_IN;
		} else if ("mm".equals(unit)) {
			type = TypedValue.COMPLEX_UNIT_MM;
		} else {
			type = TypedValue.COMPLEX_UNIT_DIP;
		}
		return TypedValue.applyDimension(type, value, res.getDisplayMetrics());
	}

	/**
	 * Sets the visibility only when it differs; a null view is left alone.
	 */
	public static void setVisibility(View view, int visibility) {
		if (view != null && view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Shows a short toast with the application context; from any thread.
	 */
	public static void toastString(final String text) {
		final Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ExApplication.Get(), text, Toast.LENGTH_SHORT).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}
}
