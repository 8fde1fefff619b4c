// Stands in for the core SDK's Message model (com.norrerex.apisdk.model.Message), written from how
// this project calls it.
package com.norrerex.apisdk.model;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.utils.CoreFunctionsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One chat message: text (with "%s" placeholders for mentioned users), media, location, a quoted
 * parent, or a metadata line (a non-empty meta message type, e.g. a missed call or a group event).
 * The delivery status climbs 0 pending, 1 sent, 2 delivered, 3 read; in groups it is the lowest
 * status among the recipients. Plain fields only, so Gson can store and restore it; the parcel
 * form is the same JSON. Messages are equal when their ids are.
 */
public class Message implements Parcelable {

    private String id;
    private String conversationId;
    private String ownerId;
    private User messageOwnerModel;
    // 1 for messages and metadata lines; other kinds of content are not shown in chats.
    private int contentType = 1;
    // Never null: views switch on it.
    private String attachmentType = "";
    private String metaMessageType = "";
    private String metaMessage;
    // The body as sent, "%s" marking each mention; processBody fills processedBody from it.
    private String body = "";
    private String processedBody;
    // JSON text of [{userId, wordCount, order}], one item per "%s" in the body.
    private String taggedMembers;
    // userId -> {start, end} of the mention in the processed body; rebuilt on every processBody.
    private transient Map<String, JSONObject> taggedMemberClickableMap;
    private String typingText;

    private String status;
    private int messageStatus;
    // userId -> status of the message for that recipient.
    private HashMap<String, Integer> msgRecipients;

    // ISO-8601 UTC times; tempCreatedAt keeps the local creation time of an own message.
    private String createdAt;
    private String tempCreatedAt;

    private boolean unreadMessage;
    private boolean instantMsg;
    private boolean retry;
    private boolean messageSendingFailed;
    private boolean messageDeleted;
    // Whether the header row (Message(boolean)) shows the page loader.
    private boolean showLoader;

    private String parentMsgId;
    private boolean quotedMessage;
    private String quotedMessageBody;
    private String quotedMessageOwner;
    private String quotedMessageImage;
    private String quotedMessageAttachmentType;
    private boolean quotedMessageClicked;

    private String gifStickerUrl;
    private boolean gifAnimationShowing;
    // Uploaded media URL, its thumbnail, and the local file before upload.
    private String attachmentImageUrl;
    private String thumbnailUrl;
    private String filePath;
    // Size in bytes, as text.
    private String fileSize;
    private String savedFile;
    private boolean downloading;
    private int downloadProgress;
    // Audio/video length in milliseconds.
    private long duration;
    private boolean musicLoaded;
    private boolean songPlaying;

    private Location location;
    private String mapUrl;

    public Message() {
    }

    /**
     * The header row that always sits first in a chat's list.
     */
    public Message(boolean showLoader) {
        this.showLoader = showLoader;
    }

    public Message(String id) {
        this.id = id;
    }

    /**
     * The local copy of a message the current user is sending, shown at once: owned by the current
     * user, status 0 "pending", not yet sent to any member. mediaUrl is the local file of an image,
     * video or audio, or the URL of a gif or sticker.
     */
    public Message(String id, String createdAt, String attachmentType, String body, String mediaUrl, Location location,
                   Message quotedParent, JSONArray taggedMembers, Map<String, Member> members) {
        String selfId = Norrerex.getInstance().getCurrentUserId();
        this.id = id;
        this.createdAt = createdAt;
        this.tempCreatedAt = createdAt;
        this.attachmentType = attachmentType;
        setBody(body);
        if ("gif".equals(attachmentType) || "sticker".equals(attachmentType)) {
            this.gifStickerUrl = mediaUrl;
        } else {
            this.filePath = mediaUrl;
        }
        this.location = location;
        setTaggedMembers(taggedMembers);
        this.ownerId = selfId;
        this.messageStatus = 0;
        this.status = "pending";
        this.instantMsg = true;
        this.msgRecipients = new HashMap<>();
        if (members != null) {
            for (String userId : members.keySet()) {
                if (!userId.equals(selfId)) msgRecipients.put(userId, 0);
            }
            if (members.get(selfId) != null) messageOwnerModel = members.get(selfId).getUser();
        }
        if (quotedParent != null) quoteMessage(quotedParent, members);
    }

