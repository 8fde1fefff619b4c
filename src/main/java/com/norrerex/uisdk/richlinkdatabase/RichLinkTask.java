package com.norrerex.uisdk.richlinkdatabase;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * One stored link preview: the link and its MetaData as Gson JSON, so a link seen before is shown
 * without fetching its page again.
 */
@Entity
public class RichLinkTask {
    // One row per link: storing a link again replaces its row.
    @PrimaryKey
    @NonNull
    private String link = "";
    private String metaData;

    @NonNull
    public String getLink() {
        return link;
    }

    public void setLink(@NonNull String link) {
        this.link = link;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }
}
