// Stands in for the core SDK's NorrerexError (com.norrerex.apisdk.network.response.NorrerexError), written from how
// this project calls it.
package com.norrerex.apisdk.network.response;

import java.util.Map;

/**
 * A failed request: the message to show, and the parameters the request was sent with (for a
 * message, its query parameters, so "id" and "chatId" tell which message failed).
 */
public class NorrerexError {

    private String message;
    private Map<String, Object> requestData;

    public NorrerexError(String message) {
        this.message = message;
    }

    public NorrerexError(String message, Map<String, Object> requestData) {
        this.message = message;
        this.requestData = requestData;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getRequestData() {
        return requestData;
    }

    @Override
    public String toString() {
        return "NorrerexError{message='" + message + "', requestData=" + requestData + "}";
    }
}
