// Stands in for the core SDK's User model (com.norrerex.apisdk.model.User), written from how this
// project calls it.
package com.norrerex.apisdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.List;

/**
 * A chat user as the server describes it to the current user: profile fields plus the flags that
 * are relative to the current user (friend, online, blocked either way). Plain fields only, so
 * Gson can store and restore it (call preferences, disk cache); the parcel form is the same JSON.
 * Not final: TagUser extends it.
 */
public class User implements Parcelable {

    private String id;
    // Never null, callers trim and measure it without checks.
    private String displayName = "";
    private String profileImageUrl;
    // 0 means no colour; callers then pick one.
    private int profileColor;
    private boolean online;
    // Last-seen text, shown as it is.
    private String lastSeen;
    // They blocked the current user.
    private boolean blockedByReceiver;
    // The current user blocked them.
    private boolean blockedBySender;
    private boolean friend;
    // Group-admin flag, set on users of a group's member list.
    private boolean admin;
    private boolean deletedUser;
    // The current user's "appear online" and notification settings.
    private boolean visibility = true;
    private boolean notification = true;
    // Selection flag of the contact pickers; only the UI uses it.
    private boolean contactSelected;
    // Set only on the wrapper that carries a whole contact list through the cache.
    private List<User> userList;

    public User() {
    }

    public User(String id) {
        this.id = id;
    }

    /**
     * Wraps a list of users so that the list can be cached as one object.
     */
    public User(List<User> userList) {
        this.userList = userList;
    }

    public List<User> getUserList() {
        return userList;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public int getProfileColor() {
        return profileColor;
    }

    public void setProfileColor(int profileColor) {
        this.profileColor = profileColor;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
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

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isDeletedUser() {
        return deletedUser;
    }

    public void setDeletedUser(boolean deletedUser) {
        this.deletedUser = deletedUser;
    }

    public boolean isVisibility() {
        return visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public boolean isNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public boolean isContactSelected() {
        return contactSelected;
    }

    public void setContactSelected(boolean contactSelected) {
        this.contactSelected = contactSelected;
    }

    /**
     * Online state is shown only while neither side has blocked the other.
     */
    public boolean canShowOnlineStatus() {
        return !blockedBySender && !blockedByReceiver;
    }

    /**
     * Users are equal when their ids are; anything that is not a User is never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof User)) return false;
        String otherId = ((User) obj).getId();
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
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

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), User.class);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
