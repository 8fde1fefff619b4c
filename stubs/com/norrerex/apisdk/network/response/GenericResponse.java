// Stands in for the core SDK's GenericResponse (com.norrerex.apisdk.network.response.GenericResponse), written from how
// this project calls it.
package com.norrerex.apisdk.network.response;

/**
 * Marker for response models that a server answer is parsed into.
 */
public interface GenericResponse {
}
