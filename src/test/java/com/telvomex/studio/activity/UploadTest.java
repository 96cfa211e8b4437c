/*
 * Tests the video upload flow of the tabs screen end to end under Robolectric. A fake gallery
 * content provider serves temporary files by content Uri. Helpers drive the upload menu, the
 * picker or camera result and the upload dialog, then poll the My Videos list rows and the stub
 * server's upload records. A video passes through caching, optionally compressing, a chunked
 * upload, processing, and finally shows as a video row. The fake gallery's static maps and the
 * saved Storage queues outlive a single test, so tearDown stops the app's worker threads before
 * emptying the queues. Each test signs in through TestHost and waits on background work with
 * TestHost.waitUntil.
 */
package com.telvomex.studio.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvomex.stub.server.State;
import com.telvomex.studio.R;
import com.telvomex.studio.TelvoMex;
import com.telvomex.studio.TestHost;
import com.telvomex.studio.model.ManagedVideoListItem.Type;
import com.telvomex.studio.util.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15: upload from the gallery, the camera or a share; cache, compress, chunked upload; cancel; resume. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * 8 MiB, which is 8,388,608 bytes. Videos of 2 * CHUNK + 12345 = 16,789,561 bytes span three
     * chunks, at offsets 0, 8,388,608 and 16,777,216, and the last chunk is 12,345 bytes long.
     */
    private static final int CHUNK = 8 * 1024 * 1024;

    /**
     * Holds the video files the fake gallery offers; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The gallery (and camera) app: its videos by content Uri, some with their path (a media store's DATA column). */
    public static class Gallery extends ContentProvider {
        /**
         * Maps a file's name, which is also the last path segment of its content Uri, to the file.
         * The map is concurrent because the test thread fills it while the app's background
         * threads may query the provider.
         */
        static final Map<String, File> FILES = new ConcurrentHashMap<>();
        /**
         * Names whose query result labels the third column as the media store's DATA column.
         */
        static final Set<String> WITH_PATH = ConcurrentHashMap.newKeySet();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Looks the file up by the Uri's last segment, so only Uris built by offer resolve
            // here.
            File file = FILES.get(uri.getLastPathSegment());
            // The cursor ignores the projection and selection and always has three columns and one
            // row. The path is always in the row, but the column is named DATA only for WITH_PATH
            // names and "x" otherwise, so a lookup of DATA finds the path only for files offered
            // with one.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
                    WITH_PATH.contains(file.getName()) ? MediaStore.MediaColumns.DATA : "x"});
            cursor.addRow(new Object[]{file.getName(), file.length(), file.getPath()});
            return cursor;
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            File file = FILES.get(uri.getLastPathSegment());
            // Serves the whole file, read-only, from offset 0 to its length, whatever mode is
            // asked for.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes the backing file itself and returns 1 on success; the recording tests check
            // File.exists to see this happen.
            return FILES.get(uri.getLastPathSegment()).delete() ? 1 : 0;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // Registers the provider under the authority that offer puts into every Uri.
        Robolectric.setupContentProvider(Gallery.class, "org.test.gallery");
        // Reports a large free-space figure for the data directory; the compression test lowers it
        // to 200 blocks.
        free(1_000_000);
    }

    /** The app's process ends: its threads and the processing timer stop (as TelvoMex stops them). */
    private static void stopApp() throws InterruptedException {
        TelvoMex app = (TelvoMex) RuntimeEnvironment.getApplication();
        // Interrupts the cache, compress and upload threads and waits up to 10 seconds for each. A
        // thread that is null was never started and is skipped.
        for (Thread thread : new Thread[]{app.getCacheThread(), app.getCompressThread(), app.getUploadThread()}) {
            if (thread != null) {
                thread.interrupt();
                thread.join(10_000);
            }
        }
        if (app.getProcessingResourcesTimer() != null) {
            app.getProcessingResourcesTimer().cancel();
        }
    }

    /** Then the next test starts as a fresh install: no queued uploads. */
    @After
    public void tearDown() throws Exception {
        // Threads stop first, so no worker can write a queue back after it has been emptied.
        stopApp();
        Storage.saveCaching(new ArrayList<>());
        Storage.saveCompressing(new ArrayList<>());
        Storage.saveUploads(new ArrayList<>());
    }

    private static void free(int blocks) {
        // Total, free and available block counts are all set to the same number for the data
        // directory.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
    }

    private static byte[] bytes(int length) {
        // Random contents make the byte-for-byte comparison meaningful: a copy that drops or
        // reorders bytes will not match.
        byte[] data = new byte[length];
        new Random().nextBytes(data);
        return data;
    }

    private Uri offer(byte[] data, boolean withPath) throws Exception {
        // Each call makes a new file with a unique name, which becomes the Uri's last segment.
        File file = temp.newFile();
        Files.write(file.toPath(), data);
        Gallery.FILES.put(file.getName(), file);
        if (withPath) {
            Gallery.WITH_PATH.add(file.getName());
        }
        return Uri.parse("content://org.test.gallery/video/" + file.getName());
    }

    /** The gallery serves the video slowly: the first bytes at once, the rest when the latch is counted down. */
    private static CountDownLatch slow(Uri uri, byte[] data, int first) {
        CountDownLatch rest = new CountDownLatch(1);
        // Registers a supplier on the shadow content resolver, so each openInputStream on this Uri
        // gets a fresh stream built here.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(data) {
                    @Override
                    public synchronized int read(byte[] b, int off, int len) {
                        // Reads are capped so they never cross first; once pos reaches first,
                        // every read blocks on the latch. Example: first = 16,789,561 / 2 =
                        // 8,394,780. At pos 8,390,000 a request for 65,536 bytes returns only
                        // 4,780, and the next read waits.
                        if (pos >= first) {
                            try {
                                rest.await();
                            } catch (InterruptedException e) {
                                // This read may not throw a checked exception, so an interrupt
                                // while waiting becomes an AssertionError.
                                throw new AssertionError(e);
                            }
                        }
                        return super.read(b, off, pos < first ? Math.min(len, first - pos) : len);
                    }
                });
        return rest;
    }

    private static void idle() {
        // Runs the tasks now queued on the main looper, so work posted by clicks and results takes
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user taps the upload menu item, then a button of the dialog; the activity started answers with the Uri. */
    private static void upload(TabsActivity tabs, int button, String action, Uri uri) {
        // The menu action must be handled, and it opens the choice dialog: the positive button
        // captures and the neutral button picks from the gallery.
        assertTrue(shadowOf(tabs).getOptionsMenu().performIdentifierAction(R.id.action_upload, 0));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tabs.getString(R.string.upload_dialog_capture), choice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(tabs.getString(R.string.upload_dialog_from_gallery), choice.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        choice.getButton(button).performClick();
        idle();
        ShadowActivity.IntentForResult started;
        // Skips started activities whose action differs, such as ones left from earlier steps. If
        // the queue runs out, assertNotNull fails with the wanted action as its message.
        do {
            started = shadowOf(tabs).getNextStartedActivityForResult();
            assertNotNull(action, started);
        } while (!action.equals(started.intent.getAction()));
        // Answers that intent with RESULT_OK and the Uri as data, as the picker or camera would.
        shadowOf(tabs).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static void pickFromGallery(TabsActivity tabs, Uri uri) {
        upload(tabs, AlertDialog.BUTTON_NEUTRAL, Intent.ACTION_GET_CONTENT, uri);
    }

    /** The upload dialog: the user gives title and description and taps Upload. */
    private static void describe(TabsActivity tabs, String title, String description) {
        // The fragment and its dialog appear only after pending work has run, so both are awaited
        // before the fields are used.
        TestHost.waitUntil(() -> tabs.getSupportFragmentManager().findFragmentByTag("uploadDialog") != null);
        DialogFragment fragment = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("uploadDialog");
        TestHost.waitUntil(() -> fragment.getDialog() != null && fragment.getDialog().isShowing());
        idle();
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals(tabs.getString(R.string.app_upload), shadowOf(dialog).getTitle().toString());
        ((TextView) dialog.findViewById(R.id.titleEdit)).setText(title);
        ((TextView) dialog.findViewById(R.id.descriptionEdit)).setText(description);
        // Tapping the positive button after both fields are filled starts the upload.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The My Videos row of the video in that step (CACHING, UPLOAD...; VIDEO: in the list), or null. */
    private static View row(TabsActivity tabs, String title, Type step) {
        // Needs the fragment tagged "myvideos" to exist and have a view, so the My Videos tab must
        // have been created.
        ListView list = tabs.getSupportFragmentManager().findFragmentByTag("myvideos").getView().findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares the adapter's view type with step.ordinal(), so only rows in that step are
            // built, each with a null convertView.
            View row = list.getAdapter().getItemViewType(i) == step.ordinal() ? list.getAdapter().getView(i, null, list) : null;
            if (row != null && title.contentEquals(((TextView) row.findViewById(R.id.title)).getText())) {
                return row;
            }
        }
        return null;
    }

    /** The row's progress, once it is past the given value. */
    private static View progressed(TabsActivity tabs, String title, Type step, int past) {
        // A one-element array lets the lambda keep the row it found.
        View[] row = new View[1];
        // The row is fetched again on each poll because the list rebuilds its views as progress
        // changes.
        TestHost.waitUntil(() -> (row[0] = row(tabs, title, step)) != null
                && ((ProgressBar) row[0].findViewById(R.id.progress)).getProgress() > past);
        return row[0];
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private static State.Upload upload(String title) {
        State state = TestHost.server().state();
        // Reads under the state's lock because the server's threads change it.
        synchronized (state) {
            // Returns the first upload with that title, or null. Each test uses titles of its own.
            return state.uploads.values().stream().filter(u -> u.title.equals(title)).findFirst().orElse(null);
        }
    }

    private static String serverState(String title) {
        State.Upload upload = upload(title);
        return upload == null ? null : upload.state;
    }

    /** The upload ends on the server, which then has the whole file, byte for byte. */
    private static void uploaded(String title, byte[] data) throws Exception {
        // Waits for ENDED, then compares the file the server stored under the upload's rp with the
        // original bytes.
        TestHost.waitUntil(() -> "ENDED".equals(serverState(title)));
        assertArrayEquals(data, TestHost.server().state().uploadedFile(upload(title).rp));
    }

    @Test
    public void galleryVideoIsCachedThenUploadedInChunks() throws Exception {
        TabsActivity tabs = TestHost.signIn("manager");
        byte[] data = bytes(2 * CHUNK + 12345);
        Uri uri = offer(data, false);
        // Only the first 8,394,780 bytes arrive until the latch is released. Caching therefore
        // stalls near half way, and its progress can pass 40 but cannot finish.
        CountDownLatch rest = slow(uri, data, data.length / 2);
        pickFromGallery(tabs, uri);
        describe(tabs, "Harbour at dusk", "From the pier");
        // copied into the app's files, the row showing how far
        progressed(tabs, "Harbour at dusk", Type.CACHING, 40);
        // Lets the rest through, so caching completes and the upload can start.
        rest.countDown();
        progressed(tabs, "Harbour at dusk", Type.UPLOAD, 1);
        uploaded("Harbour at dusk", data);
        State.Upload upload = upload("Harbour at dusk");
        assertEquals("From the pier", upload.description);
        // The server recorded chunks at offsets 0, 8,388,608 and 16,777,216, in that order.
        assertEquals(Arrays.asList(0L, (long) CHUNK, 2L * CHUNK), new ArrayList<>(upload.chunks.keySet()));
        TestHost.waitUntil(() -> row(tabs, "Harbour at dusk", Type.PROCESSING) != null);
        TestHost.waitUntil(() -> row(tabs, "Harbour at dusk", Type.VIDEO) != null);
        // Once the video row is shown, the cached copy is gone from the external files directory.
        assertEquals(0, new File(tabs.getExternalFilesDir(null), "cached").list().length);
    }

    @Test
    public void cancelStopsCachingAndUploading() throws Exception {
        TabsActivity tabs = TestHost.signIn("manager");
        byte[] data = bytes(2 * CHUNK + 12345);
        Uri uri = offer(data, false);
        CountDownLatch rest = slow(uri, data, data.length / 2);
        pickFromGallery(tabs, uri);
        describe(tabs, "Not this one", "");
        // Cancels while the cache copy is blocked half way.
        progressed(tabs, "Not this one", Type.CACHING, 40).findViewById(R.id.cancel_cache).performClick();
        // Releases the blocked reader so the cancelled copy can return.
        rest.countDown();
        TestHost.waitUntil(() -> row(tabs, "Not this one", Type.CACHING) == null);
        assertEquals(0, new File(tabs.getExternalFilesDir(null), "cached").list().length);

        // This second video has no slow supplier, so it caches at once and reaches the upload
        // step.
        pickFromGallery(tabs, offer(data, false));
        describe(tabs, "Nor this one", "");
        progressed(tabs, "Nor this one", Type.UPLOAD, 1).findViewById(R.id.cancel_upload).performClick();
        TestHost.waitUntil(() -> row(tabs, "Nor this one", Type.UPLOAD) == null);
        TestHost.waitUntil(() -> "CANCELLED".equals(serverState("Nor this one")));
        // The first video was cancelled before its upload began, so the server never created one
        // for it.
        assertNull(upload("Not this one"));
    }

    @Test
    public void uploadInProgressGoesOnAfterRestart() throws Exception {
        TabsActivity tabs = TestHost.signIn("manager");
        byte[] data = bytes(2 * CHUNK + 12345);
        pickFromGallery(tabs, offer(data, false));
        describe(tabs, "Night ferry", "");
        // Keeps the progress seen before the app stops, so the restart can be compared against it.
        int before = ((ProgressBar) progressed(tabs, "Night ferry", Type.UPLOAD, 1).findViewById(R.id.progress)).getProgress();
        stopApp();

        // the queue Storage saved comes back with the upload's place
        TabsActivity again = TestHost.start(TabsActivity.class, tabs.getIntent()).get();
        // Selects the My Videos tab so that its fragment exists for row.
        again.getActionBar().setSelectedNavigationItem(TabsActivity.MY_VIDEOS_TAB_INDEX);
        // Progress must reach at least its earlier value, so the upload goes on rather than
        // starting again from zero.
        progressed(again, "Night ferry", Type.UPLOAD, before - 1);
        uploaded("Night ferry", data);
        synchronized (TestHost.server().state()) {
            // Exactly one server upload has this title: the restart continued the same upload
            // instead of creating a second one.
            assertEquals(1, TestHost.server().state().uploads.values().stream().filter(u -> u.title.equals("Night ferry")).count());
        }
    }

    /** The user records a video with the camera app (upload menu, Record) and marks it "Delete after upload". */
    private static void record(TabsActivity tabs, Uri recording) {
        // Grants camera, audio recording and media read permissions, so the capture path is not
        // stopped by permission requests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        // A fake camera activity that answers the video and image capture actions in the default
        // category.
        ComponentName camera = new ComponentName("org.test.camera", "Camera");
        shadowOf(tabs.getPackageManager()).addActivityIfNotPresent(camera);
        for (String action : new String[]{MediaStore.ACTION_VIDEO_CAPTURE, MediaStore.ACTION_IMAGE_CAPTURE}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(tabs.getPackageManager()).addIntentFilterForActivity(camera, filter);
        }
        // The positive button is Record; the activity it starts is a chooser, which is answered
        // with the recording's Uri.
        upload(tabs, AlertDialog.BUTTON_POSITIVE, Intent.ACTION_CHOOSER, recording);
        AlertDialog keep = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button of the next dialog is "Delete after upload", and tapping it marks
        // the recording.
        assertEquals(tabs.getString(R.string.delete_after_upload), keep.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        keep.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    @Test
    public void recordingMarkedForDeletionIsDeletedWhenUploaded() throws Exception {
        TabsActivity tabs = TestHost.signIn("manager");
        // 300,000 bytes fit in one chunk, so the chunk at offset 0 is 300,000 bytes long.
        byte[] data = bytes(300_000);
        Uri recording = offer(data, true);
        record(tabs, recording);
        describe(tabs, "Recorded", "");
        // Waits until the provider's delete has removed the recording's file.
        TestHost.waitUntil(() -> !Gallery.FILES.get(recording.getLastPathSegment()).exists());
        assertEquals(data.length, upload("Recorded").chunks.get(0L).intValue());
        uploaded("Recorded", data);
        assertEquals(tabs.getString(R.string.delete_success), toast());
    }

    @Test
    public void sharedVideoIsUploaded() throws Exception {
        TestHost.signIn("manager");
        byte[] data = bytes(300_000);
        // Drains the activities the sign-in started, so nextStarted below returns the ones the
        // share starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the sign-in left
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, offer(data, false));
        // The share reaches the app through LaunchActivity, then authentication, then the tabs
        // screen.
        TestHost.start(LaunchActivity.class, share.setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class));
        TestHost.follow(AuthenticationActivity.class);
        ActivityController<TabsActivity> screen = TestHost.start(TabsActivity.class, TestHost.nextStarted());
        // the screen is recreated (a rotation) while the upload dialog shows: it shows once
        TestHost.waitUntil(() -> screen.get().getSupportFragmentManager().findFragmentByTag("uploadDialog") != null);
        // Recreates the screen as a rotation would while the upload dialog is present.
        screen.recreate();
        idle();
        TabsActivity tabs = screen.get();
        // Exactly one fragment tagged "uploadDialog" remains after recreation.
        assertEquals(1, tabs.getSupportFragmentManager().getFragments().stream().filter(f -> "uploadDialog".equals(f.getTag())).count());
        describe(tabs, "Shared", "");
        uploaded("Shared", data);
    }

    @Test
    public void videoAboveFullHdWithoutSpaceToCompressIsUploadedAsItIs() throws Exception {
        TabsActivity tabs = TestHost.signIn("manager");
        byte[] data = bytes(300_000);
        Uri uri = offer(data, true);
        // A 3840 x 2160 AVC track lasting 60,000,000 microseconds, which is 60 seconds.
        MediaFormat uhd = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160);
        uhd.setLong(MediaFormat.KEY_DURATION, 60_000_000L);
        // The extractor track is keyed by the file's path, which is why this video is offered with
        // its path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(Gallery.FILES.get(uri.getLastPathSegment()).getPath()), uhd, new byte[64]);
        // Leaves only 200 free blocks on the data directory.
        free(200);
        tabs.getActionBar().setSelectedNavigationItem(TabsActivity.MY_VIDEOS_TAB_INDEX);
        pickFromGallery(tabs, uri);
        describe(tabs, "Too big to compress", "");
        // The row is in the compressing step right after the dialog closes.
        assertNotNull(row(tabs, "Too big to compress", Type.COMPRESSING));
        uploaded("Too big to compress", data);
        // No compressed output directory is ever created; the original bytes are uploaded.
        assertTrue(!new File(tabs.getExternalFilesDir(null), "compressed").exists());
    }

    @Test
    public void uploadTheServerDeletedStops() throws Exception {
        TabsActivity tabs = TestHost.signIn("manager");
        // A three-chunk recording, so the upload is still in progress when the server drops it.
        Uri recording = offer(bytes(2 * CHUNK + 12345), true);
        record(tabs, recording);
        describe(tabs, "Dropped", "");
        progressed(tabs, "Dropped", Type.UPLOAD, 1);
        // the server drops the upload (deleted on the web) and answers the next chunk "deleted"
        synchronized (TestHost.server().state()) {
            // Changed under the state's lock, as the server's own threads do.
            upload("Dropped").state = "CANCELLED";
        }
        TestHost.waitUntil(() -> row(tabs, "Dropped", Type.UPLOAD) == null);
        // it did not finish: the recording marked for deletion is kept
        assertTrue(Gallery.FILES.get(recording.getLastPathSegment()).exists());
        assertEquals("CANCELLED", serverState("Dropped"));
    }
}
