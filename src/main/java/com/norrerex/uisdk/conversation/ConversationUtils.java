/*
 * Builds the Intents that open ConversationActivity from several starting points: a push Bundle, a
 * User, a Conversation or a search result. Each launcher copies what it has into fixed extra keys
 * (chatId, isGroup, sender, destination, profile_color and model objects) for the conversation
 * screen to read. The Bundle and User launchers return without starting anything when there is no
 * current user id, while the Conversation and search-result launchers start the screen regardless.
 * The remaining helpers return another screen's intent or fragment, or read static flags held on
 * ConversationActivity.
 */
package com.norrerex.uisdk.conversation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.User;
import com.norrerex.uisdk.groups.NewGroupActivity;
import com.norrerex.uisdk.recentchats.RecentConversationListFragment;
import com.norrerex.uisdk.search.model.SearchList;

public class ConversationUtils {

    /**
     * Reads chatId, isGroup and chat_room_title from the bundle; an absent string key gives null
     * and an absent isGroup gives false, which opens the screen as a one-to-one chat.
     */
    public static void startConversationActivityWithBundle(Context context, Bundle bundle) {
        String currentUserId = Norrerex.getInstance().getCurrentUserId();
        // Without a current user id there is no sender to put in the intent, so nothing is
        // launched.
        if(currentUserId == null ||  currentUserId.isEmpty()) {
            return;
        }

        Intent conversationIntent = new Intent(context, ConversationActivity.class);

        conversationIntent.putExtra("chatId", bundle.getString("chatId"));
        conversationIntent.putExtra("isGroup", bundle.getBoolean("isGroup"));
        conversationIntent.putExtra("chat_room_title", bundle.getString("chat_room_title"));
        conversationIntent.putExtra("sender", currentUserId);
        // Only this launcher sets the redirected-from-push flag, and always to true.
        conversationIntent.putExtra("is_redirected_from_push_notification", true);
        context.startActivity(conversationIntent);
    }

    /**
     * Same as the plain User overload below except that the send-message-option flag is true.
     */
    public static void openOneToOneConversation(Context context, User userModel) {
        startConversationActivity(context, true, 0, null, userModel);
    }

    /**
     * Plain launch: flag false and request code 0, so no result is awaited.
     */
    public static void startConversationActivity(Context context, User userModel) {
        startConversationActivity(context, false, 0, null, userModel);
    }

    public static void startConversationActivity(Context context,
                                                 boolean isLoadedFromSendMessageOption,
                                                 User userModel) {
        startConversationActivity(context, isLoadedFromSendMessageOption, 0, null, userModel);
    }

    public static void startConversationActivity(Context context,
                                                 boolean isLoadedFromSendMessageOption,
                                                 int requestCode, User userModel) {
        startConversationActivity(context, isLoadedFromSendMessageOption, requestCode, null, userModel);
    }

    /**
     * All User-based overloads end here.
     */
    public static void startConversationActivity(Context context,
                                                 boolean isLoadedFromSendMessageOption,
                                                 int requestCode, Fragment fragment, User userModel) {
        String currentUserId = Norrerex.getInstance().getCurrentUserId();

        if(currentUserId == null ||  currentUserId.isEmpty()) {
            return;
        }

        Intent conversationIntent = new Intent(context, ConversationActivity.class);

        conversationIntent.putExtra("sender", currentUserId);
        conversationIntent.putExtra("isGroup", false);
        conversationIntent.putExtra("user_model", userModel);
        // userModel must be non-null, since it is dereferenced for the color and destination
        // extras.
        conversationIntent.putExtra("profile_color", userModel.getProfileColor());
        conversationIntent.putExtra("destination", userModel.getId());
        conversationIntent.putExtra("is_loaded_from_send_message_option", isLoadedFromSendMessageOption);

        // A request code of 0 means no result is wanted, so any Context works; every overload
        // without a request-code parameter passes 0 and takes this branch.
        if(requestCode == 0) {
            context.startActivity(conversationIntent);
        } else {
            // With a non-zero code the result goes to the fragment when one is given; otherwise
            // context must be an Activity or the cast throws ClassCastException.
            if(fragment != null) {
                fragment.startActivityForResult(conversationIntent, requestCode);
            } else {
                ((Activity) context).startActivityForResult(conversationIntent, requestCode);
            }
        }
    }

    /**
     * No current-user check here, so the sender extra may be null.
     */
    public static void startConversationActivity(Context context, Conversation conversationModel) {

        String conversationId = conversationModel.getConversationId();

        Intent conversationIntent = new Intent(context, ConversationActivity.class);

        conversationIntent.putExtra("conversation_model", conversationModel);
        conversationIntent.putExtra("chatId", conversationId);
        conversationIntent.putExtra("isGroup", conversationModel.isGroupChat());
        conversationIntent.putExtra("sender", Norrerex.getInstance().getCurrentUserId());
        // Group chats and conversations without a receiver get no destination extra.
        if(!conversationModel.isGroupChat() && conversationModel.getReceiverUserModel() != null) {
            conversationIntent.putExtra("destination", conversationModel.getReceiverUserModel().getId());
        }
        conversationIntent.putExtra("profile_color", conversationModel.getProfileColor());

        context.startActivity(conversationIntent);
    }

    public static void startConversationActivity(Context context, SearchList searchList) {
        Intent conversationIntent = new Intent(context, ConversationActivity.class);

        conversationIntent.putExtra("chatId", searchList.getConversationId());
        conversationIntent.putExtra("user_model", searchList.getUser());
        conversationIntent.putExtra("conversation_model", searchList.getConversation());
        // Chat type 1 is a group chat
        conversationIntent.putExtra("isGroup", (searchList.getTypeOfChat() == 1) );
        conversationIntent.putExtra("sender", Norrerex.getInstance().getCurrentUserId());
        // Destination is taken from the result's user id whatever the chat type, and isGroup alone
        // tells the screen which applies.
        conversationIntent.putExtra("destination", searchList.getUserId());
        conversationIntent.putExtra("profile_color", searchList.getProfileColor());
        context.startActivity(conversationIntent);
    }

    /**
     * Returns the intent without starting it, leaving the caller to choose how to launch.
     */
    public static Intent getNewConversationScreenIntent(Context context) {
        return new Intent(context, NewGroupActivity.class);
    }

    public static Fragment getRecentConversationFragment(Bundle bundle) {
        return RecentConversationListFragment.newInstance(bundle);
    }

    /**
     * These read static fields of ConversationActivity, so they reflect whatever was last written
     * to them, not the state of a particular instance.
     */
    public static boolean isConversationMultiSelect() {
        return ConversationActivity.isMultiSelect;
    }

    public static boolean isConversationVisible() {
        return ConversationActivity.IS_VISIBLE;
    }

    public static boolean isConversationCacheDataShowing() {
        return ConversationActivity.IS_CACHE_DATA_SHOWING;
    }
}
