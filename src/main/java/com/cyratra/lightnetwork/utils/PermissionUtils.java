/*
 * Checks whether the calling process or this app holds a permission, true only when it is granted.
 */
package com.cyratra.lightnetwork.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    private PermissionUtils() {
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
