package com.syviria.dreambook.util;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * 界面动画
 */
public class UIUtil {

	private static UIUtil instance;

	public static UIUtil getInstance() {
		if (instance == null)
			instance = new UIUtil();
		return instance;
	}

	/**
	 * Starts the frame animation of the view: its image when it is an ImageView showing one,
	 * otherwise its background. A view with neither is left alone.
	 */
	public void startAnimation(View view) {
		if (view == null) {
			return;
		}
		Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
		if (!(drawable instanceof AnimationDrawable)) {
			drawable = view.getBackground();
		}
		if (drawable instanceof AnimationDrawable) {
			AnimationDrawable animation = (AnimationDrawable) drawable;
			animation.stop();
			animation.start();
		}
	}
}
