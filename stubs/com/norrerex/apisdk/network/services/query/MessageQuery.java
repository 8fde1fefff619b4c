// Stands in for the core SDK's MessageQuery (com.norrerex.apisdk.network.services.query.MessageQuery),
// written from how this project calls it.
package com.norrerex.apisdk.network.services.query;

import com.norrerex.apisdk.model.Location;
import com.norrerex.apisdk.model.Message;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of a message to send. Keys of getMessageQueryParams(): "id" (the client's message
 * id), "chatId" (conversation id), "userId" (the other user when no one-to-one chat exists yet),
 * "body" (HTML-encoded text, "%s" per mention), "taggedMembers" (JSONArray of
 * {userId, wordCount, order}), "quoteMessage" (the quoted Message), "location" (Location),
 * "gifUrl", "gifStillUrl", "gifDownsampledUrl", "attachmentType".
 */
public class MessageQuery {

    private final Map<String, Object> params;

    private MessageQuery(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getMessageQueryParams() {
        return params;
    }

    public static class Builder {

        private final Map<String, Object> params = new HashMap<>();

        public Builder setConversationId(String conversationId) {
            params.put("chatId", conversationId);
            return this;
        }

        public Builder setUserId(String userId) {
            params.put("userId", userId);
            return this;
        }

        public Builder setMessageBody(String body) {
            params.put("body", body);
            return this;
        }

        public Builder setMessageId(String messageId) {
            params.put("id", messageId);
            return this;
        }

        public Builder setTaggedMemberArray(JSONArray taggedMembers) {
            params.put("taggedMembers", taggedMembers);
            return this;
        }

        public Builder setQuoteMessage(Message quoteMessage) {
            params.put("quoteMessage", quoteMessage);
            return this;
        }

        public Builder setLocation(Location location) {
            params.put("location", location);
            return this;
        }

        public Builder setGifSticker(String gifUrl, String stillUrl, String downsampledUrl) {
            params.put("gifUrl", gifUrl);
            params.put("gifStillUrl", stillUrl);
            params.put("gifDownsampledUrl", downsampledUrl);
            return this;
        }

        public Builder setMessageAttachmentType(String attachmentType) {
            params.put("attachmentType", attachmentType);
            return this;
        }

        public MessageQuery build() {
            return new MessageQuery(new HashMap<>(params));
        }
    }
}
