package com.norrerex.uisdk.richlinkdatabase;

import android.arch.persistence.room.Room;
import android.content.Context;

/**
 * Holds the one link-preview database of the app.
 */
public class RoomDataBaseClient {

    private static RoomDataBaseClient instance;
    private final RichLinkDatabase richLinkDatabase;

    private RoomDataBaseClient(Context context) {
        richLinkDatabase = Room.databaseBuilder(context, RichLinkDatabase.class, "pm_rich_link_database").build();
    }

    /**
     * Synchronized, as callers run on several background threads.
     */
    public static synchronized RoomDataBaseClient getInstance(Context context) {
        if (instance == null) {
            // The application context, so the database does not hold on to an activity.
            instance = new RoomDataBaseClient(context.getApplicationContext());
        }
        return instance;
    }

    public RichLinkDatabase getRichLinkDatabase() {
        return richLinkDatabase;
    }
}
