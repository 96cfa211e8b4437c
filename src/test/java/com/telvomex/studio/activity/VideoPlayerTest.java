/*
 * Plays videos in VideoPlayerActivity against the stub server under Robolectric. A fake device AAC
 * decoder is registered before each test so that ExoPlayer's audio path can run. The tests reach
 * the player from the feed, the details screen and the statistics tab. They check subtitle choice,
 * the view records sent to the server and the result returned to the caller, and they check that a
 * refused video or a failing decoder closes the player. play advances the main looper clock in 20
 * ms steps with real sleeps between them, so player threads and server requests keep pace.
 */
package com.telvomex.studio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.ui.PlayerView;
import com.telvomex.stub.server.State;
import com.telvomex.studio.R;
import com.telvomex.studio.TestHost;
import com.telvomex.studio.model.FeedVideo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: playing a video from its entry points, with subtitles and the view statistics. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /**
     * The codec-list entry and the decoder behaviour are both registered under this one name.
     */
    private static final String AAC_DECODER = "host.aac.decoder";

    /** The device's AAC decoder: each ADTS frame of the stream (1024 mono samples) becomes 16-bit PCM silence. */
    @Before
    public void deviceCodecs() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        // Adds a codec that claims audio/mp4a-latm, which is AAC, to the device's codec list.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AAC_DECODER).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build());
        // Consumes the whole input buffer and writes 2048 zero bytes, which is 1024 16-bit mono
        // samples. An empty input writes nothing.
        decoder((in, out) -> {
            if (in.hasRemaining()) {
                in.position(in.limit());
                out.put(new byte[2048]);
            }
        });
    }

    private static void decoder(ShadowMediaCodec.CodecConfig.Codec codec) {
        // Input and output buffers are 8192 bytes. The failure test calls this again with a
        // throwing codec for the player it starts afterwards.
        ShadowMediaCodec.addDecoder(AAC_DECODER, new ShadowMediaCodec.CodecConfig(8192, 8192, codec));
    }

    @Test
    public void feedRowPlaysTheVideoWithSubtitlesAndRecordsTheView() throws Exception {
        TabsActivity tabs = TestHost.signIn("viewer");
        ListView feed = tabs.findViewById(R.id.listview);
        View[] row = new View[1];
        // Polls until the row is visible; row scrolls the feed to it in the meantime.
        TestHost.waitUntil(() -> (row[0] = row(feed, "Welcome to the studio")) != null);
        int views = Integer.parseInt(((TextView) row[0].findViewById(R.id.views)).getText().toString());
        row[0].findViewById(R.id.videoPlayButton).performClick();
        Intent intent = TestHost.nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("news", intent.getStringExtra("channelPath"));
        assertEquals("welcome", intent.getStringExtra("videoPath"));

        // The server's view list is read live. known is its size before playback, so the new view
        // lands at index known.
        List<State.View> recorded = TestHost.server().state().views;
        int known = recorded.size();
        VideoPlayerActivity player = TestHost.start(VideoPlayerActivity.class, intent).get();
        Player exo = ((PlayerView) player.findViewById(R.id.playerView)).getPlayer();
        View subtitles = player.findViewById(R.id.subtitles);
        TestHost.waitUntil(subtitles::isShown);

        // the subtitles button lists the server's subtitles; the user picks English
        subtitles.performClick();
        // "English" is the row to tap; the remaining arguments are the expected rows, in order.
        chooseSubtitle("English", "No subtitles", "English", "Suomi");
        // Waits until playback is ready and playing, a view has been recorded, and a text track is
        // selected.
        play(() -> exo.getPlaybackState() == Player.STATE_READY && exo.getPlayWhenReady() && recorded.size() > known
                && textTrack(exo) != null);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.loader).getVisibility());
        assertEquals("en", textTrack(exo).getFormat(0).language);
        State.View view = recorded.get(known);
        // The view is recorded for video "welcome", user "viewer" and channel "news".
        assertEquals("welcome/viewer/news", view.video + "/" + view.user + "/" + view.channel);

        // "no subtitles" removes the subtitle track again
        subtitles.performClick();
        chooseSubtitle("No subtitles");
        TestHost.waitUntil(() -> textTrack(exo) == null);

        // the view percentages follow the playback, and the end sends 100
        play(() -> view.maxPercentage >= 25);
        assertFalse(player.isFinishing());
        play(player::isFinishing);
        TestHost.waitUntil(() -> view.maxPercentage == 100);

        // back on the feed, the row counts the view
        assertTrue(shadowOf(player).getResultIntent().getBooleanExtra("viewCountChanged", false));
        // Hands the player's result to the tabs screen, as a return from the player would.
        shadowOf(tabs).receiveResult(intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        // The row is looked up again because the feed rebuilds it; it must show views + 1.
        TestHost.waitUntil(() -> (row[0] = row(feed, "Welcome to the studio")) != null
                && String.valueOf(views + 1).contentEquals(((TextView) row[0].findViewById(R.id.views)).getText()));
    }

    @Test
    public void detailsAndStatisticsPlayButtonsStartThePlayer() throws Exception {
        TabsActivity tabs = TestHost.signIn("manager");

        // a shared link with an SMS tag: the details screen hands the tag on to the player
        Intent link = new Intent(RuntimeEnvironment.getApplication(), VideoDetailsActivity.class)
                .putExtra("autoplayUrl", "https://localhost:8443/channel/news/welcome?smsTag=a1b2c3");
        VideoDetailsActivity details = TestHost.start(VideoDetailsActivity.class, link).get();
        TestHost.waitUntil(() -> TestHost.find(details.getWindow().getDecorView(), "Welcome to the studio") != null);
        details.findViewById(R.id.videoPlayButton).performClick();
        assertPlayer(TestHost.nextStarted(), "news", "welcome", "a1b2c3");

        // a top video on the statistics tab
        tabs.getActionBar().selectTab(tabs.getActionBar().getTabAt(2));
        TestHost.waitUntil(() -> tabs.findViewById(R.id.topVideos) != null
                && ((ViewGroup) tabs.findViewById(R.id.topVideos)).getChildCount() > 0);
        ViewGroup rows = tabs.findViewById(R.id.topVideos);
        State.Video video = null;
        // Finds the server video whose title appears in the first row; if several match, the last
        // one wins.
        for (State.Video v : TestHost.server().state().videos.values()) {
            if (TestHost.find(rows.getChildAt(0), v.title) != null) video = v;
        }
        assertNotNull("the first top video shows no known title", video);
        rows.getChildAt(0).performClick();
        // The channel is "0" when the video has no publications, otherwise its first publication's
        // channel; there is no SMS tag.
        assertPlayer(TestHost.nextStarted(), video.publications.isEmpty() ? "0" : video.publications.get(0).channel, video.id, null);
    }

    @Test
    public void forbiddenVideoAndUndecodableStreamEndThePlayer() throws Exception {
        TestHost.signIn("manager");

        // the manager is no member of the channel: the server refuses the video (403) and the
        // not-allowed dialog closes the player
        VideoPlayerActivity denied = TestHost.start(VideoPlayerActivity.class, playerIntent("safety", "fireexit")).get();
        TestHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(denied.getString(R.string.error_permission_denied_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitUntil(denied::isFinishing);
        // A refused video closes without a result intent.
        assertNull(shadowOf(denied).getResultIntent());

        // the device's decoder fails on the stream of the manager's own video: the player closes
        // and tells the caller
        decoder((in, out) -> {
            throw new IllegalStateException("decoder failure");
        });
        VideoPlayerActivity failed = TestHost.start(VideoPlayerActivity.class, playerIntent("0", "onboarding")).get();
        play(failed::isFinishing);
        Intent result = shadowOf(failed).getResultIntent();
        // The code is RESULT_OK even on failure; the videoPlaybackFailed extra is what tells the
        // caller.
        assertEquals(Activity.RESULT_OK, shadowOf(failed).getResultCode());
        assertTrue(result.getBooleanExtra("videoPlaybackFailed", false));
        assertEquals("0/onboarding", result.getStringExtra("channelPath") + "/" + result.getStringExtra("videoPath"));
    }

    private static Intent playerIntent(String channel, String video) {
        return new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("channelPath", channel).putExtra("videoPath", video);
    }

    private static void assertPlayer(Intent intent, String channel, String video, String smsTag) {
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(channel, intent.getStringExtra("channelPath"));
        assertEquals(video, intent.getStringExtra("videoPath"));
        assertEquals(smsTag, intent.getStringExtra("smsTag"));
    }

    /**
     * Lets the player run: the clock advances in small steps, no faster than real time, so that
     * the app's requests keep up; the player's thread and loaders work meanwhile.
     */
    private static void play(BooleanSupplier until) throws InterruptedException {
        // At most 3000 steps of 20 ms, which is 60 seconds of looper time and at least 60 seconds
        // of real sleep. The condition is checked after each advance.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (until.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // The condition was never met within the steps allowed.
        throw new AssertionError("playback did not get there");
    }

    /** The feed row showing the title, or null; when the row is off screen, the user scrolls to it. */
    private static View row(ListView feed, String title) {
        // Checks the rows on screen first.
        for (int i = 0; i < feed.getChildCount(); i++) {
            View label = feed.getChildAt(i).findViewById(R.id.title);
            if (label instanceof TextView && title.contentEquals(((TextView) label).getText())) {
                return feed.getChildAt(i);
            }
        }
        // Otherwise scrolls to any matching item and returns null, so the caller's poll finds the
        // row after layout. If several items match, the last one is selected.
        for (int i = 0; i < feed.getCount(); i++) {
            Object item = feed.getItemAtPosition(i);
            if (item instanceof FeedVideo && title.equals(((FeedVideo) item).getTitle())) {
                feed.setSelection(i);
            }
        }
        return null;
    }

    /** In the subtitle dialog: checks the rows when given, taps the language and "Done". */
    private static void chooseSubtitle(String language, String... rows) {
        // Runs pending main-thread work so the dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(R.id.subtitleList);
        for (int i = 0; i < rows.length; i++) {
            // The given rows must match the adapter's first items, in order, by toString.
            assertEquals(rows[i], list.getAdapter().getItem(i).toString());
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (language.equals(list.getAdapter().getItem(i).toString())) {
                // Clicks every row whose text equals the language.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Confirms with the positive button, then runs the work that posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The subtitle track the player renders (text renderer), or null. */
    private static TrackSelection textTrack(Player exo) {
        // Takes renderer slot 2 as the text renderer. The selection there is null when no subtitle
        // is chosen.
        return exo.getCurrentTrackSelections().get(2);
    }
}
