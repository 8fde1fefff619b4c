package com.norrerex.uisdk;

/**
 * Unsent draft of one chat, kept per chat id in RecentConversationListFragment.mDraftMap while the app
 * runs. No screen reads or writes drafts yet, so it holds nothing.
 */
public class DraftObject {
}
