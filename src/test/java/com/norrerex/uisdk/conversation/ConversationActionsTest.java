/*
 * Robolectric tests that drive the real ConversationActivity against the in-process ChatServer.
 * Each test signs u1 in, has u2 open the chat with a text, and opens that chat the way a host app
 * does. It then taps buttons, long-presses rows and picks dialog or toolbar items, and checks both
 * u1's and u2's copies of messages on the server and the rows the list draws. The private helpers
 * stand in for the user's fingers. settle and waitFor mix short real sleeps with main-looper
 * idling so that io threads, server replies and the next frames all get to run. Three nested
 * shadows (keyboard, microphone, legacy download destination) are switched on per test through
 * @Config.
 */
package com.norrerex.uisdk.conversation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Location;
import com.norrerex.apisdk.model.Message;
import com.norrerex.apisdk.network.services.query.MessageQuery;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.callsdk.VoiceVideoCallUtils;
import com.norrerex.callsdk.pip.CallActivity;
import com.norrerex.callsdk.utils.CallPreferencesUtils;
import com.norrerex.uisdk.NorrerexMainActivity;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.common.activity.ImageAndVideoActivity;
import com.norrerex.uisdk.mediaPicker.MediaPickerActivity;
import com.norrerex.uisdk.placePicker.PlacePicker;
import com.norrerex.uisdk.placePicker.model.Place;
import com.norrerex.uisdk.richlinkdatabase.RichLinkTask;
import com.norrerex.uisdk.richlinkdatabase.RoomDataBaseClient;
import com.norrerex.uisdk.search.SearchContactsActivity;
import com.norrerex.uisdk.settings.UserProfile;
import com.norrerex.uisdk.ui.CircleProgressBar;
import com.norrerex.uisdk.utils.NorrerexUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * What u1 does in the chat with u2 besides writing: sending a picked photo, audio file, place,
 * sticker or GIF, retrying a failed upload, deleting and forwarding selected messages, opening and
 * saving message content, calling and the chat's toolbar menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ConversationActionsTest {

    /**
     * Conversation id taken from the reply to u2's first text; every server query and every open
     * uses it.
     */
    private String chatId;
    /**
     * Set by open and replaced on each later open; stays null in a test that never opens the chat,
     * which close checks.
     */
    private ActivityController<ConversationActivity> controller;
    /**
     * The activity of the latest open; the helpers look their views up through it.
     */
    private ConversationActivity chat;

    /**
     * Runs before each test: the server is reset, then the SDK is initialized as u1, then u2 sends
     * the text that creates the chat.
     */
    @Before
    public void signIn() {
        ChatServer.reset();
        Norrerex.initialize(RuntimeEnvironment.getApplication(), "u1");
        // asUser("u2") sends as u2 to u1, so u1's chat starts with exactly one received message.
        chatId = ChatServer.get().asUser("u2").sendText("u1", "hi Maya").getConversationId();
    }

    /**
     * Tears down only the latest controller; a test that destroyed it itself and opened again
     * leaves the newer one here.
     */
    @After
    public void close() {
        // Takes the screen's presenter off the event handlers, which outlive the test.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void sendsAPickedPhoto() throws Exception {
        open();
        choose(R.string.pm_take_photo);
        // The picker is started for a result, so the shadow holds its intent and request code for
        // receiveResult below.
        IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // Request code 10 is the one the chat expects back from the photo picker; the audio test
        // below uses 13.
        assertEquals(10, picker.requestCode);

        // The picker returns a list of paths under EXTRA_RESULT; here it holds one real PNG
        // written to the cache dir.
        ArrayList<String> paths = new ArrayList<>();
        paths.add(image("beach.png").getPath());
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(MediaPickerActivity.EXTRA_RESULT, paths));
        // The thumbnail is made on an io thread before the upload.
        waitFor(() -> serverMessages().size() == 2);
        // serverMessages is newest first, so index 0 is the photo and index 1 is u2's first text,
        // which is why the wait above is for size 2.
        Message sent = serverMessages().get(0);
        assertEquals("image", sent.getAttachmentType());
        assertEquals("u1", sent.getOwnerId());
        // Both URLs being http shows that the server stored the image and a separate thumbnail for
        // it.
        assertTrue(sent.getAttachmentImageUrl().startsWith("http://"));
        assertTrue(sent.getThumbnailUrl().startsWith("http://"));
    }

    @Test
    public void sendsAnAudioFileAndRetriesItsFailedUpload() throws Exception {
        open();
        choose(R.string.pm_audio);
        IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        // 13 is the request code for the audio picker, unlike 10 for photos.
        assertEquals(13, picker.requestCode);
        // The picked file is gone before the upload: the server refuses it and the row offers a retry.
        File song = new File(chat.getCacheDir(), "song.mp3");
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaPickerActivity.AUDIO_RESULT, song.getPath()));
        settle();
        // Only u2's first text is on the server: the refused upload added no message to u1's copy.
        assertEquals(1, serverMessages().size());
        // The play button's text is checked against the value the row shows once its upload has
        // failed.
        TextView play = lastRow().findViewById(R.id.playButtonIcon);
        assertEquals("\uf01e", play.getText().toString());

        // Once the file is there again, the retry uploads the same message.
        try (FileOutputStream out = new FileOutputStream(song)) {
            // Four bytes, so the retried upload reports a size of "4".
            out.write(new byte[]{1, 2, 3, 4});
        }
        // The same button that plays audio now starts the retry, because the row is in its failed
        // state.
        play.performClick();
        settle();
        Message sent = serverMessages().get(0);
        assertEquals("audio", sent.getAttachmentType());
        // File size is the byte count of the file at retry time, not at pick time.
        assertEquals("4", sent.getFileSize());
    }

    @Test
    public void retriesAFailedAudioInTheRowOfALoadingOne() throws Exception {
        // Tomas's audio message stays loading; u1 has deleted Tomas's text for himself.
        Message audio = receive(image("clip.png"), "audio");
        open();
        // Long-press selects u2's text; the delete dialog then offers a single option, and item 0
        // deletes it for u1 only.
        longPress(row("hi Maya"));
        pickMenu(chat.getString(R.string.pm_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        settle();
        // An upload of a picked file fails; the list is drawn again when Tomas deletes his audio.
        choose(R.string.pm_audio);
        File song = new File(chat.getCacheDir(), "song.mp3");
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaPickerActivity.AUDIO_RESULT, song.getPath()));
        settle();
        // Deleting for everyone makes u1's list redraw while the failed row sits below the loading
        // one.
        ChatServer.get().deleteForEveryone("u2", new JSONArray().put(audio.getId()));
        settle();
        // A tap on the failed row's button retries it.
        Files.write(song.toPath(), new byte[]{1, 2, 3, 4});
        // Taken after the redraw, so it is the button of the redrawn failed row.
        View retry = lastRow().findViewById(R.id.playButtonIcon);
        long down = SystemClock.uptimeMillis();
        // A raw down/up pair at (1, 1) inside the button, 50 ms apart, goes through the view's
        // touch handling rather than performClick.
        retry.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        retry.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
        // Index 0 is the newest message, the retried audio, whose size is the four bytes written
        // above.
        assertEquals("4", serverMessages().get(0).getFileSize());
    }

    @Test
    @Config(shadows = {ConversationActionsTest.ShadowKeyboard.class, ConversationActionsTest.ShadowMicrophone.class})
    public void recordsAVoiceNoteAndReleasesItsPlayer() throws Exception {
        // Granting RECORD_AUDIO up front keeps the chat from asking for the permission when the
        // mic is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Players are collected in creation order, so the last one is the newest, used below for
        // playback.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every media source reports a duration of 3000 ms and no preparation delay, matching the
        // three seconds recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        open();
        View recorder = popUp(R.string.pm_conversation_voice_note);
        View mic = recorder.findViewById(R.id.mic);
        // While another app holds the microphone, a tap leaves the recorder ready to record.
        ShadowMicrophone.busy = true;
        mic.performClick();
        ShadowMicrophone.busy = false;
        // After the failed start the label is back to the tap-to-record prompt.
        assertEquals(chat.getString(R.string.pm_tap_to_record), ((TextView) recorder.findViewById(R.id.tvRecord)).getText().toString());

        // A three-second note, played and then sent; then one played and left when the recorder closes.
        for (int note = 0; note < 2; note++) {
            // First click starts recording, three seconds of main-looper time pass, the second
            // click stops it and the third plays it back.
            mic.performClick();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            mic.performClick();
            mic.performClick();
            settle();
            // Read after settle so it is the player created for this note's playback.
            MediaPlayer player = players.get(players.size() - 1);
            if (note == 0) recorder.findViewById(R.id.send).performClick(); else choose(R.string.pm_conversation_voice_note);
            settle();
            // END is the shadow player's state after release, on both the send path and the close
            // path.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
        // The shadow kept the bit rate set on the recorder when recording started.
        assertEquals(256000, ShadowMicrophone.bitRate);
        // Index 0 is the newest message, the first note, since the second one was never sent.
        assertEquals("audio", serverMessages().get(0).getAttachmentType());
    }

    @Test
    public void dropsALinkPreviewThatArrivesAfterItsMessageIsDeleted() throws Exception {
        // The linked page answers only after Tomas has deleted his message for everyone.
        try (ServerSocket page = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept below gives up after five seconds instead of hanging if no fetch arrives.
            page.setSoTimeout(5000);
            // The text holds a link to the local socket, so opening the chat starts a preview
            // fetch to it.
            Message link = ChatServer.get().asUser("u2").sendText("u1", "plans: http://127.0.0.1:" + page.getLocalPort() + "/plans");
            open();
            // Deleted for everyone before the page answers, so the preview arrives for a message
            // that is no longer there.
            ChatServer.get().deleteForEveryone("u2", new JSONArray().put(link.getId()));
            settle();
            // Blocks until the chat's fetch connects, then answers 404 and closes the connection.
            try (Socket fetch = page.accept()) {
                fetch.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
            }
            // A real sleep lets the fetching thread handle the reply before settle runs the main
            // looper.
            Thread.sleep(200);
            settle();
        }
        // The last row still shows the deleted-message text; no preview took its place.
        assertEquals(chat.getString(R.string.message_was_deleted), text(lastRow()));
    }

    @Test
    public void playsAudioMessagesForTheirLength() throws Exception {
        // Tomas sends two songs; the server reads their lengths from the uploaded files.
        for (long length : new long[]{7000, 65000}) {
            // Each song gets its own file named after its length, e.g. 7000.mp3 and 65000.mp3.
            File song = new File(RuntimeEnvironment.getApplication().getCacheDir(), length + ".mp3");
            try (FileOutputStream out = new FileOutputStream(song)) {
                out.write(new byte[]{1, 2, 3, 4});
            }
            // The shadow retriever reports this duration for the path, which is where the server
            // reads the length from.
            ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(length));
            Message sent = ChatServer.get().asUser("u2").sendFileMessage(song.getPath(), null, new MessageQuery.Builder()
                    .setConversationId(chatId).setMessageId(UUID.randomUUID().toString()).setMessageAttachmentType("audio").build());
            // Registered under the uploaded URL, so a player the row creates for that URL reports
            // the song's length.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sent.getAttachmentImageUrl()), new ShadowMediaPlayer.MediaInfo((int) length, 0));
        }
        open();
        // Second to last row is the 7000 ms song.
        View first = messageList().getChildAt(messageList().getChildCount() - 2);
        first.findViewById(R.id.playButtonIcon).performClick();
        // One second of main-looper time passes while the first song plays.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:07", ((TextView) first.findViewById(R.id.textDuration)).getText().toString());
        // 14 agrees with one second of seven as a truncated percentage: 1000 * 100 / 7000 = 14.
        assertEquals(14, ((SeekBar) first.findViewById(R.id.playback_view_seekbar)).getProgress());
        lastRow().findViewById(R.id.playButtonIcon).performClick();
        settle();
        // 65000 ms is 65 seconds, shown as one minute and five seconds.
        assertEquals("01:05", ((TextView) lastRow().findViewById(R.id.textDuration)).getText().toString());
    }

    @Test
    public void sendsAPickedPlace() throws Exception {
        open();
        choose(R.string.pm_conversation_location);
        IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(PlacePicker.class.getName(), picker.intent.getComponent().getClassName());
        // Place is built from a JSON object with a name, a formatted address and a geometry
        // location of lat/lng.
        Place place = new Place(new JSONObject("{\"name\":\"Blue Door Cafe\",\"formatted_address\":\"Harbour Street 4\","
                + "\"geometry\":{\"location\":{\"lat\":52.5208,\"lng\":13.4095}}}"));
        // The picker's result carries the place under the "place" extra.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("place", place));
        settle();

        Message sent = serverMessages().get(0);
        assertEquals("location", sent.getAttachmentType());
        assertEquals("Blue Door Cafe", sent.getLocationTitle());
        // Compared within 1e-6, since latitude is a double.
        assertEquals(52.5208, sent.getLatitude(), 1e-6);
        assertEquals("Blue Door Cafe", ((TextView) lastRow().findViewById(R.id.location_title)).getText().toString());
    }

    @Test
    @Config(shadows = ConversationActionsTest.ShadowKeyboard.class)
    public void sendsAGifOrAStickerAsTheTabItWasPickedFrom() throws Exception {
        open();
        // Opened as "Sticker", then switched to its own GIF tab: Dancing goes out as a GIF.
        View popup = popUp(R.string.pm_sticker);
        // Switching to the GIF tab changes what the same grid tap sends.
        popup.findViewById(R.id.gif_tab).performClick();
        tapFirstItemOfSelectedTab(popup);
        // Index 0 is the newest message, the one just sent.
        assertEquals("gif", serverMessages().get(0).getAttachmentType());
        assertTrue(serverMessages().get(0).getGifStickerUrl().endsWith("/gif_dance.png"));

        // Back on the sticker tab, the first item goes out with type "sticker" and its own URL.
        popup.findViewById(R.id.sticker_tab).performClick();
        tapFirstItemOfSelectedTab(popup);
        assertEquals("sticker", serverMessages().get(0).getAttachmentType());
        assertTrue(serverMessages().get(0).getGifStickerUrl().endsWith("/sticker_sun.png"));
    }

    @Test
    public void deletesSelectedMessagesForEveryoneOrForMe() throws Exception {
        // A message of u1's own, so the delete dialog can offer deleting for everyone.
        ChatServer.get().asUser("u1").sendText("u2", "see you at 8");
        open();
        // Two audio files whose upload failed (the files are gone) are selected with the text.
        for (int i = 0; i < 2; i++) {
            choose(R.string.pm_audio);
            shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra(MediaPickerActivity.AUDIO_RESULT, new File(chat.getCacheDir(), "gone.mp3").getPath()));
            settle();
        }
        // Long-press starts selecting; the two zero-length presses add the failed rows to the
        // selection.
        longPress(row("see you at 8"));
        press(messageList().getChildAt(messageList().getChildCount() - 2), 0);
        press(lastRow(), 0);
        // The toolbar title counts the selection.
        assertEquals("3 messages", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        pickMenu(chat.getString(R.string.pm_delete));
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Two options because the selection holds only u1's own messages.
        assertEquals(2, options.getCount());
        // Item 1 deletes for everyone: u2's copy below ends with the deleted-message text.
        options.performItemClick(null, 1, 1);
        settle();
        String deleted = chat.getString(R.string.message_was_deleted);
        assertEquals(deleted, text(row(deleted)));
        // u2's newest message now has the deleted-message text as its body.
        assertEquals(deleted, ChatServer.get().getMessages("u2", chatId, new HashMap<>()).get(0).getBody());
        // The failed rows are gone too: the header, the unread line, Tomas's message and the deleted line are left.
        assertEquals(4, messageList().getAdapter().getItemCount());

        // Someone else's message can only be deleted for oneself: it leaves u1's chat, not u2's.
        longPress(row("hi Maya"));
        pickMenu(chat.getString(R.string.pm_delete));
        options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Only one option is offered for a message u1 did not send.
        assertEquals(1, options.getCount());
        options.performItemClick(null, 0, 0);
        settle();
        // The adapter drops u2's text, leaving two items.
        assertEquals(2, messageList().getAdapter().getItemCount());
        // u1's server copy keeps only the deleted line.
        assertEquals(1, serverMessages().size());
        // u2's copy still holds both its text and the deleted line.
        assertEquals(2, ChatServer.get().getMessages("u2", chatId, new HashMap<>()).size());
    }

    @Test
    public void forwardsSelectedMessages() throws Exception {
        open();
        longPress(row("hi Maya"));
        pickMenu(chat.getString(R.string.pm_conversation_forward));
        // The search screen is started without a result code, so it is read from the started
        // activities.
        Intent search = shadowOf(chat).getNextStartedActivity();
        assertEquals(SearchContactsActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("is_share_option", false));
        // The selected ids go as a JSON array string; here one id, u2's first text.
        assertEquals("[\"" + serverMessages().get(0).getId() + "\"]", search.getStringExtra("forward_messages"));
        // Selecting ends with the forward.
        assertEquals("Tomas Okafor", ((TextView) chat.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void opensImagesAndPlacesOfMessages() throws Exception {
        // Builder for an image attachment message with a fresh random id.
        MessageQuery.Builder image = new MessageQuery.Builder().setConversationId(chatId)
                .setMessageId(UUID.randomUUID().toString()).setMessageAttachmentType("image");
        ChatServer.get().asUser("u2").sendFileMessage(image("party.png").getPath(), null, image.build());
        // A location message carrying a title, an address and the coordinates 51.5, -0.12.
        ChatServer.get().asUser("u2").sendMessage(new MessageQuery.Builder().setConversationId(chatId)
                .setMessageId(UUID.randomUUID().toString()).setMessageAttachmentType("location")
                .setLocation(new Location("Old Mill", "", "River Lane 2", 51.5, -0.12)).build());
        open();
        RecyclerView list = messageList();

        // Second to last row is the image; the last is the location.
        list.getChildAt(list.getChildCount() - 2).findViewById(R.id.image).performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageAndVideoActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getStringExtra("imageUrl").startsWith("http://"));

        lastRow().findViewById(R.id.locationLayout).performClick();
        Intent map = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI puts the coordinates twice, with zoom 16 and the place title in parentheses.
        assertEquals("geo:51.5,-0.12?z=16&q=51.5,-0.12 (Old Mill)", map.getData().toString());
    }

    @Test
    @Config(shadows = ConversationActionsTest.ShadowLegacyStorageRequest.class)
    public void savesReceivedImages() throws Exception {
        // Must run before the chat opens so that the save listener is in place.
        List<String> saved = allowStorageAndListenForSaves();
        receive(image("a.png"), "image");
        receive(image("b.png"), "image");
        open();
        // The image rows are the last two.
        for (int row = 1; row <= 2; row++) {
            // With N rows attached, row 1 is child N-2 and row 2 is child N-1: the last two.
            int at = messageList().getChildCount() - 3 + row;
            View download = messageList().getChildAt(at).findViewById(R.id.download);
            // The button appears only once the row has finished loading.
            waitFor(download::isShown);
            download.performClick();
            settle();
            // Download requests are numbered from 0 in click order, so the row's save is request
            // row - 1.
            completeDownload(row - 1);
            // Copied to a local that is effectively final for the lambda below.
            int count = row;
            waitFor(() -> saved.size() == count);
            // The saved file is non-empty, so real bytes arrived.
            assertTrue(new File(saved.get(row - 1)).length() > 0);
            // After a save neither the button nor the progress ring shows on that row.
            assertFalse(messageList().getChildAt(at).findViewById(R.id.download).isShown());
            assertFalse(messageList().getChildAt(at).findViewById(R.id.downloadProgress).isShown());
        }
    }

    @Test
    @Config(shadows = ConversationActionsTest.ShadowLegacyStorageRequest.class)
    public void showsALargeSavesProgressAndOffersSavingAgainAfterAFailureOrCancel() throws Exception {
        allowStorageAndListenForSaves();
        receive(image("a.png"), "image");
        receive(image("b.png"), "image");
        File large = image("large.png");
        // Grows the PNG to 22 MB; the extra bytes are not written, only the length is set.
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            file.setLength(22 * 1024 * 1024);
        }
        receive(large, "image");
        open();
        // The same DownloadManager the chat uses, to change request states and remove requests.
        DownloadManager downloads = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        // The image rows are the last three: a.png's save fails, b.png's is cancelled from its
        // notification, the large one's is cancelled after 21 of its 22 MB.
        for (int row = 0; row < 3; row++) {
            // Children move while the list animates, so positions are read only after it stops.
            waitFor(() -> !messageList().isAnimating());
            // With N rows attached, rows 0, 1, 2 are children N-3, N-2, N-1.
            int at = messageList().getChildCount() - 3 + row;
            waitFor(() -> messageList().getChildAt(at).findViewById(R.id.download).isShown());
            messageList().getChildAt(at).findViewById(R.id.download).performClick();
            settle();
            // The request for this click is number row, as requests are numbered in click order.
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(row));
            // Row 0 fails by status alone and is not removed.
            if (row == 0) request.setStatus(DownloadManager.STATUS_FAILED);
            if (row == 2) {
                // 21 of 22 MB: 21 * 100 / 22 = 95 after truncation, the ring's value awaited next.
                request.setBytesSoFar(21 * 1024 * 1024);
                waitFor(() -> progress(messageList().getChildAt(at).findViewById(R.id.downloadProgress)) == 95);
            }
            // Removing a request stands in for cancelling it from the notification.
            if (row > 0) downloads.remove(row);
            // Failed or cancelled, the row offers saving again and hides its ring.
            waitFor(() -> messageList().getChildAt(at).findViewById(R.id.download).isShown());
            assertFalse(messageList().getChildAt(at).findViewById(R.id.downloadProgress).isShown());
        }
    }

    @Test
    @Config(shadows = ConversationActionsTest.ShadowLegacyStorageRequest.class)
    public void savesImagesFromTheFullScreenViewer() throws Exception {
        List<String> saved = allowStorageAndListenForSaves();
        receive(image("a.png"), "image");
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        receive(clip, "video");
        receive(image("b.png"), "image");
        open();
        // Child N-3 is a.png, the oldest of the three attachments.
        messageList().getChildAt(messageList().getChildCount() - 3).findViewById(R.id.image).performClick();
        // Built from the intent the chat started, so the viewer gets the same extras.
        ActivityController<ImageAndVideoActivity> viewer = Robolectric.buildActivity(ImageAndVideoActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup();
        ViewPager pager = viewer.get().findViewById(R.id.view_pager);
        // Pages: a.png, the clip, b.png. Each image page saves its own image.
        List<Message> newestFirst = serverMessages();
        for (int page : new int[]{0, 2}) {
            pager.setCurrentItem(page, false);
            settle();
            // Pages are found by their left offset, not child order.
            View download = page(pager, page).findViewById(R.id.download);
            waitFor(download::isShown);
            // The page posts each progress poll to the main thread: the download completes at once.
            download.performClick();
            // Page 0 makes request 0 and page 2 request 1, hence page / 2.
            completeDownload(page / 2);
            waitFor(() -> saved.size() == page / 2 + 1);
            // The saved name is the message id with .jpg: page 0 is a.png, so get(2); page 2 is
            // b.png, so get(0).
            assertTrue(saved.get(page / 2).endsWith("/" + newestFirst.get(2 - page).getId() + ".jpg"));
            assertFalse(page(pager, page).findViewById(R.id.downloadProgress).isShown());
        }
        // The clip's page offers playing it, not saving it.
        pager.setCurrentItem(1, false);
        settle();
        assertTrue(page(pager, 1).findViewById(R.id.play_button).isShown());
        assertFalse(page(pager, 1).findViewById(R.id.download).isShown());
        // The viewer is torn down here since close only handles the chat's controller.
        viewer.pause().stop().destroy();
    }

    @Test
    public void showsALinkPreviewStoredBeforeWithoutFetching() throws Exception {
        RichLinkTask stored = new RichLinkTask();
        stored.setLink("https://example.org/trip");
        stored.setMetaData("{\"url\":\"https://example.org/trip\",\"title\":\"Trip notes\",\"description\":\"Day one\",\"imageurl\":\"\"}");
        // Inserted on its own thread and joined, as Room rejects queries on the main thread by
        // default.
        Thread insert = new Thread(() -> RoomDataBaseClient.getInstance(RuntimeEnvironment.getApplication())
                .getRichLinkDatabase().richLinktaskDao().insert(stored));
        insert.start();
        insert.join();
        // The messenger's home loads the stored previews when it opens.
        ActivityController<NorrerexMainActivity> home = Robolectric.buildActivity(NorrerexMainActivity.class).setup();
        // The home activity fills its static preview list from the database asynchronously.
        waitFor(() -> !NorrerexMainActivity.mRichLinkTask.isEmpty());
        // Sent after the stored preview is loaded, with the same link.
        ChatServer.get().asUser("u2").sendText("u1", "see https://example.org/trip");
        open();
        // The title comes from the stored metadata.
        assertEquals("Trip notes", ((TextView) lastRow().findViewById(R.id.rich_link_title)).getText().toString());
        // Destroyed here since close only handles the chat.
        home.pause().stop().destroy();
    }

    @Test
    public void callsFromTheHeader() throws Exception {
        // The call helper is a process-wide singleton: a fresh one works with this test's app.
        Field helper = VoiceVideoCallUtils.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        open();
        // The header shows call options in a one-to-one chat.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.call_options).getVisibility());
        chat.findViewById(R.id.voice_call_icon).performClick();
        settle();
        // The call screen is started from the application, so it is read from the application's
        // shadow.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // Preferences hold the call model: its type and receiver come from the tapped button and
        // the chat.
        assertEquals("voice", CallPreferencesUtils.getVoiceVideoCallModel(chat).getCallType());
        assertEquals("u2", CallPreferencesUtils.getVoiceVideoCallModel(chat).getReceiverModel().getId());
    }

    @Test
    public void showsMissedCallCardsThatCallBack() throws Exception {
        // Same reset of the call helper as in the header test.
        Field helper = VoiceVideoCallUtils.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        // Tomas's voice call rings out unanswered while his chat is open, his video call after it
        // is closed: each becomes a card, live and in the chat's pages when it is opened again.
        for (String type : new String[]{"voice", "video"}) {
            // Voice: the chat is open during the call. Video: the open chat is destroyed first, so
            // that card must come from the pages loaded later.
            if (type.equals("voice")) open(); else controller.pause().stop().destroy();
            // u2 calls u1 with a call id built from the type, e.g. "voice-call".
            ChatServer.get().postCall("u2", "u1", type + "-call", type);
            // The call is answered with the arguments "3" and 0; the cards below show it as
            // missed.
            ChatServer.get().answerCall(type + "-call", "3", 0);
            settle();
        }
        open();
        // Second to last row is the voice card, the last the video card.
        View voiceCard = messageList().getChildAt(messageList().getChildCount() - 2);
        assertEquals("Missed voice call", shownText(voiceCard, R.id.tv_meta_message));
        // The caller's name is cut to ten characters plus three dots.
        assertEquals("Tomas Okaf...", shownText(voiceCard, R.id.namethisuser));
        assertEquals("Voice call", shownText(voiceCard, R.id.calltypethisuser));
        assertEquals("Video call", shownText(lastRow(), R.id.calltypethisuser));
        // The last row shows u1's side of the card, so the other user's card view is gone.
        assertEquals(View.GONE, lastRow().findViewById(R.id.other_user_call_card).getVisibility());
        // u2's newest message is the missed video call's meta message.
        assertEquals("meta_call_video_missed", ChatServer.get().getMessages("u2", chatId, new HashMap<>()).get(0).getMetaMessageType());

        // A card's call-back button places a call of the card's type to Tomas.
        for (View card : new View[]{voiceCard, lastRow()}) {
            // Each card's call-back button places a call of its own type to u2.
            card.findViewById(R.id.thisusercallback).performClick();
            settle();
            Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
            assertEquals(card == voiceCard ? "voice" : "video", CallPreferencesUtils.getVoiceVideoCallModel(chat).getCallType());
            assertEquals("u2", CallPreferencesUtils.getVoiceVideoCallModel(chat).getReceiverModel().getId());
        }
    }

    @Test
    public void chatMenuActsOnTheServer() throws Exception {
        open();
        pickMenu(chat.getString(R.string.pm_view_profile));
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals("u2", profile.getStringExtra("user_id"));

        // Mute and unmute each flip the server's flag; the chat ends muted so unmute is offered
        // later.
        pickMenu(chat.getString(R.string.pm_mute_conversation));
        assertTrue(ChatServer.get().getConversation("u1", chatId).isChatMuted());
        pickMenu(chat.getString(R.string.pm_unmute_conversation));
        assertFalse(ChatServer.get().getConversation("u1", chatId).isChatMuted());
        pickMenu(chat.getString(R.string.pm_mute_conversation));

        // Block asks first; then the menu offers unblock and unmute, and the compose bar gives way to a note.
        pickMenu(chat.getString(R.string.pm_block_user));
        // Nothing changes until the confirmation.
        assertFalse(ChatServer.get().getBlockStatus("u1", "u2")[0]);
        confirm();
        assertTrue(ChatServer.get().getBlockStatus("u1", "u2")[0]);
        // While blocked the compose bar is gone.
        assertEquals(View.GONE, chat.findViewById(R.id.sendMessageBlock).getVisibility());
        // Unmute stays in the menu while blocked and still reaches the server.
        pickMenu(chat.getString(R.string.pm_unmute_conversation));
        assertFalse(ChatServer.get().getConversation("u1", chatId).isChatMuted());
        pickMenu(chat.getString(R.string.pm_unblock));
        assertFalse(ChatServer.get().getBlockStatus("u1", "u2")[0]);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.sendMessageBlock).getVisibility());

        // Clearing empties u1's server copy after confirming; one adapter item remains.
        pickMenu(chat.getString(R.string.pm_clear_conversation));
        confirm();
        assertTrue(serverMessages().isEmpty());
        assertEquals(1, messageList().getAdapter().getItemCount());

        // Deleting removes the conversation from u1's list and finishes the chat.
        pickMenu(chat.getString(R.string.pm_delete_conversation));
        confirm();
        assertTrue(ChatServer.get().getConversations("u1", new HashMap<>()).isEmpty());
        assertTrue(chat.isFinishing());
    }

    /** Opens the chat as a tap on its row in the recent chats does. */
    private void open() throws InterruptedException {
        // A real host activity gives ConversationUtils a context to start the chat from.
        Activity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ConversationUtils.startConversationActivity(host, ChatServer.get().getConversation("u1", chatId));
        // setup runs create, start and resume on the intent the host started; the previous
        // controller is dropped.
        controller = Robolectric.buildActivity(ConversationActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        chat = controller.get();
        settle();
    }

    /** Taps the attachment button and picks the option with this label. */
    private void choose(int label) throws InterruptedException {
        chat.findViewById(R.id.attachmentButton).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Labels are compared with the string resource's text, so a matching label in any
            // position is found.
            if (items.getItemAtPosition(i).toString().equals(chat.getString(label))) items.performItemClick(null, i, i);
        }
        settle();
    }

    /** Picks the attachment option that opens a popup over the keyboard, and returns the popup. */
    private View popUp(int label) throws InterruptedException {
        // The keyboard the app asks for resizes the window, which is laid out again.
        shadowOf(chat.getSystemService(InputMethodManager.class)).setSoftInputVisibilityHandler(
                shown -> chat.getWindow().getDecorView().requestLayout());
        // The soft-input handler is set before choose, so the request the popup makes is already
        // handled.
        choose(label);
        // The popup is taken to be the newest window the window manager holds.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        return windows.get(windows.size() - 1);
    }

    /** Picks the toolbar menu item with this title. */
    private void pickMenu(String title) throws InterruptedException {
        Toolbar toolbar = chat.findViewById(R.id.toolbar);
        // Opening the overflow makes the toolbar build and update its menu before items are read.
        toolbar.showOverflowMenu();
        settle();
        Menu menu = toolbar.getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
            if (titles.get(i).equals(title)) {
                // Runs the item's action as a tap on it would; settle lets server calls and
                // redraws finish.
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title + " in " + titles);
    }

    /** Presses the positive button of the confirmation dialog. */
    private void confirm() throws InterruptedException {
        // The latest dialog must be an AlertDialog with a positive button, as the menu's
        // confirmations are.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Holds a finger on the row until the list reports a long press, then lifts it. */
    private void longPress(View row) throws InterruptedException {
        // 100 ms over the long-press timeout makes the hold count as a long press.
        press(row, ViewConfiguration.getLongPressTimeout() + 100);
    }

    /** Puts a finger on the middle of the row and lifts it after the given time (0 for a tap). */
    private void press(View row, long millis) throws InterruptedException {
        // Row left and top are in list coordinates, so the centre is given to the list itself.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Sent to the list, not the row, so the list's own touch handling decides tap or long
        // press.
        messageList().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the main looper advances SystemClock, so the up event's time lies millis after
        // the down.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        messageList().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Taps the first item in the sticker/GIF keyboard's page of the selected tab. */
    private static void tapFirstItemOfSelectedTab(View popup) throws InterruptedException {
        ViewPager pager = popup.findViewById(R.id.view_pager);
        RecyclerView grid = page(pager, pager.getCurrentItem()).findViewById(R.id.recycler_view);
        View item = grid.getChildAt(0);
        // getX and getY are relative to the grid, the view that receives the events.
        float x = item.getX() + item.getWidth() / 2f, y = item.getY() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 50 ms after down, well under the long-press timeout, so it counts as a tap.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * The soft keyboard that Robolectric lacks: while the app has asked for it, the window's visible
     * frame ends halfway down the screen, as above a keyboard.
     */
    @Implements(CoordinatorLayout.class)
    public static class ShadowKeyboard extends ShadowViewGroup {
        /**
         * The CoordinatorLayout whose window frame is asked for.
         */
        @RealObject private View view;

        @Override
        @Implementation
        protected void getWindowVisibleDisplayFrame(Rect frame) {
            DisplayMetrics screen = view.getResources().getDisplayMetrics();
            // Reads the input method shadow's visibility, which the app toggles when it shows or
            // hides the keyboard.
            boolean up = shadowOf(view.getContext().getSystemService(InputMethodManager.class)).isSoftInputVisible();
            // For a 2000-pixel-high screen the frame ends at 1000 while the keyboard is up and at
            // 2000 otherwise.
            frame.set(0, 0, screen.widthPixels, up ? screen.heightPixels / 2 : screen.heightPixels);
        }
    }

    /** The device's microphone: recording fails to start while another app holds it (busy). */
    @Implements(MediaRecorder.class)
    public static class ShadowMicrophone extends ShadowMediaRecorder {
        static boolean busy;
        /**
         * The bit rate set when the last recording started, for assertions.
         */
        static int bitRate;

        @Override
        @Implementation
        protected void start() {
            // Throws before recording starts, so the chat sees start fail and keeps its idle
            // state.
            if (busy) throw new RuntimeException("start failed.");
            // Read before super.start so the value is kept even if the state checks that follow
            // fail.
            bitRate = getAudioEncodingBitRate();
            super.start();
        }
    }

    /**
     * The download manager of a device with legacy external storage, where an app targeting 28 may
     * save to any folder there, inside external storage. Robolectric's own only takes the standard
     * folders, and resolves the app's "/App/Folder" from the file system's root.
     */
    @Implements(DownloadManager.Request.class)
    public static class ShadowLegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject private DownloadManager.Request request;

        @Override
        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // dirType is taken as a path under external storage, so a custom folder name works
            // like a standard one.
            File folder = new File(Environment.getExternalStorageDirectory(), dirType);
            // Created up front so completeDownload can write the file straight into it.
            folder.mkdirs();
            // Sets the destination as a file Uri on the real request, which is returned for
            // chaining as the platform method does.
            return request.setDestinationUri(Uri.fromFile(new File(folder, subPath)));
        }
    }

    /**
     * Looked up on each call, so it always reads the current activity's list.
     */
    private RecyclerView messageList() {
        return chat.findViewById(R.id.messageRecyclerView);
    }

    /**
     * Only attached children count; the tall screen lets all rows of these tests stay attached.
     */
    private View lastRow() {
        return messageList().getChildAt(messageList().getChildCount() - 1);
    }

    /**
     * Searches attached children by body text and fails the test if none match.
     */
    private View row(String body) {
        for (int i = 0; i < messageList().getChildCount(); i++) {
            if (body.equals(text(messageList().getChildAt(i)))) return messageList().getChildAt(i);
        }
        throw new AssertionError("no row " + body);
    }

    private static String text(View row) {
        // Rows without a message view, such as headers and cards, give null.
        TextView body = row.findViewById(R.id.message);
        return body == null ? null : body.getText().toString();
    }

    /** The text of the row's view, which must be on screen. */
    private static String shownText(View row, int id) {
        // Fails unless the view is on screen, so hidden text cannot pass the check.
        assertTrue(row.findViewById(id).isShown());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** u1's copy of the chat on the server, newest first. */
    private List<Message> serverMessages() {
        // An empty query map asks for the default page of u1's copy.
        return ChatServer.get().getMessages("u1", chatId, new HashMap<>());
    }

    /** u2 sends the file as an attachment of this type. */
    private Message receive(File file, String type) {
        // A fresh random id gives each sent file its own message.
        return ChatServer.get().asUser("u2").sendFileMessage(file.getPath(), null, new MessageQuery.Builder().setConversationId(chatId)
                .setMessageId(UUID.randomUUID().toString()).setMessageAttachmentType(type).build());
    }

    /** u1 has allowed storage; the host listens for saved files and gets them in this list. */
    private static List<String> allowStorageAndListenForSaves() {
        // Granting up front keeps the chat from asking for storage before saving.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> saved = new ArrayList<>();
        // The position argument is ignored; only the saved file path is kept, in callback order.
        NorrerexUtils.getInstance().setOnFileDownloadListener((position, file) -> saved.add(file));
        return saved;
    }

    /** Plays the download manager: fetches the request's address to where the app asked, and succeeds. */
    private static void completeDownload(long id) throws Exception {
        DownloadManager downloads = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        // Reads the request the app enqueued as number id, in click order.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        // Opens the request's address, the server's http URL, and copies it to the requested file
        // path.
        try (InputStream served = new URL(request.getUri().toString()).openStream()) {
            // Files.copy throws if the destination file already exists.
            Files.copy(served, Paths.get(request.getDestination().getPath()));
        }
        // Set after the copy, so a progress poll seeing success finds the file complete.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    /** The percentage the save's progress ring draws. */
    private static int progress(View ring) {
        try {
            // Reads the private field the ring keeps; a missing field fails the test.
            Field progress = CircleProgressBar.class.getDeclaredField("progress");
            progress.setAccessible(true);
            return progress.getInt(ring);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The view of the pager's page at this position. */
    private static View page(ViewPager pager, int position) {
        for (int i = 0; ; i++) {
            // Page n sits at left offset n times the pager width; page 2 of a 360-pixel pager sits
            // at 720.
            if (pager.getChildAt(i).getLeft() == position * pager.getWidth()) return pager.getChildAt(i);
        }
    }

    /** A small real PNG in the cache dir, as the picker hands out picked files. */
    private static File image(String name) throws Exception {
        // Written into the app's cache dir, replacing any file with the same name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A new 64 by 48 RGB image is all black, written as a real PNG.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * Up to 100 settles of about 100 ms of real time and 100 ms of looper time each, then asserts
     * once more.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the server's answers, the io threads and the next frames run. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            // The real sleep lets io threads and server replies post their results to the main
            // looper.
            Thread.sleep(20);
            // Runs the queued main-thread work and advances the clock 20 ms each round.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
