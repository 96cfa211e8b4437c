/*
 * Shows one video's details, either for a managed video opened by its path or for a video reached
 * through an autoplay link whose channel, video and tag are parsed from the URL. onCreate picks
 * the mode, observes the view models' live task states and starts a fetch task; loaded details
 * reach onVideoDetailsLoaded, which fills every view and wires the play, like and comment actions.
 * Each task-state observer handles DONE or FAILED and then sets the state back to NOT_STARTED,
 * which it ignores. Menu dialogs start edit, publish, send and delete tasks, and setResult tells
 * the caller which of its list data changed; results from the player and comments screens adjust
 * counts locally and redraw.
 */
package com.telvomex.studio.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvomex.studio.Config;
import com.telvomex.studio.R;
import com.telvomex.studio.adapters.PublishedChannelArrayAdapter;
import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.ToastType;
import com.telvomex.studio.fragment.EditVideoDialogFragment;
import com.telvomex.studio.fragment.PublishVideoDialogFragment;
import com.telvomex.studio.fragment.SendVideoDialogFragment;
import com.telvomex.studio.model.PublishedChannel;
import com.telvomex.studio.model.VideoDetails;
import com.telvomex.studio.task.DeleteVideoTask;
import com.telvomex.studio.task.FetchManagedVideoDetailsTask;
import com.telvomex.studio.task.FetchVideoDetailsTask;
import com.telvomex.studio.task.PublishVideoTask;
import com.telvomex.studio.task.SendLikeTask;
import com.telvomex.studio.task.SendVideoTask;
import com.telvomex.studio.task.UpdateVideoDetailsTask;
import com.telvomex.studio.util.DateHelper;
import com.telvomex.studio.util.DialogHelper;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.util.ToastHelper;
import com.telvomex.studio.util.ViewHelper;
import com.telvomex.studio.viewmodel.SendLikeViewModel;
import com.telvomex.studio.viewmodel.SendVideoViewModel;
import com.telvomex.studio.viewmodel.ThumbnailViewModel;
import com.telvomex.studio.viewmodel.VideoDetailsViewModel;
import com.koushikdutta.ion.Ion;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen state lives in view models scoped to this activity, so task states and loaded details
 * survive a rotation while the views and listeners are rebuilt from them.
 */
public class VideoDetailsActivity extends SecureActivity {

    /**
     * Holds the channel and video paths, manager-mode flag, smsTag, loaded details and the states
     * of the fetch, update, publish and delete tasks.
     */
    private VideoDetailsViewModel viewModel;
    /**
     * Carries only the like task's state, observed once details allow liking.
     */
    private SendLikeViewModel sendLikeViewModel;
    /**
     * Holds its own video path, the user chosen in the send dialog and the send task's state.
     */
    private SendVideoViewModel sendVideoViewModel;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell
     * player results from comments results.
     */
    private static final int PLAYER_REQUEST_CODE = 1;
    public static final int COMMENTS_REQUEST_CODE = 2;

