package com.syviria.dreambook.util;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class StatusBarUtil {
    /**
     * Darkens color as if black were laid over it with alpha (0–255), and returns an opaque
     * color; color's own alpha is ignored. Example: color 0x808080 and alpha 128 give scale ≈ 0.498,
     * so each channel is 128 × 0.498 + 0.5 ≈ 64 and the result is 0xFF404040.
     */
    public static int blendColor(int color, int alpha) {
        float scale = 1F - alpha / 255F;
        int r = (int) ((color >> 16 & 0xFF) * scale + 0.5);
        int g = (int) ((color >> 8 & 0xFF) * scale + 0.5);
        int b = (int) ((color & 0xFF) * scale + 0.5);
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
