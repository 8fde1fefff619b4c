package com.norrerex.uisdk.groups.view;

import android.content.Context;

import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.User;

import java.util.List;

/**
 * View contract for group details, covering the member list, admin state, group view visibility
 * and per-member row refreshes.
 */
public interface GroupDetailsView {

    Context getContext();

    void setGroupMemberList(Conversation conversation);

    void setIsAdmin(boolean admin);

    Conversation getConversation();

    List<Object> getGroupMembersList();

    void notifyAdapter(int position, User user);

    void setGroupViewsVisible(boolean visible);

    void incrementAdminCount();
}
