package com.norrerex.uisdk.richlinkdatabase;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

/**
 * Reads and writes stored link previews. Room runs these on the calling thread, so callers use
 * background threads.
 */
@Dao
public interface RichLinkTaskDao {

    @Query("SELECT * FROM RichLinkTask")
    List<RichLinkTask> getAll();

    /**
     * @return the stored preview of the link, or null
     */
    @Query("SELECT * FROM RichLinkTask WHERE link = :link")
    RichLinkTask findMetaData(String link);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(RichLinkTask richLinkTask);
}
