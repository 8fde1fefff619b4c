// Stands in for the core SDK's ConversationQuery (com.norrerex.apisdk.network.services.query.ConversationQuery),
// written from how this project calls it.
package com.norrerex.apisdk.network.services.query;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of a conversation or message-page request. Keys of getConversationQueryParams():
 * "attachmentType" (comma-separated message types), "limit", "offset" (items skipped), "include"
 * ("membersList" fills the members), "includeDeletedConversations", "isGroup" (groups only),
 * "includeActiveConversations" (only those the current user is still in), "searchQuery".
 */
public class ConversationQuery {

    private final Map<String, Object> params;

    private ConversationQuery(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getConversationQueryParams() {
        return params;
    }

    public static class Builder {

        private final Map<String, Object> params = new HashMap<>();

        public Builder setMessageAttachmentType(String attachmentTypes) {
            params.put("attachmentType", attachmentTypes);
            return this;
        }

        public Builder setLimit(int limit) {
            params.put("limit", limit);
            return this;
        }

        public Builder setOffset(int offset) {
            params.put("offset", offset);
            return this;
        }

        public Builder setInclude(String include) {
            params.put("include", include);
            return this;
        }

        public Builder includeDeletedConversations(boolean include) {
            params.put("includeDeletedConversations", include);
            return this;
        }

        public Builder isGroup(boolean isGroup) {
            params.put("isGroup", isGroup);
            return this;
        }

        public Builder includeActiveConversations(boolean include) {
            params.put("includeActiveConversations", include);
            return this;
        }

        public Builder setSearchQuery(String searchQuery) {
            params.put("searchQuery", searchQuery);
            return this;
        }

        public ConversationQuery build() {
            return new ConversationQuery(new HashMap<>(params));
        }
    }
}
