/*
 * Registers one receiver for the system-dialogs-closed broadcast and maps its reason to a call on
 * the listener. startWatch and stopWatch add and remove that receiver on the context given to the
 * constructor. The listener is read on each broadcast, so it can be set or replaced while
 * watching.
 */
package com.norrerex.callsdk.pip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the Home and Recents keys, which apps can't intercept directly: the system announces
 * both by closing its dialogs (ACTION_CLOSE_SYSTEM_DIALOGS) with a "reason" extra.
 */
public class HardwareKeyWatcher {

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    private Context mContext;
    private OnHardwareKeysPressedListener mListener;
    /**
     * One instance for the watcher's lifetime, so stopWatch removes exactly the receiver that
     * startWatch registered.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            // Broadcasts with no reason, or arriving before a listener is set, are dropped;
            // reasons other than the two keys fall through with no callback.
            if (mListener == null || reason == null) {
                return;
            }
            if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                mListener.onHomePressed();
            } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                mListener.onRecentAppsPressed();
            }
        }
    };

    public interface OnHardwareKeysPressedListener {
        void onHomePressed();

        void onRecentAppsPressed();
    }

    public HardwareKeyWatcher(Context context) {
        mContext = context;
    }

    public void setOnHardwareKeysPressedListener(OnHardwareKeysPressedListener listener) {
        mListener = listener;
    }

    public void startWatch() {
        mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Must follow a startWatch; otherwise unregistering throws.
     */
    public void stopWatch() {
        mContext.unregisterReceiver(mReceiver);
    }
}
