/*
 * Single-method callback that passes the id of a clicked quoted message.
 */
package com.norrerex.uisdk.interfaces;

public interface OnQuoteMessageClickListener {
    void onQuoteMessageClick(String messageId);
}
