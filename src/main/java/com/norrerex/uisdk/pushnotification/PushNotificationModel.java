package com.norrerex.uisdk.pushnotification;

import java.util.List;

/**
 * The notification state of one chat for the older PushNotificationUtil: its title, kind, the
 * message lines received so far and the id its notification is shown under.
 */
public class PushNotificationModel {
    private String title;
    private boolean isGroup;
    // Kept by reference: PushNotificationUtil appends new lines to the list it gets back.
    private List<String> msgList;
    private int notificationId;

    public PushNotificationModel(String title, boolean isGroup, List<String> msgList) {
        this.title = title;
        this.isGroup = isGroup;
        this.msgList = msgList;
    }

    public String getTitle() {
        return title;
    }

    public boolean isGroupChat() {
        return isGroup;
    }

    public List<String> getMsgList() {
        return msgList;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }
}
