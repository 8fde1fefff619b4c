// Stands in for the core SDK's ListConversationResponse (com.norrerex.apisdk.network.response.ListConversationResponse), written from how
// this project calls it.
package com.norrerex.apisdk.network.response;

import com.norrerex.apisdk.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of conversations. The list is never null and may be changed by the caller.
 */
public class ListConversationResponse implements GenericResponse {

    private List<Conversation> conversation;

    public ListConversationResponse(List<Conversation> conversation) {
        this.conversation = conversation != null ? conversation : new ArrayList<Conversation>();
    }

    public List<Conversation> getConversation() {
        return conversation;
    }
}
