/*
 * Builds its whole layout in the constructor: a preview strip, three paddings tall, over red,
 * green and blue seek bars. Every bar change recomputes the color field from all three bars and
 * repaints the preview. OK hands that field to the listener, and Cancel only dismisses.
 */
package com.dalranix.screenshot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.view.View;

import com.dalranix.core.utils.RUtils;

/**
 * Picks a colour with red, green and blue bars under a preview of the colour. OK hands the colour,
 * with the initial colour's alpha, to the listener.
 */
public class ColorPickerDialog extends AlertDialog {
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private int color;
	private final View preview;
	private final SeekBar[] bars = new SeekBar[3];

	public ColorPickerDialog(Context context, final OnColorChangedListener listener, int initialColor) {
		super(context);
		color = initialColor;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// This is 16dp in pixels; at density 2.0 it gives 32 px of padding and a 96 px preview.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		preview = new View(context);
		preview.setBackgroundColor(color);
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 3));
		int[] values = { Color.red(color), Color.green(color), Color.blue(color) };
		SeekBar.OnSeekBarChangeListener onChange = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The alpha comes from the current colour, which only the initial colour sets, so
				// 0x80FF0000 with green raised to 255 becomes 0x80FFFF00.
				color = Color.argb(Color.alpha(color), bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
				preview.setBackgroundColor(color);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		for (int i = 0; i < 3; i++) {
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			bars[i].setProgress(values[i]);
			layout.addView(bars[i]);
		}
		// The listeners are attached only after all three bars exist with their start values,
		// because onProgressChanged reads every bar and setProgress would otherwise call it while
		// some bars are still null.
		for (SeekBar bar : bars) {
			bar.setOnSeekBarChangeListener(onChange);
		}
		setTitle(context.getString(RUtils.getRStringID("more_item_select_color")));
		setView(layout);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.colorChanged(color);
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}
}
