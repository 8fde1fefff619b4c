package com.norrerex.uisdk.interfaces;

/**
 * Host-app hook asked to show its own profile page for the given user.
 */
public interface OnUserProfileListener {
    void redirectToUser(String userId);
}
