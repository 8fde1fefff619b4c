/*
 * Two-branch callback that reports whether an image load succeeded or failed.
 */
package com.norrerex.uisdk.interfaces;

public interface OnImageLoadListener {
    void onSuccess();

    void onError();
}
