// Stands in for the core SDK's Utils (com.norrerex.apisdk.Utils), written from how this project
// calls it.
package com.norrerex.apisdk;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Date;
import java.util.Locale;

/**
 * Time texts of the call history.
 */
public class Utils {

    /**
     * A call length as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String getCallDuration(long milliseconds) {
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600, minutes = seconds % 3600 / 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * The time of day in the device's 12/24-hour setting.
     */
    public static String getTimestamp(long milliseconds, Context context) {
        return DateFormat.getTimeFormat(context).format(new Date(milliseconds));
    }

    /**
     * The date relative to now, e.g. "3 days ago", or the date itself for older times.
     */
    public static String getRelativeTimeString(long milliseconds) {
        return DateUtils.getRelativeTimeSpanString(milliseconds, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
    }
}
