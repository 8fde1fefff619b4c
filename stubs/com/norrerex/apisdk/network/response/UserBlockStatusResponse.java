// Stands in for the core SDK's UserBlockStatusResponse (com.norrerex.apisdk.network.response.UserBlockStatusResponse), written from how
// this project calls it.
package com.norrerex.apisdk.network.response;

/**
 * Whether the current user and another user block each other: blockedBySender when the current
 * user blocked them, blockedByReceiver when they blocked the current user.
 */
public class UserBlockStatusResponse implements GenericResponse {

    private boolean blockedBySender;
    private boolean blockedByReceiver;

    public UserBlockStatusResponse(boolean blockedBySender, boolean blockedByReceiver) {
        this.blockedBySender = blockedBySender;
        this.blockedByReceiver = blockedByReceiver;
    }

    public boolean isBlockedBySender() {
        return blockedBySender;
    }

    public boolean isBlockedByReceiver() {
        return blockedByReceiver;
    }
}
