// Stands in for the core SDK's NorrerexPreferences (com.norrerex.apisdk.utils.NorrerexPreferences),
// written from how this project calls it.
package com.norrerex.apisdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrerex.apisdk.Norrerex;

/**
 * The core SDK's stored values of the signed-in user, in one SharedPreferences file.
 */
public class NorrerexPreferences {

    private static final String PREFS = "norrerex_core_prefs";
    private static final String CURRENT_USER_PROFILE_IMAGE = "current_user_profile_image";
    private static final String CURRENT_USER_LOGOUT = "current_user_logout";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The signed-in user, the one Norrerex was set up with.
     */
    public static String getCurrentUserId(Context context) {
        return Norrerex.getInstance().getCurrentUserId();
    }

    public static String getCurrentUserProfileImage(Context context) {
        return prefs(context).getString(CURRENT_USER_PROFILE_IMAGE, null);
    }

    public static void setCurrentUserProfileImage(Context context, String imageUrl) {
        prefs(context).edit().putString(CURRENT_USER_PROFILE_IMAGE, imageUrl).apply();
    }

    /**
     * Whether the user chose to log out.
     */
    public static void setCurrentUserLogout(Context context, boolean isLogout) {
        prefs(context).edit().putBoolean(CURRENT_USER_LOGOUT, isLogout).apply();
    }
}
