// Stands in for the core SDK's Logcat (com.norrerex.apisdk.utils.Logcat), written from how this
// project calls it.
package com.norrerex.apisdk.utils;

import android.util.Log;

/**
 * Log helpers over android.util.Log; the class form tags with the class's simple name.
 */
public class Logcat {

    public static void d(Class<?> cls, String message) {
        Log.d(cls.getSimpleName(), message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
