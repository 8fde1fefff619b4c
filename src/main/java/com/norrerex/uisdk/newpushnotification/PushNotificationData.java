package com.norrerex.uisdk.newpushnotification;

import java.util.Map;

/**
 * Everything the notification of unread chats shows, kept as Gson JSON in the preferences by
 * NorrerexUIPreferencesUtils so it outlives the process. The field name is the stored format.
 */
public class PushNotificationData {
    // Chat room id -> that chat's notification state.
    private Map<String, PushNotificationMessageModel> pushNotificationMessageModelMap;

    public Map<String, PushNotificationMessageModel> getPushNotificationMessageModelMap() {
        return pushNotificationMessageModelMap;
    }

    public void setPushNotificationMessageModelMap(Map<String, PushNotificationMessageModel> pushNotificationMessageModelMap) {
        this.pushNotificationMessageModelMap = pushNotificationMessageModelMap;
    }
}
