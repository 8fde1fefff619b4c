package com.norrerex.uisdk.interfaces;

/**
 * Callback, keyed by adapter position, for the "retry" row shown after a failed page load.
 */
public interface OnRetryClickListener {
    void onRetryClicked(int position);
}
