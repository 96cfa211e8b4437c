package com.telvomex.studio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvomex.stub.server.State;
import com.telvomex.studio.R;
import com.telvomex.studio.TestHost;
import com.telvomex.studio.activity.CommentsActivity;
import com.telvomex.studio.activity.TabsActivity;
import com.telvomex.studio.activity.VideoDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedFragmentTest {

    @Test
    public void pagesLoadAsTheUserScrollsAndRefreshReplacesTheList() throws Exception {
        String user = user();
        String channel = channel(user, "Own", true, false);
        for (int i = 12; i >= 1; i--) {
            videos(user, channel, "Video " + i);
        }
        TabsActivity tabs = TestHost.signIn(user);
        ListView list = tabs.findViewById(R.id.listview);
        TestHost.waitUntil(() -> rows(list) == 10);
        assertEquals("Video 1", text(row(list, 0), R.id.title));
        assertEquals("Video 10", text(row(list, 9), R.id.title));

        scrollToEnd(list);
        TestHost.waitUntil(() -> rows(list) == 12);
        assertEquals("Video 12", text(row(list, 11), R.id.title));
        View spinner = row(list, 12);
        scrollToEnd(list);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        TestHost.waitUntil(() -> spinner.getVisibility() == View.GONE);
        scrollToEnd(list);
        assertEquals("fully loaded: no more pages asked for", View.GONE, spinner.getVisibility());

        videos(user, channel, "Video 0");
        SwipeRefreshLayout swipe = tabs.findViewById(R.id.swipeRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        TestHost.waitUntil(() -> rows(list) == 10);
        assertEquals("Video 0", text(row(list, 0), R.id.title));
        assertEquals("Video 9", text(row(list, 9), R.id.title));
    }

    @Test
    public void emptyStatesShowAndTheSelectButtonChoosesChannels() throws Exception {
        String user = user();
        String quiet = channel(user, "Quiet", false, false);
        TabsActivity tabs = TestHost.signIn(user);
        TestHost.waitUntil(() -> tabs.findViewById(R.id.notSetView).isShown());
        TestHost.click(tabs, R.string.channelchooser_choose);
        ListView channels = channelDialog();
        clickRow(channels, "Quiet");
        save();
        TestHost.waitUntil(() -> tabs.findViewById(R.id.emptyView).isShown());
        assertFalse(tabs.findViewById(R.id.notSetView).isShown());
        assertEquals(Set.of(quiet), followed(user));
    }

    @Test
    public void theChannelMenuFollowsExactlyTheChosenChannels() throws Exception {
        String user = user();
        String alpha = channel(user, "Alpha", true, false);
        videos(user, alpha, "Alpha video");
        String beta = channel(user, "Beta", false, false);
        videos(user, beta, "Beta video");
        videos(user, channel(user, "Fixed", false, true), "Fixed video");
        TabsActivity tabs = TestHost.signIn(user);
        ListView list = tabs.findViewById(R.id.listview);
        TestHost.waitUntil(() -> rows(list) == 2);

        shadowOf(tabs).getOptionsMenu().performIdentifierAction(R.id.action_select_channel, 0);
        ListView channels = channelDialog();
        assertTrue(((CheckBox) row(channels, "Alpha").findViewById(R.id.rowCheckBox)).isChecked());
        assertFalse(((CheckBox) row(channels, "Beta").findViewById(R.id.rowCheckBox)).isChecked());
        View fixed = row(channels, "Fixed");
        assertEquals(Color.GRAY, ((TextView) fixed.findViewById(R.id.title)).getCurrentTextColor());
        clickRow(channels, "Fixed");
        assertEquals(tabs.getString(R.string.channelchooser_forced_desc), toast());
        assertTrue(((CheckBox) row(channels, "Fixed").findViewById(R.id.rowCheckBox)).isChecked());
        clickRow(channels, "Alpha");
        clickRow(channels, "Beta");
        save();
        TestHost.waitUntil(() -> rows(list) == 2 && text(row(list, 1), R.id.title).equals("Beta video"));
        assertEquals("Fixed video", text(row(list, 0), R.id.title));
        assertEquals(Set.of(beta), followed(user));
    }

    @Test
    public void likeFromAFeedRowAndFromTheDetailsTogglesOnTheServer() throws Exception {
        String user = user();
        String channel = channel(user, "Likes", true, false);
        String video = videos(user, channel, "Liked video");
        TabsActivity tabs = TestHost.signIn(user);
        ListView list = tabs.findViewById(R.id.listview);
        TestHost.waitUntil(() -> rows(list) == 1);
        assertEquals("0", text(row(list, 0), R.id.likes));

        row(list, 0).findViewById(R.id.likeButton).performClick();
        TestHost.waitUntil(() -> text(row(list, 0), R.id.likes).equals("1"));
        assertTrue(likes(video, user));
        assertEquals(R.drawable.ic_like_filled, icon(row(list, 0)));
        row(list, 0).findViewById(R.id.likeButton).performClick();
        TestHost.waitUntil(() -> text(row(list, 0), R.id.likes).equals("0"));
        assertFalse(likes(video, user));
        assertEquals(R.drawable.ic_like_unfilled, icon(row(list, 0)));

        Activity details = TestHost.start(VideoDetailsActivity.class, new Intent(tabs, VideoDetailsActivity.class)
                .putExtra("autoplayUrl", "https://localhost:8443/channel/" + channel + "/" + video)).get();
        View root = details.getWindow().getDecorView();
        TestHost.waitUntil(() -> root.findViewById(R.id.scrollview).isShown());
        root.findViewById(R.id.likeButton).performClick();
        TestHost.waitUntil(() -> text(root, R.id.likes).equals("1"));
        assertTrue(likes(video, user));
        assertEquals(R.drawable.ic_like_filled, icon(root));
    }

    @Test
    public void commentsAndRepliesAreStoredAndTheRowCountFollows() throws Exception {
        String user = user();
        String video = videos(user, channel(user, "Talk", true, false), "Talk video");
        State state = TestHost.server().state();
        State.Comment first = new State.Comment();
        synchronized (state) {
            first.path = "k" + System.nanoTime();
            first.video = video;
            first.user = "viewer";
            first.text = "First!";
            first.replyTo = "";
            first.ms = System.currentTimeMillis();
            state.comments.add(first);
        }
        TabsActivity tabs = TestHost.signIn(user);
        ListView list = tabs.findViewById(R.id.listview);
        TestHost.waitUntil(() -> rows(list) == 1);
        assertEquals("1", text(row(list, 0), R.id.comments));

        row(list, 0).findViewById(R.id.comments).performClick();
        Intent started = TestHost.nextStarted();
        CommentsActivity comments = TestHost.start(CommentsActivity.class, started).get();
        View root = comments.getWindow().getDecorView();
        TestHost.waitUntil(() -> shows(root, "First!"));
        TextView input = root.findViewById(R.id.newCommentText);
        input.setText("   ");
        root.findViewById(R.id.sendComment).performClick();
        input.setText("Nice one");
        root.findViewById(R.id.sendComment).performClick();
        TestHost.waitUntil(() -> shows(root, "Nice one"));

        ((android.widget.ExpandableListView) root.findViewById(R.id.commentsList)).getExpandableListAdapter()
                .getGroupView(0, true, null, root.findViewById(R.id.commentsList)).findViewById(R.id.reply).performClick();
        assertEquals("Replying to Victor Viewer", text(root, R.id.replyingTo));
        input.setText("Thanks");
        root.findViewById(R.id.sendComment).performClick();
        TestHost.waitUntil(() -> shows(root, "Thanks"));
        synchronized (state) {
            List<String> stored = new ArrayList<>();
            for (State.Comment c : state.comments) {
                if (c.video.equals(video)) {
                    stored.add(c.user.equals(user) ? c.text + "<" + c.replyTo : c.text);
                }
            }
            assertEquals(List.of("First!", "Nice one<", "Thanks<" + first.path), stored);
        }

        comments.finish();
        shadowOf(tabs).receiveResult(started, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
        assertEquals("3", text(row(list, 0), R.id.comments));
    }

    private static int rows(ListView list) {
        return list.getAdapter().getCount() - 1;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View view) {
        return shadowOf(((ImageView) view.findViewById(R.id.likeButton)).getDrawable()).getCreatedFromResId();
    }

    private static String toast() {
        return text(ShadowToast.getLatestToast().getView(), R.id.text);
    }

    /** Brings the list to its last row, as the user's fling does; the list reports the scroll on layout. */
    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        layout(list.getRootView());
    }

    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }

    private static boolean shows(View root, String text) {
        layout(root);
        return TestHost.find(root, text) != null;
    }

    /** The channel list of the shown channel dialog, once the channels are loaded. */
    private static ListView channelDialog() {
        TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.contacts_list)).getAdapter().isEmpty());
        return ShadowDialog.getLatestDialog().findViewById(R.id.contacts_list);
    }

    /** The laid-out row of the channel list with the title. */
    private static View row(ListView list, String title) {
        layout(list.getRootView());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.title).equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void clickRow(ListView list, String title) {
        View row = row(list, title);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static void save() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Set<String> followed(String user) {
        State state = TestHost.server().state();
        synchronized (state) {
            return Set.copyOf(state.users.get(user).followed);
        }
    }

    private static boolean likes(String video, String user) {
        State state = TestHost.server().state();
        synchronized (state) {
            return state.likes.stream().anyMatch(l -> l.video.equals(video) && l.user.equals(user));
        }
    }

    private static String user() {
        State state = TestHost.server().state();
        synchronized (state) {
            State.User u = new State.User();
            u.name = "u" + System.nanoTime();
            u.id = state.users.values().stream().mapToInt(x -> x.id).max().orElse(0) + 1;
            u.displayName = u.email = u.name;
            u.role = "MOBILE_VIEWER";
            u.language = "en";
            state.users.put(u.name, u);
            return u.name;
        }
    }

    /** A channel that only the user sees. */
    private static String channel(String user, String title, boolean followed, boolean forced) {
        State state = TestHost.server().state();
        synchronized (state) {
            State.Channel c = new State.Channel();
            c.path = "c" + System.nanoTime();
            c.title = title;
            c.forced = forced;
            c.members = new LinkedHashSet<>(List.of(user));
            state.channels.put(c.path, c);
            if (followed) {
                state.users.get(user).followed.add(c.path);
            }
            return c.path;
        }
    }

    /** A video of the user's, published in the channel now (the newest in the feed); returns its id. */
    private static String videos(String user, String channel, String title) {
        State state = TestHost.server().state();
        synchronized (state) {
            State.Video v = new State.Video();
            v.id = "v" + System.nanoTime();
            v.owner = user;
            v.kind = "VIDEO";
            v.status = "READY";
            v.title = title;
            v.description = "";
            v.created = v.lastModified = System.currentTimeMillis() + state.videos.size();
            v.length = 60_000;
            v.image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
            State.Publication p = new State.Publication();
            p.channel = channel;
            p.by = user;
            p.ms = v.created;
            v.publications.add(p);
            state.videos.put(v.id, v);
            return v.id;
        }
    }
}
