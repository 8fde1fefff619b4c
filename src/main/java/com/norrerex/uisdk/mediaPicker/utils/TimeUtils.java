package com.norrerex.uisdk.mediaPicker.utils;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Date labels of the media picker.
 */
public class TimeUtils {

    /**
     * The date the file at path was last written, in the device's medium date format (e.g.
     * "Jan 5, 2019"); shown over the grid while it scrolls.
     */
    public static String formatPhotoDate(String path) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(new File(path).lastModified()));
    }
}
