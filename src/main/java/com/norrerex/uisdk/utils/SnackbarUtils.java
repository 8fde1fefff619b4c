package com.norrerex.uisdk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.norrerex.uisdk.R;

/**
 * Short messages shown at the bottom of the screen over the given anchor view.
 */
public class SnackbarUtils {

    public static void displaySnackbar(View anchor, String message) {
        Snackbar.make(anchor, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Shown when a permission was denied for good, so the app can no longer ask for it. The text
     * says why the permission is needed (camera for request code 23, storage otherwise), and the
     * action opens the app's system settings page where it can be granted.
     */
    public static void displaySnackbarOnPermissionResult(final Context context, View anchor, int requestCode) {
        String message = context.getResources().getString(requestCode == 23
                ? R.string.pm_allow_camera_permission : R.string.pm_allow_read_external_storage);

        Snackbar.make(anchor, message, Snackbar.LENGTH_LONG)
                .setAction(context.getResources().getString(R.string.pm_settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        context.startActivity(intent);
                    }
                }).show();
    }
}
