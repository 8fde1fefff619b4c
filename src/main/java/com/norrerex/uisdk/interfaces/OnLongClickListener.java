package com.norrerex.uisdk.interfaces;

/**
 * Callback, keyed by adapter position, for a long-pressed list row (opens the row's options).
 */
public interface OnLongClickListener {
    void onLongClick(int position);
}
