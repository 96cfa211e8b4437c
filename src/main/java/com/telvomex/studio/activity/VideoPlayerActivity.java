/*
 * Plays one video in an ExoPlayer once the server allows it, and reports how far it was watched.
 * onCreate stores the intent's channel and video paths in the view model and starts a fetch task;
 * the access state it yields leads to a denial dialog, a failure dialog, or a subtitle fetch, and
 * only a finished subtitle fetch builds the HLS source merged with one WebVTT source per subtitle.
 * The first ready state counts a view, checks once a second report progress milestones, and the
 * end of the video, a player error or a failed fetch closes the activity with a result intent for
 * the caller. Each network transfer of the player goes through a factory that refreshes the auth
 * tokens and sets the Authorization header before the request is sent.
 */
package com.telvomex.studio.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProviders;

import com.telvomex.studio.Config;
import com.telvomex.studio.TelvoMex;
import com.telvomex.studio.R;
import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.PlaybackState;
import com.telvomex.studio.enumerator.VideoAccessState;
import com.telvomex.studio.fragment.SelectSubtitlesDialogFragment;
import com.telvomex.studio.model.FeedVideo;
import com.telvomex.studio.model.Subtitle;
import com.telvomex.studio.task.FetchManagedVideoPlaybackDataTask;
import com.telvomex.studio.task.FetchSubtitlesTask;
import com.telvomex.studio.task.FetchVideoPlaybackDataTask;
import com.telvomex.studio.task.SendVideoViewPercentageTask;
import com.telvomex.studio.task.SendVideoViewTask;
import com.telvomex.studio.util.DbLog;
import com.telvomex.studio.util.DialogHelper;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.viewmodel.VideoPlayerViewModel;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manages playback of a single video using an ExoPlayer.
 * <p>
 * After playback starts, it periodically reports the viewer's progress via {@link
 * SendVideoViewPercentageTask}.
 */
public class VideoPlayerActivity extends SecureActivity {

    /**
     * Index of the renderer that setSubtitleTrack disables or enables to hide or show subtitles;
     * text tracks are assumed to be rendered at this position.
     */
    private static final int SUBTITLE_RENDERER_INDEX = 2;

    // The delay between checks when deciding if a view milestone has been reached.
    private static final long VIEW_PERCENTAGE_TIMER_DELAY_MS = 1000;

    // Milestones that trigger reports to the server
    private static final List<Float> VIEW_PERCENTAGE_MILESTONES = Arrays.asList(0f, 0.25f, 0.5f, 0.75f, 0.9f);

    /**
     * Log tag passed to DbLog when the player reports an error.
     */
    private final String TAG = "VideoPlayerActivity";

    /**
     * A factory the ExoPlayer uses to retrieve playlists.
     */
    private AuthorizedHttpDataSourceFactory httpDataSourceFactory;

    /**
     * The actual ExoPlayer instance
     */
    private ExoPlayer exoPlayer;

    /**
     * Kept as a field because setSubtitleTrack changes its parameters long after the player is
     * built.
     */
    private DefaultTrackSelector trackSelector;

    /**
     * Loader shown until the player first reaches STATE_READY.
     */
    private View loadingView;

    private VideoPlayerViewModel viewModel;

    /**
     * Created only when the view model gets a view session id; it runs the once-a-second milestone
     * check on the main thread.
     */
    private Handler viewPercentageSender;
    /**
     * Starts below every milestone so that the 0 milestone counts as newly reached and is reported
     * once playback runs.
     */
    private float currentMilestone = -1f;

