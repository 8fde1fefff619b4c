// Stand-in for the GIF/sticker service client (com.giphy.sdk.core.network.api) together with the
// service behind it, which only its makers' servers answer and these machines can't reach.
// Written only from how the sticker/GIF popup (BottomGridView, BottomViewPopup) calls it: it
// answers from the small catalog in com/giphy/sdk/core/catalog.json on the class path.
package com.giphy.sdk.core.network.api;

import android.os.Handler;
import android.os.Looper;

import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Images;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.Pagination;
import com.giphy.sdk.core.models.enums.LangType;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.core.network.response.ListMediaResponse;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves trending and search over the catalog. The API key is taken as the real client takes it;
 * the catalog needs none.
 */
public class GPHApiClient implements GPHApi {

    private static final String CATALOG = "/com/giphy/sdk/core/catalog.json";
    private static final int DEFAULT_LIMIT = 25;

    /** catalog.json: its items in trending order. */
    private static class Catalog {
        List<Entry> media;
    }

    /** One catalog item; file names its placeholder PNG in catalog/ beside catalog.json. */
    private static class Entry {
        String id;
        MediaType type;
        String title;
        List<String> tags;
        int width;
        int height;
        String file;
    }

    private static List<Entry> catalog;

    public GPHApiClient(String apiKey) {
    }

    @Override
    public void trending(MediaType type, Integer limit, Integer offset, RatingType rating,
                         CompletionHandler<ListMediaResponse> completionHandler) {
        answer(type, null, limit, offset, completionHandler);
    }

    @Override
    public void search(String searchQuery, MediaType type, Integer limit, Integer offset, RatingType rating,
                       LangType lang, CompletionHandler<ListMediaResponse> completionHandler) {
        answer(type, searchQuery.toLowerCase(Locale.ROOT), limit, offset, completionHandler);
    }

    /**
     * Pages the catalog items of the type that match the query (all of them when it is null), and
     * posts the page to the handler on the main thread, as the real client answers.
     */
    private void answer(MediaType type, String query, Integer limit, Integer offset,
                        final CompletionHandler<ListMediaResponse> completionHandler) {
        ListMediaResponse response = null;
        IOException error = null;
        try {
            List<Entry> matches = new ArrayList<>();
            for (Entry entry : catalog()) {
                if (entry.type == type && (query == null || matches(entry, query))) {
                    matches.add(entry);
                }
            }
            int from = Math.max(0, Math.min(offset == null ? 0 : offset, matches.size()));
            int to = Math.min(from + (limit == null ? DEFAULT_LIMIT : limit), matches.size());
            List<Media> data = new ArrayList<>();
            for (Entry entry : matches.subList(from, to)) {
                Image image = new Image(imageUrl(entry), entry.width, entry.height);
                // One placeholder stands for every rendition: a solid image looks the same still,
                // moving or downsampled.
                data.add(new Media(entry.id, new Images(image, image, image)));
            }
            response = new ListMediaResponse(data, new Pagination(matches.size()));
        } catch (IOException e) {
            error = e;
        }
        final ListMediaResponse result = response;
        final IOException failure = error;
        new Handler(Looper.getMainLooper()).post(() -> completionHandler.onComplete(result, failure));
    }

    private static boolean matches(Entry entry, String query) {
        if (entry.title.toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        for (String tag : entry.tags) {
            if (tag.contains(query)) {
                return true;
            }
        }
        return false;
    }

    private static synchronized List<Entry> catalog() throws IOException {
        if (catalog == null) {
            try (Reader reader = new InputStreamReader(GPHApiClient.class.getResourceAsStream(CATALOG), StandardCharsets.UTF_8)) {
                catalog = new Gson().fromJson(reader, Catalog.class).media;
            }
        }
        return catalog;
    }

    /**
     * Copies the item's PNG off the class path once, into the temp dir (on a device, the app's
     * cache dir), and gives its file: URL, which Glide opens like a web URL.
     */
    private static String imageUrl(Entry entry) throws IOException {
        File file = new File(System.getProperty("java.io.tmpdir"), "gph-catalog/" + entry.file);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (InputStream in = GPHApiClient.class.getResourceAsStream("/com/giphy/sdk/core/catalog/" + entry.file)) {
                Files.copy(in, file.toPath());
            }
        }
        return "file://" + file.getAbsolutePath();
    }
}
