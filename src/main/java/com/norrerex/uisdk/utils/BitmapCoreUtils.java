package com.norrerex.uisdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns picked photos upright. Cameras often store the pixels sideways and only note the rotation
 * in the EXIF data, which is lost once the image is uploaded; such photos are re-encoded upright
 * into new files in the cache dir.
 */
public class BitmapCoreUtils {

    /**
     * Set by each decode: whether the last file's EXIF data asks for a rotation.
     */
    public boolean isImageRotated;
    private List<String> selectPathList = new ArrayList<>();

    /**
     * Decodes the file scaled down by a power of two while it stays at least the screen size, and
     * reads its EXIF rotation. With fixRotation, a rotated image is turned upright, written as a
     * JPEG and its path added to the list of updateSelectPath. Returns null if the file can't be
     * decoded.
     */
    public Bitmap decodeSampledBitmapFromFile(Context context, String path, boolean fixRotation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= metrics.widthPixels
                && options.outHeight / (options.inSampleSize * 2) >= metrics.heightPixels) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        int degrees = getRotation(path);
        isImageRotated = degrees != 0;

        if (fixRotation && isImageRotated && bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            try {
                File outputFile = File.createTempFile("pm_upright_", ".jpg", context.getCacheDir());
                FileOutputStream out = new FileOutputStream(outputFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                selectPathList.add(outputFile.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Paths of the upright copies written so far, in order.
     */
    public List<String> updateSelectPath() {
        return selectPathList;
    }

    public void clearImageList() {
        selectPathList.clear();
    }

    private int getRotation(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