    /**
     * Moves from NOT_STARTED to STARTED on the first ready state and to FINISHED on a player error
     * or on destroy; FINISHED stops the milestone loop.
     */
    private PlaybackState playbackState = PlaybackState.NOT_STARTED;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer);

        // The view model carries the paths, subtitle list, video type and length that the fetch
        // tasks fill in and the later steps read.
        viewModel = ViewModelProviders.of(this).get(VideoPlayerViewModel.class);

        httpDataSourceFactory = new AuthorizedHttpDataSourceFactory(this, Config.getUserAgent());

        final Intent startIntent = getIntent();
        String channelPath = startIntent.getStringExtra("channelPath");
        String videoPath = startIntent.getStringExtra("videoPath");

        // The paths are stored before any task starts because the tasks and getVideoURI read them
        // from the view model.
        viewModel.setChannelPath(channelPath);
        viewModel.setVideoPath(videoPath);
        viewModel.setSmsTag(startIntent.getStringExtra("smsTag"));

        // Picking a subtitle in the dialog updates this LiveData, which reroutes straight into the
        // track selector.
        viewModel.getSelectedSubtitle().observe(this, this::setSubtitleTrack);
        // Milestone reporting needs a view session, so the timer starts only once an id is
        // published.
        viewModel.getViewSessionId().observe(this, id -> startViewPercentageSender());
        loadingView = findViewById(R.id.loader);

        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();

        trackSelector = new DefaultTrackSelector(trackSelectionFactory);

        // The player is built with the shared track selector so that later subtitle changes reach
        // it.
        exoPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
        PlayerView exoPlayerView = findViewById(R.id.playerView);
        exoPlayerView.setPlayer(exoPlayer);

        // This observer drives everything after the fetch task: the player is not prepared until
        // access is allowed and subtitles are fetched.
        viewModel.getVideoAccessState().observe(this, this::onVideoAccessStateChanged);

        // channel path "0" marks a managed video
        if (!channelPath.equals("0")) {
            TaskHelper.performTask(this, new FetchVideoPlaybackDataTask(viewModel));
        } else {
            TaskHelper.performTask(this, new FetchManagedVideoPlaybackDataTask(viewModel));
        }
    }

    /**
     * Only ALLOWED continues toward playback; any other state not listed here is ignored.
     */
    private void onVideoAccessStateChanged(VideoAccessState videoAccessState) {
        if (videoAccessState == VideoAccessState.ALLOWED) {
            // The observer is registered here, not in onCreate, so a subtitle result is only acted
            // on for a video the user may watch.
            viewModel.getFetchSubtitlesTaskState().observe(this, this::onFetchSubtitlesTaskStateChanged);

            // only try to fetch subtitles if we are allowed to download & view this video!
            TaskHelper.performTask(this, new FetchSubtitlesTask(viewModel));
        } else if (videoAccessState == VideoAccessState.NOT_ALLOWED) {
            // Pressing the dialog button closes the player without setting a result.
            DialogHelper.showVideoPermissionDeniedDialog(this, (dialog, i) -> VideoPlayerActivity.this.finish());
        } else if (videoAccessState == VideoAccessState.FAILED) {
            // report this failure to the calling activity
            DialogHelper.showVideoPlaybackFailedDialog(this, (dialog, i) -> {
                VideoPlayerActivity.this.notifyVideoPlaybackError();
                VideoPlayerActivity.this.finish();
            });
        }
    }

    /**
     * DONE prepares the player, any other state except NOT_STARTED is treated as a failure that
     * ends the activity.
     */
    private void onFetchSubtitlesTaskStateChanged(BasicState taskState) {
        if (taskState == BasicState.NOT_STARTED) {
            // nothing to do yet.
        } else if (taskState == BasicState.DONE) {
            // The player is prepared before the subtitle button is set up; both read the same
            // subtitle list from the view model.
            initPlayer();
            initSubtitles(viewModel.getSubtitles().getValue());
        } else {
            notifyVideoPlaybackError();

            finish();
        }
    }

    private void initPlayer() {
        // The HLS video is always the first entry; each subtitle adds one more source after it.
        final List<MediaSource> sources = new ArrayList<>();

        // Wraps the authorized HTTP factory, so playlists, segments and subtitle files all get the
        // refreshed Authorization header.
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(this, httpDataSourceFactory);

        DefaultHlsPlaylistParserFactory playlistParserFactory = new DefaultHlsPlaylistParserFactory();

        HlsMediaSource.Factory hlsMediaSourceFactory = new HlsMediaSource.Factory(defaultDataSourceFactory);
        hlsMediaSourceFactory.setPlaylistParserFactory(playlistParserFactory);

        HlsMediaSource videoSource = hlsMediaSourceFactory.createMediaSource(getVideoURI());

        sources.add(videoSource);

        SingleSampleMediaSource.Factory subtitlesSourceFactory =
                new SingleSampleMediaSource.Factory(defaultDataSourceFactory);

        // Each subtitle becomes a WebVTT text track tagged with its language code;
        // setSubtitleTrack later selects among them by that code.
        for (Subtitle subtitle : viewModel.getSubtitles().getValue()) {
            Format subtitleTrackFormat = Format.createTextSampleFormat(
                    null,
                    MimeTypes.TEXT_VTT,
                    Format.NO_VALUE,
                    subtitle.getLanguageCode()
            );

            // C.TIME_UNSET leaves the duration of the subtitle sample unknown to the player.
            SingleSampleMediaSource singleSampleMediaSource = subtitlesSourceFactory.createMediaSource
                    (getSubtitleURI(subtitle.getVttPath()),
                            subtitleTrackFormat, C.TIME_UNSET);

            sources.add(singleSampleMediaSource);
        }

        // Merges the video and all subtitle tracks into one timeline so they play in sync.
        MergingMediaSource mergingMediaSource = new MergingMediaSource(sources.toArray(new MediaSource[0]));

        exoPlayer.prepare(mergingMediaSource);

        exoPlayer.setPlayWhenReady(true);

        // Subtitles start hidden; the renderer at SUBTITLE_RENDERER_INDEX is disabled until the
        // user picks one.
        setSubtitleTrack(null);

        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                // The NOT_STARTED check makes the start handling run only on the first ready
                // state, not after each rebuffer.
                if (state == ExoPlayer.STATE_READY && playbackState == PlaybackState.NOT_STARTED) {
                    onVideoPlaybackStarted();
                    playbackState = PlaybackState.STARTED;
                } else if (state == ExoPlayer.STATE_ENDED) {
                    // Reaching the end closes the activity after the 100% report is queued.
                    onVideoPlaybackFinished();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // The state is set after the error handler so that the milestone loop stops at its
                // next check.
                onVideoPlaybackError(error);
                playbackState = PlaybackState.FINISHED;
            }
        });

        // if it's a streaming video, disable seeking and hide the progress display
        if (viewModel.getType().getValue() == FeedVideo.Type.STREAM) {
            // Clearing the icon with resource 0 and disabling the button removes seeking from the
            // player controls.
            ImageView rewindButton = findViewById(R.id.exo_rew);
            rewindButton.setImageResource(0);
            rewindButton.setEnabled(false);

            ImageView fastForwardButton = findViewById(R.id.exo_ffwd);
            fastForwardButton.setImageResource(0);
            fastForwardButton.setEnabled(false);

            View timeLabel = findViewById(R.id.exo_position);
            timeLabel.setVisibility(View.INVISIBLE);

            View progressBar = findViewById(R.id.exo_progress);
            progressBar.setVisibility(View.INVISIBLE);

            View durationLabel = findViewById(R.id.exo_duration);
            durationLabel.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Runs once, on the first STATE_READY.
     */
    private void onVideoPlaybackStarted() {
        dismissLoadingDialogs();

        // Increase view count: managed videos (channel path "0") do not report view statistics.
        if (!"0".equals(viewModel.getChannelPath().getValue())) {
            // Sets the view-count result for the caller; a later playback error result would
            // replace it because the last setResult wins.
            notifyViewCountIncreased();
            TaskHelper.performTask(this, new SendVideoViewTask(viewModel));
        }
    }

    private void onVideoPlaybackFinished() {
        // Managed videos send no 100% report, the same rule as in onVideoPlaybackStarted.
        if (!"0".equals(viewModel.getChannelPath().getValue())) {
            // send final 100% milestone
            TaskHelper.performTask(this, new SendVideoViewPercentageTask(viewModel, 100));
        }

        finish();
    }

    /**
     * Notifies the calling Activity that the video could not be played, logs the error and closes the player.
     */
    private void onVideoPlaybackError(ExoPlaybackException error) {
        notifyVideoPlaybackError();

        DbLog.e(TAG, "ExoPlayer error: ", error);

        finish();
    }

    /**
     * Both branches build an HTTPS URI on Config.getHost(); appendPath encodes each segment, so
     * the paths are inserted as single segments.
     */
    private Uri getVideoURI() {
        Uri.Builder builder = new Uri.Builder();

        FeedVideo.Type type = viewModel.getType().getValue();
        final String channelPath = viewModel.getChannelPath().getValue();
        final String videoPath = viewModel.getVideoPath().getValue();

        if (type == FeedVideo.Type.STREAM) {
            // a streamed video
            builder.scheme("https")
                    .encodedAuthority(Config.getHost())
                    .appendPath("studio")
                    .appendPath("stream")
                    .appendPath("content")
                    .appendPath(channelPath)
                    .appendPath(videoPath)
                    .appendPath("playlist.m3u8");
        } else {
            // downloadable video, requested in the resolution of the screen
            Display display = getWindowManager().getDefaultDisplay();
            // The screen size is sent as WIDTHxHEIGHT, e.g. a 1080 by 2220 display gives
            // resolution=1080x2220.
            Point screenSize = new Point();
            display.getSize(screenSize);

            final String screenResolutionNotation = screenSize.x + "x" + screenSize.y;

            builder.scheme("https")
                    .encodedAuthority(Config.getHost())
                    .appendPath("mobile")
                    .appendPath("download")
                    .appendPath("media")
                    .appendPath(channelPath)
                    .appendPath(videoPath)
                    .appendPath("master.m3u8")
                    .appendQueryParameter("resolution", screenResolutionNotation)
                    .appendQueryParameter("preventViewLog", "true")
                    .appendQueryParameter("v", Config.getApiVersion());
        }

        return builder.build();
    }

    private void initSubtitles(List<Subtitle> subtitles) {
        // An empty list keeps the subtitle button hidden, so the dialog can never open without
        // choices.
        if (subtitles.size() == 0) {
            return;
        }

        findViewById(R.id.subtitles).setVisibility(View.VISIBLE);

        ImageButton imageButton = findViewById(R.id.subtitles);
        imageButton.setOnClickListener(
                v -> new SelectSubtitlesDialogFragment()
                        .show(VideoPlayerActivity.this.getSupportFragmentManager(), "subtitles")
        );
    }

    /**
     * path() sets the whole URI path to vttPath, unlike appendPath, so vttPath is taken as the
     * full server path.
     */
    private Uri getSubtitleURI(String vttPath) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority(Config.getHost())
                .path(vttPath)
                .appendQueryParameter("v", Config.getApiVersion());

        return builder.build();
    }

    /**
     * Called with null at start and from the view model observer when the user picks a subtitle.
     */
    private void setSubtitleTrack(Subtitle selectedSubtitle) {
        // Builds on the current parameters so that only the text language and subtitle renderer
        // state change.
        DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();

        // Only set specific track selection parameters when the language code is not null,
        // as an "all subtitles hidden" state could be indicated by the selectedSubtitle being null.
        if (selectedSubtitle == null || selectedSubtitle.getLanguageCode() == null) {
            // Disable all subtitles
            parametersBuilder.setRendererDisabled(SUBTITLE_RENDERER_INDEX, true);
        } else {
            // Enabling a subtitle
            parametersBuilder.setPreferredTextLanguage(selectedSubtitle.getLanguageCode());
            // The renderer is enabled after the preferred language is set, so the selector picks
            // the track whose language code matches.
            parametersBuilder.setRendererDisabled(SUBTITLE_RENDERER_INDEX, false);
        }

        // Applying the parameters makes the player reselect tracks while it plays.
        trackSelector.setParameters(parametersBuilder);
    }

    private void dismissLoadingDialogs() {
        loadingView.setVisibility(View.INVISIBLE);
    }

    /**
     * Sends a view count event to the calling Activity.
     * <p>
     * This is expected to increase the relevant video's 'view' statistic by 1 manually.
     */
    private void notifyViewCountIncreased() {
        // Returned with RESULT_OK; the caller tells this result from a failure by the
        // viewCountChanged extra and the paths.
        Intent result = new Intent();
        result.putExtra("viewCountChanged", true);
        result.putExtra("channelPath", getIntent().getStringExtra("channelPath"));
        result.putExtra("videoPath", getIntent().getStringExtra("videoPath"));
        setResult(RESULT_OK, result);
    }

    private void notifyVideoPlaybackError() {
        // Also RESULT_OK; the videoPlaybackFailed extra is what marks the failure for the caller.
        Intent result = new Intent();
        result.putExtra("videoPlaybackFailed", true);
        result.putExtra("channelPath", getIntent().getStringExtra("channelPath"));
        result.putExtra("videoPath", getIntent().getStringExtra("videoPath"));
        setResult(RESULT_OK, result);
    }

    private void startViewPercentageSender() {
        // The first check runs one second after the session id arrives; each check then schedules
        // the next.
        viewPercentageSender = new Handler();
        viewPercentageSender.postDelayed(this::sendViewPercentageIfMilestoneReached, VIEW_PERCENTAGE_TIMER_DELAY_MS);
    }

    private void sendViewPercentageIfMilestoneReached() {
        // Returning without reposting ends the loop for good once playback is finished or the
        // activity is destroyed.
        if (playbackState == PlaybackState.FINISHED) {
            return;
        }

        // Progress is measured only while the player is ready and set to play; paused or buffering
        // checks just reschedule.
        if (exoPlayer != null &&
                exoPlayer.getPlayWhenReady() &&
                exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY) {

            long videoLengthInMs = viewModel.getVideoLength().getValue();

            // Float division of position by length, e.g. 45000 ms of 60000 ms gives 0.75.
            float viewPercentage =
                    (float) exoPlayer.getCurrentPosition() / videoLengthInMs;

            // Find the milestone reached. E.g. if we were given a viewPercentage of 0.63, we should find 0.5
            float milestoneReached = 0;
            // The list is in ascending order, so the last milestone not above the fraction wins;
            // 0.75 yields 0.75, 0.95 yields 0.9.
            for (float milestone : VIEW_PERCENTAGE_MILESTONES) {
                if (viewPercentage >= milestone) {
                    milestoneReached = milestone;
                }
            }

            // A report is sent only when a higher milestone is reached, so seeking back never
            // resends one, and a jump from 0.1 to 0.6 reports 0.5 but never 0.25.
            if (milestoneReached > currentMilestone) {
                currentMilestone = milestoneReached;
                // Milestones are sent as whole percentages, e.g. 0.25 becomes 25 and 0.9 becomes
                // 90.
                int percentageMilestone = Math.round(milestoneReached * 100f);
                TaskHelper.performTask(this, new SendVideoViewPercentageTask(viewModel, percentageMilestone));
            }

            // Reposted after every check that measured progress so the loop continues until
            // playbackState is FINISHED.
            viewPercentageSender.postDelayed(
                    this::sendViewPercentageIfMilestoneReached,
                    VIEW_PERCENTAGE_TIMER_DELAY_MS
            );
        } else {
            viewPercentageSender.postDelayed(this::sendViewPercentageIfMilestoneReached,
                    VIEW_PERCENTAGE_TIMER_DELAY_MS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releasing frees the player's decoders and network resources; the null check covers a
        // destroy before onCreate built the player.
        if (exoPlayer != null) {
            exoPlayer.release();
        }

        // Stops the milestone loop: the next posted check returns without reposting.
        playbackState = PlaybackState.FINISHED;

        super.onDestroy();
    }

    /**
     * Used by ExoPlayer for every HTTP source the DefaultDataSourceFactory creates in initPlayer.
     */
    private final class AuthorizedHttpDataSourceFactory extends HttpDataSource.BaseFactory {
        private final Context context;
        private final String userAgent;

        AuthorizedHttpDataSourceFactory(Context context, String userAgent) {
            this.context = context;
            this.userAgent = userAgent;
        }

        @Override
        protected DefaultHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties
                                                                         defaultRequestProperties) {
            // The false argument turns off redirects between HTTP and HTTPS; timeouts are the
            // library defaults.
            DefaultHttpDataSource dataSource =
                    new DefaultHttpDataSource(userAgent, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                            DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, false,
                            defaultRequestProperties);

            dataSource.addTransferListener(new TransferListener() {
                @Override
                public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                    // Only network transfers need the Authorization header, so other transfers
                    // skip the token refresh.
                    if (!isNetwork) {
                        return;
                    }

                    // refresh auth tokens before submitting the new HTTP request
                    TaskHelper.refreshTokensSynchronously(context);

                    // get new tokens, and register the auth header.
                    dataSource.setRequestProperty("Authorization", TelvoMex.getAuthorizationHeader());
                }

                @Override
                public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                    // no-op
                }

                @Override
                public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int
                        bytesTransferred) {
                    // no-op
                }

                @Override
                public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                    // no-op
                }
            });

            // Each created data source has its own listener, bound to that source's request
            // properties.
            return dataSource;
        }
    }
}
