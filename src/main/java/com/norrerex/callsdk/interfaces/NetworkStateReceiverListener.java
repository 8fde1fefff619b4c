/*
 * Callback contract with separate methods for network becoming available and unavailable.
 */
package com.norrerex.callsdk.interfaces;

public interface NetworkStateReceiverListener {
    public void networkAvailable();
    public void networkUnavailable();
}
