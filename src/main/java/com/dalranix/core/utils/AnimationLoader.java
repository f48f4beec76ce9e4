package com.dalranix.core.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimationLoader {
	/**
	 * Makes the view visible and plays the animation resource on it.
	 */
	public static void startAnimationShow(View view, int animId) {
		final Animation animation = AnimationUtils.loadAnimation(view.getContext(), animId);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}
}
