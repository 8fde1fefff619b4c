/*
 * Drives the media picker end to end under Robolectric. Each test puts rows into an in-memory
 * media store table through MediaStoreProvider, starts the picker with the intent MediaPickerUtils
 * sent from a bare host activity, taps cells and reads back the result the picker set. The
 * provider answers every media store query the picker makes, so what the grid shows depends only
 * on the rows added in that test. The open and settle helpers poll, sleeping and idling the main
 * looper, until the grid fills or the picker finishes. The last test covers the photo preview's
 * choose button on its own.
 */
package com.norrerex.uisdk.mediaPicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.common.activity.PhotoPreviewActivity;
import com.norrerex.uisdk.utils.MediaPickerUtils;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The media picker as the chat screen opens it through MediaPickerUtils, over files put in the
 * device's media store, and the photo preview's confirm mode.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerTest {

    /**
     * Sizes passed to addFile are in bytes, so 6 * MB is 6291456, above the 5 MB limit the refusal
     * toast names, while 2 * MB is under it.
     */
    private static final int MB = 1024 * 1024;
    private Activity chat;

    @Before
    public void setUp() {
        // A new provider, and so a new empty in-memory table, is set up before each test; every
        // resolver call to the media store authority reaches it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // This bare activity stands in for the chat screen: MediaPickerUtils starts the picker for
        // result from it, and shadowOf(chat) later hands back that started intent.
        chat = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void picksPhotosUnderTheSizeLimit() throws Exception {
        addFile("/sdcard/DCIM/beach.jpg", FileColumns.MEDIA_TYPE_IMAGE, "image/jpeg", 2 * MB, 100);
        addFile("/sdcard/DCIM/panorama.jpg", FileColumns.MEDIA_TYPE_IMAGE, "image/jpeg", 6 * MB, 200);
        addFile("/sdcard/DCIM/clip.mp4", FileColumns.MEDIA_TYPE_VIDEO, "video/mp4", MB, 300);
        MediaPickerUtils.openPhotoUploadingActivity(chat, MediaPickerActivity.MODE_MULTI, true, 10, false);
        MediaPickerActivity picker = open(10);

        // Camera cell first, then the photos only, newest first.
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        // Three items are the camera cell, the panorama (added at 200) at position 1 and the beach
        // photo (added at 100) at position 2; the clip, added at 300, is newest but is left out as
        // a video.
        assertEquals(3, grid.getAdapter().getItemCount());

        // The 6 MB photo is over the 5 MB default and is refused with a toast.
        tap(grid, 1);
        assertEquals("File must be under 5 MB", ShadowToast.getTextOfLatestToast());
        TextView done = picker.findViewById(R.id.commit);
        // The refused tap leaves nothing selected, so the done button stays disabled.
        assertFalse(done.isEnabled());

        tap(grid, 2);
        // The counter reads selected over maximum: one photo out of 10.
        assertEquals("Done(1/10)", done.getText().toString());
        done.performClick();
        settle(() -> picker.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result carries the _data path of the one accepted photo only, under select_result.
        assertEquals(Arrays.asList("/sdcard/DCIM/beach.jpg"),
                shadowOf(picker).getResultIntent().getStringArrayListExtra("select_result"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sendsEveryPickedPhotoEvenOneWhoseTurnCannotBeApplied() throws Exception {
        // Its data says the photo is turned, but it holds no picture a decoder can read.
        File turned = new File(RuntimeEnvironment.getApplication().getCacheDir(), "turned.jpg");
        Files.write(turned.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 34,
                'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0,
                0, 0, 0, 0, (byte) 0xFF, (byte) 0xD9});
        addFile("/sdcard/DCIM/beach.jpg", FileColumns.MEDIA_TYPE_IMAGE, "image/jpeg", 2 * MB, 100);
        // Added at 200, the unreadable photo sorts first at position 1, and the beach photo sits
        // at position 2; both are tapped.
        addFile(turned.getPath(), FileColumns.MEDIA_TYPE_IMAGE, "image/jpeg", MB, 200);
        MediaPickerUtils.openPhotoUploadingActivity(chat, MediaPickerActivity.MODE_MULTI, true, 10, false);
        MediaPickerActivity picker = open(10);
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        tap(grid, 1);
        tap(grid, 2);
        picker.findViewById(R.id.commit).performClick();
        settle(() -> picker.isFinishing());

        // Compared as sets, so the order in which the picker lists the two paths is not checked.
        assertEquals(new HashSet<>(Arrays.asList(turned.getPath(), "/sdcard/DCIM/beach.jpg")),
                new HashSet<>(shadowOf(picker).getResultIntent().getStringArrayListExtra("select_result")));
    }

    @Test
    public void keepsOneGridThroughARotationAndAStorageGrant() throws Exception {
        addFile("/sdcard/DCIM/beach.jpg", FileColumns.MEDIA_TYPE_IMAGE, "image/jpeg", 2 * MB, 100);
        MediaPickerUtils.openPhotoUploadingActivity(chat, MediaPickerActivity.MODE_MULTI, true, 10, false);
        // The picker is built from the captured intent through a controller so that it can be
        // recreated.
        ActivityController<MediaPickerActivity> picker = Robolectric.buildActivity(MediaPickerActivity.class,
                shadowOf(chat).getNextStartedActivityForResult().intent).setup();
        picker.recreate();
        // The storage grant is delivered to the recreated instance, with request code 3, before
        // the looper is idled.
        picker.get().onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one child in image_grid shows that neither the rotation nor the grant added a
        // second grid fragment.
        assertEquals(1, ((ViewGroup) picker.get().findViewById(R.id.image_grid)).getChildCount());

        // A grid put in without arguments shows the photos.
        picker.get().getSupportFragmentManager().beginTransaction()
                .replace(R.id.image_grid, new MediaPickerFragment()).commitNow();
        RecyclerView grid = picker.get().findViewById(R.id.recycler_view);
        // The new fragment loads on its own, so the test polls until its adapter has items.
        settle(() -> grid.getAdapter().getItemCount() > 0);
        // With one file in the store, the argument-less grid must hold exactly one item.
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void keepsAPhotoTakenWhileThePickerWasRecreated() throws Exception {
        ChatServer.reset();
        Norrerex.initialize(RuntimeEnvironment.getApplication(), "u1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        addFile("/sdcard/DCIM/beach.jpg", FileColumns.MEDIA_TYPE_IMAGE, "image/jpeg", 2 * MB, 100);
        MediaPickerUtils.openPhotoUploadingActivity(chat, MediaPickerActivity.MODE_MULTI, true, 10, false);
        ActivityController<MediaPickerActivity> picker = Robolectric.buildActivity(MediaPickerActivity.class,
                shadowOf(chat).getNextStartedActivityForResult().intent).setup();
        RecyclerView grid = picker.get().findViewById(R.id.recycler_view);
        // More than one child means the rows are laid out, so the view holder at position 0 exists
        // for tap.
        settle(() -> grid.getChildCount() > 1);
        // Position 0 is the camera cell.
        tap(grid, 0);
        ShadowActivity.IntentForResult capture = shadowOf(picker.get()).getNextStartedActivityForResult();
        // EXTRA_OUTPUT holds the URI the picker asked the camera app to write into; the final path
        // is checked against its last segment.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // The screen turns while the camera app is open, which then writes the photo.
        picker.recreate();
        // The bytes are written after the recreation, so the new picker instance must still know
        // the output URI it passed before.
        try (OutputStream photo = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            photo.write(new byte[]{1, 2, 3});
        }
        // The camera result reaches the recreated instance with the request code of the original
        // capture intent.
        shadowOf(picker.get()).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        settle(() -> picker.get().isFinishing());

        ArrayList<String> sent = shadowOf(picker.get()).getResultIntent().getStringArrayListExtra("select_result");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).endsWith("/" + output.getLastPathSegment()));
    }

    @Test
    public void audioPickReturnsAtOnceAndRefusesNonMediaTypes() throws Exception {
        // A file the store lists as audio although its name makes it text.
        addFile("/sdcard/Music/song.mp3", FileColumns.MEDIA_TYPE_AUDIO, "audio/mpeg", 3 * MB, 100);
        // Added at 200, notes.txt is the newer row and sits at position 0; its text/plain mime
        // type is what the picker refuses.
        addFile("/sdcard/Music/notes.txt", FileColumns.MEDIA_TYPE_AUDIO, "text/plain", MB, 200);
        MediaPickerUtils.openAudioUploadingActivity(chat);
        MediaPickerActivity picker = open(13);

        RecyclerView list = picker.findViewById(R.id.recycler_view);
        tap(list, 0);
        assertEquals("Invalid file", ShadowToast.getTextOfLatestToast());
        // A refused file keeps the picker open.
        assertFalse(picker.isFinishing());

        tap(list, 1);
        // An audio pick needs no done button: a single tap finishes the picker at once, returning
        // the path under audio_result.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("/sdcard/Music/song.mp3", shadowOf(picker).getResultIntent().getStringExtra("audio_result"));
    }

    @Test
    public void previewChooseReturnsThePickedImage() {
        Intent intent = new Intent(chat, PhotoPreviewActivity.class)
                .putStringArrayListExtra("image", new ArrayList<>(Arrays.asList("/sdcard/DCIM/beach.jpg")));
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get();
        preview.findViewById(R.id.choose_button).performClick();

        // The preview's choose button sets result code 11 and returns the one path it was given
        // under imageUri.
        assertEquals(11, shadowOf(preview).getResultCode());
        assertEquals("/sdcard/DCIM/beach.jpg", shadowOf(preview).getResultIntent().getStringExtra("imageUri"));
        assertTrue(preview.isFinishing());
    }

    /**
     * Starts the picker with the intent the chat screen sent, checking its request code, and waits
     * for the media store query to fill the grid.
     */
    private MediaPickerActivity open(int requestCode) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, started.intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        // Waiting for both more than one adapter item and more than one laid-out child keeps tap
        // from meeting a null view holder.
        settle(() -> grid.getAdapter().getItemCount() > 1 && grid.getChildCount() > 1);
        return picker;
    }

    private static void tap(RecyclerView grid, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // callers settle first.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling runs what the click posted, such as toasts and selection updates, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void addFile(String path, int mediaType, String mimeType, long size, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(FileColumns.DATA, path);
        // Display name and title are the last path segment, for example beach.jpg for
        // /sdcard/DCIM/beach.jpg.
        values.put(FileColumns.DISPLAY_NAME, Uri.parse(path).getLastPathSegment());
        values.put(FileColumns.TITLE, Uri.parse(path).getLastPathSegment());
        values.put(FileColumns.MEDIA_TYPE, mediaType);
        values.put(FileColumns.MIME_TYPE, mimeType);
        values.put(FileColumns.SIZE, size);
        values.put(FileColumns.DATE_ADDED, dateAdded);
        if (mediaType == FileColumns.MEDIA_TYPE_AUDIO) {
            // MediaStore durations are in milliseconds, so 180000 is three minutes.
            values.put(MediaStore.Audio.AudioColumns.DURATION, 180000);
            values.put(MediaStore.Audio.AudioColumns.ALBUM_ID, 1);
        }
        // The provider ignores the URI's path, so the row lands in the single files table and is
        // seen by image, video and audio queries alike.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }

    private static void settle(java.util.function.BooleanSupplier done) throws Exception {
        // At most 100 rounds of 50 ms, about five seconds; if the condition never holds, settle
        // returns quietly and the next assertion fails instead.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The device's media store: its files table, in an in-memory database.
     */
    public static class MediaStoreProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path opens an in-memory database that lives as long as this provider
            // instance.
            db = SQLiteDatabase.create(null);
            // The column names match the MediaStore column constants that addFile fills, such as
            // _data, _size and duration.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER, _display_name TEXT,"
                    + " media_type INTEGER, mime_type TEXT, title TEXT, _size INTEGER, duration INTEGER,"
                    + " album_id INTEGER, composer TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI is ignored: every query reads the files table, filtered only by the
            // selection and sort order the picker passes.
            return db.query("files", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the URI the caller inserted into.
            return ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
