package com.norrerex.uisdk.stickersGif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.giphy.sdk.core.models.Media;
import com.norrerex.uisdk.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The sticker/GIF keyboard made as the chat screen makes it (its layout, its compose box and
 * suggestion strip), served by the GIF service stand-in. The keyboard popup itself opens only above
 * a soft keyboard, which Robolectric has not, so its items are reached through the suggestion strip
 * that shows the open tab's items and the search results.
 */
@RunWith(RobolectricTestRunner.class)
public class BottomViewTest {

    private final List<Object> picked = new ArrayList<>();
    private AppCompatActivity chat;
    private RecyclerView suggestions;
    private EditText etMessage;
    private BottomViewUtil stickerGifViewUtil;

    @Before
    public void createAsTheChatScreenDoes() {
        chat = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        chat.setContentView(R.layout.pm_activity_conversation);
        suggestions = chat.findViewById(R.id.sticker_gif_suggestion_recycler_view);
        suggestions.setLayoutManager(new LinearLayoutManager(chat, LinearLayoutManager.HORIZONTAL, false));
        etMessage = chat.findViewById(R.id.messageEditText);
        stickerGifViewUtil = new BottomViewUtil();
        stickerGifViewUtil.createBottomViewPopup(chat, chat.findViewById(R.id.bottom_sheet_layout), etMessage,
                suggestions, () -> picked.add("search"), (media, isGif) -> picked.add(media));
    }

    @Test
    public void gifTabShowsTrendingAndATapPicksIt() throws Exception {
        stickerGifViewUtil.showBottomView(chat, etMessage, true);
        settle();
        // An empty search shows the open tab's items, as the chat screen does.
        stickerGifViewUtil.clearSuggestions();
        settle();
        assertEquals(6, suggestions.getAdapter().getItemCount());

        suggestions.getChildAt(1).performClick();
        assertTrue(url(picked.get(0)).endsWith("/gif_applause.png"));
    }

    @Test
    public void searchShowsMatchesOrNoResults() throws Exception {
        stickerGifViewUtil.showBottomView(chat, etMessage, false);
        settle();
        stickerGifViewUtil.clearSuggestions();
        stickerGifViewUtil.performSearch("happy");
        settle();
        assertEquals(2, suggestions.getAdapter().getItemCount());
        suggestions.getChildAt(1).performClick();
        assertTrue(url(picked.get(0)).endsWith("/sticker_party.png"));

        stickerGifViewUtil.performSearch("zebra");
        settle();
        assertEquals(1, suggestions.getAdapter().getItemCount());
        assertEquals("No results found", ((TextView) suggestions.getChildAt(0)).getText().toString());
        suggestions.getChildAt(0).performClick();
        assertTrue(picked.size() == 1);
    }

    private static String url(Object media) {
        return ((Media) media).getImages().getFixedHeight().getGifUrl();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
