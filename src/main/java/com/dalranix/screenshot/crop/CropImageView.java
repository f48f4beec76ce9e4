package com.dalranix.screenshot.crop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The editor's image view: CropImageOnTouchListener moves and scales its frame and reports a tap
 * (a release where the press was) through onTouchUp, which counts as a click of the view.
 */
public class CropImageView extends ImageView {

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean setFrame(int l, int t, int r, int b) {
		return super.setFrame(l, t, r, b);
	}

	public void onTouchUp() {
		performClick();
	}
}
