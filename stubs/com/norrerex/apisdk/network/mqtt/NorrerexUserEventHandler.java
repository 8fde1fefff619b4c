/*
 * Stands in for the core SDK's user event listener: how this project uses it, the chat server tells
 * the signed-in user's device about presence, profile, block and friendship changes of other users.
 */
package com.norrerex.apisdk.network.mqtt;

import com.norrerex.apisdk.model.User;

/**
 * Every callback has an empty default body, so an implementer overrides only what it needs. Users
 * carry their flags relative to the signed-in user (friend, blocked either way, online).
 */
public interface NorrerexUserEventHandler {

    default void onOnline(User user) {
    }

    default void onOffline(User user) {
    }

    default void onUserUpdated(User user) {
    }

    /**
     * @param isByReceiver true when that user blocked the signed-in user, false when the signed-in
     *                     user blocked that user
     */
    default void onUserBlocked(boolean isByReceiver, String userId) {
    }

    /**
     * Mirror of onUserBlocked.
     */
    default void onUserUnblocked(boolean isByReceiver, String userId) {
    }

    default void onFriendAdded(User friend) {
    }

    default void onFriendRemoved(String userId) {
    }
}
