/*
 * Activity that finishes as soon as it is created, so launching it leaves nothing on screen.
 */
package com.norrerex.callsdk.pip;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class ExitAndRemoveFromRecentAppsDummyActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	finish();
    }
}
