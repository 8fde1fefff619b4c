// Stands in for the core SDK's CoreFunctionsUtil (com.norrerex.apisdk.utils.CoreFunctionsUtil), written
// from how this project calls it.
package com.norrerex.apisdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers of the core SDK: manifest meta-data, ISO-8601 UTC time stamps (the form every
 * server time has), network state and JSON parsing.
 */
public class CoreFunctionsUtil {

    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * The string meta-data value of the application, or null when it is absent or not a string.
     */
    public static String getMetaDataValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            return bundle != null ? bundle.getString(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Now, as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC.
     */
    public static String getCurrentTimeStamp() {
        return isoFormat().format(new Date());
    }

    /**
     * Milliseconds of an ISO-8601 UTC time stamp, 0 when it is missing or malformed.
     */
    public static long getTimeInMillis(String isoTimeStamp) {
        if (isoTimeStamp == null || isoTimeStamp.isEmpty()) return 0;
        try {
            return isoFormat().parse(isoTimeStamp).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * Parses a server JSON answer into the given model class.
     */
    public static <T> T readJsonResponse(String json, Class<T> cls) {
        return new Gson().fromJson(json, cls);
    }
}
