// Stands in for the core SDK's UserQuery (com.norrerex.apisdk.network.services.query.UserQuery),
// written from how this project calls it.
package com.norrerex.apisdk.network.services.query;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of a user-list request or of a settings update. Keys of getUserQueryParams():
 * "isOnline" (online users only), "includeBlocked", "limit", "offset" (items skipped),
 * "searchQuery" (matched against display names), "sorting" (e.g. "updatedAt ASC"), and for
 * updateUserInfo "visibility" and "notification".
 */
public class UserQuery {

    private final Map<String, Object> params;

    private UserQuery(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getUserQueryParams() {
        return params;
    }

    public static class Builder {

        private final Map<String, Object> params = new HashMap<>();

        public Builder isOnline(boolean isOnline) {
            params.put("isOnline", isOnline);
            return this;
        }

        public Builder includeBlocked(boolean includeBlocked) {
            params.put("includeBlocked", includeBlocked);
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

        public Builder setSearchQuery(String searchQuery) {
            params.put("searchQuery", searchQuery);
            return this;
        }

        public Builder setSorting(String sorting) {
            params.put("sorting", sorting);
            return this;
        }

        public Builder setVisibility(boolean visibility) {
            params.put("visibility", visibility);
            return this;
        }

        public Builder setNotification(boolean notification) {
            params.put("notification", notification);
            return this;
        }

        public UserQuery build() {
            return new UserQuery(new HashMap<>(params));
        }
    }
}
