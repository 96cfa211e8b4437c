/*
 * Signs users in on the stub server and drives the main tabbed screen: tabs and menu by role,
 * search, paged loading and refresh, channel choosing, likes and comments. Each test after the
 * first builds its own user, channels and videos in the shared server state through user, channel
 * and video. Those helpers lock on that state, so tests do not see each other's data. The list
 * helpers treat the adapter's last item as the loading spinner. Many steps wait with
 * TestHost.waitUntil because the app's server requests complete asynchronously.
 */
package com.telvomex.studio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.telvomex.stub.server.State;
import com.telvomex.studio.R;
import com.telvomex.studio.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and the jobs on its feed: tabs and menu, search, paging, channels, likes, comments. */
@RunWith(RobolectricTestRunner.class)
public class TabsActivityTest {
    /**
     * Shared with the server; every helper here that reads or writes it locks on this object
     * first.
     */
    private final State state = TestHost.server().state();

    @Test
    public void theRoleDecidesTabsAndMenuAndTheExpiryToastShows() throws Exception {
        synchronized (state) {
            // Five days to expiry must raise the expiry toast at sign-in; finally resets it to
            // null so the shared viewer does not carry it into other tests.
            state.users.get("viewer").daysToPasswordExpiry = 5;
        }
        TabsActivity viewer;
        try {
            viewer = TestHost.signIn("viewer");
        } finally {
            synchronized (state) {
                state.users.get("viewer").daysToPasswordExpiry = null;
            }
        }
        assertEquals("Your password expires in 5 days.", toast());
        assertEquals(2, viewer.getActionBar().getTabCount());
        assertEquals("Statistics", viewer.getActionBar().getTabAt(1).getText().toString());
        // The viewer's menu has no upload item at all, while the manager's has it and it is
        // visible.
        assertNull(shadowOf(viewer).getOptionsMenu().findItem(R.id.action_upload));

        // Clears the toast and drains the activities started so far, so the manager's sign-in
        // starts clean; the loop body is empty because each poll removes one intent.
        ShadowToast.reset();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the viewer's session is over
        }
        TabsActivity manager = TestHost.signIn("manager");
        // No expiry toast for the manager, whose expiry is not set.
        assertNull(ShadowToast.getLatestToast());
        assertEquals("My videos", manager.getActionBar().getTabAt(1).getText().toString());
        assertTrue(shadowOf(manager).getOptionsMenu().findItem(R.id.action_upload).isVisible());
    }

    @Test
    public void searchFiltersTheFeedAndMyVideosAndClearingRestoresThem() throws Exception {
        String user = user("MANAGER");
        String channel = channel(user, "Own", true, false);
        video(user, channel, "Garden party");
        video(user, channel, "Garden tour");
        TabsActivity tabs = TestHost.signIn(user);
        // Newest first: video() gives each later call a larger created time, so Garden tour comes
        // before Garden party.
        List<String> all = List.of("Garden tour", "Garden party");
        TestHost.waitUntil(() -> titles(tabs).equals(all));
        Menu menu = shadowOf(tabs).getOptionsMenu();
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // The same steps run on the feed and then, after the first pass ends by switching tabs, on
        // My videos; the query hint shows which tab the search serves.
        for (String tab : new String[]{"Search feed", "Search my videos"}) {
            menu.performIdentifierAction(R.id.menu_search, 0);
            assertEquals(tab, searchView.getQueryHint().toString());
            // the whole query, not its first word
            search(tabs, searchView, "garden tour");
            TestHost.waitUntil(() -> titles(tabs).equals(List.of("Garden tour")));
            search(tabs, searchView, "nothing");
            TestHost.waitUntil(() -> tabs.findViewById(R.id.noSearchResultsView).isShown());
            // the X of the search field
            searchView.findViewById(tabs.getResources().getIdentifier("android:id/search_close_btn", null, null)).performClick();
            TestHost.waitUntil(() -> titles(tabs).equals(all));
            // Sets up the second pass; on that pass the tab is already selected, and the list must
            // still show every video.
            tabs.getActionBar().setSelectedNavigationItem(TabsActivity.MY_VIDEOS_TAB_INDEX);
            TestHost.waitUntil(() -> titles(tabs).equals(all));
        }
    }

    @Test
    public void feedPagesLoadAsTheUserScrollsAndRefreshReplacesThem() throws Exception {
        String user = user("MOBILE_VIEWER");
        String channel = channel(user, "Own", true, false);
        // Created from 12 down to 1, so Video 1 is the newest and the feed shows Video 1 to Video
        // 12 in order.
        for (int i = 12; i >= 1; i--) {
            video(user, channel, "Video " + i);
        }
        TabsActivity tabs = TestHost.signIn(user);
        ListView list = tabs.findViewById(R.id.listview);
        // The test expects pages of ten: the first load holds Video 1 to Video 10.
        TestHost.waitUntil(() -> rows(list) == 10);
        assertEquals("Video 10", text(row(list, 9), R.id.title));

        // Reaching the end asks for the next page, which brings the remaining two videos, for 12
        // rows.
        scrollToEnd(list);
        TestHost.waitUntil(() -> rows(list) == 12);
        assertEquals("Video 12", text(row(list, 11), R.id.title));
        // Position 12 is one past the last video: the spinner item, which rows() leaves out.
        View spinner = row(list, 12);
        scrollToEnd(list);
        // One more scroll asks again; the spinner shows while the server answers with no further
        // videos, then hides.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        TestHost.waitUntil(() -> spinner.getVisibility() == View.GONE);
        scrollToEnd(list);
        assertEquals("fully loaded: no page asked for", View.GONE, spinner.getVisibility());

        video(user, channel, "Video 0");
        SwipeRefreshLayout swipe = tabs.findViewById(R.id.swipeRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // Refresh replaces the loaded pages with a new first page: ten rows, now led by the newest
        // Video 0, so Video 9 is last.
        TestHost.waitUntil(() -> rows(list) == 10);
        assertEquals("Video 0", text(row(list, 0), R.id.title));
        assertEquals("Video 9", text(row(list, 9), R.id.title));
    }

    @Test
    public void feedEmptyStatesShowAndTheUserChoosesExactlyTheChannelsFollowed() throws Exception {
        String user = user("MOBILE_VIEWER");
        String quiet = channel(user, "Quiet", false, false);
        // Neither channel is followed at first, so the feed shows the not-set view.
        String beta = channel(user, "Beta", false, false);
        video(user, beta, "Beta video");
        TabsActivity tabs = TestHost.signIn(user);
        TestHost.waitUntil(() -> tabs.findViewById(R.id.notSetView).isShown());
        TestHost.click(tabs, R.string.channelchooser_choose);
        clickRow(channelDialog("Quiet"), "Quiet");
        save();
        // Following only Quiet, which has no videos, gives the empty view instead of not-set.
        TestHost.waitUntil(() -> tabs.findViewById(R.id.emptyView).isShown());
        // The followed set is copied under the lock, so the comparison cannot race with the app's
        // requests.
        assertEquals(Set.of(quiet), server(() -> Set.copyOf(state.users.get(user).followed)));

        // A forced channel appears checked in the dialog, though the user never picked it.
        video(user, channel(user, "Fixed", false, true), "Fixed video");
        shadowOf(tabs).getOptionsMenu().performIdentifierAction(R.id.action_select_channel, 0);
        ListView channels = channelDialog("Fixed");
        assertTrue(checked(channels, "Fixed"));
        assertFalse(checked(channels, "Beta"));
        clickRow(channels, "Fixed");
        // Clicking a forced row only shows this toast and leaves the row checked.
        assertEquals(tabs.getString(R.string.channelchooser_forced_desc), toast());
        assertTrue(checked(channels, "Fixed"));
        // Unchecks Quiet and checks Beta.
        clickRow(channels, "Quiet");
        clickRow(channels, "Beta");
        save();
        // Fixed video was created after Beta video, so it comes first.
        TestHost.waitUntil(() -> titles(tabs).equals(List.of("Fixed video", "Beta video")));
        // The forced channel is not stored among the followed ones; only Beta is.
        assertEquals(Set.of(beta), server(() -> Set.copyOf(state.users.get(user).followed)));
    }

    @Test
    public void likeFromAFeedRowAndFromTheDetailsTogglesOnTheServer() throws Exception {
        String user = user("MOBILE_VIEWER");
        String channel = channel(user, "Likes", true, false);
        String video = video(user, channel, "Liked video");
        // Reads the likes under the lock on each call, so every check sees the state after the
        // latest toggle.
        Supplier<Boolean> liked = () -> server(() -> state.likes.stream().anyMatch(l -> l.video.equals(video) && l.user.equals(user)));
        TabsActivity tabs = TestHost.signIn(user);
        ListView list = tabs.findViewById(R.id.listview);
        TestHost.waitUntil(() -> rows(list) == 1);
        // The first click likes, giving count 1 and the filled icon; the second unlikes, giving
        // count 0 and the unfilled icon.
        for (String count : new String[]{"1", "0"}) {
            // row() builds a new view from the adapter on each call, so each read reflects the
            // adapter's current data.
            row(list, 0).findViewById(R.id.likeButton).performClick();
            TestHost.waitUntil(() -> text(row(list, 0), R.id.likes).equals(count));
            assertEquals(count.equals("1"), liked.get());
            assertEquals(count.equals("1") ? R.drawable.ic_like_filled : R.drawable.ic_like_unfilled, icon(row(list, 0)));
        }

        // Opens the details from an autoplay link built from the channel path and the video id.
        View details = TestHost.start(VideoDetailsActivity.class, new Intent(tabs, VideoDetailsActivity.class)
                .putExtra("autoplayUrl", "https://localhost:8443/channel/" + channel + "/" + video)).get().getWindow().getDecorView();
        TestHost.waitUntil(() -> details.findViewById(R.id.scrollview).isShown());
        details.findViewById(R.id.likeButton).performClick();
        // The loop left the like count at 0, so one click here makes it 1.
        TestHost.waitUntil(() -> text(details, R.id.likes).equals("1"));
        assertTrue(liked.get());
        assertEquals(R.drawable.ic_like_filled, icon(details));
    }

    @Test
    public void commentsAndRepliesAreStoredAndTheFeedRowCountFollows() throws Exception {
        String user = user("MOBILE_VIEWER");
        String video = video(user, channel(user, "Talk", true, false), "Talk video");
        State.Comment first = new State.Comment();
        // nanoTime keeps the path unique; an empty replyTo marks a top-level comment, as the
        // stored list below shows.
        first.path = "k" + System.nanoTime();
        first.video = video;
        first.user = "viewer";
        first.text = "First!";
        first.replyTo = "";
        synchronized (state) {
            state.comments.add(first);
        }
        TabsActivity tabs = TestHost.signIn(user);
        ListView list = tabs.findViewById(R.id.listview);
        TestHost.waitUntil(() -> rows(list) == 1);
        // The feed row shows the server's comment count.
        assertEquals("1", text(row(list, 0), R.id.comments));

        row(list, 0).findViewById(R.id.comments).performClick();
        // The intent is kept so the comments screen's result can be handed back to tabs at the
        // end.
        Intent started = TestHost.nextStarted();
        CommentsActivity comments = TestHost.start(CommentsActivity.class, started).get();
        View root = comments.getWindow().getDecorView();
        TestHost.waitUntil(() -> shows(root, "First!"));
        TextView input = root.findViewById(R.id.newCommentText);
        // A blank comment stores nothing: the stored list below has no entry for it.
        input.setText("   ");
        root.findViewById(R.id.sendComment).performClick();
        input.setText("Nice one");
        root.findViewById(R.id.sendComment).performClick();
        TestHost.waitUntil(() -> shows(root, "Nice one"));

        ExpandableListView thread = root.findViewById(R.id.commentsList);
        // Group 0 is the first comment; its reply button switches the input to reply mode and
        // names whose comment is being answered.
        thread.getExpandableListAdapter().getGroupView(0, true, null, thread).findViewById(R.id.reply).performClick();
        assertEquals("Replying to Victor Viewer", text(root, R.id.replyingTo));
        input.setText("Thanks");
        root.findViewById(R.id.sendComment).performClick();
        TestHost.waitUntil(() -> shows(root, "Thanks"));
        List<String> stored = server(() -> state.comments.stream().filter(c -> c.video.equals(video))
                .map(c -> c.text + "<" + c.replyTo).collect(Collectors.toList()));
        // A reply stores its parent's path in replyTo; a top-level comment stores it empty.
        assertEquals(List.of("First!<", "Nice one<", "Thanks<" + first.path), stored);

        comments.finish();
        // Robolectric does not deliver the result by itself; handing it on lets tabs update the
        // row to 3: the first comment, Nice one and Thanks.
        shadowOf(tabs).receiveResult(started, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
        assertEquals("3", text(row(list, 0), R.id.comments));
    }

    /** J6, J16: a refresh that the server refuses stops its spinner and leaves the list as it was. */
    @Test
    public void refusedRefreshStopsItsSpinner() throws Exception {
        String user = user("MANAGER");
        video(user, channel(user, "Own", true, false), "Garden party");
        TabsActivity tabs = TestHost.signIn(user);
        TestHost.waitUntil(() -> titles(tabs).equals(List.of("Garden party")));
        SwipeRefreshLayout firstFeed = tabs.findViewById(R.id.swipeRefresh);
        tabs.getActionBar().setSelectedNavigationItem(TabsActivity.MY_VIDEOS_TAB_INDEX);
        TestHost.waitUntil(() -> titles(tabs).equals(List.of("Garden party")));
        // Lets My videos finish its next-page request first, so only the refresh meets the
        // refusal.
        waitForNextPage(tabs);
        // the user's access is taken away: the server answers 403
        server(() -> state.users.get(user).role = null);
        for (int tab : new int[]{TabsActivity.MY_VIDEOS_TAB_INDEX, TabsActivity.FEED_TAB_INDEX}) {
            tabs.getActionBar().setSelectedNavigationItem(tab);
            // Runs pending main-thread work, so the tab switch has put its views in place before
            // they are looked up.
            shadowOf(Looper.getMainLooper()).idle();
            SwipeRefreshLayout swipe = tabs.findViewById(R.id.swipeRefresh);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
            // The spinner starts at once, before the server answers.
            assertTrue(swipe.isRefreshing());
            TestHost.waitUntil(() -> !swipe.isRefreshing());
            assertEquals(List.of("Garden party"), titles(tabs));
        }
        // the feed's first view, left when the user changed tabs, is no longer updated
        assertFalse(firstFeed.isRefreshing());
    }

    private static String toast() {
        return text(ShadowToast.getLatestToast().getView(), R.id.text);
    }

    /** The user types the query and submits it; the system delivers the search to the singleTop activity. */
    private static void search(TabsActivity tabs, SearchView searchView, String query) {
        // a search while the next page loads is lost: the user waits
        waitForNextPage(tabs);
        // With submit false this only fills the field; the search arrives as the ACTION_SEARCH
        // intent below.
        searchView.setQuery(query, false);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(tabs,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    /** A short list asks for its next page at once; the user waits until it has come. */
    private static void waitForNextPage(TabsActivity tabs) {
        ListView list = tabs.findViewById(R.id.listview);
        // rows(list) is the spinner's position, one past the last video.
        View spinner = row(list, rows(list));
        scrollToEnd(list);
        TestHost.waitUntil(() -> spinner.getVisibility() == View.GONE);
    }

    private static int rows(ListView list) {
        // The adapter counts one extra item, the spinner, after the videos; an empty list gives 0.
        return list.getAdapter().getCount() - 1;
    }

    /** A row of the list as the user sees it scrolling there; the last one is the spinner. */
    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row, which works even for positions off
        // screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** The titles in the rows of the shown list; none when it is hidden. */
    private static List<String> titles(Activity activity) {
        ListView list = activity.findViewById(R.id.listview);
        List<String> titles = new ArrayList<>();
        // A hidden list yields no titles; this separates the empty and no-results views from
        // results.
        for (int i = 0; list.isShown() && i < rows(list); i++) {
            titles.add(text(row(list, i), R.id.title));
        }
        return titles;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View view) {
        // Robolectric records the resource id a drawable was created from, which tells the filled
        // and unfilled icons apart.
        return shadowOf(((ImageView) view.findViewById(R.id.likeButton)).getDrawable()).getCreatedFromResId();
    }

    /** Brings the list to its end as a fling does; the list reports the scroll when laid out. */
    private static void scrollToEnd(ListView list) {
        // Selecting the spinner's position moves the list to its end.
        list.setSelection(rows(list));
        layout(list.getRootView());
    }

    private static void layout(View root) {
        // A measure and layout pass at the root's current size, so the list creates its child rows
        // and reports the new position.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }

    private static boolean shows(View root, String text) {
        // Layout first, so the rows exist as children for TestHost.find to search.
        layout(root);
        return TestHost.find(root, text) != null;
    }

    /** The channel list of the channel dialog, once it shows the channel. */
    private static ListView channelDialog(String channel) {
        // Waits until the dialog shows and its channel list has been filled with the named
        // channel.
        TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), channel));
        return ShadowDialog.getLatestDialog().findViewById(R.id.contacts_list);
    }

    private static void save() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static View row(ListView list, String title) {
        layout(list.getRootView());
        // Unlike row(list, int), this searches the laid-out children, so the row must be on
        // screen. The found view is the list's own child, which clicks and checkbox state act on.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.title).equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static boolean checked(ListView list, String title) {
        return ((CheckBox) row(list, title).findViewById(R.id.rowCheckBox)).isChecked();
    }

    private static void clickRow(ListView list, String title) {
        View row = row(list, title);
        // performItemClick needs the adapter position and id, and the position can differ from the
        // child index once the list has scrolled.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Reads the server's state. */
    private <T> T server(Supplier<T> read) {
        synchronized (state) {
            return read.get();
        }
    }

    /** A new user on the server, so that what a test changes there touches no other test. */
    private String user(String role) {
        synchronized (state) {
            State.User u = new State.User();
            u.name = "u" + System.nanoTime();
            // One more than the largest existing id: ids 1, 2 and 5 give 6, and an empty map gives
            // 1.
            u.id = state.users.values().stream().mapToInt(x -> x.id).max().orElse(0) + 1;
            u.displayName = u.email = u.name;
            u.role = role;
            u.language = "en";
            state.users.put(u.name, u);
            return u.name;
        }
    }

    /** A channel that only the user sees. */
    private String channel(String user, String title, boolean followed, boolean forced) {
        synchronized (state) {
            State.Channel c = new State.Channel();
            c.path = "c" + System.nanoTime();
            c.title = title;
            c.forced = forced;
            // Only this user is a member, so no other test's user sees the channel.
            c.members = new LinkedHashSet<>(List.of(user));
            state.channels.put(c.path, c);
            if (followed) {
                // Forced channels are not added here; the feed and dialog treat them as followed
                // anyway.
                state.users.get(user).followed.add(c.path);
            }
            return c.path;
        }
    }

    /** A video of the user's, published in the channel as the newest; returns its id. */
    private String video(String user, String channel, String title) {
        synchronized (state) {
            State.Video v = new State.Video();
            v.id = "v" + System.nanoTime();
            v.owner = user;
            v.kind = "VIDEO";
            v.status = "READY";
            v.title = title;
            v.description = "";
            // Adding the number of stored videos keeps created times rising even within one
            // millisecond: at time 1000 with 3 stored this gives 1003, and the next video at 1000
            // gives 1004.
            v.created = v.lastModified = System.currentTimeMillis() + state.videos.size();
            // A small 16 by 9 RGB image gives the video a thumbnail.
            v.image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
            State.Publication p = new State.Publication();
            p.channel = channel;
            p.by = user;
            // The publication time equals the creation time, so the feed's order follows the
            // creation order.
            p.ms = v.created;
            v.publications.add(p);
            state.videos.put(v.id, v);
            return v.id;
        }
    }
}
