/*
 * Stands in for the maker's chat server (its REST API and its MQTT broker), which the core SDK
 * talks to and which can't be had here: one in-memory server per process, shared by every
 * NorrerexApiClient and ApiService, written from what this project's calls need. It keeps users,
 * friendships, blocks, conversations with their members and messages, call logs and topic
 * subscriptions; the first users and friendships come from users.json beside this file.
 * The signed-in user's device is the app (Norrerex); every other user acts through asUser(id),
 * which is how tests and tries make things arrive.
 */
package com.norrerex.apisdk.server;

import android.media.MediaMetadataRetriever;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Location;
import com.norrerex.apisdk.model.Member;
import com.norrerex.apisdk.model.Message;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.mqtt.NorrerexConversationEventHandler;
import com.norrerex.apisdk.network.services.query.MessageQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatServer {

    private static ChatServer sInstance;

    private final Gson gson = new Gson();
    // Profile and presence as stored; flags relative to a viewer are added when a user is handed out.
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Long> userUpdatedAt = new HashMap<>();
    private final Map<String, Long> lastSeenAt = new HashMap<>();
    // "a b" with the smaller id first.
    private final Set<String> friendships = new HashSet<>();
    // "blocker>blocked".
    private final Set<String> blocks = new HashSet<>();
    private final Map<String, Conv> conversations = new LinkedHashMap<>();
    private final Map<String, Set<String>> subscribers = new HashMap<>();
    // What other users' devices received on their topics: "userId topic" -> messages.
    private final Map<String, List<String>> inbox = new HashMap<>();
    private final Map<String, CallRow> callRows = new LinkedHashMap<>();
    private long lastTime;

    /**
     * A request the server turns down; the message goes to the caller's NorrerexError.
     */
    public static class Refused extends RuntimeException {
        public Refused(String message) {
            super(message);
        }
    }

    private static class Conv {
        String id;
        boolean group;
        String title = "";
        String profileImage;
        String updatedAt;
        final Map<String, Mem> members = new LinkedHashMap<>();
        // Oldest first.
        final List<Message> messages = new ArrayList<>();
    }

    private static class Mem {
        boolean active = true, admin, muted, typing;
        // Deleted from the member's chat list; a new message brings it back.
        boolean deleted;
        // Messages the member deleted for themself or cleared.
        final Set<String> hidden = new HashSet<>();
    }

    /**
     * The calls between two users, newest first, with each user's unseen missed calls and the calls
     * each user deleted from their log.
     */
    private static class CallRow {
        String id, userA, userB;
        final List<JSONObject> calls = new ArrayList<>();
        final Map<String, Integer> missed = new HashMap<>();
        final Map<String, Set<String>> hidden = new HashMap<>();
    }

    private static class Seed {
        User[] users;
        String[][] friendships;
    }

    private ChatServer() {
        InputStream in = ChatServer.class.getResourceAsStream("users.json");
        Seed seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        for (User user : seed.users) {
            users.put(user.getId(), user);
            userUpdatedAt.put(user.getId(), 0L);
        }
        for (String[] pair : seed.friendships) {
            friendships.add(pair(pair[0], pair[1]));
        }
    }

    public static synchronized ChatServer get() {
        if (sInstance == null) {
            sInstance = new ChatServer();
        }
        return sInstance;
    }

    /**
     * Forgets everything; the next get() starts again from users.json (a fresh state per test).
     */
    public static synchronized void reset() {
        sInstance = null;
    }

    /**
     * Another person's device, acting on the same state as the app.
     */
    public Device asUser(String userId) {
        return new Device(userId);
    }

    // ---------------------------------------------------------------- users, friends, blocks

    public synchronized User getUser(String viewer, String userId) {
        User user = userFor(viewer, userId);
        if (user == null) throw new Refused("User not found");
        return user;
    }

    public synchronized List<User> getFriends(String viewer, Map<String, Object> query) {
        List<String> ids = new ArrayList<>();
        for (String id : users.keySet()) {
            if (isFriend(viewer, id)) ids.add(id);
        }
        return userList(viewer, ids, query);
    }

    /**
     * Users the viewer blocked.
     */
    public synchronized List<User> getBlocked(String viewer, Map<String, Object> query) {
        List<String> ids = new ArrayList<>();
        for (String id : users.keySet()) {
            if (blocked(viewer, id)) ids.add(id);
        }
        return userList(viewer, ids, query);
    }

    public synchronized List<User> getAllUsers(String viewer, Map<String, Object> query) {
        List<String> ids = new ArrayList<>(users.keySet());
        ids.remove(viewer);
        return userList(viewer, ids, query);
    }

    public synchronized boolean[] getBlockStatus(String viewer, String userId) {
        return new boolean[]{blocked(viewer, userId), blocked(userId, viewer)};
    }

    /**
     * Going online or offline reaches the devices subscribed on the user.
     */
    public synchronized User setOnline(String userId, boolean online) {
        User user = stored(userId);
        user.setOnline(online);
        if (!online) lastSeenAt.put(userId, System.currentTimeMillis());
        userUpdatedAt.put(userId, System.currentTimeMillis());
        userEvent(userId);
        return userFor(userId, userId);
    }

    /**
     * Stores the "appear online" and notification settings. The device that changed them has the
     * answer, so no event goes back to it (UserSettings answers its own onUserUpdated with another
     * update).
     */
    public synchronized User updateSettings(String userId, Map<String, Object> query) {
        User user = stored(userId);
        if (query.get("visibility") != null) user.setVisibility((Boolean) query.get("visibility"));
        if (query.get("notification") != null) user.setNotification((Boolean) query.get("notification"));
        userUpdatedAt.put(userId, System.currentTimeMillis());
        return userFor(userId, userId);
    }

    /**
     * Blocks or unblocks: the blocker hears onUserBlocked(false, target), the target
     * onUserBlocked(true, blocker); unblocking mirrors it.
     */
    public synchronized void setBlocked(final String actor, final String target, final boolean block) {
        stored(target);
        if (block) blocks.add(actor + ">" + target);
        else blocks.remove(actor + ">" + target);
        String host = host();
        if (actor.equals(host)) {
            Norrerex.fireUserEvent(h -> {
                if (block) h.onUserBlocked(false, target);
                else h.onUserUnblocked(false, target);
            });
        } else if (target.equals(host)) {
            Norrerex.fireUserEvent(h -> {
                if (block) h.onUserBlocked(true, actor);
                else h.onUserUnblocked(true, actor);
            });
        }
    }

    /**
     * Makes or ends the friendship of two users; when the app's user is one of them, the app hears
     * onFriendAdded with the other user or onFriendRemoved with their id.
     */
    public synchronized void setFriend(String actor, String other, final boolean friend) {
        stored(actor);
        stored(other);
        if (friend) friendships.add(pair(actor, other));
        else friendships.remove(pair(actor, other));
        String host = host();
        if (!actor.equals(host) && !other.equals(host)) return;
        final String friendId = actor.equals(host) ? other : actor;
        final User user = userFor(host, friendId);
        Norrerex.fireUserEvent(h -> {
            if (friend) h.onFriendAdded(copy(user));
            else h.onFriendRemoved(friendId);
        });
    }

    // ---------------------------------------------------------------- conversations

    public synchronized Conversation getConversation(String viewer, String conversationId) {
        return conversationFor(viewer, memberOf(viewer, conversationId));
    }

    /**
     * The one-to-one chat of the two users, null when they have none.
     */
    public synchronized Conversation getOneToOneConversation(String viewer, String userId) {
        Conv conv = oneToOne(viewer, userId);
        return conv == null ? null : conversationFor(viewer, conv);
    }

    /**
     * The viewer's conversations, last activity first, with the query's filters (isGroup,
     * includeActiveConversations, includeDeletedConversations, searchQuery), offset and limit.
     */
    public synchronized List<Conversation> getConversations(String viewer, Map<String, Object> query) {
        List<Conv> found = new ArrayList<>();
        String search = lower(query.get("searchQuery"));
        for (Conv conv : conversations.values()) {
            Mem me = conv.members.get(viewer);
            if (me == null) continue;
            if (me.deleted && !Boolean.TRUE.equals(query.get("includeDeletedConversations"))) continue;
            if (query.get("isGroup") != null && !query.get("isGroup").equals(conv.group)) continue;
            if (Boolean.TRUE.equals(query.get("includeActiveConversations")) && !me.active) continue;
            if (search != null && !matches(viewer, conv, search)) continue;
            found.add(conv);
        }
        Collections.sort(found, (c1, c2) -> c2.updatedAt.compareTo(c1.updatedAt));
        List<Conversation> result = new ArrayList<>();
        for (Conv conv : page(found, query)) {
            result.add(conversationFor(viewer, conv));
        }
        return result;
    }

    /**
     * A group with the creator as its admin; the members' devices hear onUserJoined.
     */
    public synchronized Conversation createGroup(String actor, String title, List<String> memberIds) {
        Conv conv = new Conv();
        conv.id = UUID.randomUUID().toString();
        conv.group = true;
        conv.title = title;
        conv.updatedAt = now();
        Mem creator = new Mem();
        creator.admin = true;
        conv.members.put(stored(actor).getId(), creator);
        for (String id : memberIds) {
            if (!conv.members.containsKey(stored(id).getId())) conv.members.put(id, new Mem());
        }
        conversations.put(conv.id, conv);
        conversationEvent(conv, (h, c) -> h.onUserJoined(c));
        return conversationFor(actor, conv);
    }

    public synchronized void addMembers(String actor, String conversationId, List<String> userIds) {
        Conv conv = activeMemberOf(actor, conversationId);
        if (!conv.group) throw new Refused("Not a group");
        for (String id : userIds) {
            Mem member = conv.members.get(stored(id).getId());
            if (member == null) conv.members.put(id, new Mem());
            else member.active = true;
        }
        conv.updatedAt = now();
        conversationEvent(conv, (h, c) -> h.onUserJoined(c));
    }

    /**
     * The leaver's device hears onUserLeft; the other members' devices onConversationUpdated.
     */
    public synchronized void leave(String actor, String conversationId) {
        Conv conv = activeMemberOf(actor, conversationId);
        if (!conv.group) throw new Refused("Not a group");
        Mem me = conv.members.get(actor);
        me.active = false;
        me.admin = false;
        me.typing = false;
        if (actor.equals(host())) conversationEvent(conv, (h, c) -> h.onUserLeft(c));
        else conversationEvent(conv, (h, c) -> h.onConversationUpdated(c));
    }

    /**
     * Each photo gets a new name, so that a changed photo is not taken for the cached old one.
     */
    public synchronized void updateGroupPhoto(String actor, String conversationId, String photo) {
        Conv conv = activeMemberOf(actor, conversationId);
        if (!conv.group) throw new Refused("Not a group");
        conv.profileImage = upload(photo, conv.id + "-" + UUID.randomUUID());
        conversationEvent(conv, (h, c) -> h.onConversationUpdated(c));
    }

    public synchronized void updateGroupTitle(String actor, String conversationId, String title) {
        Conv conv = activeMemberOf(actor, conversationId);
        if (!conv.group) throw new Refused("Not a group");
        conv.title = title;
        conversationEvent(conv, (h, c) -> h.onConversationUpdated(c));
    }

    /**
     * An admin makes another member an admin; the members' devices hear onConversationAdminAdded.
     */
    public synchronized void makeAdmin(String actor, final String conversationId, final String userId) {
        Conv conv = adminOf(actor, conversationId);
        Mem member = conv.members.get(userId);
        if (member == null || !member.active) throw new Refused("Not a member of this conversation");
        member.admin = true;
        if (conv.members.containsKey(host())) {
            Norrerex.fireConversationEvent(h -> h.onConversationAdminAdded(conversationId, userId, true));
        }
    }

    /**
     * An admin takes a member out: for everyone it is as if that member left.
     */
    public synchronized void removeMember(String actor, String conversationId, String userId) {
        adminOf(actor, conversationId);
        leave(userId, conversationId);
    }

    /**
     * Empties the actor's copy of the chat; with delete, it also leaves the actor's chat list.
     */
    public synchronized void clearConversation(String actor, String conversationId, boolean delete) {
        Conv conv = memberOf(actor, conversationId);
        Mem me = conv.members.get(actor);
        for (Message message : conv.messages) {
            me.hidden.add(message.getId());
        }
        me.deleted |= delete;
        if (!actor.equals(host())) return;
        if (delete) conversationEvent(conv, (h, c) -> h.onConversationDeleted(c));
        else conversationEvent(conv, (h, c) -> h.onConversationCleared(c));
    }

    public synchronized void setMuted(String actor, final String conversationId, final boolean muted) {
        memberOf(actor, conversationId).members.get(actor).muted = muted;
        if (actor.equals(host())) Norrerex.fireConversationEvent(h -> h.onUserMuteStatusUpdated(conversationId, muted));
    }

    public synchronized void setTyping(final String actor, final String conversationId, final boolean typing) {
        Conv conv = activeMemberOf(actor, conversationId);
        conv.members.get(actor).typing = typing;
        if (conv.members.containsKey(host())) {
            Norrerex.fireConversationEvent(h -> h.onTypingStatusUpdated(conversationId, actor, typing));
        }
    }

    // ---------------------------------------------------------------- messages

    /**
     * One page of the chat as the viewer has it, newest first: the query's attachment types
     * ("attachmentType", comma separated), "offset" (messages skipped) and "limit".
     */
    public synchronized List<Message> getMessages(String viewer, String conversationId, Map<String, Object> query) {
        Conv conv = memberOf(viewer, conversationId);
        List<String> types = query.get("attachmentType") == null ? null
                : Arrays.asList(((String) query.get("attachmentType")).split(","));
        List<Message> found = new ArrayList<>();
        for (Message message : visible(conv, viewer)) {
            if (types == null || types.contains(message.getAttachmentType())) found.add(0, message);
        }
        List<Message> result = new ArrayList<>();
        for (Message message : page(found, query)) {
            result.add(messageFor(viewer, message));
        }
        return result;
    }

    /**
     * Stores a message from the query's parameters (MessageQuery keys) in the query's chat, or in
     * the one-to-one chat with the query's user, created on the first message. With a file path
     * (image, video, audio) the file is uploaded: the server keeps its own copy.
     */
    public synchronized Message sendMessage(String actor, MessageQuery query, String filePath, String thumbnailUrl) {
        Map<String, Object> params = query.getMessageQueryParams();
        Conv conv = chatToSend(actor, (String) params.get("chatId"), (String) params.get("userId"));
        String id = params.get("id") != null ? (String) params.get("id") : UUID.randomUUID().toString();
        // A repeated send (a retry) gets the message stored the first time.
        for (Message message : conv.messages) {
            if (message.getId().equals(id)) return messageFor(actor, message);
        }
        Message message = new Message(id);
        message.setAttachmentType(params.get("attachmentType") != null ? (String) params.get("attachmentType") : "text");
        message.setBody((String) params.get("body"));
        message.setTaggedMembers((JSONArray) params.get("taggedMembers"));
        message.setLocation((Location) params.get("location"));
        message.setGifStickerUrl((String) params.get("gifUrl"));
        Message parent = (Message) params.get("quoteMessage");
        if (parent != null) {
            Message storedParent = find(conv, parent.getId());
            message.quoteMessage(storedParent != null ? storedParent : parent, conversationFor(actor, conv).getMembersListMap());
        }
        if (filePath != null) {
            File file = new File(filePath);
            if (!file.isFile()) throw new Refused("File not found: " + filePath);
            message.setAttachmentImageUrl(upload(filePath, id));
            message.setFileSize(String.valueOf(file.length()));
            // An audio message carries its length in milliseconds, read from the file's metadata.
            if ("audio".equals(message.getAttachmentType())) {
                try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                    retriever.setDataSource(filePath);
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (duration != null) message.setDuration(Long.parseLong(duration));
                } catch (IOException e) {
                    throw new Refused("Upload failed: " + e.getMessage());
                }
            }
            if (thumbnailUrl != null) message.setThumbnailUrl(upload(thumbnailUrl, id + "-thumbnail"));
        }
        return messageFor(actor, deliver(conv, actor, message));
    }

    /**
     * Sends a copy of each message (by id) to each conversation and to each user's one-to-one chat.
     */
    public synchronized void forward(String actor, JSONArray messageIds, JSONArray userIds, JSONArray conversationIds) {
        List<Message> originals = new ArrayList<>();
        for (int i = 0; i < messageIds.length(); i++) {
            Message original = findVisible(actor, messageIds.optString(i));
            if (original == null) throw new Refused("Message not found: " + messageIds.optString(i));
            originals.add(original);
        }
        List<Conv> targets = new ArrayList<>();
        for (int i = 0; i < conversationIds.length(); i++) {
            targets.add(chatToSend(actor, conversationIds.optString(i), null));
        }
        for (int i = 0; i < userIds.length(); i++) {
            targets.add(chatToSend(actor, null, userIds.optString(i)));
        }
        for (Conv conv : targets) {
            for (Message original : originals) {
                Message message = copy(original);
                message.setId(UUID.randomUUID().toString());
                clearQuote(message);
                deliver(conv, actor, message);
            }
        }
    }

    /**
     * A member's status for messages of others, up to and including the given one (all when null):
     * 2 delivered, 3 read. The owners' devices hear onReadMessageToOwner; the app's user, reading,
     * hears onConversationUpdated with the chat's new unread count.
     */
    public synchronized void setStatus(final String reader, String conversationId, String upToMessageId, final int status) {
        final Conv conv = memberOf(reader, conversationId);
        for (final Message message : conv.messages) {
            Integer current = message.getMsgRecipients().get(reader);
            if (current != null && current < status) {
                message.getMsgRecipients().put(reader, status);
                message.setMessageStatus(message.getMessageStatusValue());
                if (message.getOwnerId().equals(host())) {
                    Norrerex.fireConversationEvent(h -> h.onReadMessageToOwner(conv.id, message.getId(), reader, status));
                }
            }
            if (message.getId().equals(upToMessageId)) break;
        }
        if (status == 3 && reader.equals(host())) conversationEvent(conv, (h, c) -> h.onConversationUpdated(c));
    }

    /**
     * Deletes messages from the actor's copy of their chats only.
     */
    public synchronized void deleteForMe(String actor, JSONArray messageIds) {
        Map<Conv, JSONArray> byChat = new LinkedHashMap<>();
        for (int i = 0; i < messageIds.length(); i++) {
            Conv conv = chatOf(actor, messageIds.optString(i));
            conv.members.get(actor).hidden.add(messageIds.optString(i));
            if (!byChat.containsKey(conv)) byChat.put(conv, new JSONArray());
            byChat.get(conv).put(messageIds.optString(i));
        }
        if (!actor.equals(host())) return;
        for (Map.Entry<Conv, JSONArray> entry : byChat.entrySet()) {
            final JSONArray ids = entry.getValue();
            conversationEvent(entry.getKey(), (h, c) -> h.onMessagesDeleted(ids, c));
        }
    }

    /**
     * Replaces the actor's own messages by a deleted-message line for every member.
     */
    public synchronized void deleteForEveryone(String actor, JSONArray messageIds) {
        Map<Conv, JSONArray> byChat = new LinkedHashMap<>();
        for (int i = 0; i < messageIds.length(); i++) {
            Conv conv = chatOf(actor, messageIds.optString(i));
            if (!find(conv, messageIds.optString(i)).getOwnerId().equals(actor))
                throw new Refused("Only the sender can delete a message for everyone");
            if (!byChat.containsKey(conv)) byChat.put(conv, new JSONArray());
            byChat.get(conv).put(messageIds.optString(i));
        }
        for (Map.Entry<Conv, JSONArray> entry : byChat.entrySet()) {
            final Conv conv = entry.getKey();
            final JSONArray ids = entry.getValue();
            for (int i = 0; i < ids.length(); i++) {
                Message message = find(conv, ids.optString(i));
                message.setAttachmentType("text");
                message.setBody("This message was deleted");
                message.setMessageDeleted(true);
                message.setTaggedMembers(null);
                message.setLocation(null);
                message.setGifStickerUrl(null);
                message.setAttachmentImageUrl(null);
                message.setThumbnailUrl(null);
                clearQuote(message);
            }
            if (conv.members.containsKey(host())) {
                Norrerex.fireConversationEvent(h -> h.onMessagesDeletedForEveryOne(ids, conv.id));
            }
        }
    }

    // ---------------------------------------------------------------- topics

    public synchronized void subscribe(String userId, String topic) {
        if (!subscribers.containsKey(topic)) subscribers.put(topic, new LinkedHashSet<String>());
        subscribers.get(topic).add(userId);
    }

    public synchronized void unsubscribeAll(String userId) {
        for (Set<String> topicSubscribers : subscribers.values()) {
            topicSubscribers.remove(userId);
        }
    }

    /**
     * Delivers to every subscriber of the topic, the publisher too, as a broker does. Each device
     * also listens on its own user's topics ("users/{id}/..."). The app gets onRealTimeDataUpdate;
     * other devices keep what they got (Device.received).
     */
    public synchronized void publish(String from, final String topic, JSONObject data) {
        Set<String> to = new LinkedHashSet<>();
        if (subscribers.containsKey(topic)) to.addAll(subscribers.get(topic));
        if (topic.startsWith("users/")) to.add(topic.split("/")[1]);
        final String message = data.toString();
        for (String userId : to) {
            if (userId.equals(host())) {
                Norrerex.fireConnectionEvent(h -> h.onRealTimeDataUpdate(topic, message));
            } else {
                received(userId, topic).add(message);
            }
        }
    }

    private List<String> received(String userId, String topic) {
        String key = userId + " " + topic;
        if (!inbox.containsKey(key)) inbox.put(key, new ArrayList<String>());
        return inbox.get(key);
    }

    // ---------------------------------------------------------------- calls

    /**
     * A new call from caller to callee: outgoing ("0") for the caller, missed ("3") for the callee
     * until it is answered.
     */
    public synchronized void postCall(String callerId, String calleeId, String callId, String type) {
        CallRow row = null;
        for (CallRow candidate : callRows.values()) {
            if (pair(candidate.userA, candidate.userB).equals(pair(callerId, calleeId))) row = candidate;
        }
        if (row == null) {
            row = new CallRow();
            row.id = UUID.randomUUID().toString();
            row.userA = callerId;
            row.userB = calleeId;
            callRows.put(row.id, row);
        }
        JSONArray recipients = new JSONArray().put(json("userId", callerId, "state", "0", "duration", 0))
                .put(json("userId", calleeId, "state", "3", "duration", 0));
        row.calls.add(0, json("id", callId, "type", type, "callerId", callerId, "createdAt", now(), "recipients", recipients));
    }

    /**
     * The first answer settles a call: "1" ended after being answered (with its duration), "2"
     * rejected, "3" never answered (a missed call for the callee, and a line in the two users' chat).
     */
    public synchronized void answerCall(String callId, String type, long duration) {
        for (CallRow row : callRows.values()) {
            for (JSONObject call : row.calls) {
                if (!call.optString("id").equals(callId) || call.has("response")) continue;
                put(call, "response", type);
                JSONArray recipients = call.optJSONArray("recipients");
                for (int i = 0; i < recipients.length(); i++) {
                    JSONObject recipient = recipients.optJSONObject(i);
                    boolean caller = recipient.optString("userId").equals(call.optString("callerId"));
                    put(recipient, "state", type.equals("2") ? "2" : caller ? "0" : type);
                    if (type.equals("1")) put(recipient, "duration", duration);
                    if (type.equals("3") && !caller) {
                        Integer missed = row.missed.get(recipient.optString("userId"));
                        row.missed.put(recipient.optString("userId"), missed == null ? 1 : missed + 1);
                    }
                }
                // The missed-call line of the call's type is the callee's, so that its card names the caller.
                if (type.equals("3")) {
                    String caller = call.optString("callerId"), callee = caller.equals(row.userA) ? row.userB : row.userA;
                    Message line = new Message(UUID.randomUUID().toString());
                    line.setMetaMessageType("meta_call_" + call.optString("type") + "_missed");
                    line.setAttachmentType("text");
                    line.setBody("Missed " + call.optString("type") + " call");
                    deliver(chatToSend(callee, null, caller), callee, line);
                }
            }
        }
    }

    /**
     * The viewer's call log, one entry per other user, latest call first:
     * {"response":[{id, isGroup, calls:[…], members:[{userId, isActive, newMissedCount, lastCall, user}]}]}.
     */
    public synchronized JSONObject getRecentCalls(String viewer, int limit, int skip) {
        List<CallRow> rows = new ArrayList<>();
        for (CallRow row : callRows.values()) {
            if ((row.userA.equals(viewer) || row.userB.equals(viewer)) && !callsOf(row, viewer).isEmpty()) rows.add(0, row);
        }
        Collections.sort(rows, (r1, r2) -> callsOf(r2, viewer).get(0).optString("createdAt")
                .compareTo(callsOf(r1, viewer).get(0).optString("createdAt")));
        Map<String, Object> paging = new HashMap<>();
        paging.put("limit", limit);
        paging.put("offset", skip);
        JSONArray response = new JSONArray();
        for (CallRow row : page(rows, paging)) {
            JSONArray members = new JSONArray();
            for (String userId : new String[]{row.userA, row.userB}) {
                String other = userId.equals(row.userA) ? row.userB : row.userA;
                List<JSONObject> calls = callsOf(row, userId);
                Integer missed = row.missed.get(userId);
                members.put(json("userId", userId, "isActive", !blocked(userId, other), "newMissedCount", missed == null ? 0 : missed,
                        "lastCall", calls.isEmpty() ? null : calls.get(0), "user", userJson(viewer, userId)));
            }
            response.put(json("id", row.id, "isGroup", false, "calls", new JSONArray(callsOf(row, viewer)), "members", members));
        }
        return json("response", response);
    }

    /**
     * Marks the user's missed calls of one entry (or of all, with a null id) as seen.
     */
    public synchronized void markCallsSeen(String userId, String rowId) {
        for (CallRow row : callRows.values()) {
            if (rowId == null || row.id.equals(rowId)) row.missed.remove(userId);
        }
    }

    /**
     * Removes the entry's calls so far from the user's log.
     */
    public synchronized void deleteRecentCall(String userId, String rowId) {
        CallRow row = callRows.get(rowId);
        if (row == null) throw new Refused("Call log not found");
        Set<String> hidden = new HashSet<>();
        for (JSONObject call : row.calls) {
            hidden.add(call.optString("id"));
        }
        row.hidden.put(userId, hidden);
        row.missed.remove(userId);
    }

    public synchronized int getMissedCallCount(String userId) {
        int count = 0;
        for (CallRow row : callRows.values()) {
            Integer missed = row.missed.get(userId);
            if (missed != null) count += missed;
        }
        return count;
    }

    private List<JSONObject> callsOf(CallRow row, String userId) {
        List<JSONObject> calls = new ArrayList<>();
        Set<String> hidden = row.hidden.get(userId);
        for (JSONObject call : row.calls) {
            if (hidden == null || !hidden.contains(call.optString("id"))) calls.add(call);
        }
        return calls;
    }

    private JSONObject userJson(String viewer, String userId) {
        try {
            return new JSONObject(gson.toJson(userFor(viewer, userId)));
        } catch (JSONException e) {
            throw new Refused(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- another person's device

    /**
     * What one other user does from their device, each returning at once what the server stored
     * (as that user sees it). Events reach the app as they would from the real server.
     */
    public class Device {

        private final String userId;

        private Device(String userId) {
            this.userId = userId;
        }

        /**
         * Any message type: the same MessageQuery the app builds (chat or user, id, body, type,
         * quote, mentions, location, gif/sticker URLs).
         */
        public Message sendMessage(MessageQuery query) {
            return ChatServer.this.sendMessage(userId, query, null, null);
        }

        /**
         * An image, video or audio message of a local file.
         */
        public Message sendFileMessage(String filePath, String thumbnailUrl, MessageQuery query) {
            return ChatServer.this.sendMessage(userId, query, filePath, thumbnailUrl);
        }

        /**
         * A text in the one-to-one chat with that user.
         */
        public Message sendText(String toUserId, String text) {
            return sendMessage(new MessageQuery.Builder().setUserId(toUserId).setMessageBody(text)
                    .setMessageAttachmentType("text").setMessageId(UUID.randomUUID().toString()).build());
        }

        public void markDelivered(String conversationId) {
            setStatus(userId, conversationId, null, 2);
        }

        public void markRead(String conversationId) {
            setStatus(userId, conversationId, null, 3);
        }

        public void setTyping(String conversationId, boolean isTyping) {
            ChatServer.this.setTyping(userId, conversationId, isTyping);
        }

        public void setOnline(boolean online) {
            ChatServer.this.setOnline(userId, online);
        }

        public void block(String otherUserId) {
            setBlocked(userId, otherUserId, true);
        }

        public void unblock(String otherUserId) {
            setBlocked(userId, otherUserId, false);
        }

        public void addFriend(String otherUserId) {
            setFriend(userId, otherUserId, true);
        }

        /**
         * Renames the user, as their profile settings do; lists and chats read the new name.
         */
        public void setDisplayName(String displayName) {
            synchronized (ChatServer.this) {
                stored(userId).setDisplayName(displayName);
            }
        }

        public void removeFriend(String otherUserId) {
            setFriend(userId, otherUserId, false);
        }

        public Conversation createGroup(String title, String... memberIds) {
            return ChatServer.this.createGroup(userId, title, Arrays.asList(memberIds));
        }

        public void addMembers(String conversationId, String... userIds) {
            ChatServer.this.addMembers(userId, conversationId, Arrays.asList(userIds));
        }

        public void leave(String conversationId) {
            ChatServer.this.leave(userId, conversationId);
        }

        public void makeAdmin(String conversationId, String memberId) {
            ChatServer.this.makeAdmin(userId, conversationId, memberId);
        }

        public void removeMember(String conversationId, String memberId) {
            ChatServer.this.removeMember(userId, conversationId, memberId);
        }

        public void subscribe(String topic) {
            ChatServer.this.subscribe(userId, topic);
        }

        public void publish(String topic, JSONObject data) {
            ChatServer.this.publish(userId, topic, data);
        }

        /**
         * The JSON texts this device got on the topic so far, oldest first.
         */
        public List<String> received(String topic) {
            synchronized (ChatServer.this) {
                return new ArrayList<>(ChatServer.this.received(userId, topic));
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Finds the chat a message goes to and checks that the sender may write in it.
     */
    private Conv chatToSend(String actor, String conversationId, String userId) {
        Conv conv;
        if (conversationId != null && !conversationId.isEmpty()) {
            conv = activeMemberOf(actor, conversationId);
        } else {
            stored(userId);
            conv = oneToOne(actor, userId);
            if (conv == null) {
                conv = new Conv();
                conv.id = UUID.randomUUID().toString();
                conv.updatedAt = now();
                conv.members.put(stored(actor).getId(), new Mem());
                conv.members.put(userId, new Mem());
                conversations.put(conv.id, conv);
            }
        }
        if (!conv.group) {
            String other = otherMember(conv, actor);
            if (blocked(actor, other) || blocked(other, actor)) throw new Refused("Blocked");
        }
        return conv;
    }

    /**
     * Stores a new message from the actor: sent ("success", status 1) to every active member,
     * unread for them, and heard by the members' devices as onMessageReceived.
     */
    private Message deliver(Conv conv, String actor, Message message) {
        String time = now();
        message.setConversationId(conv.id);
        message.setOwnerId(actor);
        message.setMessageOwnerModel(userFor(null, actor));
        message.setCreatedAt(time);
        message.setTempCreatedAt(time);
        HashMap<String, Integer> recipients = new HashMap<>();
        for (Map.Entry<String, Mem> member : conv.members.entrySet()) {
            if (member.getValue().active && !member.getKey().equals(actor)) recipients.put(member.getKey(), 1);
            if (member.getValue().active) member.getValue().deleted = false;
        }
        message.setMsgRecipients(recipients);
        message.setMessageStatus(1);
        message.setStatus("success");
        conv.messages.add(message);
        conv.updatedAt = time;
        if (conv.members.containsKey(host())) {
            final Message forHost = messageFor(host(), message);
            Norrerex.fireConversationEvent(h -> h.onMessageReceived(copy(forHost)));
        }
        return message;
    }

    private interface ConversationEvent {
        void on(NorrerexConversationEventHandler handler, Conversation conversation);
    }

    /**
     * Sends the event to the app when its user is a member, with the chat as that user sees it now.
     */
    private void conversationEvent(Conv conv, final ConversationEvent event) {
        if (!conv.members.containsKey(host())) return;
        final Conversation conversation = conversationFor(host(), conv);
        Norrerex.fireConversationEvent(h -> event.on(h, copy(conversation)));
    }

    /**
     * Presence change of another user, to the app when it is subscribed on that user.
     */
    private void userEvent(String userId) {
        String host = host();
        if (host == null || host.equals(userId) || !Norrerex.getInstance().isSubscribedOnUser(userId)) return;
        final User user = userFor(host, userId);
        Norrerex.fireUserEvent(h -> {
            if (user.isOnline()) h.onOnline(copy(user));
            else h.onOffline(copy(user));
        });
    }

    /**
     * A copy of the stored user with its flags relative to the viewer (none for a null viewer).
     * Users who chose not to appear online look offline.
     */
    private User userFor(String viewer, String userId) {
        User stored = users.get(userId);
        if (stored == null) return null;
        User user = copy(stored);
        user.setOnline(stored.isOnline() && stored.isVisibility());
        Long seen = lastSeenAt.get(userId);
        if (!user.isOnline() && seen != null) {
            user.setLastSeen(DateUtils.getRelativeTimeSpanString(seen, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString());
        }
        if (viewer != null && !viewer.equals(userId)) {
            user.setFriend(isFriend(viewer, userId));
            user.setBlockedBySender(blocked(viewer, userId));
            user.setBlockedByReceiver(blocked(userId, viewer));
        }
        return user;
    }

    /**
     * The chat as the viewer sees it: every member (left ones inactive), the viewer's unread
     * count, last message and mute state; a one-to-one chat takes the other user's name, picture
     * and block flags.
     */
    private Conversation conversationFor(String viewer, Conv conv) {
        Conversation conversation = new Conversation(conv.id);
        Mem me = conv.members.get(viewer);
        List<Message> visible = visible(conv, viewer);
        Message last = visible.isEmpty() ? null : messageFor(viewer, visible.get(visible.size() - 1));
        int unread = 0;
        for (Message message : visible) {
            Integer status = message.getMsgRecipients().get(viewer);
            if (status != null && status < 3) unread++;
        }
        Map<String, Member> members = new LinkedHashMap<>();
        for (Map.Entry<String, Mem> entry : conv.members.entrySet()) {
            Member member = new Member(userFor(viewer, entry.getKey()));
            member.setActive(entry.getValue().active);
            member.setAdmin(entry.getValue().admin);
            member.setMuted(entry.getValue().muted);
            member.setTyping(entry.getValue().typing);
            if (entry.getKey().equals(viewer)) member.setMessage(last);
            members.put(entry.getKey(), member);
        }
        conversation.setGroupChat(conv.group);
        conversation.setUpdatedAt(conv.updatedAt);
        conversation.setLastMessage(last);
        conversation.setNewMessageCount(unread);
        conversation.setMembersListMap(members);
        conversation.setChatMuted(me.muted);
        if (conv.group) {
            conversation.setTitle(conv.title);
            conversation.setProfileImage(conv.profileImage);
            // A group's own colour, opaque and dark enough for white initials, taken from its id.
            conversation.setProfileColor(0xFF000000 | (conv.id.hashCode() & 0x7F7F7F));
            conversation.setChatActive(me.active);
        } else {
            User other = members.get(otherMember(conv, viewer)).getUser();
            conversation.setTitle(other.getDisplayName());
            conversation.setProfileImage(other.getProfileImageUrl());
            conversation.setProfileColor(other.getProfileColor());
            conversation.setReceiverUserModel(other);
            conversation.setBlockedBySender(other.isBlockedBySender());
            conversation.setBlockedByReceiver(other.isBlockedByReceiver());
            conversation.setChatActive(!(other.isBlockedBySender() || other.isBlockedByReceiver()));
        }
        conversation.fetchTypingText();
        return conversation;
    }

    /**
     * A copy of a stored message; for a recipient its status is that recipient's own.
     */
    private Message messageFor(String viewer, Message stored) {
        Message message = copy(stored);
        Integer own = stored.getMsgRecipients().get(viewer);
        if (own != null) message.setMessageStatus(own);
        return message;
    }

    private List<User> userList(String viewer, List<String> ids, Map<String, Object> query) {
        String search = lower(query.get("searchQuery"));
        List<User> found = new ArrayList<>();
        for (String id : ids) {
            User user = userFor(viewer, id);
            if (Boolean.TRUE.equals(query.get("isOnline")) && !user.isOnline()) continue;
            if (Boolean.FALSE.equals(query.get("includeBlocked")) && (user.isBlockedBySender() || user.isBlockedByReceiver())) continue;
            if (search != null && !user.getDisplayName().toLowerCase(Locale.ROOT).contains(search)) continue;
            found.add(user);
        }
        // "updatedAt ASC|DESC" sorts by the last profile or presence change, otherwise by name.
        final String sorting = query.get("sorting") == null ? "" : (String) query.get("sorting");
        Collections.sort(found, (u1, u2) -> sorting.startsWith("updatedAt")
                ? (sorting.endsWith("DESC") ? -1 : 1) * userUpdatedAt.get(u1.getId()).compareTo(userUpdatedAt.get(u2.getId()))
                : u1.getDisplayName().compareToIgnoreCase(u2.getDisplayName()));
        return new ArrayList<>(page(found, query));
    }

    private boolean matches(String viewer, Conv conv, String search) {
        if (conv.group && conv.title.toLowerCase(Locale.ROOT).contains(search)) return true;
        for (String userId : conv.members.keySet()) {
            if (!userId.equals(viewer) && users.get(userId).getDisplayName().toLowerCase(Locale.ROOT).contains(search)) return true;
        }
        return false;
    }

    private static <T> List<T> page(List<T> list, Map<String, Object> query) {
        int offset = query.get("offset") == null ? 0 : (Integer) query.get("offset");
        int limit = query.get("limit") == null ? Integer.MAX_VALUE : (Integer) query.get("limit");
        int from = Math.min(offset, list.size());
        return list.subList(from, (int) Math.min(list.size(), (long) from + limit));
    }

    private List<Message> visible(Conv conv, String viewer) {
        List<Message> visible = new ArrayList<>();
        Mem me = conv.members.get(viewer);
        for (Message message : conv.messages) {
            if (!me.hidden.contains(message.getId())) visible.add(message);
        }
        return visible;
    }

    private Conv oneToOne(String userA, String userB) {
        for (Conv conv : conversations.values()) {
            if (!conv.group && conv.members.containsKey(userA) && conv.members.containsKey(userB)) return conv;
        }
        return null;
    }

    private static String otherMember(Conv conv, String userId) {
        for (String id : conv.members.keySet()) {
            if (!id.equals(userId)) return id;
        }
        return userId;
    }

    private Conv memberOf(String userId, String conversationId) {
        Conv conv = conversations.get(conversationId);
        if (conv == null || !conv.members.containsKey(userId)) throw new Refused("Conversation not found");
        return conv;
    }

    private Conv activeMemberOf(String userId, String conversationId) {
        Conv conv = memberOf(userId, conversationId);
        if (!conv.members.get(userId).active) throw new Refused("Not a member of this conversation");
        return conv;
    }

    private Conv adminOf(String userId, String conversationId) {
        Conv conv = activeMemberOf(userId, conversationId);
        if (!conv.group || !conv.members.get(userId).admin) throw new Refused("Only a group admin can do this");
        return conv;
    }

    private Conv chatOf(String userId, String messageId) {
        for (Conv conv : conversations.values()) {
            if (conv.members.containsKey(userId) && find(conv, messageId) != null) return conv;
        }
        throw new Refused("Message not found: " + messageId);
    }

    private Message findVisible(String userId, String messageId) {
        for (Conv conv : conversations.values()) {
            Message message = find(conv, messageId);
            if (message != null && conv.members.containsKey(userId) && !conv.members.get(userId).hidden.contains(messageId)) return message;
        }
        return null;
    }

    private static Message find(Conv conv, String messageId) {
        for (Message message : conv.messages) {
            if (message.getId().equals(messageId)) return message;
        }
        return null;
    }

    private static void clearQuote(Message message) {
        message.setParentMsgId(null);
        message.setQuotedMessage(false);
        message.setQuotedMessageBody(null);
        message.setQuotedMessageOwner(null);
        message.setQuotedMessageImage(null);
        message.setQuotedMessageAttachmentType(null);
    }

    private User stored(String userId) {
        User user = userId == null ? null : users.get(userId);
        if (user == null) throw new Refused("User not found: " + userId);
        return user;
    }

    private boolean isFriend(String userA, String userB) {
        return friendships.contains(pair(userA, userB));
    }

    private boolean blocked(String blocker, String blockedUser) {
        return blocks.contains(blocker + ">" + blockedUser);
    }

    private static String pair(String userA, String userB) {
        return userA.compareTo(userB) < 0 ? userA + " " + userB : userB + " " + userA;
    }

    private static String lower(Object text) {
        return text == null || ((String) text).isEmpty() ? null : ((String) text).toLowerCase(Locale.ROOT);
    }

    /**
     * The signed-in user of the app, whose device gets the events.
     */
    private static String host() {
        return Norrerex.getInstance().getCurrentUserId();
    }

    /**
     * A deep copy, so that nobody holds the server's own objects.
     */
    @SuppressWarnings("unchecked")
    private <T> T copy(T model) {
        return model == null ? null : (T) gson.fromJson(gson.toJson(model), model.getClass());
    }

    /**
     * Now as an ISO-8601 UTC time, a millisecond later than the last one handed out, so that the
     * order of events is the order of their times.
     */
    private String now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(lastTime));
    }

    /**
     * Keeps the server's own copy of a local file in the file server's folder and answers its web
     * address there; URLs are kept as they are.
     */
    private String upload(String pathOrUrl, String name) {
        if (pathOrUrl == null || pathOrUrl.contains("://")) return pathOrUrl;
        File source = new File(pathOrUrl);
        String fileName = source.getName();
        File target = new File(FileServer.FOLDER, name + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ""));
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new Refused("Upload failed: " + e.getMessage());
        }
        return FileServer.url(target);
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(object, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new Refused(e.getMessage());
        }
    }
}
