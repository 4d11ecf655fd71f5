/*
 * Reports device facts from Build, the display metrics, the telephony service and the
 * screen-layout configuration. isHandset combines the last three into one phone-versus-tablet
 * decision.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DeviceUtils {

    /**
     * 获取设备型号
     * 
     * @return String 设备型号
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 判断设备屏幕尺寸
     * 
     * @param context
     * @return boolean 屏幕小于10英寸、可通话且不是大屏幕时返回true，否则返回false
     */
    public static boolean isHandset(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Diagonal in inches from pixel counts divided by per-axis density. For example, 1080x1920
        // at 480 dpi both ways gives 2.25 and 4.0 inches, so the diagonal is sqrt(5.0625 + 16),
        // about 4.59.
        double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
        double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        boolean result = false;
        // All three must hold: a diagonal under 10 inches, a telephony radio type other than none,
        // and a screen layout class below large.
        if (Double.compare(screenInches, 10.0) < 0 && isPhone(context) && !isLargeScreen(context)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 获取安卓系统版本号
     * 
     * @return String 版本号
     */
    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 是否是手机
     * 
     * @param context
     * @return boolean 是手机则返回true不是手机则返回false
     */
    public static boolean isPhone(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any radio type other than PHONE_TYPE_NONE, such as GSM or CDMA, counts as a phone.
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Masks the size bits out of screenLayout and accepts only the large and xlarge classes;
     * small, normal and undefined sizes give false.
     */
    public static boolean isLargeScreen(Context context) {
        boolean isXLarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE; // 超大屏幕
        boolean isLarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE; // 大屏幕
        return isXLarge || isLarge;
    }
}
