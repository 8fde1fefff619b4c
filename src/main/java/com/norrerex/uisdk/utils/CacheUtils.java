package com.norrerex.uisdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache shared by the whole app (e.g. local video thumbnails keyed by file path),
 * using an eighth of the app's memory class. Least recently used bitmaps are dropped first.
 */
public class CacheUtils {

    private static CacheUtils sInstance;
    private LruCache<String, Bitmap> mLruCache;

    private CacheUtils(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int maxBytes = activityManager.getMemoryClass() * 1024 * 1024 / 8;
        mLruCache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sized in bytes, to match maxBytes.
                return bitmap.getByteCount();
            }
        };
    }

    public static synchronized CacheUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CacheUtils(context.getApplicationContext());
        }
        return sInstance;
    }

    public LruCache<String, Bitmap> getLru() {
        return mLruCache;
    }
}
