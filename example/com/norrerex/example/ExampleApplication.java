package com.norrerex.example;

import android.app.Application;
import android.net.Uri;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.server.FileServer;
import com.norrerex.places.PlacesServer;
import com.norrerex.uisdk.NorrerexUI;
import com.norrerex.uisdk.NorrerexUIConfig;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;

/**
 * The host app's part: signs its user in to the core SDK when the app starts, then initialises the
 * chat and call UI (NorrerexUI). NorrerexMainActivity is the launcher.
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
        NorrerexUI.initialize(new NorrerexUIConfig.Builder().build());
        // The place picker searches the places service named in the manifest; here that is the
        // loopback stand-in, started on the port the manifest gives.
        String placesUrl = GlobalFunctionsUtil.getMetaDataValue(this, "com.norrerex.places.BASE_URL");
        PlacesServer.start(Uri.parse(placesUrl).getPort());
        // The chat server's files are served at the address the manifest gives: here the loopback
        // file server, started on its port.
        String filesUrl = GlobalFunctionsUtil.getMetaDataValue(this, "com.norrerex.apisdk.FILES_BASE_URL");
        FileServer.start(Uri.parse(filesUrl).getPort());
    }
}
