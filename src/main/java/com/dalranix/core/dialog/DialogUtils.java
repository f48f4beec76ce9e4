package com.dalranix.core.dialog;

import android.app.Dialog;
import android.content.DialogInterface;

import java.lang.reflect.Field;

/**
 * An AlertDialog closes itself after any button's click. MakeNotCancelDialog keeps it open after
 * the click being handled (dismiss does nothing while the dialog counts as not showing);
 * MakeCanCancelDialog lets it close again.
 */
public class DialogUtils {
	public static void MakeNotCancelDialog(DialogInterface dialog) {
		setShowing(dialog, false);
	}

	public static void MakeCanCancelDialog(DialogInterface dialog) {
		setShowing(dialog, true);
	}

	private static void setShowing(DialogInterface dialog, boolean showing) {
		try {
			final Field field = Dialog.class.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, showing);
		} catch (Exception e) {
		}
	}
}
