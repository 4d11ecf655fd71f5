package qualeren.sharep.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import net.qualeren.sdk.shareplus.SharePlus;

/**
 * Facts about this app and device that SharePlus requests carry. Filled by init.
 */
public class AppInfo {
    /** The game id SharePlus was set up with. */
    public static String appId = "";
    public static String appVersion = "";
    public static String osVersion = "";
    public static String deviceModel = "";
    public static String oem = "";

    public static void init(Context context) {
        appId = String.valueOf(SharePlus.getInstance().getGameId());
        osVersion = String.valueOf(Build.VERSION.RELEASE);
        deviceModel = String.valueOf(Build.MODEL);
        oem = String.valueOf(Build.MANUFACTURER);
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            appVersion = versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "";
        }
    }
}
