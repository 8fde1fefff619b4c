// Stands in for the core SDK's RequestResponse (com.norrerex.apisdk.network.response.RequestResponse), written from how
// this project calls it.
package com.norrerex.apisdk.network.response;

/**
 * The answer of a request that returns no model: whether the server carried it out.
 */
public class RequestResponse implements GenericResponse {

    private boolean success;

    public RequestResponse() {
    }

    public RequestResponse(boolean success) {
        this.success = success;
    }

    public boolean isSuccessful() {
        return success;
    }

    @Override
    public String toString() {
        return "RequestResponse{success=" + success + "}";
    }
}
