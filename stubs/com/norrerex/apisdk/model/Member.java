// Stands in for the core SDK's Member model (com.norrerex.apisdk.model.Member), written from how this
// project calls it.
package com.norrerex.apisdk.model;

/**
 * One user's membership in a conversation, the value of Conversation.getMembersListMap() keyed by
 * user id. It carries the user, the member's state in this conversation (still in it, typing,
 * admin, muted) and, for the current user, the last message of the conversation.
 */
public class Member {

    private String userId;
    private User user;
    // The conversation's last message; the current user's entry is read to mark it read.
    private Message message;
    // False once the user left or was removed.
    private boolean active = true;
    private boolean typing;
    private boolean admin;
    private boolean muted;

    public Member() {
    }

    public Member(User user) {
        this.userId = user.getId();
        this.user = user;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isTyping() {
        return typing;
    }

    public void setTyping(boolean typing) {
        this.typing = typing;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
