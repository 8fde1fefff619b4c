// Stand-in for the paging part of a GIF/sticker service answer (com.giphy.sdk.core.models),
// written only from how the sticker/GIF popup reads it.
package com.giphy.sdk.core.models;

public class Pagination {

    /** How many items match in all, over every page. */
    private int totalCount;

    public Pagination(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
