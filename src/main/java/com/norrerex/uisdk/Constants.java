package com.norrerex.uisdk;

import java.util.Arrays;
import java.util.List;

/**
 * Option-key lists for the option menus. OptionMenuUtils and GutterMenuUtils map each key to its
 * label, and AlertDialogWithAction / GutterMenuUtils to its action; the list order is the order
 * shown.
 */
public class Constants {

    /**
     * Own-avatar popup on the main screen; both keys open a screen in GutterMenuUtils.
     */
    public static final List<String> USER_OPTION_MENUS = Arrays.asList("setting", "blocked_users");

    /**
     * Long-press on a call log row; any option deletes the row after a confirm dialog.
     */
    public static final List<String> RECENT_CALL_OPTIONS = Arrays.asList("delete_call_log");

    /**
     * Tap on a blocked user; shown through the User overload, whose label carries the name.
     */
    public static final List<String> UNBLOCK_MEMBER = Arrays.asList("unblock_user");

    // Recent chat long-press lists, chosen by RecentConversationListFragment.showOptionsOnChat.
    // A group the user is still in can be left, but not deleted; an inactive group (or a chat
    // with a deleted user) can only be cleared or deleted.
    public static final List<String> GROUP_CHAT_WITH_MUTE_OPTIONS = Arrays.asList("clear_chat", "left_group", "mute");
    public static final List<String> GROUP_CHAT_WITH_UNMUTE_OPTIONS = Arrays.asList("clear_chat", "left_group", "unmute");
    public static final List<String> GROUP_CHAT_OPTIONS = Arrays.asList("clear_chat", "delete_chat");
    public static final List<String> ONE_TO_ONE_CHAT_WITH_MUTE = Arrays.asList("clear_chat", "delete_chat", "block", "mute");
    public static final List<String> ONE_TO_ONE_CHAT_WITH_UNMUTE = Arrays.asList("clear_chat", "delete_chat", "block", "unmute");
    // Blocked by the current user: unblock instead of block.
    public static final List<String> ONE_TO_ONE_CHAT_BLOCKED_WITH_MUTE = Arrays.asList("clear_chat", "delete_chat", "unblock", "mute");
    public static final List<String> ONE_TO_ONE_CHAT_BLOCKED_WITH_UNMUTE = Arrays.asList("clear_chat", "delete_chat", "unblock", "unmute");
}
