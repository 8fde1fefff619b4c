package com.norrerex.uisdk.interfaces;

/**
 * Receives the option key chosen in an option menu, with the list position the menu was opened for.
 */
public interface OnOptionClickListener {
    void onOptionClick(int position, String option);
}
