/*
 * Room supplies the implementation of this abstract class, and RoomDataBaseClient builds its
 * single instance.
 */
package com.norrerex.uisdk.richlinkdatabase;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

/**
 * The Room database of stored link previews.
 */
@Database(entities = {RichLinkTask.class}, version = 1, exportSchema = false)
public abstract class RichLinkDatabase extends RoomDatabase {
    // Gives the DAO for reading and replacing RichLinkTask rows.
    public abstract RichLinkTaskDao richLinktaskDao();
}
