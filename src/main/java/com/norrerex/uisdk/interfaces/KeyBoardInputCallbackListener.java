/*
 * Callback that receives content committed by an input method, along with its flags and options
 * Bundle.
 */
package com.norrerex.uisdk.interfaces;

import android.os.Bundle;
import android.support.v13.view.inputmethod.InputContentInfoCompat;

public interface KeyBoardInputCallbackListener {
    void onCommitContent(InputContentInfoCompat inputContentInfo, int flags,
                                Bundle opts);
}
