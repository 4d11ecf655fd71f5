package com.permission;

import java.util.List;

/**
 * Stand-in for the permission library's PermissionCallback: the answer to a PermissionHelper
 * request, handed on from the activity's onRequestPermissionsResult.
 */
public interface PermissionCallback {

    /** Every permission of the request was granted. */
    void onGranted(int requestCode, List<String> permissions);

    /** These permissions of the request were denied. */
    void onDenied(int requestCode, List<String> permissions);
}
