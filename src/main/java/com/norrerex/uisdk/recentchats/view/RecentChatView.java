package com.norrerex.uisdk.recentchats.view;

import android.content.Context;

import com.norrerex.apisdk.model.Conversation;

import java.util.List;

/**
 * View contract for the recent chat list (one-to-one chats and groups together); loaded pages,
 * load-more results, errors and single-item updates all arrive through these callbacks.
 */
public interface RecentChatView {

    Context getContext();

    void showNoChatExistError();

    void showRecentChat(List<Conversation> conversationList);

    void showLoadMoreChat(List<Conversation> conversationList);

    void onConnectionComplete();

    void updateChatList();

    void removeChat(Conversation conversation);

    void onErrorInChatResponse(String error);

    void noMoreResultsFound();

    void onSingleChatLoad(Conversation conversation);

    /**
     * The live list shown by the view: Conversation rows plus, at the tail, at most one String
     * marker row.
     */
    List<Object> getConversationList();

    void onErrorInLoadMore(String error);

    void updateModelInList(Conversation conversation);

    void notifyAdapter(int position, Conversation conversation);
}
