package com.norrerex.uisdk.richlink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norrerex.uisdk.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Preview of a link found in a message: the page's image, title and description, read from its
 * og: meta tags (or its title and description tags). The layout also holds the spinner
 * (progresslayout) that the message view shows in place of the preview (mainLayout) while fetching.
 */
public class RichLinkView extends FrameLayout {

    private static final Pattern META_TAG = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONTENT = Pattern.compile("content\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE_TAG = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private MetaData metaData;
    private ImageView ivImage;
    private TextView tvTitle;
    private TextView tvDescription;

    public RichLinkView(Context context) {
        super(context);
        inflate(context, R.layout.pm_conversation_message_item_link, this);
        ivImage = findViewById(R.id.rich_link_image);
        tvTitle = findViewById(R.id.rich_link_title);
        tvDescription = findViewById(R.id.rich_link_desp);
    }

    /**
     * Shows the given metadata, with the default image when it has no image url.
     */
    public void setLinkFromMeta(MetaData metaData) {
        this.metaData = metaData;
        tvTitle.setText(metaData.getTitle());
        tvDescription.setText(metaData.getDescription());
        if (metaData.getImageurl() != null && !metaData.getImageurl().isEmpty()) {
            Glide.with(getContext()).load(metaData.getImageurl()).into(ivImage);
        } else {
            ivImage.setImageResource(R.drawable.pm_group_default_image);
        }
    }

    /**
     * A tap on the preview opens the url in the browser.
     */
    public void setLink(final String url) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    /**
     * Fetches the page off the main thread and shows its metadata, then calls the listener (see
     * ViewListener for the threads).
     */
    public void setLink(String url, ViewListener listener) {
        new FetchMetaDataTask(url, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * @return the metadata shown, the fetched one after a successful setLink(url, listener)
     */
    public MetaData getMetaData() {
        return metaData;
    }

    /**
     * @return the content of the first meta tag whose property or name is the given one, or null
     */
    private static String findMeta(String html, String name) {
        Matcher tag = META_TAG.matcher(html);
        while (tag.find()) {
            String text = tag.group();
            Matcher content = CONTENT.matcher(text);
            if (text.matches("(?is).*\\b(property|name)\\s*=\\s*[\"']" + name + "[\"'].*") && content.find()) {
                return decode(content.group(2) != null ? content.group(2) : content.group(3));
            }
        }
        return null;
    }

    // Page text is HTML: entities such as &amp; are turned back into characters.
    private static String decode(String html) {
        return Html.fromHtml(html).toString().trim();
    }

    private class FetchMetaDataTask extends AsyncTask<Void, Void, MetaData> {
        private final String url;
        private final ViewListener listener;

        FetchMetaDataTask(String url, ViewListener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        protected MetaData doInBackground(Void... voids) {
            try {
                URL page = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) page.openConnection();
                // HttpURLConnection does not follow a redirect from http to https, and links
                // typed without a scheme are fetched as http, so redirects are followed here.
                for (int redirects = 0; connection.getResponseCode() / 100 == 3 && redirects < 5; redirects++) {
                    page = new URL(page, connection.getHeaderField("Location"));
                    connection.disconnect();
                    connection = (HttpURLConnection) page.openConnection();
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                } finally {
                    connection.disconnect();
                }
                String html = body.toString("UTF-8");

                MetaData data = new MetaData();
                data.setUrl(url);
                String title = findMeta(html, "og:title");
                Matcher titleTag = TITLE_TAG.matcher(html);
                data.setTitle(title == null && titleTag.find() ? decode(titleTag.group(1)) : title);
                String description = findMeta(html, "og:description");
                data.setDescription(description != null ? description : findMeta(html, "description"));
                String image = findMeta(html, "og:image");
                // A relative image path is resolved against the page it was read from.
                data.setImageurl(image != null ? new URL(page, image).toString() : null);
                return data;
            } catch (Exception e) {
                listener.onError(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(MetaData data) {
            if (data != null) {
                setLinkFromMeta(data);
                listener.onSuccess(true);
            }
        }
    }
}
