package com.telvomex.studio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvomex.stub.server.State;
import com.telvomex.studio.R;
import com.telvomex.studio.TelvoMex;
import com.telvomex.studio.TestHost;
import com.telvomex.studio.util.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15: upload from the gallery, the camera or a share; cache, compress, chunked upload; cancel; resume. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static final int CHUNK = 8 * 1024 * 1024;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The gallery (or camera) app: serves the files the test made under content Uris. */
    public static class Gallery extends ContentProvider {
        static final Map<String, File> FILES = new ConcurrentHashMap<>();
        static final Map<String, Long> LENGTHS = new ConcurrentHashMap<>();
        /** Names whose query gives the file's path (MediaStore's DATA column), as a device's media store does. */
        static final Map<String, Boolean> WITH_PATH = new ConcurrentHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String name = uri.getLastPathSegment();
            boolean path = WITH_PATH.containsKey(name);
            MatrixCursor cursor = new MatrixCursor(path
                    ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.DATA}
                    : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(path ? new Object[]{name, LENGTHS.get(name), FILES.get(name).getPath()}
                    : new Object[]{name, LENGTHS.get(name)});
            return cursor;
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            String name = uri.getLastPathSegment();
            return new AssetFileDescriptor(ParcelFileDescriptor.open(FILES.get(name), ParcelFileDescriptor.MODE_READ_ONLY),
                    0, LENGTHS.get(name));
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return FILES.get(uri.getLastPathSegment()).delete() ? 1 : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Random random = new Random();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(Gallery.class, "org.test.gallery");
        // the device's free space: 4 GB
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000);
    }

    /** The app stops as on exit: its threads and the processing timer end; the queues are a fresh install's. */
    @After
    public void tearDown() throws Exception {
        TelvoMex app = (TelvoMex) RuntimeEnvironment.getApplication();
        for (Thread thread : new Thread[]{app.getCacheThread(), app.getCompressThread(), app.getUploadThread()}) {
            if (thread != null) {
                thread.interrupt();
                thread.join(10_000);
            }
        }
        if (app.getProcessingResourcesTimer() != null) {
            app.getProcessingResourcesTimer().cancel();
        }
        Storage.saveCaching(new ArrayList<>());
        Storage.saveCompressing(new ArrayList<>());
        Storage.saveUploads(new ArrayList<>());
    }

    private byte[] bytes(int length) {
        byte[] data = new byte[length];
        random.nextBytes(data);
        return data;
    }

    /** A video in the gallery, by a content Uri. */
    private Uri offer(String name, File file, long length, boolean withPath) {
        Gallery.FILES.put(name, file);
        Gallery.LENGTHS.put(name, length);
        if (withPath) {
            Gallery.WITH_PATH.put(name, true);
        }
        return Uri.parse("content://org.test.gallery/video/" + name);
    }

    private File file(byte[] data) throws Exception {
        File file = temp.newFile();
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * The gallery app serves the video slowly: the first bytes at once, the rest when the returned
     * latch is counted down.
     */
    private static CountDownLatch slow(Uri uri, byte[] data, int first) {
        CountDownLatch rest = new CountDownLatch(1);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(data) {
                    @Override
                    public synchronized int read(byte[] b, int off, int len) {
                        if (pos >= first) {
                            try {
                                rest.await();
                            } catch (InterruptedException e) {
                                throw new AssertionError(e);
                            }
                        }
                        return super.read(b, off, pos < first ? Math.min(len, first - pos) : len);
                    }
                });
        return rest;
    }

    /** The user picks "From gallery" in the upload menu; the picker answers with the Uri. */
    private void pickFromGallery(TabsActivity tabs, Uri uri) {
        ShadowActivity activity = shadowOf(tabs);
        assertTrue(activity.getOptionsMenu().performIdentifierAction(R.id.action_upload, 0));
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(tabs.getString(R.string.upload_dialog_capture), choice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        choice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer(tabs, Intent.ACTION_GET_CONTENT, new Intent().setData(uri));
    }

    /** The activity the app started for a result with the given action answers with the data. */
    private static void answer(TabsActivity tabs, String action, Intent data) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(tabs).getNextStartedActivityForResult();
            assertNotNull("nothing started for " + action, started);
        } while (!action.equals(started.intent.getAction()));
        shadowOf(tabs).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    /** The upload dialog: the user gives title and description and taps Upload. */
    private void describe(TabsActivity tabs, String title, String description) {
        TestHost.waitUntil(() -> tabs.getSupportFragmentManager().findFragmentByTag("uploadDialog") != null);
        DialogFragment fragment = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("uploadDialog");
        TestHost.waitUntil(() -> fragment.getDialog() != null && fragment.getDialog().isShowing());
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tabs.getString(R.string.app_upload), shadowOf(dialog).getTitle().toString());
        ((TextView) dialog.findViewById(R.id.titleEdit)).setText(title);
        ((TextView) dialog.findViewById(R.id.descriptionEdit)).setText(description);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The rows of My Videos as the list shows them. */
    private List<View> rows(TabsActivity tabs) {
        ListView list = tabs.getSupportFragmentManager().findFragmentByTag("myvideos").getView().findViewById(R.id.listview);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemViewType(i) >= 0) {
                rows.add(adapter.getView(i, null, list));
            }
        }
        return rows;
    }

    /** The row of the video in the given step (R.string.managed_caching...; 0: in My Videos), or null. */
    private View row(TabsActivity tabs, String title, int step) {
        for (View row : rows(tabs)) {
            TextView text = row.findViewById(R.id.title);
            if (title.equals(text.getText().toString())
                    && (step == 0 ? row.findViewById(R.id.length) != null : shows(row, tabs.getString(step)))) {
                return row;
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The text of the latest toast (the app's toasts have their own layout). */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private int progress(View row) {
        return ((ProgressBar) row.findViewById(R.id.progress)).getProgress();
    }

    private State.Upload upload(String title) {
        State state = TestHost.server().state();
        synchronized (state) {
            for (State.Upload upload : state.uploads.values()) {
                if (upload.title.equals(title)) {
                    return upload;
                }
            }
        }
        return null;
    }

    private String state(String title) {
        State.Upload upload = upload(title);
        synchronized (TestHost.server().state()) {
            return upload == null ? null : upload.state;
        }
    }

    @Test
    public void galleryVideoIsCachedThenUploadedInChunks() throws Exception {
        TabsActivity tabs = TestHost.signIn("manager");
        byte[] data = bytes(2 * CHUNK + 12345);
        Uri uri = offer("gallery.mp4", file(data), data.length, false);
        CountDownLatch rest = slow(uri, data, data.length / 2);
        pickFromGallery(tabs, uri);
        describe(tabs, "Harbour at dusk", "From the pier");

        // caching: the row shows how far the copy got
        TestHost.waitUntil(() -> {
            View row = row(tabs, "Harbour at dusk", R.string.managed_caching);
            return row != null && progress(row) >= 40;
        });
        rest.countDown();
        // uploading in chunks, with the row's progress
        TestHost.waitUntil(() -> {
            View row = row(tabs, "Harbour at dusk", R.string.managed_uploading);
            return row != null && progress(row) > 1;
        });
        TestHost.waitUntil(() -> "ENDED".equals(state("Harbour at dusk")));
        State.Upload upload = upload("Harbour at dusk");
        assertEquals("From the pier", upload.description);
        assertEquals(Arrays.asList(0L, (long) CHUNK, 2L * CHUNK), new ArrayList<>(upload.chunks.keySet()));
        assertArrayEquals(data, TestHost.server().state().uploadedFile(upload.rp));
        // processing, then in My Videos
        TestHost.waitUntil(() -> row(tabs, "Harbour at dusk", R.string.managed_processing) != null);
        TestHost.waitUntil(() -> row(tabs, "Harbour at dusk", 0) != null);
        // the cached copy is gone
        File[] cached = new File(tabs.getExternalFilesDir(null), "cached").listFiles();
        assertTrue(cached == null || cached.length == 0);
    }
}