    /**
     * Copies what a reply shows of its parent: id, type, text (or the type's name when there is no
     * text), owner name and picture.
     */
    public void quoteMessage(Message parent, Map<String, Member> members) {
        parentMsgId = parent.getId();
        quotedMessage = true;
        quotedMessageAttachmentType = parent.getAttachmentType();
        String parentBody = parent.getBody();
        quotedMessageBody = parentBody != null && !parentBody.isEmpty() ? parentBody
                : parent.getAttachmentType().isEmpty() ? "" : parent.getAttachmentType().substring(0, 1).toUpperCase()
                + parent.getAttachmentType().substring(1);
        String owner = null;
        if (parent.getMessageOwnerModel() != null) owner = parent.getMessageOwnerModel().getDisplayName();
        if (owner == null && members != null && members.get(parent.getOwnerId()) != null && members.get(parent.getOwnerId()).getUser() != null)
            owner = members.get(parent.getOwnerId()).getUser().getDisplayName();
        quotedMessageOwner = owner == null ? "" : owner;
        switch (quotedMessageAttachmentType) {
            case "image":
                quotedMessageImage = parent.getAttachmentImageUrl();
                break;
            case "video":
                quotedMessageImage = parent.getThumbnailUrl();
                break;
            case "gif":
            case "sticker":
                quotedMessageImage = parent.getGifStickerUrl();
                break;
            case "location":
                quotedMessageImage = parent.getLocationImageUrl() != null ? parent.getLocationImageUrl() : parent.getMapUrl();
                break;
            default:
                quotedMessageImage = null;
        }
    }

