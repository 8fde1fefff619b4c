// Stands in for the core SDK's ListMessageResponse (com.norrerex.apisdk.network.response.ListMessageResponse), written from how
// this project calls it.
package com.norrerex.apisdk.network.response;

import com.norrerex.apisdk.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of messages, newest first. The list is never null and may be changed by the caller.
 */
public class ListMessageResponse implements GenericResponse {

    private List<Message> messages;

    public ListMessageResponse(List<Message> messages) {
        this.messages = messages != null ? messages : new ArrayList<Message>();
    }

    public List<Message> getMessages() {
        return messages;
    }
}
