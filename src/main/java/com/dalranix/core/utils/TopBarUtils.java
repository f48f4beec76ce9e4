package com.dalranix.core.utils;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

/**
 * A screen's top bar is its action bar: the title text and one button on the right, shown as the
 * action bar's custom view. Screens without an action bar are left alone.
 */
public class TopBarUtils {

	public static void setText(SherlockActivity activity, String text) {
		final ActionBar bar = activity.getSupportActionBar();
		if (bar != null) {
			bar.setTitle(text);
		}
	}

	public static void setBtnText(SherlockActivity activity, String text) {
		final Button btn = getBtn(activity);
		if (btn != null) {
			btn.setText(text);
		}
	}

	public static String getBtnTxt(SherlockActivity activity) {
		final Button btn = getBtn(activity);
		return btn == null ? null : btn.getText().toString();
	}

	public static void setBtnIcon(SherlockActivity activity, Drawable icon) {
		final Button btn = getBtn(activity);
		if (btn != null) {
			btn.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}
	}

	/**
	 * The space around the button's icon and text, in pixels.
	 */
	public static void setBtnIconMargin(SherlockActivity activity, int left, int top, int right, int bottom) {
		final Button btn = getBtn(activity);
		if (btn != null) {
			btn.setPadding(left, top, right, bottom);
		}
	}

	public static void setBtnListener(SherlockActivity activity, View.OnClickListener listener) {
		final Button btn = getBtn(activity);
		if (btn != null) {
			btn.setOnClickListener(listener);
		}
	}

	private static Button getBtn(SherlockActivity activity) {
		final ActionBar bar = activity.getSupportActionBar();
		if (bar == null) {
			return null;
		}
		View view = bar.getCustomView();
		if (!(view instanceof Button)) {
			view = new Button(bar.getThemedContext());
			bar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
					ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
			bar.setDisplayShowCustomEnabled(true);
		}
		return (Button) view;
	}
}
