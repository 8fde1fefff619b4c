// Stand-in for a GIF/sticker service answer (com.giphy.sdk.core.network.response), written only
// from how the sticker/GIF popup reads it and caches it with Gson.
package com.giphy.sdk.core.network.response;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.Pagination;

import java.util.List;

/**
 * One page of media and the paging of the whole result. A cached copy holds only the data.
 */
public class ListMediaResponse {

    private List<Media> data;
    private Pagination pagination;

    public ListMediaResponse() {
    }

    public ListMediaResponse(List<Media> data, Pagination pagination) {
        this.data = data;
        this.pagination = pagination;
    }

    public List<Media> getData() {
        return data;
    }

    public void setData(List<Media> data) {
        this.data = data;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
