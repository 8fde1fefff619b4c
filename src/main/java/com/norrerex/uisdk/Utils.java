package com.norrerex.uisdk;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Date, time and duration texts for messages and media.
 */
public class Utils {

    /**
     * Date header text: "Today", "Yesterday", or the full date such as "March 5, 2019".
     */
    public static String getDateOfMessage(Context context, long timestamp) {
        if (DateUtils.isToday(timestamp)) {
            return context.getResources().getString(R.string.pm_today);
        } else if (DateUtils.isToday(timestamp + DateUtils.DAY_IN_MILLIS)) {
            return context.getResources().getString(R.string.pm_yesterday);
        }
        return new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(new Date(timestamp));
    }

    /**
     * Time of day in the device's 12/24-hour setting, e.g. "4:05 PM" or "16:05".
     */
    public static String getTimestamp(long timestamp, Context context) {
        return DateFormat.getTimeFormat(context).format(new Date(timestamp));
    }

    /**
     * Media length as "mm:ss", or "h:mm:ss" from one hour up; e.g. 83000 gives "01:23".
     */
    public static String getDuration(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }
}
