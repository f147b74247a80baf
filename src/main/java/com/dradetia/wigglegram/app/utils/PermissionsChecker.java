/*
 * Keeps one fixed list of permissions, checks that each is granted, and asks for all of them in
 * one request.
 */
package com.dradetia.wigglegram.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionsChecker {

    private static final String[] _permissions = new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.INTERNET,
            "com.android.vending.BILLING"
    };

    public static boolean areRequiredPermissionsGranted(Activity activity) {
        // Returns false at the first permission that is not granted, so one missing permission is
        // enough.
        for (String permission : _permissions) {
            int result = ContextCompat.checkSelfPermission(activity, permission);
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        }

        return true;
    }

    public static void requestRequiredPermissions(Activity activity) {
        // The result reaches the activity's permission callback with request code 50.
        ActivityCompat.requestPermissions(activity, _permissions, 50);
    }
}
