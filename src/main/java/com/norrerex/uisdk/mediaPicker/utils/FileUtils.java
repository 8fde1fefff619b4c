package com.norrerex.uisdk.mediaPicker.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files the media picker writes.
 */
public class FileUtils {

    /**
     * The file a camera app writes a new photo into, e.g. DCIM/Camera/IMG_20190101_120000.jpg. It goes
     * to the public camera folder so the media scan the picker asks for adds it to the gallery; without
     * external storage it goes to the app's cache dir. The file itself is not created here.
     */
    public static File createTmpFile(Context context) {
        File dir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        } else {
            dir = context.getCacheDir();
        }
        dir.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        return new File(dir, "IMG_" + timeStamp + ".jpg");
    }
}
