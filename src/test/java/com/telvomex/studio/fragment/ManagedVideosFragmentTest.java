/*
 * Drives the signed-in app under Robolectric against the stub server's shared State, and checks
 * the manager's My Videos list and the video details screen with its send, edit, thumbnail,
 * publish and delete actions. Each test seeds its own videos through add or video. These record
 * their ids in added, so the @After method can remove exactly those and restore processingMs. The
 * helpers myVideos, position, open, loaded and back carry a test from the list to the details
 * screen and back. The state is read or changed inside synchronized blocks on it, for reads
 * through at, because the app changes it through the server while the test runs. Assertions
 * compare the flattened text that shown and texts build from the views.
 */
package com.telvomex.studio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.telvomex.stub.server.State;
import com.telvomex.studio.R;
import com.telvomex.studio.TelvoMex;
import com.telvomex.studio.TestHost;
import com.telvomex.studio.activity.LaunchActivity;
import com.telvomex.studio.activity.TabsActivity;
import com.telvomex.studio.activity.VideoDetailsActivity;
import com.telvomex.studio.activity.WelcomeActivity;
import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.model.FeedVideo;
import com.telvomex.studio.model.ManagedChannel;
import com.telvomex.studio.model.ManagedVideo;
import com.telvomex.studio.model.ProcessingVideo;
import com.telvomex.studio.model.Thumbnail;
import com.telvomex.studio.viewmodel.PublishVideoDialogViewModel;
import com.telvomex.studio.viewmodel.ThumbnailViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A manager's videos: My Videos, the video details and their actions, each test with videos of its own. */
@RunWith(RobolectricTestRunner.class)
public class ManagedVideosFragmentTest {
    /**
     * The stub server's state, shared with the server and with other tests; the blocks below
     * synchronize on it before touching its maps.
     */
    private final State s = TestHost.server().state();
    private TabsActivity tabs;
    private ListView myVideos;
    /**
     * The intent that the My Videos row click started; open keeps it so back can hand the details
     * screen's result to tabs for that same request.
     */
    private Intent opened;
    /**
     * Ids of the videos this test put into the server state; only these are removed afterwards, so
     * the state's own videos such as bluecard stay for later tests.
     */
    private final List<String> added = new ArrayList<>();
    /**
     * Captured when the test instance is built, so the value a test changes can be put back
     * afterwards.
     */
    private final long processingMs = s.processingMs;

    @After
    public void removeTheAddedVideos() {
        // Under the state's lock, so the server never sees a half-cleaned map.
        synchronized (s) {
            s.videos.keySet().removeAll(added);
            s.processingMs = processingMs;
        }
    }

