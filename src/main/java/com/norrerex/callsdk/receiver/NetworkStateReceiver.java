package com.norrerex.callsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrerex.callsdk.interfaces.NetworkStateReceiverListener;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Registered for CONNECTIVITY_ACTION; tells its listeners when the network comes up or goes down.
 * Only changes are reported, and the first broadcast after registering (the current state) counts
 * as one.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private Set<NetworkStateReceiverListener> listeners = new HashSet<>();
    private Boolean connected;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isAvailable = GlobalFunctionsUtil.isNetworkAvailable(context);
        if (connected != null && connected == isAvailable) {
            return;
        }
        connected = isAvailable;
        for (NetworkStateReceiverListener listener : listeners) {
            if (isAvailable) {
                listener.networkAvailable();
            } else {
                listener.networkUnavailable();
            }
        }
    }

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }
}
