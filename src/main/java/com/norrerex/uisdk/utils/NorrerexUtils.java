/*
 * Process-wide singleton holding the UI layer's shared state: a disk-backed CacheManager, one
 * registered listener per event type, and an app-active flag. The listener methods store a
 * callback and forward events to it when one is set. clearLastCache rebuilds the per-user cache:
 * it clears the disk cache and starts four asynchronous API fetches, whose callbacks each store a
 * result under a key ending in the current user id. It also records today's date so getDateDiff
 * can later tell how many days old the cache is. Norrerex must be set up before getInstance first
 * runs, since the field initialiser and constructor read its instance and context.
 */
package com.norrerex.uisdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Message;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.api.NorrerexApi;
import com.norrerex.apisdk.network.api.NorrerexApiClient;
import com.norrerex.apisdk.network.response.NorrerexError;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.response.ListConversationResponse;
import com.norrerex.apisdk.network.response.ListUserResponse;
import com.norrerex.apisdk.network.services.query.ConversationQuery;
import com.norrerex.apisdk.network.services.query.MessageQuery;
import com.norrerex.apisdk.network.services.query.UserQuery;
import com.norrerex.apisdk.utils.NorrerexPreferences;
import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.uisdk.NorrerexMainActivity;
import com.norrerex.uisdk.cache.CacheManager;
import com.norrerex.uisdk.cache.DiskCache;
import com.norrerex.uisdk.interfaces.OnConversationClickListener;
import com.norrerex.uisdk.interfaces.OnFileDownloadListener;
import com.norrerex.uisdk.interfaces.OnPushNotificationClearListener;
import com.norrerex.uisdk.interfaces.OnUserProfileListener;
import com.norrerex.uisdk.search.SearchContactsActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NorrerexUtils {

    private NorrerexApi norrerexApi;
    private Norrerex norrerex = Norrerex.getInstance();
    /**
     * Static, set by prepareDefaultCache and shared by every caller; it stays null until a
     * DiskCache is built successfully.
     */
    private static CacheManager cacheManager;
    private static NorrerexUtils sInstance;
    private OnPushNotificationClearListener onPushNotificationClearListener;
    private OnUserProfileListener onUserProfileListener;
    private OnConversationClickListener onConversationClickListener;
    private OnFileDownloadListener onFileDownloadListener;
    private boolean isAppActive;
    /**
     * Default cache size: 50 × 1024 × 1024 = 52,428,800 bytes, used when prepareDefaultCache
     * receives 0.
     */
    private final static int CACHE_SIZE = 50 * 1024 * 1024;

    /**
     * Private, so the instance comes only from getInstance; it builds the API client from the
     * Norrerex context.
     */
    private NorrerexUtils() {
        norrerexApi = new NorrerexApiClient(norrerex.getContext());
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static NorrerexUtils getInstance() {
        if (sInstance == null) {
            sInstance = new NorrerexUtils();
        }
        return sInstance;
    }

    /**
     * Cache manager setup function with library context.
     */
    public void prepareDefaultCache(int size) {
        // Only 0 selects the default size; any other value, negatives included, is passed to
        // DiskCache as given.
        if (size == 0) {
            size = CACHE_SIZE;
        }
        String cacheLocation = norrerex.getContext().getCacheDir().getPath();
        File cacheDir = new File(cacheLocation + File.separator);

        try {
            cacheManager = CacheManager.getInstance(new DiskCache(cacheDir, 1, size));
            cacheManager.setDebug(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public CacheManager getCacheManagerInstance() {
        // Builds the default cache on first use; if that build fails, this still returns null.
        if (cacheManager == null) {
            prepareDefaultCache(0);
        }

        return cacheManager;
    }

    /**
     * Each setter replaces the previous listener; passing null unregisters it, and the matching
     * forwarding method then does nothing.
     */
    public void setPushNotificationClearListener(OnPushNotificationClearListener pushNotificationClearListener) {
        onPushNotificationClearListener = pushNotificationClearListener;
    }

    public void pushNotificationsClicked() {
        if (onPushNotificationClearListener != null)
            onPushNotificationClearListener.clearPushNotifications();
    }

    public void setOnUserProfileListener(OnUserProfileListener userProfileListener) {
        onUserProfileListener = userProfileListener;
    }

    public void onRedirectToUserProfile(String userId) {
        if (onUserProfileListener != null)
            onUserProfileListener.redirectToUser(userId);
    }

    public void setOnConversationClickListener(OnConversationClickListener conversationClickListener) {
        onConversationClickListener = conversationClickListener;
    }

    public void onConversationClicked(String conversationId) {
        if (onConversationClickListener != null)
            onConversationClickListener.onConversationOpen(conversationId);
    }

    public void setOnFileDownloadListener(OnFileDownloadListener fileDownloadListener) {
        onFileDownloadListener = fileDownloadListener;
    }

    public void onFileDownloaded(int fileType, String fileDownloaded) {
        if (onFileDownloadListener != null)
            onFileDownloadListener.onFileDownload(fileType, fileDownloaded);
    }

    /**
     * Clears the disk cache when one exists; errors are printed and not rethrown.
     */
    public void clearCache() {
        try {
            if (cacheManager != null)
                cacheManager.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites push data whose flags arrived as text. When isGroup holds a String, isGroup and
     * isSingleChat become booleans that are true only for the exact text "true", so "TRUE" gives
     * false. When isGroup is absent or already not a String, the bundle is returned unchanged. The
     * same bundle object is modified and returned.
     */
    public Bundle getPushNotificationData(Bundle bundle) {
        if (bundle != null) {
            if (bundle.get("isGroup") instanceof String) {
                Logcat.d(NorrerexUtils.class, "Inside stringify data");
                // containsKey runs first so equals is never called on a missing value; an absent
                // isSingleChat gives false.
                boolean isGroup = bundle.containsKey("isGroup") && bundle.get("isGroup").equals("true");
                boolean isSingleChat = bundle.containsKey("isSingleChat") && bundle.get("isSingleChat").equals("true");
                bundle.putString("chatId", bundle.getString("chatId"));
                bundle.putString("chat_room_title", bundle.getString("chat_room_title"));
                bundle.putBoolean("isGroup", isGroup);
                bundle.putBoolean("isSingleChat", isSingleChat);
            }
        }
        return bundle;
    }

    /**
     * Sets the JVM-wide default locale, then applies the locale to the Norrerex context's
     * Configuration, using setLocale from API 17 and the locale field before that.
     */
    public void updateAppLocale(Locale locale) {
        Locale.setDefault(locale);
        Context context = norrerex.getContext();
        Configuration config = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        // Applies to the resources of the Norrerex context, in addition to the process-wide
        // default set above.
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns whole days between the stored cache date and today, or -1 when no date is stored or
     * parsing fails. Both values are dd/MM/yyyy strings parsed in the default time zone, so each
     * is a midnight; a gap of 259,200,000 ms divided by 86,400,000 gives 3.
     */
    public long getDateDiff() {
        long diffDays = -1;

        try {
            if (NorrerexUIPreferencesUtils.getNorrerexCacheDate(norrerex.getContext()) != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                // Today is formatted and re-parsed so that it is truncated to midnight the same
                // way as the stored date.
                String currentDate = dateFormat.format(new Date());
                String previousDate = NorrerexUIPreferencesUtils.getNorrerexCacheDate(norrerex.getContext());
                Date currentDay = dateFormat.parse(currentDate);
                Date previousDay = dateFormat.parse(previousDate);
                long diff = currentDay.getTime() - previousDay.getTime();

                // Rounded: a daylight-saving change between the two midnights moves them an hour.
                diffDays = Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return diffDays;
    }

    /**
     * Runs only with a logged-in user. The four create calls return at once and their results are
     * cached later, after clearCache has emptied the cache, so readers can briefly find nothing.
     * The date is written after the cache preferences are cleared, so that clearing does not
     * remove it.
     */
    public void clearLastCache() {
        if (norrerex.getCurrentUserId() != null && !norrerex.getCurrentUserId().isEmpty()) {
            clearCache();

            createLoggedInUserCache();
            createRecentChatCache();
            createContactCache();
            createGroupCache();

            NorrerexUIPreferencesUtils.clearNorrerexCachePreferences(norrerex.getContext());

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            String currentDate = dateFormat.format(new Date());

            NorrerexUIPreferencesUtils.setNorrerexCacheDate(norrerex.getContext(), currentDate);
        }
    }

    /**
     * Fetches the current user; on success it saves the profile image URL in preferences and
     * caches the User under "logged_in_user_cache" plus the returned user's id. An error response
     * writes nothing.
     */
    private void createLoggedInUserCache() {
        norrerexApi.getUser(norrerex.getCurrentUserId(), new CompletionHandler<User>() {
            @Override
            public void onComplete(User user, NorrerexError norrerexError) {
                if (user != null) {
                    NorrerexPreferences.setCurrentUserProfileImage(norrerex.getContext(), user.getProfileImageUrl());
                    getCacheManagerInstance().putAsync("logged_in_user_cache" + user.getId(), user, User.class, null);
                }
            }
        });
    }

    /**
     * Caches up to 30 non-deleted conversations, with their member lists, wrapped in one
     * Conversation object; an empty or failed response writes nothing, so the key stays absent
     * after clearCache.
     */
    private void createRecentChatCache() {
        ConversationQuery conversationQuery = new ConversationQuery.Builder().includeDeletedConversations(false).setInclude("membersList").setLimit(30).setOffset(0).build();
        norrerexApi.getConversationsList(conversationQuery, new CompletionHandler<ListConversationResponse>() {
            @Override
            public void onComplete(ListConversationResponse listConversationResponse, NorrerexError norrerexError) {
                if (listConversationResponse != null && listConversationResponse.getConversation() != null && !listConversationResponse.getConversation().isEmpty()) {
                    Conversation conversation = new Conversation(listConversationResponse.getConversation());
                    // The key reads the current user id when the callback runs, not when the
                    // request was sent.
                    getCacheManagerInstance().putAsync("recent_chat_cache" + norrerex.getCurrentUserId(), conversation, Conversation.class, null);
                }
            }
        });
    }

    /**
     * Caches up to 50 friends, blocked ones included, wrapped in one User object under
     * "contacts_cache" plus the current user id; an empty or failed response writes nothing.
     */
    private void createContactCache() {
        UserQuery userQuery = new UserQuery.Builder().setLimit(50).includeBlocked(true).setOffset(0).build();
        norrerexApi.getFriendsList(userQuery, new CompletionHandler<ListUserResponse>() {
            @Override
            public void onComplete(ListUserResponse listUserResponse, NorrerexError norrerexError) {
                if (listUserResponse != null && listUserResponse.getUsers() != null && !listUserResponse.getUsers().isEmpty()) {
                    User user = new User(listUserResponse.getUsers());
                    getCacheManagerInstance().putAsync("contacts_cache" + norrerex.getCurrentUserId(), user, User.class, null);
                }
            }
        });
    }

    /**
     * Caches up to 30 active group conversations under "group_chat_cache" plus the current user
     * id, in the same way as the recent chats.
     */
    private void createGroupCache() {
        ConversationQuery conversationQuery = new ConversationQuery.Builder().isGroup(true).includeActiveConversations(true).setInclude("membersList").setLimit(30).setOffset(0).build();
        norrerexApi.getConversationsList(conversationQuery, new CompletionHandler<ListConversationResponse>() {
            @Override
            public void onComplete(ListConversationResponse listConversationResponse, NorrerexError norrerexError) {
                if (listConversationResponse != null && listConversationResponse.getConversation() != null && !listConversationResponse.getConversation().isEmpty()) {
                    Conversation conversation = new Conversation(listConversationResponse.getConversation());
                    getCacheManagerInstance().putAsync("group_chat_cache" + norrerex.getCurrentUserId(), conversation, Conversation.class, null);
                }
            }
        });
    }

    /**
     * Sends text to userId under a fresh random UUID as message id. The body is HTML-encoded, so
     * "a<b" becomes "a&lt;b", and an empty or null message leaves the body unset. Without a
     * logged-in user nothing is sent and the handler is never called.
     */
    public void sendMessageToUser(String userId, String message, final CompletionHandler<Message> completionHandler) {
        if (norrerex.getCurrentUserId() != null && !norrerex.getCurrentUserId().isEmpty()) {
            final MessageQuery.Builder messageQuery = new MessageQuery.Builder();

            if (message != null && !message.isEmpty()) {
                messageQuery.setMessageBody(TextUtils.htmlEncode(message));
            }
            messageQuery.setMessageAttachmentType("text");
            messageQuery.setMessageId(UUID.randomUUID().toString());
            messageQuery.setUserId(userId);

            norrerexApi.sendMessage(null, messageQuery.build(), new CompletionHandler<Message>() {
                @Override
                public void onComplete(Message message, NorrerexError norrerexError) {
                    // The handler runs only for a message whose status is "success" or when an
                    // error is present; a null message with no error, or any other status without
                    // an error, gives no callback.
                    if (message != null && message.getStatus() != null && message.getStatus().equals("success")) {
                        completionHandler.onComplete(message, norrerexError);
                    } else if (norrerexError != null) {
                        completionHandler.onComplete(message, norrerexError);
                    }
                }
            });
        }
    }

    /**
     * Opens the contact search in share mode carrying the message text; it does nothing without a
     * logged-in user or with an empty message. No new-task flag is added, so the context should be
     * an Activity.
     */
    public void shareInMessenger(Context context, String message) {
        if (norrerex.getCurrentUserId() != null && !norrerex.getCurrentUserId().isEmpty() && message != null && !message.isEmpty()) {
            Intent intent = new Intent(context, SearchContactsActivity.class);
            intent.putExtra("is_share_option", true);
            intent.putExtra("message_body", message);
            context.startActivity(intent);
        }
    }

    public void enableFirstTimeAppLaunch() {
        NorrerexUIPreferencesUtils.setNorrerexFirstTimeAppLaunched(norrerex.getContext(), true);
    }

    public void appClosed(Context context) {
        // Only resets the static messenger-active flag on NorrerexMainActivity.
        NorrerexMainActivity.IS_MESSENGER_ACTIVE = false;
    }

    /**
     * Flag set by the host app; isAppActive returns the last value set, and false before any call.
     */
    public void setAppActiveStatus(boolean isAppActive) {
        this.isAppActive = isAppActive;
    }

    public boolean isAppActive() {
        return isAppActive;
    }
}
