// Stands in for the core SDK's Conversation model (com.norrerex.apisdk.model.Conversation), written
// from how this project calls it.
package com.norrerex.apisdk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.utils.CoreFunctionsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A one-to-one chat or a group as the current user sees it: title and picture, members keyed by
 * user id (the current user included), last activity, unread count and the current user's state
 * in it (muted, still active, blocked either way for a one-to-one chat). Plain fields only, so
 * Gson can store and restore it; the parcel form is the same JSON. Conversations are equal when
 * their ids are.
 */
public class Conversation implements Parcelable {

    private String conversationId;
    private String title = "";
    private String profileImage;
    private int profileColor;
    private boolean groupChat;
    private Map<String, Member> membersListMap;
    private User receiverUserModel;
    private int newMessageCount;
    // ISO-8601 UTC time of the last activity.
    private String updatedAt;
    private Message lastMessage;
    private boolean blockedByReceiver;
    private boolean blockedBySender;
    private boolean chatActive = true;
    private boolean chatMuted;
    private boolean deletedUser;
    private String typingText;
    // Set only on the wrapper that carries a whole list through the cache.
    private List<Conversation> conversationList;

    public Conversation() {
    }

    public Conversation(String conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * Wraps a list of conversations so that the list can be cached as one object.
     */
    public Conversation(List<Conversation> conversationList) {
        this.conversationList = conversationList;
    }

    public List<Conversation> getConversationList() {
        return conversationList;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public int getProfileColor() {
        return profileColor;
    }

    public void setProfileColor(int profileColor) {
        this.profileColor = profileColor;
    }

    public boolean isGroupChat() {
        return groupChat;
    }

    public void setGroupChat(boolean groupChat) {
        this.groupChat = groupChat;
    }

    public Map<String, Member> getMembersListMap() {
        return membersListMap;
    }

    public void setMembersListMap(Map<String, Member> membersListMap) {
        this.membersListMap = membersListMap;
    }

    public List<Member> getMembersList() {
        return membersListMap == null ? new ArrayList<Member>() : new ArrayList<>(membersListMap.values());
    }

    /**
     * The number of members still in the conversation.
     */
    public int getMemberCount() {
        int count = 0;
        if (membersListMap != null) {
            for (Member member : membersListMap.values()) {
                if (member.isActive()) count++;
            }
        }
        return count;
    }

    public int getNewMessageCount() {
        return newMessageCount;
    }

    public void setNewMessageCount(int newMessageCount) {
        this.newMessageCount = newMessageCount;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Last activity in milliseconds, 0 when unknown.
     */
    public long getTimeStamp() {
        return CoreFunctionsUtil.getTimeInMillis(updatedAt);
    }

    /**
     * The last activity as relative text ("5 minutes ago"), null when unknown.
     */
    public String getGroupUpdatedTime() {
        long timeStamp = getTimeStamp();
        return timeStamp == 0 ? null : DateUtils.getRelativeTimeSpanString(timeStamp).toString();
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * The other user of a one-to-one chat: the one set by the server, else the member who is not
     * the current user.
     */
    public User getReceiverUserModel() {
        if (receiverUserModel == null && !groupChat && membersListMap != null) {
            String selfId = Norrerex.getInstance().getCurrentUserId();
            for (Member member : membersListMap.values()) {
                if (!member.getUserId().equals(selfId)) return member.getUser();
            }
        }
        return receiverUserModel;
    }

    public void setReceiverUserModel(User receiverUserModel) {
        this.receiverUserModel = receiverUserModel;
    }

    public boolean isBlockedByReceiver() {
        return blockedByReceiver;
    }

    public void setBlockedByReceiver(boolean blockedByReceiver) {
        this.blockedByReceiver = blockedByReceiver;
    }

    public boolean isBlockedBySender() {
        return blockedBySender;
    }

    public void setBlockedBySender(boolean blockedBySender) {
        this.blockedBySender = blockedBySender;
    }

    public boolean isChatActive() {
        return chatActive;
    }

    public void setChatActive(boolean chatActive) {
        this.chatActive = chatActive;
    }

    public boolean isChatMuted() {
        return chatMuted;
    }

    public void setChatMuted(boolean chatMuted) {
        this.chatMuted = chatMuted;
    }

    public boolean isDeletedUser() {
        return deletedUser;
    }

    public void setDeletedUser(boolean deletedUser) {
        this.deletedUser = deletedUser;
    }

    public String getTypingText() {
        return typingText;
    }

    /**
     * Recomputes the typing text from the members' typing flags.
     */
    public void fetchTypingText() {
        typingText = typingTextOf(membersListMap);
    }

    /**
     * "Ann is typing..." / "Ann, Bob are typing..." for the members other than the current user
     * who are typing, or "" when none is.
     */
    static String typingTextOf(Map<String, Member> members) {
        if (members == null) return "";
        String selfId = Norrerex.getInstance().getCurrentUserId();
        List<String> names = new ArrayList<>();
        for (Member member : members.values()) {
            if (member.isTyping() && !member.getUserId().equals(selfId) && member.getUser() != null)
                names.add(member.getUser().getDisplayName().trim());
        }
        if (names.isEmpty()) return "";
        StringBuilder text = new StringBuilder(names.get(0));
        for (int i = 1; i < names.size(); i++) text.append(", ").append(names.get(i));
        return text.append(names.size() == 1 ? " is typing..." : " are typing...").toString();
    }

    public void checkForTyping(String userId, boolean isTyping) {
        if (membersListMap != null && membersListMap.get(userId) != null) {
            membersListMap.get(userId).setTyping(isTyping);
        }
        fetchTypingText();
    }

    public void checkForAdminUpdate(String userId, boolean isAdmin) {
        if (membersListMap != null && membersListMap.get(userId) != null) {
            membersListMap.get(userId).setAdmin(isAdmin);
        }
    }

    /**
     * Takes a new message into the chat row: it becomes the last message (also of the current
     * user's member entry), sets the last activity, and counts as unread when someone else sent it.
     */
    public void addMessageInChat(Message message) {
        String selfId = Norrerex.getInstance().getCurrentUserId();
        lastMessage = message;
        if (message.getCreatedAt() != null) updatedAt = message.getCreatedAt();
        if (membersListMap != null && membersListMap.get(selfId) != null) {
            membersListMap.get(selfId).setMessage(message);
        }
        if (message.getOwnerId() != null && !message.getOwnerId().equals(selfId)) newMessageCount++;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Conversation)) return false;
        String otherId = ((Conversation) obj).getConversationId();
        return conversationId == null ? otherId == null : conversationId.equals(otherId);
    }

    @Override
    public int hashCode() {
        return conversationId == null ? 0 : conversationId.hashCode();
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    // The parcel carries the same JSON that Gson stores, so both forms always hold the same fields.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Conversation.class);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };
}