    /**
     * Looked up again on each play click, so it holds the service from the latest click.
     */
    private Vibrator playVibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_details);

        ScrollView scroller = findViewById(R.id.scrollview);
        // Hidden until onVideoDetailsLoaded first runs, so an empty layout never shows while the
        // fetch is pending.
        scroller.setVisibility(View.INVISIBLE);

        ActionBar actionBar = getActionBar();
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes the
        // activity.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // ViewModelProviders scoped to this activity returns the same instances after a
        // configuration change; the edit dialog's ThumbnailViewModel is obtained the same way
        // later.
        viewModel = ViewModelProviders.of(this).get(VideoDetailsViewModel.class);
        sendLikeViewModel = ViewModelProviders.of(this).get(SendLikeViewModel.class);
        sendVideoViewModel = ViewModelProviders.of(this).get(SendVideoViewModel.class);

        // Observers are registered before any task starts so no state change is missed; LiveData
        // also hands each new observer the latest value, which is why every state handler resets
        // its state afterwards.
        viewModel.getVideoDetails().observe(this, this::onVideoDetailsLoaded);
        viewModel.getFetchVideoDetailsTaskState().observe(this, this::onFetchVideoDetailsStateChanged);
        viewModel.getUpdateVideoDetailsTaskState().observe(this, this::onVideoDetailsUpdateStateChanged);
        viewModel.getPublishVideoTaskState().observe(this, this::onVideoPublishStateChanged);
        viewModel.getDeleteVideoTaskState().observe(this, this::onVideoDeleteStateChanged);
        sendVideoViewModel.getSendVideoTaskState().observe(this, this::onVideoSendStateChanged);

        SwipeRefreshLayout refresher = findViewById(R.id.swipeRefresh);

        Intent intent = getIntent();
        // The autoplayUrl extra decides the mode: without it the screen manages the video named by
        // the videoPath extra, with it the screen is a plain viewer.
        String autoPlayUrl = intent.getStringExtra("autoplayUrl");

        if (autoPlayUrl == null) {

            // Channel path stays "0" until onVideoDetailsLoaded copies the channel from the
            // fetched details.
            viewModel.setChannelPath("0");
            viewModel.setVideoPath(intent.getStringExtra("videoPath"));
            // SendVideoTask is given only sendVideoViewModel, so the path has to be stored there
            // as well.
            sendVideoViewModel.setVideoPath(intent.getStringExtra("videoPath"));
            viewModel.setManagerModeEnabled(true);

            TaskHelper.performTask(this, new FetchManagedVideoDetailsTask(viewModel));

            // Pull-to-refresh repeats the same fetch; the spinner is stopped in
            // onFetchVideoDetailsStateChanged once that task reports back.
            refresher.setOnRefreshListener(() -> {
                TaskHelper.performTask(this, new FetchManagedVideoDetailsTask(viewModel));
            });
        } else {
            // Fills the paths and smsTag in the view model before the fetch task is built from it.
            parseAutoPlayUrlToViewModel(autoPlayUrl);
            viewModel.setManagerModeEnabled(false);

            TaskHelper.performTask(this, new FetchVideoDetailsTask(viewModel));

            refresher.setOnRefreshListener(() -> {
                TaskHelper.performTask(this, new FetchVideoDetailsTask(viewModel));
            });

            // In viewer mode the action bar and the published-channels header, separator and list
            // are hidden; only manager mode shows where the video is published.
            actionBar.hide();

            View channelsHeader = findViewById(R.id.publishedInChannels);
            channelsHeader.setVisibility(View.GONE);

            View headerSeparator = findViewById(R.id.publishedInChannelsSeparator);
            headerSeparator.setVisibility(View.GONE);

            ListView channelList = findViewById(R.id.publishedChannelsListView);
            channelList.setVisibility(View.GONE);
        }

        refresher.setColorSchemeResources(R.color.dbRefreshSpinner);
    }

    /**
     * DONE redraws from the view model's current details; FAILED shows the permission dialog,
     * whose button finishes the activity, and marks the caller's list as modified. Every state
     * that gets past the first check, IN_PROGRESS included, then stops the refresh spinner and
     * resets to NOT_STARTED.
     */
    private void onFetchVideoDetailsStateChanged(BasicState newState) {
        // we need this check, because this callback will be called again and again every time activity is restored (after screen rotation for example), unless we null-out the state
        if (newState == BasicState.NOT_STARTED) return;

        if (newState == BasicState.DONE) {
            VideoDetails videoDetails = viewModel.getVideoDetails().getValue();
            onVideoDetailsLoaded(videoDetails);

        } else if (newState == BasicState.FAILED) {
            DialogHelper.showVideoPermissionDeniedDialog(this, (dialog, which) -> {
                finish();
            });

            // Set before the dialog is answered, so the result is already in place when finish
            // runs.
            notifyVideoListModified();
        }

        dismissLoadingDialogs();
        viewModel.setFetchVideoDetailsTaskState(BasicState.NOT_STARTED);
    }

    /**
     * On failure the managed details are fetched again, so the screen is redrawn from fetched data
     * rather than left with whatever the edit changed.
     */
    private void onVideoDetailsUpdateStateChanged(BasicState newState) {
        // we need this check, because this callback will be called again and again every time activity is restored (after screen rotation for example), unless we null-out the state
        if (newState == BasicState.NOT_STARTED) return;

        if (newState == BasicState.DONE) {
            ToastHelper.showToast(this, R.string.toast_video_update_success, ToastType.CONFIRM);
        } else if (newState == BasicState.FAILED) {
            ToastHelper.showToast(this, R.string.toast_video_update_failure, ToastType.ERROR);

            TaskHelper.performTask(this, new FetchManagedVideoDetailsTask(viewModel));
        }

        viewModel.setUpdateVideoDetailsTaskState(BasicState.NOT_STARTED);
    }

    /**
     * Same pattern as the update handler: toast either way, and a fresh fetch of managed details
     * after a failure.
     */
    private void onVideoPublishStateChanged(BasicState newState) {
        // we need this check, because this callback will be called again and again every time activity is restored (after screen rotation for example), unless we null-out the state
        if (newState == BasicState.NOT_STARTED) return;

        if (newState == BasicState.DONE) {
            ToastHelper.showToast(this, R.string.toast_video_publish_success, ToastType.CONFIRM);
        } else if (newState == BasicState.FAILED) {
            ToastHelper.showToast(this, R.string.toast_video_publish_failure, ToastType.ERROR);

            TaskHelper.performTask(this, new FetchManagedVideoDetailsTask(viewModel));
        }

        viewModel.setPublishVideoTaskState(BasicState.NOT_STARTED);
    }

    /**
     * On DONE the activity finishes and returns the videoListModified result set when deletion was
     * confirmed; on FAILED it stays open.
     */
    private void onVideoDeleteStateChanged(BasicState newState) {
        // we need this check, because this callback will be called again and again every time activity is restored (after screen rotation for example), unless we null-out the state
        if (newState == BasicState.NOT_STARTED) return;

        if (newState == BasicState.DONE) {
            ToastHelper.showToast(this, R.string.toast_video_deletion_success, ToastType.CONFIRM);
            finish();
        } else if (newState == BasicState.FAILED) {
            ToastHelper.showToast(this, R.string.toast_video_deletion_failure, ToastType.ERROR);
        }

        viewModel.setDeleteVideoTaskState(BasicState.NOT_STARTED);
    }

    /**
     * Only toasts; sending changes nothing shown on this screen.
     */
    private void onVideoSendStateChanged(BasicState newState) {
        // we need this check, because this callback will be called again and again every time activity is restored (after screen rotation for example), unless we null-out the state
        if (newState == BasicState.NOT_STARTED) return;

        if (newState == BasicState.DONE) {
            ToastHelper.showToast(this, R.string.toast_video_sending_success, ToastType.CONFIRM);
        } else if (newState == BasicState.FAILED) {
            ToastHelper.showToast(this, R.string.toast_video_sending_failure, ToastType.ERROR);
        }

        sendVideoViewModel.setSendVideoTaskState(BasicState.NOT_STARTED);
    }

    /**
     * Runs for every new value of the details LiveData (initial fetch, refresh, like toggle, view
     * or comment count bump) and redraws the whole screen. Paths are overwritten from the details
     * first, replacing the "0" placeholder or a domain channel path, so the poster, play, comments
     * and share actions use the ids the server returned.
     */
    private void onVideoDetailsLoaded(VideoDetails videoDetails) {
        viewModel.setChannelPath(videoDetails.getChannel());
        viewModel.setVideoPath(videoDetails.getId());

        ScrollView scroller = findViewById(R.id.scrollview);
        scroller.setVisibility(View.VISIBLE);

        String title = videoDetails.getTitle();
        String descriptionText = ViewHelper.prepareLinks(videoDetails.getDescription());
        // Length comes in milliseconds; integer division gives whole seconds, e.g. 125999 becomes
        // 125.
        long lengthSeconds = videoDetails.getLength() / 1000;
        Date date = videoDetails.getCreated();

        TextView lengthTextView = findViewById(R.id.length);
        lengthTextView.setText(DateHelper.secondsToConventionalLength(lengthSeconds));

        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setText(title);

        TextView channelTitleTextView = findViewById(R.id.channelTitle);
        // Optional fields are hidden when null and made visible again otherwise, because the same
        // views are reused on every redraw.
        if (videoDetails.getChannelTitle() == null) {
            channelTitleTextView.setVisibility(View.GONE);
        } else {
            channelTitleTextView.setVisibility(View.VISIBLE);
            channelTitleTextView.setText(videoDetails.getChannelTitle());
        }

        TextView ownerTextView = findViewById(R.id.owner);
        if (videoDetails.getOwner() == null) {
            ownerTextView.setVisibility(View.GONE);
        } else {
            ownerTextView.setVisibility(View.VISIBLE);
            ownerTextView.setText(videoDetails.getOwner());
        }

        TextView dateTextView = findViewById(R.id.ago);
        if (date != null) {
            dateTextView.setVisibility(View.VISIBLE);
            // Short date and time in the device's default locale; a missing date hides the view.
            dateTextView.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date));
        } else {
            dateTextView.setVisibility(View.GONE);
        }

        TextView sentByTextView = findViewById(R.id.sentBy);
        if (videoDetails.getSharedBy() == null) {
            sentByTextView.setVisibility(View.GONE);
        } else {
            sentByTextView.setVisibility(View.VISIBLE);
            // The localized label and the sender's display name are joined with one space.
            sentByTextView.setText(getResources().getText(R.string.video_sent_by) + " " + videoDetails.getSharedBy().getDisplayName());
        }

        TextView descriptionTextView = findViewById(R.id.description);
        // Links are prepared, the text is parsed for display, and LinkMovementMethod makes the
        // resulting links respond to taps.
        descriptionTextView.setText(ViewHelper.parseDescription(descriptionText));
        descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // The channels are copied into a new list before sorting, so the details object's own
        // collection is not reordered; the sort uses PublishedChannel's natural order. When the
        // collection is null the list view keeps its previous adapter.
        if (videoDetails.getPublishedChannels() != null) {
            List<PublishedChannel> channelList = new ArrayList<>(videoDetails.getPublishedChannels());
            Collections.sort(channelList);

            PublishedChannelArrayAdapter arrayAdapter = new PublishedChannelArrayAdapter(this, channelList);

            ListView listView = findViewById(R.id.publishedChannelsListView);
            listView.setAdapter(arrayAdapter);
            listView.setOnItemClickListener(this::onVideoInChannelClick);
            // The list view's height is set from its rows.
            ViewHelper.setListViewHeightBasedOnChildren(listView, true);
        }

        ImageView imageView = findViewById(R.id.videoPreviewImage);
        ImageButton videoPlayButton = findViewById(R.id.videoPlayButton);

        // Read back from the values set at the start of this method; the play and comments
        // listeners capture them, so each redraw rebinds them to current ids.
        String channelPath = viewModel.getChannelPath().getValue();
        String videoPath = viewModel.getVideoPath().getValue();

        // The builder has no scheme or host, so toString yields a path with its query starting at
        // /mobile, which is appended to the configured protocol and host. The cache parameter
        // carries the last-modified value, so a changed video gets a new poster URL instead of a
        // cached image.
        Uri.Builder imageUri = new Uri.Builder();
        imageUri.appendPath("mobile").appendPath("resources").appendPath(videoPath).appendPath("poster.jpg")
                .appendQueryParameter("width", String.valueOf(Config.getVideoDetailsThumbnailSize().x))
                .appendQueryParameter("height", String.valueOf(Config.getVideoDetailsThumbnailSize().y))
                .appendQueryParameter("crop", "true")
                .appendQueryParameter("cache", String.valueOf(videoDetails.getLastModified()))
                .appendQueryParameter("v", Config.getApiVersion());

        String imageLink = Config.getProtocol() + Config.getHost() + imageUri.toString();

        // Ion loads the poster asynchronously, showing the placeholder until it arrives.
        Ion.with(imageView)
                .placeholder(R.drawable.placeholder_hdvideo)
                .load(imageLink);

        // Play vibrates briefly and opens the player with both paths and the smsTag from the
        // autoplay link, which is null in manager mode unless set elsewhere.
        videoPlayButton.setOnClickListener(view -> {
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra("channelPath", channelPath);
            intent.putExtra("videoPath", videoPath);
            intent.putExtra("smsTag", viewModel.getSmsTag().getValue());

            playVibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            playVibrator.vibrate(Config.getVideoSelectVibrationDuration());

            // The player's answer returns under PLAYER_REQUEST_CODE, where the view count or a
            // playback failure is handled.
            startActivityForResult(intent, PLAYER_REQUEST_CODE);
        });

        final TextView viewCountTextView = findViewById(R.id.views);
        viewCountTextView.setText(String.valueOf(videoDetails.getViews()));

        TextView likeCountTextView = findViewById(R.id.likes);
        ImageView likeButtonView = findViewById(R.id.likeButton);

        // INVISIBLE rather than GONE keeps the row's layout in place when liking is not allowed.
        if (videoDetails.isLikeAllowed()) {
            likeCountTextView.setVisibility(View.VISIBLE);
            likeButtonView.setVisibility(View.VISIBLE);
            likeCountTextView.setText(String.valueOf(videoDetails.getLikeCount()));

            View.OnClickListener sendLikeListener = (v) -> {
                // Both the count and the icon send the same toggle for the channel and id of the
                // details this redraw was built from.
                TaskHelper.performTask(this, new SendLikeTask(sendLikeViewModel, videoDetails.getChannel(), videoDetails.getId()));
            };

            likeCountTextView.setOnClickListener(sendLikeListener);
            likeButtonView.setOnClickListener(sendLikeListener);

            // The icon shows whether the current user has liked the video.
            if (videoDetails.isUserLike()) {
                likeButtonView.setImageResource(R.drawable.ic_like_filled);
            } else {
                likeButtonView.setImageResource(R.drawable.ic_like_unfilled);
            }

            // One observer, however often the details are redrawn.
            sendLikeViewModel.getSendLikeTaskState().removeObservers(this);
            sendLikeViewModel.getSendLikeTaskState().observe(this, this::sendLikeTaskStateChanged);
        } else {
            likeCountTextView.setVisibility(View.INVISIBLE);
            likeButtonView.setVisibility(View.INVISIBLE);
        }

        TextView commentCountTextView = findViewById(R.id.comments);
        ImageView commentButtonView = findViewById(R.id.commentButton);

        if (videoDetails.isCommentsAllowed()) {
            commentCountTextView.setVisibility(View.VISIBLE);
            commentButtonView.setVisibility(View.VISIBLE);
            commentCountTextView.setText(String.valueOf(videoDetails.getCommentCount()));

            // Comments open with the paths and title of this redraw; the result comes back under
            // COMMENTS_REQUEST_CODE.
            View.OnClickListener commentsListener = (v) -> {
                Intent intent = new Intent(this, CommentsActivity.class);
                intent.putExtra("channelPath", channelPath);
                intent.putExtra("videoPath", videoPath);
                intent.putExtra("videoTitle", title);

                startActivityForResult(intent, COMMENTS_REQUEST_CODE);
            };

            commentButtonView.setOnClickListener(commentsListener);
            commentCountTextView.setOnClickListener(commentsListener);
        } else {
            commentCountTextView.setVisibility(View.INVISIBLE);
            commentButtonView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * NOT_STARTED and IN_PROGRESS are ignored. FAILED shows a toast and resets. DONE flips the
     * like locally without refetching: 7 likes not liked becomes 8 liked, 8 liked becomes 7 not
     * liked.
     */
    private void sendLikeTaskStateChanged(BasicState newState) {
        if (newState == BasicState.NOT_STARTED || newState == BasicState.IN_PROGRESS) return;

        if (newState == BasicState.FAILED) {
            ToastHelper.showToast(this, "Unable to toggle like", ToastType.ERROR);

            sendLikeViewModel.setSendLikeTaskState(BasicState.NOT_STARTED);
            return;
        }

        VideoDetails videoDetails = viewModel.getVideoDetails().getValue();
        long previousLikeCount = videoDetails.getLikeCount();
        boolean previousUserLike = videoDetails.isUserLike();

        if (!previousUserLike) {
            videoDetails.setLikeCount(previousLikeCount + 1);
        } else {
            videoDetails.setLikeCount(previousLikeCount - 1);
        }

        videoDetails.setUserLike(!previousUserLike);

        // Posting the mutated object fires the details observer, which redraws the counts and the
        // icon.
        viewModel.setVideoDetails(videoDetails);

        // Reset so that a restored activity does not flip the like a second time.
        sendLikeViewModel.setSendLikeTaskState(BasicState.NOT_STARTED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the click; other ids go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();

                return true;

            case R.id.action_delete:
                this.onDeleteVideoClick(item);

                return true;

            case R.id.action_edit:
                onEditVideoClick(item);

                return true;

            case R.id.action_publish:
                onPublishVideoClick(item);

                return true;

            case R.id.action_send:
                onSendVideoClick(item);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action menu's items are the ids routed in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.player_activity_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Saving with a selected thumbnail runs the update and then the fetch strictly in sequence, so
     * the refetch returns the new last-modified value and the poster URL changes. Without a
     * thumbnail only the update runs, and the result intent carries the title held in the details
     * at the moment Save is clicked.
     */
    private void onEditVideoClick(MenuItem item) {
        EditVideoDialogFragment dialogFragment = new EditVideoDialogFragment();
        dialogFragment.setOnSaveClickListener(() -> {
            // Scoped to this activity, so this is the same instance any other holder of this
            // activity's ThumbnailViewModel uses.
            ThumbnailViewModel thumbViewModel = ViewModelProviders.of(this).get(ThumbnailViewModel.class);

            // if a thumbnail is selected, update the video and then reload its details, one task after the other
            if (thumbViewModel.getSelectedThumbnail().getValue() != null) {
                notifyVideoThumbnailChanged();
                TaskHelper.performTasksSequentially(this, new UpdateVideoDetailsTask(viewModel), new FetchManagedVideoDetailsTask(viewModel));
            } else {
                notifyVideoTitleChanged();
                TaskHelper.performTask(this, new UpdateVideoDetailsTask(viewModel));
            }
        });

        dialogFragment.show(getSupportFragmentManager(), "edit");
    }

    /**
     * The publish task is built from the shared view model after the dialog's Save.
     */
    private void onPublishVideoClick(MenuItem item) {
        PublishVideoDialogFragment dialogFragment = new PublishVideoDialogFragment();
        dialogFragment.setOnSaveClickListener(() -> {
            TaskHelper.performTask(this, new PublishVideoTask(viewModel));
        });

        dialogFragment.show(getSupportFragmentManager(), "publish");
    }

    private void onSendVideoClick(MenuItem item) {
        SendVideoDialogFragment dialogFragment = new SendVideoDialogFragment();
        // The chosen user is stored before the task is built, because SendVideoTask receives only
        // the view model.
        dialogFragment.setOnSaveClickListener((selectedUser) -> {
            sendVideoViewModel.setSelectedSendableUser(selectedUser);
            TaskHelper.performTask(this, new SendVideoTask(sendVideoViewModel));
        });

        dialogFragment.show(getSupportFragmentManager(), "send");
    }

    /**
     * The result is set before deletion starts, so the caller is told its list changed even if the
     * delete then fails.
     */
    private void onDeleteVideoClick(MenuItem item) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_confirm_title)
                .setMessage(R.string.dialog_confirm_text)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, (dialogInterface, which) -> {
                    this.notifyVideoListModified();
                    TaskHelper.performTask(this, new DeleteVideoTask(viewModel));
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * The row's item is the PublishedChannel supplied to the adapter, in sorted order.
     */
    private void onVideoInChannelClick(AdapterView<?> adapterView, View view, int position, long id) {
        final PublishedChannel channel = (PublishedChannel) adapterView.getItemAtPosition(position);
        shareVideoInChannel(channel);
    }

    private void shareVideoInChannel(PublishedChannel channel) {
        VideoDetails videoDetails = viewModel.getVideoDetails().getValue();
        Uri url = new Uri.Builder()
                .scheme("https")
                .encodedAuthority(getResources().getString(R.string.app_host))
                .appendPath("channel")
                .appendPath(channel.getPath())
                .appendPath(videoDetails.getId())
                .build();

        String urlString = url.toString();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, urlString);
        sendIntent.setType("text/plain");

        Intent shareIntent = Intent.createChooser(sendIntent, getResources().getText(R.string.share_send_to));
        startActivity(shareIntent);
    }

    /**
     * Only the pull-to-refresh spinner is stopped.
     */
    private void dismissLoadingDialogs() {
        SwipeRefreshLayout refresher = findViewById(R.id.swipeRefresh);
        refresher.setRefreshing(false);
    }

    /**
     * Each notify method replaces the whole result intent, so only the last one called before
     * finishing reaches the caller.
     */
    private void notifyVideoListModified() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("videoListModified", true);
        setResult(RESULT_OK, resultIntent);
    }

    private void notifyVideoTitleChanged() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("videoTitleChanged", true);
        // The path comes from the launching intent, not the view model, so it matches the key the
        // caller launched with.
        resultIntent.putExtra("videoPath", this.getIntent().getStringExtra("videoPath"));
        resultIntent.putExtra("videoTitle", viewModel.getVideoDetails().getValue().getTitle());
        setResult(RESULT_OK, resultIntent);
    }

    private void notifyVideoThumbnailChanged() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("videoThumbnailChanged", true);
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * The configured host is turned into a regex by escaping dots and turning each * into .*, e.g.
     * a*b.c becomes a.*b\.c. The generic /channel/ form wins when both match; find searches
     * anywhere in the string, so /channel/abc/iframe/x1 gives channel abc and video x1. The domain
     * form keeps the whole matched host as the domain channel path. With no match the paths stay
     * unset, while a hex smsTag is taken from anywhere in the URL.
     */
    private void parseAutoPlayUrlToViewModel(String urlString) {
        String hostSubdomain = getResources().getString(R.string.domainChannelUrlHost)
                .replace(".", "\\.")
                .replace("*", ".*");

        Pattern generic = Pattern.compile("/channel/([a-zA-Z0-9]+)(?:/iframe)?/([a-zA-Z0-9]+)");
        Pattern domain = Pattern.compile("https?://(" + hostSubdomain + ")(?:/iframe)?/([a-zA-Z0-9]+)");
        Pattern smsTag = Pattern.compile("smsTag=([a-fA-F0-9]+)");

        Matcher genericMatch = generic.matcher(urlString);
        Matcher domainMatch = domain.matcher(urlString);

        if (genericMatch.find()) {
            viewModel.setChannelPath(genericMatch.group(1));
            viewModel.setVideoPath(genericMatch.group(2));
        } else if (domainMatch.find()) {
            viewModel.setDomainChannelPath(domainMatch.group(1));
            viewModel.setVideoPath(domainMatch.group(2));
        }

        Matcher smsTagMatch = smsTag.matcher(urlString);
        if (smsTagMatch.find()) viewModel.setSmsTag(smsTagMatch.group(1));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A player result flagging a counted view adds one to the views and redraws.
        if (requestCode == PLAYER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            boolean viewCountChanged = data.getBooleanExtra("viewCountChanged", false);
            if (viewCountChanged) {
                VideoDetails videoDetails = viewModel.getVideoDetails().getValue();
                videoDetails.setViews(videoDetails.getViews() + 1);
                viewModel.setVideoDetails(videoDetails);
            }
        }

        // A playback failure marks the caller's list as modified and closes this screen.
        if (requestCode == PLAYER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            boolean videoPlaybackFailed = data.getBooleanExtra("videoPlaybackFailed", false);
            if (videoPlaybackFailed) {
                notifyVideoListModified();
                finish();
            }
        }

        // The flag is a single boolean, so the count rises by exactly one per return, e.g. 4
        // becomes 5 however many comments were added.
        if (requestCode == COMMENTS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            boolean commentCountChanged = data.getBooleanExtra("commentCountChanged", false);
            if (commentCountChanged) {
                VideoDetails videoDetails = viewModel.getVideoDetails().getValue();
                videoDetails.setCommentCount(videoDetails.getCommentCount() + 1);
                viewModel.setVideoDetails(videoDetails);
            }
        }

    }
}
