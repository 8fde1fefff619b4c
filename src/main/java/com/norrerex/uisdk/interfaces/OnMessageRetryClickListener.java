/*
 * Single-method callback that hands the Message to retry to its implementer.
 */
package com.norrerex.uisdk.interfaces;

import com.norrerex.apisdk.model.Message;

public interface OnMessageRetryClickListener {
    void onRetryClicked(Message message);
}
