/*
 * View contract for a group-chat screen. It supplies a Context and its current item list. It
 * receives conversation lists for first and paged loads, single updates, removals, per-position
 * refreshes, and error or end-of-results signals.
 */
package com.norrerex.uisdk.groups.view;

import android.content.Context;

import com.norrerex.apisdk.model.Conversation;

import java.util.List;

public interface GroupChatView {

    Context getContext();

    void showNoChatExistError();

    void showGroupChat(List<Conversation> conversationList);

    void showLoadMoreChat(List<Conversation> conversationList);

    void onConnectionComplete();

    void updateChatList();

    void removeChat(Conversation conversation);

    void onErrorInChatResponse(String error);

    void noMoreResultsFound();

    void onSingleChatLoad(Conversation conversation);

    List<Object> getConversationList();

    void onErrorInLoadMore(String error);

    void updateModelInList(Conversation conversation);

    void notifyAdapter(int position, Conversation conversation);
}
