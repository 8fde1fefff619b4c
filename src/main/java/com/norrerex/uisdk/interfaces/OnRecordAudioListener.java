/*
 * Single-method callback that passes an audio file URL string to its implementer.
 */
package com.norrerex.uisdk.interfaces;

public interface OnRecordAudioListener {
    void onRecordAudio(String fileUrl);
}