    /**
     * Resolves the body for display with the given members: each "%s" becomes the mentioned
     * member's name (its first wordCount words, as it was typed), and the offsets of each mention
     * in the text the view shows (HTML entities decoded) are kept per user. A metadata line gets
     * the same text as its meta message; the typing text names the members who are typing. Works
     * from the stored body every time, so calling it again gives the same result.
     */
    public void processBody(Map<String, Member> members) {
        taggedMemberClickableMap = new HashMap<>();
        String raw = body == null ? "" : body;
        JSONArray tagged = null;
        try {
            if (taggedMembers != null) tagged = new JSONArray(taggedMembers);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tagged == null || tagged.length() == 0) {
            processedBody = raw;
        } else {
            StringBuilder text = new StringBuilder();
            int from = 0, placeholder;
            for (int order = 1; (placeholder = raw.indexOf("%s", from)) >= 0; order++) {
                text.append(raw, from, placeholder);
                JSONObject item = findTagged(tagged, order);
                String userId = item == null ? "" : item.optString("userId");
                Member member = members != null ? members.get(userId) : null;
                String name = member != null && member.getUser() != null && member.getUser().getDisplayName() != null
                        ? member.getUser().getDisplayName().trim() : item == null ? "" : item.optString("displayName", "");
                // Only as many words as the mention showed when it was typed.
                String[] words = name.split(" ");
                int wordCount = item == null ? words.length : item.optInt("wordCount", words.length);
                StringBuilder shown = new StringBuilder();
                for (int i = 0; i < Math.min(wordCount, words.length); i++) {
                    if (i > 0) shown.append(' ');
                    shown.append(words[i]);
                }
                int start = decode(text.toString()).length();
                text.append(shown);
                if (!userId.isEmpty()) {
                    try {
                        taggedMemberClickableMap.put(userId, new JSONObject().put("start", start).put("end", start + shown.length()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                from = placeholder + 2;
            }
            text.append(raw.substring(from));
            processedBody = text.toString();
        }
        if (isMetaDataMessage()) metaMessage = processedBody;
        typingText = Conversation.typingTextOf(members);
    }

    private static JSONObject findTagged(JSONArray tagged, int order) {
        for (int i = 0; i < tagged.length(); i++) {
            JSONObject item = tagged.optJSONObject(i);
            if (item != null && item.optInt("order") == order) return item;
        }
        return tagged.optJSONObject(order - 1);
    }

    // The entities the chat view decodes before it places the mention spans.
    private static String decode(String text) {
        return text.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&")
                .replaceAll("&#39;", "'").replaceAll("&quot;", "\"");
    }

    public Map<String, JSONObject> getTaggedMemberClickableMap() {
        return taggedMemberClickableMap;
    }

    public void setTaggedMembers(JSONArray taggedMembers) {
        this.taggedMembers = taggedMembers == null ? null : taggedMembers.toString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public User getMessageOwnerModel() {
        return messageOwnerModel;
    }

    public void setMessageOwnerModel(User messageOwnerModel) {
        this.messageOwnerModel = messageOwnerModel;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public boolean isMetaDataMessage() {
        return metaMessageType != null && !metaMessageType.isEmpty();
    }

    public String getMetaMessageType() {
        return metaMessageType;
    }

    public void setMetaMessageType(String metaMessageType) {
        this.metaMessageType = metaMessageType;
    }

    public String getMetaMessage() {
        return metaMessage;
    }

    public String getTypingText() {
        return typingText;
    }

    /**
     * The body as displayed once processBody ran, otherwise as stored.
     */
    public String getBody() {
        return processedBody != null ? processedBody : body;
    }

    public void setBody(String body) {
        this.body = body == null ? "" : body;
        this.processedBody = null;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    /**
     * The group status: the lowest status among the recipients other than the owner, or the
     * message's own status when there are none.
     */
    public int getMessageStatusValue() {
        int lowest = Integer.MAX_VALUE;
        if (msgRecipients != null) {
            for (Map.Entry<String, Integer> entry : msgRecipients.entrySet()) {
                if (!entry.getKey().equals(ownerId) && entry.getValue() != null)
                    lowest = Math.min(lowest, entry.getValue());
            }
        }
        return lowest == Integer.MAX_VALUE ? messageStatus : lowest;
    }

    public Map<String, Integer> getRecipientsMap() {
        return msgRecipients;
    }

    public HashMap<String, Integer> getMsgRecipients() {
        return msgRecipients;
    }

    /**
     * Takes a userId -> status map. Values that are not numbers (e.g. a chat's member map) start
     * at the message's current status.
     */
    public void setMsgRecipients(Map<String, ?> recipients) {
        if (recipients == null) {
            msgRecipients = null;
            return;
        }
        HashMap<String, Integer> statuses = new HashMap<>();
        for (Map.Entry<String, ?> entry : recipients.entrySet()) {
            Object value = entry.getValue();
            int recipientStatus = messageStatus;
            if (value instanceof Number) {
                recipientStatus = ((Number) value).intValue();
            } else if (value instanceof String) {
                try {
                    recipientStatus = Integer.parseInt((String) value);
                } catch (NumberFormatException ignored) {
                    // not a status: keeps the message's status
                }
            }
            statuses.put(entry.getKey(), recipientStatus);
        }
        msgRecipients = statuses;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Creation time in milliseconds, 0 when unknown.
     */
    public long getCreatedTimeStamp() {
        return CoreFunctionsUtil.getTimeInMillis(createdAt);
    }

    public String getTempCreatedAt() {
        return tempCreatedAt;
    }

    public void setTempCreatedAt(String tempCreatedAt) {
        this.tempCreatedAt = tempCreatedAt;
    }

    public void setUnreadMessage(boolean unreadMessage) {
        this.unreadMessage = unreadMessage;
    }

    public boolean isInstantMsg() {
        return instantMsg;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public boolean isMessageSendingFailed() {
        return messageSendingFailed;
    }

    public void setMessageSendingFailed(boolean messageSendingFailed) {
        this.messageSendingFailed = messageSendingFailed;
    }

    public void setMessageDeleted(boolean messageDeleted) {
        this.messageDeleted = messageDeleted;
    }

    public String getParentMsgId() {
        return parentMsgId;
    }

    public void setParentMsgId(String parentMsgId) {
        this.parentMsgId = parentMsgId;
    }

    public boolean isQuotedMessage() {
        return quotedMessage;
    }

    public void setQuotedMessage(boolean quotedMessage) {
        this.quotedMessage = quotedMessage;
    }

    public String getQuotedMessageBody() {
        return quotedMessageBody;
    }

    public void setQuotedMessageBody(String quotedMessageBody) {
        this.quotedMessageBody = quotedMessageBody;
    }

    public String getQuotedMessageOwner() {
        return quotedMessageOwner;
    }

    public void setQuotedMessageOwner(String quotedMessageOwner) {
        this.quotedMessageOwner = quotedMessageOwner;
    }

    public String getQuotedMessageImage() {
        return quotedMessageImage;
    }

    public void setQuotedMessageImage(String quotedMessageImage) {
        this.quotedMessageImage = quotedMessageImage;
    }

    public void setQuotedMessageAttachmentType(String quotedMessageAttachmentType) {
        this.quotedMessageAttachmentType = quotedMessageAttachmentType;
    }

    public boolean isQuotedMessageClicked() {
        return quotedMessageClicked;
    }

    public String getGifStickerUrl() {
        return gifStickerUrl;
    }

    public void setGifStickerUrl(String gifStickerUrl) {
        this.gifStickerUrl = gifStickerUrl;
    }

    public void setGifAnimationShowing(boolean gifAnimationShowing) {
        this.gifAnimationShowing = gifAnimationShowing;
    }

    public String getAttachmentImageUrl() {
        return attachmentImageUrl;
    }

    public void setAttachmentImageUrl(String attachmentImageUrl) {
        this.attachmentImageUrl = attachmentImageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getSavedFile() {
        return savedFile;
    }

    /**
     * Looks for the downloaded copy of this image where the download goes
     * (external storage / app label / saved-images folder / id.jpg) and remembers it when present.
     */
    public void getFileFromLocalStorage() {
        Context context = Norrerex.getInstance().getContext();
        int folderId = context.getResources().getIdentifier("pm_saved_images", "string", context.getPackageName());
        String folder = folderId != 0 ? context.getString(folderId) : "Images";
        File file = new File(Environment.getExternalStorageDirectory() + "/"
                + context.getApplicationInfo().loadLabel(context.getPackageManager()) + "/" + folder, id + ".jpg");
        if (file.exists()) savedFile = file.getAbsolutePath();
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isMusicLoaded() {
        return musicLoaded;
    }

    public void setMusicLoaded(boolean musicLoaded) {
        this.musicLoaded = musicLoaded;
    }

    public boolean isSongPlaying() {
        return songPlaying;
    }

    public void setSongPlaying(boolean songPlaying) {
        this.songPlaying = songPlaying;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getLocationImageUrl() {
        return location == null ? null : location.getImageUrl();
    }

    public String getMapUrl() {
        return mapUrl;
    }

    public void setMapUrl(String mapUrl) {
        this.mapUrl = mapUrl;
    }

    public String getLocationTitle() {
        return location == null ? null : location.getTitle();
    }

    public String getLocationDescription() {
        return location == null ? null : location.getDescription();
    }

    public double getLatitude() {
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Message)) return false;
        String otherId = ((Message) obj).getId();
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

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Message.class);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
