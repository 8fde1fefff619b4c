// Stands in for the core SDK's CompletionHandler (com.norrerex.apisdk.network.response.CompletionHandler), written from how
// this project calls it.
package com.norrerex.apisdk.network.response;

/**
 * Receives the answer of a core SDK request: (result, null) on success, (null, error) on failure.
 */
public interface CompletionHandler<T> {

    void onComplete(T result, NorrerexError error);
}
