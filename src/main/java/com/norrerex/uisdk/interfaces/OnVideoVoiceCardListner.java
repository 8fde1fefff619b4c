/*
 * Single-method callback that hands a clicked card's Message to its implementer.
 */
package com.norrerex.uisdk.interfaces;

import com.norrerex.apisdk.model.Message;

public interface OnVideoVoiceCardListner {
    void onVideoVoiceCardClick(Message message);
}
