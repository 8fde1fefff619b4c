package com.norrerex.uisdk.interfaces;

/**
 * Generic over the item type, so each list passes its own user model.
 */
public interface OnUserSelectedListener<T> {
    /**
     * Callback fired when a user item is selected from the list.
     * @param user
     */
    void onUserSelected(T user);
}
