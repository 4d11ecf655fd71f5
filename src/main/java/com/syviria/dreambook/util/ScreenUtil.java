package com.syviria.dreambook.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels and size conversions.
 */
public class ScreenUtil {

	/**
	 * The short side, in dp, of the screens the layouts were designed for.
	 */
	private static final float DESIGN_SHORT_SIDE_DP = 360f;

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dp2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int dpToPx(Context context, float dpValue) {
		return dp2px(context, dpValue);
	}

	/**
	 * Scales a pixel size laid out for the design screen to this screen, in proportion to the
	 * short side: unchanged on a 360 dp wide phone, larger on a tablet.
	 */
	public static float convertDimension(Context context, float px) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
		return px * shortSide / (DESIGN_SHORT_SIDE_DP * metrics.density);
	}
}
