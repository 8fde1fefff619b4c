// Stand-in for the GIF/sticker service's API (com.giphy.sdk.core.network.api), written only from
// how the sticker/GIF popup calls it. GPHApiClient answers it from the local catalog.
package com.giphy.sdk.core.network.api;

import com.giphy.sdk.core.models.enums.LangType;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.core.network.response.ListMediaResponse;

/**
 * Lists of GIFs or stickers, a page at a time. A null limit or offset takes the default (25 items
 * from the first); null rating and language mean no filter.
 */
public interface GPHApi {

    /** Every item of the type, most popular first. */
    void trending(MediaType type, Integer limit, Integer offset, RatingType rating,
                  CompletionHandler<ListMediaResponse> completionHandler);

    /** The items of the type whose title or tags contain the query, case-insensitively. */
    void search(String searchQuery, MediaType type, Integer limit, Integer offset, RatingType rating,
                LangType lang, CompletionHandler<ListMediaResponse> completionHandler);
}
