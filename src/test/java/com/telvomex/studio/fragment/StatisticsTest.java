/*
 * Signs a manager and a viewer into the app under Robolectric, opens the statistics tab, and
 * checks that its counters and the charts handed to the WebView match what the stub server
 * answers. openStatistics fetches the page itself with the headers the WebView was given, then
 * reports the load finished, after which the app starts the chart script. Each chart drawn after
 * that is read back from the last javascript: URL the WebView received (drawn). Expected values
 * come from the server over HTTP with the user's bearer token (server), or from counting the
 * server's State records (records); chart builds the expected activity chart from the server's
 * data.
 */
package com.telvomex.studio.fragment;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telvomex.stub.server.State;
import com.telvomex.stub.server.StubServer;
import com.telvomex.studio.R;
import com.telvomex.studio.TestHost;
import com.telvomex.studio.activity.TabsActivity;
import com.telvomex.studio.activity.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    /**
     * One mapper serves both parsing the answers and building the expected nodes.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The prefix of the script URL the app loads to draw a chart; drawn parses the argument that
     * follows it.
     */
    private static final String DRAW = "javascript:DBMobileChart.drawLineChart(";

    @Test
    public void managerSeesImpactOverEachRangeAndChannelThenActivity() throws Exception {
        TabsActivity tabs = TestHost.signIn("manager");
        WebView web = openStatistics(tabs);
        Spinner ranges = tabs.findViewById(R.id.myImpactTimeRangeSpinner);
        assertEquals(4, ranges.getCount());
        // Every range is selected in turn, ending back on 0, with index 0 to 3 mapping to the
        // intervals all, 365, 30 and 7.
        for (int i : new int[]{0, 1, 2, 3, 0}) {
            ranges.setSelection(i);
            showsImpact(tabs, web, "all", new String[]{"all", "365", "30", "7"}[i]);
        }
        Spinner channels = tabs.findViewById(R.id.myImpactChannelSpinner);
        // Position 1 is the news channel; its impact is then checked for all time.
        assertEquals("Company news", channels.getItemAtPosition(1).toString());
        channels.setSelection(1);
        JsonNode news = showsImpact(tabs, web, "news", "all");

        // the top videos; the first opens the player
        ViewGroup top = tabs.findViewById(R.id.topVideos);
        // Each of the answer's top5 entries is one child of the topVideos group, and the first
        // one's paths are passed to the player.
        JsonNode first = news.get("top5").get(0);
        assertEquals(news.get("top5").size(), top.getChildCount());
        top.getChildAt(0).performClick();
        Intent player = TestHost.nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(first.get("relativePath").asText(), player.getStringExtra("videoPath"));
        assertEquals(first.get("channelPath").asText(), player.getStringExtra("channelPath"));

        // My activity and the chart of each of its choices; a manager also sees what he published
        tabs.findViewById(R.id.radioButtonMyActivity).performClick();
        // With no query string the request becomes activity?channel=all&interval=all.
        JsonNode activity = server("manager", "activity");
        TestHost.waitUntil(() -> shows(tabs, activity, R.id.myActivityPublished, "totalPublished", R.id.myActivityViewed, "totalViews",
                R.id.myActivityReactions, "totalReactions"));
        JsonNode data = activity.get("data");
        // The app renames the server's keys: views becomes viewed, and published stays published.
        assertEquals(chart(data, "time", "time", "viewed", "views", "published", "published"), drawn(web));
        tabs.findViewById(R.id.radioButtonMyActivityMinutes).performClick();
        assertEquals(chart(data, "time", "time", "viewedMinutes", "viewsMinutes", "publishedMinutes", "publishedMinutes"), drawn(web));
        tabs.findViewById(R.id.radioButtonMyActivityReactions).performClick();
        assertEquals(chart(data, "time", "time", "likes", "likes", "comments", "comments"), drawn(web));
    }

    @Test
    public void viewerSeesOnlyHisActivity() throws Exception {
        TabsActivity tabs = TestHost.signIn("viewer");
        WebView web = openStatistics(tabs);
        // the WebView finds no icon for the page (404): the chart stays shown
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, icon(StubServer.ORIGIN + "/favicon.ico"),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        // The 404 reported just above is for the page's icon, not the main frame, so the WebView
        // stays visible.
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.radioButtonMyImpact).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.myActivityPublished).getVisibility());
        // Without any tap, the viewer's flipper already shows child 1, and the impact choice is
        // gone.
        assertEquals(1, ((ViewFlipper) tabs.findViewById(R.id.statisticsViewFlipper)).getDisplayedChild());
        // what the server counts of its records of the viewer
        TestHost.waitUntil(() -> shows(tabs, records("viewer"), R.id.myActivityViewed, "totalViews", R.id.myActivityReactions, "totalReactions"));
        // The counters match the viewer's records, counted only on videos that still exist.
        JsonNode activity = server("viewer", "activity");
        // The viewer's chart holds only time and viewed, without published.
        assertEquals(chart(activity.get("data"), "time", "time", "viewed", "views"), drawn(web));
    }

    /** The page's request for its icon, a resource of the page, as the WebView reports it. */
    private static WebResourceRequest icon(String url) {
        // isForMainFrame is false, so the request counts as a resource of the page.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** The user taps the statistics tab; the WebView loads the chart page with the user's token. */
    private static WebView openStatistics(TabsActivity tabs) throws Exception {
        // The statistics tab is the last one.
        ActionBar bar = tabs.getActionBar();
        bar.selectTab(bar.getTabAt(bar.getTabCount() - 1));
        assertEquals(tabs.getString(R.string.tab_statistics), bar.getSelectedTab().getText().toString());
        WebView web = tabs.findViewById(R.id.myImpactWebView);
        ShadowWebView page = shadowOf(web);
        String url = page.getLastLoadedUrl();
        // The page URL carries a v query parameter.
        assertTrue(url, url.startsWith(StubServer.ORIGIN + "/mobile/statistics?v="));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The token travels in the WebView's extra headers, so the page fetch must succeed with
        // them.
        page.getLastAdditionalHttpHeaders().forEach(connection::setRequestProperty);
        assertEquals(200, connection.getResponseCode());
        // Robolectric's WebView loads nothing, so the finished load is reported by hand.
        page.getWebViewClient().onPageFinished(web, url);
        assertTrue(page.getLastLoadedUrl().startsWith("javascript:DBMobileChart.init({ background"));
        return web;
    }

    /** Waits until the impact for the channel and interval shows the server's answer; returns it. */
    private static JsonNode showsImpact(TabsActivity tabs, WebView web, String channel, String interval) throws Exception {
        // Both the counters and the drawn chart's data must equal the server's answer.
        JsonNode answer = server("manager", "impact?channel=" + channel + "&interval=" + interval);
        TestHost.waitUntil(() -> shows(tabs, answer, R.id.myImpactViews, "totalViews", R.id.myImpactLikes, "totalLikes",
                R.id.myImpactComments, "totalComments") && answer.get("data").equals(drawn(web)));
        return answer;
    }

    /** Whether the screen shows the answer: pairs of a view and the answer's key. */
    private static boolean shows(TabsActivity tabs, JsonNode answer, Object... pairs) {
        // Even indexes hold view ids, and odd ones the answer's keys; the answer's text must equal
        // the view's text exactly.
        for (int i = 0; i < pairs.length; i += 2) {
            if (!answer.get((String) pairs[i + 1]).asText().contentEquals(((TextView) tabs.findViewById((Integer) pairs[i])).getText())) {
                return false;
            }
        }
        return true;
    }

    /** The user's views, and his likes and comments, in the server's records. */
    private static JsonNode records(String user) {
        State s = TestHost.server().state();
        synchronized (s) {
            // totalReactions adds the user's likes and comments; like the views, these only count
            // when their video is still in the state.
            return JSON.createObjectNode().put("totalViews", s.views.stream().filter(v -> v.user.equals(user) && s.videos.containsKey(v.video)).count())
                    .put("totalReactions", s.likes.stream().filter(l -> l.user.equals(user) && s.videos.containsKey(l.video)).count()
                            + s.comments.stream().filter(c -> c.user.equals(user) && s.videos.containsKey(c.video)).count());
        }
    }

    /** The data of the last chart drawn in the WebView. */
    private static JsonNode drawn(WebView web) {
        String js = shadowOf(web).getLastLoadedUrl();
        try {
            // Returns null when the last URL is not a draw call, which keeps a waitUntil polling.
            // The JSON lies between the prefix and the last ", { transition".
            return js.startsWith(DRAW) ? JSON.readTree(js.substring(DRAW.length(), js.lastIndexOf(", { transition"))) : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The server's answer to the user's statistics query. */
    private static JsonNode server(String user, String query) throws Exception {
        // Queries that already have parameters, such as impact?channel=news&interval=all, are sent
        // unchanged.
        URL url = new URL(StubServer.ORIGIN + "/mobile/mystatistics/" + query + (query.contains("?") ? "" : "?channel=all&interval=all"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", "bearer " + TestHost.server().state().accessToken(user));
        return JSON.readTree(connection.getInputStream());
    }

    /** The chart the app makes of the server's activity data: pairs of its key and the server's. */
    private static JsonNode chart(JsonNode data, String... keys) {
        // Keys come in pairs of the app's key and the server's key;
        // ("time","time","viewed","views") gives {time: data.time, viewed: data.views}.
        ObjectNode chart = JSON.createObjectNode();
        for (int i = 0; i < keys.length; i += 2) {
            chart.set(keys[i], data.get(keys[i + 1]));
        }
        return chart;
    }
}