    /** J16: pages of 20, a processing video polled until ready, pull-to-refresh. */
    @Test
    public void myVideosListsManagedAndProcessingVideos() throws Exception {
        long now = System.currentTimeMillis();
        State.Video processing;
        // 21 paged videos, created 900 to 920 days ago, are one more than a page of 20, so the
        // oldest, paged20, can only arrive with the second page.
        synchronized (s) {
            // old videos for a second page, and one half processed until the test ends it
            for (int i = 0; i < 21; i++) add("paged" + i, now - (900 + i) * 86_400_000L);
            // processingSince is 500,000,000 ms back out of a processingMs of 1,000,000,000, so
            // the row's progress bar shows 50, as the assertion below expects.
            processing = add("proc" + now, now);
            processing.status = "PROCESSING";
            processing.processingSince = now - 500_000_000;
            s.processingMs = 1_000_000_000;
        }
        myVideos();
        // More than 20 rows means at least the first page is in, together with the processing row.
        TestHost.waitUntil(() -> position(processing.id) >= 0 && myVideos.getCount() > 20);
        // shown flattens the row into the title, the status text and the progress bar's value,
        // joined by spaces.
        assertEquals(processing.title + " Processing… 50", shown(myVideos.getAdapter().getView(position(processing.id), null, myVideos)));
        // the user goes to the feed and back: the polling stops with the list and starts again with it
        TelvoMex app = (TelvoMex) tabs.getApplication();
        assertNotNull(app.getProcessingResourcesTimer());
        // Tab 0 is the feed; idling the main looper lets the switch and the list's teardown run
        // before the timer is checked.
        tabs.getActionBar().setSelectedNavigationItem(0);
        shadowOf(getMainLooper()).idle();
        assertNull(app.getProcessingResourcesTimer());
        tabs.getActionBar().setSelectedNavigationItem(1);
        // The list is looked up again after coming back to the tab, instead of reusing the earlier
        // reference.
        myVideos = tabs.getSupportFragmentManager().findFragmentByTag("myvideos").getView().findViewById(R.id.listview);
        TestHost.waitUntil(() -> app.getProcessingResourcesTimer() != null);
        synchronized (s) {
            // A start of 0 lies far enough back that the elapsed time exceeds processingMs.
            processing.processingSince = 0; // done: the fragment's timer finds it ready, then stops
        }
        // Ready is seen when the row's item changes from a ProcessingVideo to a ManagedVideo.
        TestHost.waitUntil(() -> position(processing.id) >= 0 && myVideos.getItemAtPosition(position(processing.id)) instanceof ManagedVideo);
        assertNull(((TelvoMex) tabs.getApplication()).getProcessingResourcesTimer());

        synchronized (s) {
            // Created 1 ms after the others, so it is the newest video.
            add("fresh" + now, now + 1);
        }
        // a video that came meanwhile shows after a pull-to-refresh; scrolling to the end loads the next page
        pull(tabs.getSupportFragmentManager().findFragmentByTag("myvideos").getView().findViewById(R.id.swipeRefresh));
        // Only the pull-to-refresh below makes this video appear; the list does not pick it up on
        // its own.
        TestHost.waitUntil(() -> position("fresh" + now) >= 0);
        // Selecting the last row scrolls to the end, which asks for the next page.
        myVideos.setSelection(myVideos.getCount() - 1);
        // After the second page, paged20 is the last video, and only the loading row follows it,
        // hence count minus 2.
        TestHost.waitUntil(() -> position("paged20") == myVideos.getCount() - 2);
        // a tap on the loading row at the end opens nothing
        myVideos.performItemClick(null, myVideos.getCount() - 1, 0);
    }

    /** J10 manager mode from a My Videos row; the description's links are clickable. */
    @Test
    public void myVideosRowOpensTheDetails() throws Exception {
        // The description holds a link, and the video is published in news (category weekly) and
        // training.
        State.Video v = video("See https://example.com/steps now", "news", "training");
        synchronized (s) {
            // The poster copies bluecard's image, so that the colour checked by shows at the end
            // of the test is known.
            v.image = s.videos.get("bluecard").image;
        }
        VideoDetailsActivity d = open(v.id);
        TextView description = d.findViewById(R.id.description);
        // The span range 0 to 99 covers the whole description, and its first URLSpan must be
        // exactly the link, without the surrounding words.
        assertEquals("https://example.com/steps", ((Spanned) description.getText()).getSpans(0, 99, URLSpan.class)[0].getURL());
        // The length of 61,000 ms shows as 01:01, the creation time is shown in the platform's
        // short date and time format, and views, likes and comments are all 0 for a new video.
        assertEquals(v.title + " 01:01 " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(v.created) + " 0 0 0",
                texts(d, R.id.title, R.id.length, R.id.ago, R.id.views, R.id.likes, R.id.comments));
        // Each published channel is one row ended by |: news with its category Weekly, and
        // training with no category.
        assertEquals("Company news Weekly|Training|", texts(d, R.id.publishedChannelsListView));
        d.findViewById(R.id.commentButton).performClick();
        assertEquals(v.title, TestHost.nextStarted().getStringExtra("videoTitle"));
        // The poster loads asynchronously after the first draw, so shows is polled.
        TestHost.waitUntil(() -> shows(d, 0x1155AA));
    }

