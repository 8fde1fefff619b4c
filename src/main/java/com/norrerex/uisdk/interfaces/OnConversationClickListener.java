package com.norrerex.uisdk.interfaces;

/**
 * Host-app hook told the id of a conversation that was opened.
 */
public interface OnConversationClickListener {
    void onConversationOpen(String conversationId);
}
