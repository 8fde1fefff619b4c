package com.norrerex.example;

import android.app.Application;

import com.norrerex.apisdk.Norrerex;

/**
 * The host app's part: signs its user in to the core SDK when the app starts. The chat and call UI
 * (NorrerexUI) is initialised after this, and NorrerexMainActivity is the launcher.
 */
public class ExampleApplication extends Application {

    /**
     * The signed-in user, one of the users the chat server knows.
     */
    private static final String SIGNED_IN_USER_ID = "u1";

    @Override
    public void onCreate() {
        super.onCreate();
        Norrerex.initialize(this, SIGNED_IN_USER_ID);
    }
}
