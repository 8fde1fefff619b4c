package com.norrerex.uisdk.interfaces;

/**
 * Callback, keyed by adapter position, for a tapped list row.
 */
public interface OnItemClickListener {
    void onItemClick(int position);
}
