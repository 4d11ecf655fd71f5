package me.nereo.multi_image_selector.utils;

import android.content.Context;

/**
 * Screen size helpers.
 */
public class ScreenUtils {

    /** dp converted to whole pixels of this screen, rounded. */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
