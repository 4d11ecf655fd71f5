/*
 * Builds the fixed request headers: the OS type, and the app's version name read from the package
 * manager.
 */
package com.syviria.collection.http;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

public class RequestHeaders {
    /*
    * 生成请求头。
    */
    public static Map<String, String> buildHeaders(Context context) {

        // A new map is built on each call, so callers may modify it without affecting later
        // requests.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("OS-Type", "android");
        headers.put("Soft-Version", getAppVersion(context));
        return headers;
    }
    /*
    * 获取版本号
    */
    public static String getAppVersion(Context context){
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        try {
            // If the package lookup fails, the version header is sent as an empty string.
            versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
