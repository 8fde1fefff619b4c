/*
 * Static helpers for runtime permissions: one reports whether a permission is granted, the other
 * asks for it only when it is not. The request casts the context to Activity, and the answer
 * reaches that activity's permission-result callback under permissionCode.
 */
package com.norrerex.uisdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionsUtils {

    public static boolean checkManifestPermission(Context context, String permission) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestForManifestPermission(Context context, String permission, int permissionCode) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
        // When the permission is already granted no request is made, so no callback arrives for
        // permissionCode.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, permissionCode);
        }
    }

}