    /** J10 link mode: a domain channel link with an smsTag opens the video read-only. */
    @Test
    public void domainLinkOpensTheVideoInLinkMode() throws Exception {
        TestHost.installBrowser();
        // A link on a channel's own host name, carrying an smsTag query parameter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://training.localhost:8443/onboarding?smsTag=ab12"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // the system offers the app for the link
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0).stream()
                .anyMatch(r -> r.activityInfo.name.equals(LaunchActivity.class.getName())));
        TestHost.launch(link);
        // The link leads through WelcomeActivity, and signing in as the viewer yields the intent
        // that the details screen is then started with.
        Intent next = TestHost.logIn(TestHost.follow(WelcomeActivity.class), "viewer");
        VideoDetailsActivity d = loaded(TestHost.start(VideoDetailsActivity.class, next).get());
        assertEquals("Onboarding basics Training", texts(d, R.id.title, R.id.channelTitle));
        // Read-only means that the action bar is hidden and the published channels list is gone.
        assertTrue(!d.getActionBar().isShowing() && d.findViewById(R.id.publishedChannelsListView).getVisibility() == View.GONE);
        d.findViewById(R.id.videoPlayButton).performClick();
        Intent play = TestHost.nextStarted();
        // The channel path comes from the host name's first label, and the tag from the link's
        // query.
        assertEquals("training ab12", play.getStringExtra("channelPath") + " " + play.getStringExtra("smsTag"));
    }

    /** J11: tapping a published channel offers the video's link there; the link opens the video. */
    @Test
    public void publishedChannelRowSharesTheLink() throws Exception {
        // Published only in training, so row 0 of the published list is that channel.
        State.Video v = video("", "training");
        ((ListView) open(v.id).findViewById(R.id.publishedChannelsListView)).performItemClick(null, 0, 0);
        Intent chooser = TestHost.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text is the link.
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("https://localhost:8443/channel/training/" + v.id, link);
        // handed on to the details screen as a VIEW link is
        assertEquals(v.title, texts(loaded(TestHost.start(VideoDetailsActivity.class, new Intent().putExtra("autoplayUrl", link)).get()), R.id.title));
    }

    /** J14: contacts listed and searchable; sending with nobody chosen does nothing; the receiver sees it. */
    @Test
    public void sendShowsTheVideoInTheReceiversFeed() throws Exception {
        State.Video v = video("");
        VideoDetailsActivity d = open(v.id);
        // The send dialog loads the contacts from the server, so the test waits for them before
        // pressing send.
        AlertDialog dialog = (AlertDialog) menu(d, R.id.action_send, "send").getDialog();
        TestHost.waitUntil(() -> ((ListView) dialog.findViewById(R.id.contacts_list)).getCount() > 0);
        dialog.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Sending with no contact ticked records no share on the server.
        assertTrue(at(() -> v.shares.isEmpty()));

        AlertDialog again = (AlertDialog) menu(d, R.id.action_send, "send").getDialog();
        ListView contacts = again.findViewById(R.id.contacts_list);
        ((TextView) again.findViewById(R.id.search_contacts)).setText("VIC");
        // The search text "VIC" differs in case from the name, yet it narrows the list to exactly
        // one contact.
        TestHost.waitUntil(() -> contacts.getCount() == 1);
        // The row shows the name, the contact's type and an unticked check box marked -.
        assertEquals("Victor Viewer Mobile -|", shown(contacts));
        // A row view made by the adapter is clicked, which ticks that contact.
        contacts.getAdapter().getView(0, null, contacts).performClick();
        again.getButton(BUTTON_POSITIVE).performClick();
        // The share must go to exactly one receiver, the viewer.
        TestHost.waitUntil(() -> at(() -> v.shares.size() == 1 && v.shares.get(0).to.equals("viewer")));

        // the receiver signs in (the manager's main screen had asked for the notification permission)
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        // The queue of started activities was emptied just above, so what the viewer's sign-in
        // starts is at its head.
        ListView feed = TestHost.signIn("viewer").getSupportFragmentManager().findFragmentByTag("feed").getView().findViewById(R.id.listview);
        // The shared video becomes the first item of the viewer's feed, above at least one other.
        TestHost.waitUntil(() -> feed.getCount() > 1 && v.title.equals(((FeedVideo) feed.getItemAtPosition(0)).getTitle()));
    }

    /** J17: a new title and description reach the server and the details; the My Videos row follows. */
    @Test
    public void editUpdatesTheDetailsAndTheRow() throws Exception {
        State.Video v = video("Before");
        VideoDetailsActivity d = open(v.id);
        // The edit dialog's view holds the editable title and description fields.
        View edit = menu(d, R.id.action_edit, "edit").getView();
        ((TextView) edit.findViewById(R.id.title)).setText("Renamed");
        ((TextView) edit.findViewById(R.id.description)).setText("After");
        // Saving is triggered through the toolbar's menu item, as a tap on it would do.
        save(edit, R.id.videoEditToolbar, R.id.action_edit_video_details);
        TestHost.waitUntil(() -> at(() -> v.title.equals("Renamed") && v.description.equals("After")));
        assertEquals("Renamed After", texts(d, R.id.title, R.id.description));
        // The details screen's result reaches My Videos, which updates the row to the new title.
        back(d);
        assertTrue(shown(myVideos.getAdapter().getView(position(v.id), null, myVideos)).startsWith("Renamed 01:01"));
    }

    /** J18: the default poster and the manager's images, searchable; the chosen one becomes the poster. */
    @Test
    public void thumbnailChoiceBecomesThePoster() throws Exception {
        State.Video v = video("");
        VideoDetailsActivity d = open(v.id);
        View edit = menu(d, R.id.action_edit, "edit").getView();
        edit.findViewById(R.id.thumbnailEditButton).performClick();
        shadowOf(getMainLooper()).idle();
        View pick = d.getSupportFragmentManager().findFragmentByTag("edit_thumbnail").getView();
        ListView list = pick.findViewById(R.id.thumbnailsList);
        // The list starts with the video's own id, its default poster, followed by the manager's
        // images bluecard and greencard.
        TestHost.waitUntil(() -> thumbnails(list).startsWith(v.id + " bluecard greencard "));
        MenuItem search = ((Toolbar) pick.findViewById(R.id.thumbnailEditToolbar)).getMenu().findItem(R.id.action_search_thumbnail);
        search.expandActionView();
        TextView query = search.getActionView().findViewById(d.getResources().getIdentifier("android:id/search_src_text", null, null));
        // the server refuses the images for a moment (the manager's rights are away): the fetch fails
        ThumbnailViewModel images = ViewModelProviders.of(d).get(ThumbnailViewModel.class);
        // As MOBILE_VIEWER the manager is refused the images, which makes the fetch fail.
        synchronized (s) {
            s.users.get("manager").role = "MOBILE_VIEWER";
        }
        try {
            query.setText("blue");
            query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            TestHost.waitUntil(() -> images.getFetchThumbnailsTaskState().getValue() == BasicState.FAILED);
        } finally {
            // The role is restored in finally, so a failed wait cannot leave the shared state
            // changed for other tests.
            synchronized (s) {
                s.users.get("manager").role = "MANAGER";
            }
        }
        query.setText("green");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Only greencard matches "green", so the list holds that one thumbnail.
        TestHost.waitUntil(() -> thumbnails(list).equals("greencard "));
        list.performItemClick(null, 0, 0);
        // Saving the picker sets the poster id on the server; the edit dialog is saved after that.
        save(pick, R.id.thumbnailEditToolbar, R.id.action_edit_thumbnail);
        TestHost.waitUntil(() -> at(() -> "greencard".equals(v.posterImageId)));
        save(edit, R.id.videoEditToolbar, R.id.action_edit_video_details);
        TestHost.waitUntil(() -> shows(d, 0x22AA55));
    }

    /** J19: the publishable channels and categories, checked as published; saving replaces them. */
    @Test
    public void publishReplacesTheChannels() throws Exception {
        State.Video v = video("", "news");
        VideoDetailsActivity d = open(v.id);
        AlertDialog dialog = (AlertDialog) menu(d, R.id.action_publish, "publish").getDialog();
        ListView list = dialog.findViewById(R.id.listview);
        // Three publishable channels are listed.
        TestHost.waitUntil(() -> list.getCount() == 3);
        // Row 0 is news, ticked, with its nested categories Weekly (ticked) and Events (unticked);
        // that nested list ends with its own |, hence the double ||. Training and Safety first
        // follow, unticked.
        assertEquals("Company news+ Weekly+|Events-||Training-|Safety first-|", shown(list));
        ListView categories = list.getAdapter().getView(0, null, list).findViewById(R.id.categories_listview);
        // Ticks the Events category of news, then the Training channel.
        categories.getAdapter().getView(1, null, categories).findViewById(R.id.title).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.title).performClick();
        dialog.getButton(BUTTON_POSITIVE).performClick();
        // Saving replaces the publications: news now in Events, then training, two in all.
        TestHost.waitUntil(() -> at(() -> v.publications.size() == 2 && "events".equals(v.publications.get(0).category)
                && v.publications.get(1).channel.equals("training")));
        assertEquals("Company news Events|Training|", texts(d, R.id.publishedChannelsListView));

        // a second opening first draws the list of the first; what is ticked once the server's list is in is published
        PublishVideoDialogViewModel channels = ViewModelProviders.of(d).get(PublishVideoDialogViewModel.class);
        // The list that the first opening left in the view model; the reference test below tells
        // the new one apart from it.
        List<ManagedChannel> first = channels.getPublishableChannels().getValue();
        AlertDialog again;
        // The state's lock is held while the dialog opens and the stale list draws a row, so the
        // state stays as it is until the first list has been drawn.
        synchronized (s) {
            again = (AlertDialog) menu(d, R.id.action_publish, "publish").getDialog();
            ListView stale = again.findViewById(R.id.listview);
            stale.getAdapter().getView(0, null, stale);
        }
        // A different list object means the server's fresh list has arrived.
        TestHost.waitUntil(() -> channels.getPublishableChannels().getValue() != first);
        ListView fresh = again.findViewById(R.id.listview);
        ListView freshCategories = fresh.getAdapter().getView(0, null, fresh).findViewById(R.id.categories_listview);
        // Ticks Weekly, category 0 of news, in the fresh list; the server must then publish news
        // in weekly again.
        freshCategories.getAdapter().getView(0, null, freshCategories).findViewById(R.id.title).performClick();
        again.getButton(BUTTON_POSITIVE).performClick();
        TestHost.waitUntil(() -> at(() -> "weekly".equals(v.publications.get(0).category)));
    }

    /** J20: delete asks first; cancelling keeps the video, confirming deletes it and My Videos drops it. */
    @Test
    public void deleteAsksThenRemovesTheVideo() throws Exception {
        State.Video v = video("");
        VideoDetailsActivity d = open(v.id);
        shadowOf(d).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Cancelling keeps the video on the server and leaves the details screen open.
        assertTrue(at(() -> s.videos.containsKey(v.id)) && !d.isFinishing());
        shadowOf(d).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        TestHost.waitUntil(() -> d.isFinishing() && !at(() -> s.videos.containsKey(v.id)));
        back(d);
        // The deleted row is gone while the other videos remain, so the count stays above 1.
        TestHost.waitUntil(() -> position(v.id) < 0 && myVideos.getCount() > 1);
    }

    /** A ready video of the manager's (the caller holds the state's lock). */
    private State.Video add(String id, long created) {
        // The caller must hold the state's lock. The video is ready, owned by the manager and
        // 61,000 ms long, with a 16 by 9 image, and its id is recorded for removal.
        State.Video v = new State.Video();
        v.id = id;
        v.owner = "manager";
        v.kind = "VIDEO";
        v.status = "READY";
        v.title = "Video " + id;
        v.description = "";
        v.created = v.lastModified = created;
        v.length = 61_000;
        v.image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
        s.videos.put(id, v);
        added.add(id);
        return v;
    }

    /** A video of the manager's own, published in the given channels (in news as Weekly). */
    private State.Video video(String description, String... channels) {
        // The id comes from nanoTime, so videos made in one test do not collide. Only news gets a
        // category (weekly); every other channel gets none.
        synchronized (s) {
            State.Video v = add("v" + System.nanoTime(), System.currentTimeMillis());
            v.description = description;
            for (String channel : channels) {
                State.Publication p = new State.Publication();
                p.channel = channel;
                p.category = channel.equals("news") ? "weekly" : null;
                p.by = "manager";
                v.publications.add(p);
            }
            return v;
        }
    }

    /**
     * Runs the read under the state's lock; it is used inside waitUntil to poll values that the
     * server changes.
     */
    private boolean at(BooleanSupplier read) {
        synchronized (s) {
            return read.getAsBoolean();
        }
    }

    private void myVideos() throws Exception {
        // Tab 1 is My Videos.
        tabs = TestHost.signIn("manager");
        tabs.getActionBar().setSelectedNavigationItem(1);
        myVideos = tabs.getSupportFragmentManager().findFragmentByTag("myvideos").getView().findViewById(R.id.listview);
    }

    /** The row of the managed or processing video, or -1. */
    private int position(String id) {
        // A linear scan over the list's items that matches ManagedVideo and ProcessingVideo ids
        // and skips any other row, such as the loading row.
        for (int i = 0; i < myVideos.getCount(); i++) {
            Object item = myVideos.getItemAtPosition(i);
            if (item instanceof ManagedVideo && id.equals(((ManagedVideo) item).getId())
                    || item instanceof ProcessingVideo && id.equals(((ProcessingVideo) item).getId())) return i;
        }
        return -1;
    }

    /** Signs in as the manager and opens the video from its My Videos row. */
    private VideoDetailsActivity open(String id) throws Exception {
        // Waits for the row, clicks it, and starts the details activity from the intent that the
        // click queued.
        myVideos();
        TestHost.waitUntil(() -> position(id) >= 0);
        myVideos.performItemClick(null, position(id), 0);
        opened = TestHost.nextStarted();
        return loaded(TestHost.start(VideoDetailsActivity.class, opened).get());
    }

    /** The details screen closes and My Videos gets its result. */
    private void back(Activity d) {
        // The two activities were started apart from each other, so the result is handed to tabs
        // by hand for the intent that open recorded, and the looper is then idled so My Videos
        // handles it.
        d.finish();
        shadowOf(tabs).receiveResult(opened, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    private static VideoDetailsActivity loaded(VideoDetailsActivity d) {
        // The scroll view becomes visible once the details have loaded.
        TestHost.waitUntil(() -> d.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE);
        return d;
    }

    private static DialogFragment menu(VideoDetailsActivity d, int item, String tag) {
        // Idling commits the dialog's fragment transaction, so the fragment can be found by its
        // tag.
        shadowOf(d).clickMenuItem(item);
        shadowOf(getMainLooper()).idle();
        return (DialogFragment) d.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void save(View dialog, int toolbar, int item) {
        ((Toolbar) dialog.findViewById(toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    /** The user pulls the list down; the spinner's animation then ends as a drawn frame would end it. */
    private static void pull(ViewGroup view) throws Exception {
        // Down at y 10, moves to 300 and 600, and up at 600, all at x 100 and with the same
        // timestamp, make a downward pull. After a second of looper time, onAnimationEnd, which is
        // protected on View, is called through reflection on each ImageView child.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ImageView) end.invoke(view.getChildAt(i));
        }
    }

    /** Whether the poster, as drawn (Ion loads on the first draw), has about this colour. */
    private static boolean shows(Activity a, int rgb) {
        // Drawing into an off-screen 320 by 180 bitmap starts the load. Each layer's centre pixel
        // is compared by the summed difference of its three low bytes, so alpha is ignored; for
        // example 0x1256A8 against 0x1155AA gives 1+1+2 = 4, below 40, a match. A layer that is
        // not a bitmap counts as -1, which is 255 in each byte.
        ImageView view = a.findViewById(R.id.videoPreviewImage);
        view.draw(new Canvas(Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888)));
        LayerDrawable layers = (LayerDrawable) view.getDrawable();
        for (int i = 0, c, diff = 0; i < layers.getNumberOfLayers(); i++, diff = 0) {
            Bitmap b = layers.getDrawable(i) instanceof BitmapDrawable ? ((BitmapDrawable) layers.getDrawable(i)).getBitmap() : null;
            c = b == null ? -1 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            for (int shift = 0; shift < 24; shift += 8) diff += Math.abs((c >> shift & 255) - (rgb >> shift & 255));
            if (diff < 40) return true;
        }
        return false;
    }

    /**
     * Only Thumbnail items count, each id followed by a space.
     */
    private static String thumbnails(ListView list) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Thumbnail) ids.append(((Thumbnail) list.getItemAtPosition(i)).getId()).append(' ');
        }
        return ids.toString();
    }

    private static String texts(Activity a, int... ids) {
        // The shown text of each view, separated by single spaces.
        StringBuilder out = new StringBuilder();
        for (int id : ids) out.append(out.length() > 0 ? " " : "").append(shown(a.findViewById(id)));
        return out.toString();
    }

    /** What a view shows: its visible texts (a check box marked + or -, a progress bar's value), a list's rows each ended by |. */
    private static String shown(View v) {
        // GONE and INVISIBLE views both give "". CompoundButton is tested before TextView because
        // it is one. A ListView's rows come from its adapter, so all rows count, not only the
        // attached ones. A group's children are joined with spaces, and empty children are
        // skipped.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof ListView) {
            StringBuilder rows = new StringBuilder();
            for (int i = 0; ((ListView) v).getAdapter() != null && i < ((ListView) v).getAdapter().getCount(); i++) rows.append(shown(((ListView) v).getAdapter().getView(i, null, (ListView) v))).append('|');
            return rows.toString();
        }
        if (v instanceof CompoundButton) return ((CompoundButton) v).getText() + (((CompoundButton) v).isChecked() ? "+" : "-");
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ProgressBar) return String.valueOf(((ProgressBar) v).getProgress());
        StringBuilder out = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String child = shown(((ViewGroup) v).getChildAt(i));
            out.append(out.length() > 0 && !child.isEmpty() ? " " : "").append(child);
        }
        return out.toString();
    }
}
