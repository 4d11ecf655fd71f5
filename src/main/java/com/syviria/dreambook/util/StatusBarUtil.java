package com.syviria.dreambook.util;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class StatusBarUtil {
    /**
     * Darkens start as if black were laid over it with alpha next (0–255), and returns an opaque
     * color; start's own alpha is ignored. Example: start 0x808080 and next 128 give a1 ≈ 0.498,
     * so each channel is 128 × 0.498 + 0.5 ≈ 64 and the result is 0xFF404040.
     */
    public static int blendColor(int start, int next) {
        float a1 = 1F - next / 255F;
        int r = (int) ((start >> 16 & 0xFF) * a1 + 0.5);
        int g = (int) ((start >> 8 & 0xFF) * a1 + 0.5);
        int b = (int) ((start & 0xFF) * a1 + 0.5);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    public static void applyStatusBarColor(Activity activity, int color, int alpha) {
        // setStatusBarColor exists only from API 21, and older versions are left unchanged. The
        // translucent flag must be cleared for the color to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().setStatusBarColor(blendColor(color, alpha));
        }
    }
}
