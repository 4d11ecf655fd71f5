package com.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the permission library's PermissionHelper: asks for runtime permissions with
 * ActivityCompat (the system answers in the activity's onRequestPermissionsResult, which hands the
 * answer to onRequestPermissionsResult here) and tells a PermissionCallback.
 */
public class PermissionHelper {

    private final Activity activity;
    private int requestCode;
    private String[] permissions = new String[0];

    private PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public static PermissionHelper with(Activity activity) {
        return new PermissionHelper(activity);
    }

    public PermissionHelper requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionHelper permissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    /** Same as permissions. */
    public PermissionHelper permission(String[] permissions) {
        return permissions(permissions);
    }

    /** Asks for the permissions; the system answers even those already granted. */
    public void request() {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /** Same as request. */
    public void send() {
        request();
    }

    /** Same as request. */
    public void start() {
        request();
    }

    /** Same as request. */
    public void check() {
        request();
    }

    /**
     * Hands the system's answer to the callback: onGranted with all permissions when none was
     * denied, otherwise onDenied with the denied ones.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  PermissionCallback callback) {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        if (callback == null) {
            return;
        }
        if (denied.isEmpty()) {
            callback.onGranted(requestCode, granted);
        } else {
            callback.onDenied(requestCode, denied);
        }
    }

    /**
     * True when some of these denied permissions can no longer be asked for (the user chose
     * "don't ask again"), so only the system settings can grant them.
     */
    public static boolean shouldShowRationale(Activity activity, List<String> deniedPermissions) {
        for (String permission : deniedPermissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }
}
