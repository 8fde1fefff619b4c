// Stands in for the core SDK's TotalCountResponse (com.norrerex.apisdk.network.response.TotalCountResponse), written from how
// this project calls it.
package com.norrerex.apisdk.network.response;

/**
 * The answer of a count request.
 */
public class TotalCountResponse implements GenericResponse {

    private int count;

    public TotalCountResponse() {
    }

    public TotalCountResponse(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
