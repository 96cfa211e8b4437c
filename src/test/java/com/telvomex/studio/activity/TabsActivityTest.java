package com.telvomex.studio.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.telvomex.stub.server.State;
import com.telvomex.studio.R;
import com.telvomex.studio.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsActivityTest {

    @Test
    public void theRoleDecidesTabsAndMenuAndTheExpiryToastShows() throws Exception {
        State state = TestHost.server().state();
        synchronized (state) {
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
        assertEquals("Your password expires in 5 days.",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        assertTabs(viewer, "Feed", "Statistics");
        Menu menu = shadowOf(viewer).getOptionsMenu();
        assertNull(menu.findItem(R.id.action_upload));
        assertNotNull(menu.findItem(R.id.action_select_channel));

        ShadowToast.reset();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the viewer's session started is done with
        }
        TabsActivity manager = TestHost.signIn("manager");
        assertNull(ShadowToast.getLatestToast());
        assertTabs(manager, "Feed", "My videos", "Statistics");
        assertNotNull(shadowOf(manager).getOptionsMenu().findItem(R.id.action_upload));
    }

    @Test
    public void searchFiltersTheFeedAndMyVideosAndClearingRestoresThem() throws Exception {
        String user = user("MANAGER");
        channel(user, "Harbour tour", "Garden party");
        TabsActivity tabs = TestHost.signIn(user);
        List<String> all = List.of("Harbour tour", "Garden party");
        TestHost.waitUntil(() -> titles(tabs).equals(all));
        Menu menu = shadowOf(tabs).getOptionsMenu();

        menu.performIdentifierAction(R.id.menu_search, 0);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        assertEquals("Search feed", searchView.getQueryHint().toString());
        search(tabs, searchView, "harbour");
        TestHost.waitUntil(() -> titles(tabs).equals(List.of("Harbour tour")));
        search(tabs, searchView, "nothing");
        TestHost.waitUntil(() -> tabs.findViewById(R.id.noSearchResultsView).isShown());
        assertTrue(titles(tabs).isEmpty());
        clear(searchView);
        TestHost.waitUntil(() -> titles(tabs).equals(all));

        // the same on the my-videos tab
        tabs.getActionBar().setSelectedNavigationItem(TabsActivity.MY_VIDEOS_TAB_INDEX);
        TestHost.waitUntil(() -> titles(tabs).equals(all));
        menu.performIdentifierAction(R.id.menu_search, 0);
        assertEquals("Search my videos", searchView.getQueryHint().toString());
        search(tabs, searchView, "garden");
        TestHost.waitUntil(() -> titles(tabs).equals(List.of("Garden party")));
        search(tabs, searchView, "nothing");
        TestHost.waitUntil(() -> tabs.findViewById(R.id.noSearchResultsView).isShown());
        clear(searchView);
        TestHost.waitUntil(() -> titles(tabs).equals(all));
    }

    private static void assertTabs(TabsActivity tabs, String... titles) {
        ActionBar bar = tabs.getActionBar();
        assertEquals(titles.length, bar.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], bar.getTabAt(i).getText().toString());
        }
    }

    /** The user types the query and submits it; the system delivers the search to the singleTop activity. */
    private static void search(TabsActivity tabs, SearchView searchView, String query) {
        searchView.setQuery(query, false);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(tabs,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    /** The user taps the X of the search field. */
    private static void clear(SearchView searchView) {
        searchView.findViewById(searchView.getResources().getIdentifier("android:id/search_close_btn", null, null)).performClick();
    }

    /** The titles of the rows of the shown list (none when it is hidden), as the user sees them scrolling. */
    private static List<String> titles(Activity activity) {
        ListView list = activity.findViewById(R.id.listview);
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.isShown() && i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static String user(String role) {
        State state = TestHost.server().state();
        synchronized (state) {
            State.User u = new State.User();
            u.name = "u" + System.nanoTime();
            u.id = state.users.values().stream().mapToInt(x -> x.id).max().orElse(0) + 1;
            u.displayName = u.email = u.name;
            u.role = role;
            u.language = "en";
            state.users.put(u.name, u);
            return u.name;
        }
    }

    /** A channel that only the user sees and follows, with videos of the given titles, the first the newest. */
    private static void channel(String user, String... videos) {
        State state = TestHost.server().state();
        synchronized (state) {
            State.Channel c = new State.Channel();
            c.path = "c" + System.nanoTime();
            c.title = c.path;
            c.members = new LinkedHashSet<>(List.of(user));
            state.channels.put(c.path, c);
            state.users.get(user).followed.add(c.path);
            long now = System.currentTimeMillis();
            for (int i = 0; i < videos.length; i++) {
                State.Video v = new State.Video();
                v.id = "v" + System.nanoTime();
                v.owner = user;
                v.kind = "VIDEO";
                v.status = "READY";
                v.title = videos[i];
                v.description = "";
                v.created = v.lastModified = now - i * 1000L;
                v.length = 60_000;
                v.image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
                State.Publication p = new State.Publication();
                p.channel = c.path;
                p.by = user;
                p.ms = v.created;
                v.publications.add(p);
                state.videos.put(v.id, v);
            }
        }
    }
}
