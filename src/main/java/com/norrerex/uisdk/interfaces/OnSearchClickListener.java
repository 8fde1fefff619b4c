package com.norrerex.uisdk.interfaces;

/**
 * Tells the host the search action was tapped; carries no data.
 */
public interface OnSearchClickListener {
    /**
     * perform action on search click
     */
    void onSearchClicked();
}
