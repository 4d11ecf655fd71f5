package me.nereo.multi_image_selector.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows one toast at a time, for a given time.
 */
public class ToastUtils {

    private static ToastUtils instance = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Toast toast;

    public static synchronized ToastUtils getInstance() {
        if (instance == null) {
            instance = new ToastUtils();
        }
        return instance;
    }

    /** Replaces the toast on screen with text, shown for about durationMs (at most a long toast). */
    public void showToast(Context context, String text, int durationMs) {
        if (toast != null) {
            toast.cancel();
        }
        final Toast shown = Toast.makeText(context.getApplicationContext(), text,
                durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast = shown;
        shown.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shown.cancel();
            }
        }, durationMs);
    }
}
