/*
 * Stores UI state in three private SharedPreferences files: a current-user file with the
 * first-launch flag, a cache-date file, and a push-notification file holding one notification
 * serialized to JSON with Gson. Each method opens its file by name on every call, so the class
 * keeps no state of its own. Writes go through apply, which updates the in-memory values at once
 * and saves to disk in the background. clearSharedPreferences empties all three files.
 */
package com.norrerex.uisdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrerex.uisdk.newpushnotification.PushNotificationData;
import com.google.gson.Gson;

public class NorrerexUIPreferencesUtils {

    private static final String NORREREX_UI_CURRENT_USER_PREF = "norrerex_ui_current_user_pref";
    private static final String NORREREX_FIRST_TIME_APP_LAUNCHED = "norrerex_first_time_app_launched";
    private static final String NORREREX_CACHE_DATE_PREF = "norrerex_cache_date_pref";
    private static final String NORREREX_CACHE_DATE = "norrerex_cache_date";
    private static final String NORREREX_PUSH_NOTIFICATION = "norrerex_push_notification";
    private static final String NORREREX_PUSH_NOTIFICATION_PREF = "norrerex_push_notification_pref";

    /**
     * Clears the whole current-user file, not just the first-launch key, then delegates for the
     * other two files.
     */
    public static void clearSharedPreferences(Context context){
        SharedPreferences norrerexCurrentUser = context.getSharedPreferences(NORREREX_UI_CURRENT_USER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = norrerexCurrentUser.edit();
        editor.clear();
        editor.apply();

        clearNorrerexCachePreferences(context);
        clearNorrerexPushNotificationPreferences(context);
    }

    //First time app launched
    public static void setNorrerexFirstTimeAppLaunched(Context context, boolean isFirstTimeAppLaunched){
        SharedPreferences norrerexCurrentUser = context.getSharedPreferences(NORREREX_UI_CURRENT_USER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = norrerexCurrentUser.edit();
        editor.putBoolean(NORREREX_FIRST_TIME_APP_LAUNCHED, isFirstTimeAppLaunched);
        editor.apply();
    }

    /**
     * Returns false until setNorrerexFirstTimeAppLaunched stores a value, and again after
     * clearSharedPreferences.
     */
    public static boolean isFirstTimeLaunched(Context context){
        SharedPreferences norrerexCurrentUser = context.getSharedPreferences(NORREREX_UI_CURRENT_USER_PREF, Context.MODE_PRIVATE);
        return norrerexCurrentUser.getBoolean(NORREREX_FIRST_TIME_APP_LAUNCHED, false);
    }

    // Norrerex cache
    public static void setNorrerexCacheDate(Context context, String date){
        SharedPreferences norrerexCacheDate = context.getSharedPreferences(NORREREX_CACHE_DATE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = norrerexCacheDate.edit();
        editor.putString(NORREREX_CACHE_DATE, date);
        editor.apply();
    }

    /**
     * Null when no date has been stored or after the cache preferences were cleared.
     */
    public static String getNorrerexCacheDate(Context context){
        SharedPreferences norrerexCacheDate = context.getSharedPreferences(NORREREX_CACHE_DATE_PREF, Context.MODE_PRIVATE);
        return norrerexCacheDate.getString(NORREREX_CACHE_DATE, null);
    }

    public static void clearNorrerexCachePreferences(Context context){
        SharedPreferences norrerexCacheDate = context.getSharedPreferences(NORREREX_CACHE_DATE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = norrerexCacheDate.edit();
        editor.clear();
        editor.apply();
    }

    // Push notification data
    public static void setNorrerexPushNotification(Context context, PushNotificationData data){
        SharedPreferences norrerexPushNotificationData = context.getSharedPreferences(NORREREX_PUSH_NOTIFICATION_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = norrerexPushNotificationData.edit();
        // The clear is applied through its own editor before this editor's put is applied, so the
        // file ends up holding only the new entry.
        clearNorrerexPushNotificationPreferences(context);

        if(data != null){
            Gson gson = new Gson();
            String dataString = gson.toJson(data);
            editor.putString(NORREREX_PUSH_NOTIFICATION, dataString);
        }else{
            // SharedPreferences treats a null string as removing the key, so a later
            // getPushNotificationData returns null.
            editor.putString(NORREREX_PUSH_NOTIFICATION, null);
        }
        editor.apply();
    }

    public static PushNotificationData getPushNotificationData(Context context){
        Gson gson = new Gson();
        SharedPreferences norrerexPushNotificationData = context.getSharedPreferences(NORREREX_PUSH_NOTIFICATION_PREF, Context.MODE_PRIVATE);
        String jsonString = norrerexPushNotificationData.getString(NORREREX_PUSH_NOTIFICATION, null);
        // A missing key yields null without calling Gson; a stored string is deserialized back
        // into PushNotificationData.
        if(jsonString != null){
            return gson.fromJson(jsonString, PushNotificationData.class);
        }else{
            return null;
        }
    }

    /**
     * Called both from clearSharedPreferences and before every push notification write.
     */
    public static void clearNorrerexPushNotificationPreferences(Context context){
        SharedPreferences norrerexPushNotificationData = context.getSharedPreferences(NORREREX_PUSH_NOTIFICATION_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = norrerexPushNotificationData.edit();
        editor.clear();
        editor.apply();
    }
}
