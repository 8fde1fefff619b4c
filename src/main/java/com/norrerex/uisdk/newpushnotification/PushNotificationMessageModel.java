package com.norrerex.uisdk.newpushnotification;

import java.util.List;

/**
 * The notification state of one chat: its title, avatar, kind, the message lines received so far
 * and the id its notification is shown under. Stored by Gson inside PushNotificationData, so the
 * field names are the stored format.
 */
public class PushNotificationMessageModel {
    private String title;
    private String profileIcon;
    private boolean isGroup;
    // Kept by reference: PushNotificationUtil appends new lines to the list it gets back.
    private List<String> msgList;
    private int notificationId;

    public PushNotificationMessageModel(String title, String profileIcon, boolean isGroup, List<String> msgList) {
        this.title = title;
        this.profileIcon = profileIcon;
        this.isGroup = isGroup;
        this.msgList = msgList;
    }

    public String getTitle() {
        return title;
    }

    public String getProfileIcon() {
        return profileIcon;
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
