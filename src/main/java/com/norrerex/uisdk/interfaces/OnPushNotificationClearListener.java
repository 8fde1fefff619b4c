package com.norrerex.uisdk.interfaces;

/**
 * Asked to clear the shown push notifications, e.g. when the messenger is opened from one.
 */
public interface OnPushNotificationClearListener {
    void clearPushNotifications();
}
