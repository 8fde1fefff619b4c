/*
 * Builds one row of the search screen from either a user or a group conversation, copying the
 * fields the list shows plus a color and a placeholder image. The two-argument constructors also
 * wrap the first case-insensitive occurrence of the search query in the title in an HTML font tag
 * colored like the theme button. For groups they also build a comma-separated list of active
 * members' first names, with the first matching name highlighted and put first. Identity for
 * equals and hashCode is the user id, or the conversation id when there is no user id, so callers
 * can find a row by building a probe item from an id alone.
 */
package com.norrerex.uisdk.search.model;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Member;
import com.norrerex.apisdk.model.User;
import com.norrerex.uisdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchList {

    /**
     * Shown title; after a query constructor or setTitle it may contain HTML font markup rather
     * than the plain display name or conversation title.
     */
    private String title;
    private String imagePath;
    private String conversationId;
    /**
     * 0 for rows built from a User, 1 for rows built from a Conversation.
     */
    private int typeOfChat;
    private String userId;
    private boolean isOnline;
    private boolean blockedByReceiver;
    private boolean blockedBySender;
    private User user;
    /**
     * ARGB avatar background color, taken from the source object when nonzero, otherwise a random
     * opaque color.
     */
    private int profileColor;
    private int placeHolder;
    private Conversation conversation;
    /**
     * Set only by the conversation-and-query constructor, and only when the group has members;
     * null otherwise.
     */
    private String groupParticipants;
    private boolean isSelected;

    public SearchList(User user) {
        this.user = user;
        this.title = user.getDisplayName();
        this.imagePath = user.getProfileImageUrl();
        this.conversationId = null;
        this.typeOfChat = 0;
        this.userId = user.getId();
        this.isOnline = user.isOnline();
        this.blockedByReceiver = user.isBlockedByReceiver();
        this.blockedBySender = user.isBlockedBySender();

        // A source color of 0 counts as unset, and a random color is generated instead.
        if (user.getProfileColor() != 0) {
            this.profileColor = user.getProfileColor();
        } else {
            setProfileColor();
        }

        // User rows use the person placeholder and conversation rows the group placeholder.
        placeHolder = R.drawable.pm_person_image_empty;
    }

    public SearchList(Conversation conversation){

        this.conversation = conversation;
        this.title = conversation.getTitle();
        this.imagePath = conversation.getProfileImage();
        this.conversationId = conversation.getConversationId();
        this.typeOfChat = 1;
        this.userId = null;
        this.blockedByReceiver = conversation.isBlockedByReceiver();
        this.blockedBySender = conversation.isBlockedBySender();

        if (conversation.getProfileColor() != 0) {
            this.profileColor = conversation.getProfileColor();
        } else {
            setProfileColor();
        }

        placeHolder = R.drawable.pm_group_default_image;
    }

    public SearchList(User user, String searchQuery) {
        this.user = user;
        this.title = user.getDisplayName();
        this.imagePath = user.getProfileImageUrl();
        this.conversationId = null;
        this.typeOfChat = 0;
        this.userId = user.getId();
        this.isOnline = user.isOnline();
        this.blockedByReceiver = user.isBlockedByReceiver();
        this.blockedBySender = user.isBlockedBySender();

        if (user.getProfileColor() != 0) {
            this.profileColor = user.getProfileColor();
        } else {
            setProfileColor();
        }

        // The query must be non-null. It is lowercased and trimmed before matching, so "  AN "
        // matches the title "Anna".
        searchQuery = searchQuery.toLowerCase().trim();

        if (title.toLowerCase().contains(searchQuery.toLowerCase())) {
            title = getHighLightedText(title, searchQuery);
        }

        placeHolder = R.drawable.pm_person_image_empty;
    }

    public SearchList(Conversation conversation,String searchQuery){
        this.conversation = conversation;
        this.title = conversation.getTitle();
        this.imagePath = conversation.getProfileImage();
        this.conversationId = conversation.getConversationId();
        this.typeOfChat = 1;
        this.userId = null;
        this.blockedByReceiver = conversation.isBlockedByReceiver();
        this.blockedBySender = conversation.isBlockedBySender();

        if (conversation.getProfileColor() != 0) {
            this.profileColor = conversation.getProfileColor();
        } else {
            setProfileColor();
        }

        placeHolder = R.drawable.pm_group_default_image;

        // The map may be null or empty, in which case groupParticipants stays null.
        Map<String, Member> membersList = conversation.getMembersListMap();
        List<String> participants = new ArrayList<>();

        searchQuery = searchQuery.toLowerCase().trim();

        if (title.toLowerCase().contains(searchQuery.toLowerCase())) {
            title = getHighLightedText(title, searchQuery);
        }

        if (membersList != null && membersList.size() > 0) {

            boolean isMatched = false;

            for (Map.Entry<String, Member> entry : membersList.entrySet()) {

                Member member = entry.getValue();
                if (member.isActive() && member.getUser() != null && member.getUser().getDisplayName() != null) {

                    // Only the first whitespace-separated word of the display name is kept, with a
                    // leading space so the later join reads "A, B"; for "  Anna Bell " this gives
                    // " Anna".
                    String senderName = " " + member.getUser().getDisplayName().trim().split("\\s+")[0];

                    // Only the first matching participant is highlighted and moved to the front
                    if (!isMatched && senderName.toLowerCase().toLowerCase().contains(searchQuery.toLowerCase())) {

                        isMatched = true;
                        senderName = getHighLightedText(senderName, searchQuery);
                        participants.add(0, senderName);
                    } else {
                        // Non-matching names, and any later matches, keep the map's iteration
                        // order.
                        participants.add(senderName);
                    }
                }
            }

            // Example with members Anna and Bob and query "an": the list is ["<font
            // color=...>An</font>na", " Bob"], which is joined and trimmed to "<font
            // color=...>An</font>na, Bob". The highlighted name lost its leading space because
            // getHighLightedText trims the text.
            groupParticipants = TextUtils.join(",", participants).trim();
        }
    }

    /**
     * Returns message with the first case-insensitive occurrence of searchQuery wrapped in a font
     * tag. The wrapped text is taken from message, so its original letter case is kept.
     */
    private String getHighLightedText(String message, String searchQuery) {

        // The alpha byte is masked off so the format yields six hex digits; for example 0xFF3F51B5
        // becomes "#3f51b5".
        int colorValue = ContextCompat.getColor(Norrerex.getInstance().getContext(), R.color.themeButtonColor) & 0x00ffffff;
        String colorInHex = String.format("#%06x", colorValue);

        // The match is looked up in the text itself, ignoring case, so its positions hold even
        // where lowercasing changes the length ("İ" becomes two characters).
        Matcher match = Pattern.compile(Pattern.quote(searchQuery), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(message);
        boolean found = match.find();
        int firstPosition = found ? match.start() : 0;
        int lastPosition = found ? match.end() : 0;

        // With no match, or an empty query matched at 0, lastPosition is 0 and the text is
        // returned unchanged.
        if (lastPosition != 0) {

            // Example: message "Anna Bell" and query "bel" match from 5 to 8, so matchedStr is
            // "Bel" and the result is "Anna <font color="#3f51b5">Bel</font>".
            String matchedStr = message.substring(firstPosition, lastPosition);

            String replacementStr = "<font color=\"" + colorInHex + "\">" + matchedStr.trim() + "</font>";
            // replaceFirst works on the trimmed message, so surrounding spaces are dropped
            // whenever a highlight is added. It replaces the first exact-case copy of matchedStr,
            // and that copy is the matched one, because any earlier copy would also have been
            // found first by the case-insensitive search.
            message = message.trim().replaceFirst(Pattern.quote(matchedStr),
                    Matcher.quoteReplacement(replacementStr.trim()));
        }

        return message;
    }

    /**
     * Highlights the current title using the query as given, without the lowercasing and trimming
     * the constructors apply; matching is still case-insensitive.
     */
    public void setTitle(String searchQuery) {
        title = getHighLightedText(title, searchQuery);
    }

    public String getTitle() {
        return title;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getConversationId() {
        return conversationId;
    }

    public int getTypeOfChat() {
        return typeOfChat;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public boolean isBlockedByReceiver() {
        return blockedByReceiver;
    }

    public boolean isBlockedBySender() {
        return blockedBySender;
    }

    public void setBlockedByReceiver(boolean blockedByReceiver) {
        this.blockedByReceiver = blockedByReceiver;
    }

    public void setBlockedBySender(boolean blockedBySender) {
        this.blockedBySender = blockedBySender;
    }

    /**
     * A row blocked in either direction hides its online status.
     */
    public boolean canShowOnlineStatus() {

        if (blockedByReceiver || blockedBySender) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Alpha is fixed at 255, so the resulting color is never 0.
     */
    public void setProfileColor() {
        Random rnd = new Random();
        this.profileColor = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }

    public int getProfileColor() {

        // With no stored color, the colorAccent resource id is returned.
        if (profileColor != 0) {
            return profileColor;
        } else {
            return R.color.colorAccent;
        }
    }

    public int getPlaceHolder() {
        return placeHolder;
    }

    public User getUser() {
        return user;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public String getGroupParticipants() {
        return groupParticipants;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public boolean equals(Object obj) {

        // Items are equal by userId when this item has one, and otherwise by conversationId. A
        // user row with an id never equals a conversation row, because one side's id is always
        // null. An item with neither id equals nothing, not even itself.
        boolean isEqual = false;

        if (obj != null && obj.getClass() == this.getClass()) {

            SearchList searchList = (SearchList) obj;
            if (userId != null) {
                isEqual = userId.equals(searchList.getUserId());
            } else if (conversationId != null) {
                isEqual = conversationId.equals(searchList.getConversationId());
            }
        }

        return isEqual;
    }

    @Override
    public int hashCode() {

        // Kept in line with equals: equal ids give equal hash codes, and items with neither id all
        // share 3.
        int hashCode = 3;

        if (userId != null) {
            hashCode = 21 + userId.hashCode();
        } else if (conversationId != null) {
            hashCode = 21 + conversationId.hashCode();
        }

        return hashCode;
    }

    @Override
    public String toString() {
        // The nested user and conversation are printed through their own toString.
        return "title: " + title +
                ", conversationId: " + conversationId +
                ", userId: " + userId +
                ", isOnline: " + isOnline +
                ", user: " + user +
                ", conversation: " + conversation;
    }
}
