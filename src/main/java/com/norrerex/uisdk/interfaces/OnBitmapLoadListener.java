package com.norrerex.uisdk.interfaces;

import android.graphics.Bitmap;

/**
 * Receives a bitmap once it has been loaded; failures are not reported.
 */
public interface OnBitmapLoadListener {
    void onBitmapLoaded(Bitmap bitmap);
}
