/*
 * Shows a paged, refreshable list of feed videos held by the activity-scoped FeedViewModel, whose
 * feed state decides whether the list, the empty view, the not-set view or the no-results view is
 * visible. Fetches go through FetchFeedVideosTask: the first load when the list is empty, more
 * when the list is scrolled to its end, and a full refresh on swipe or after a failed playback. A
 * like tap runs SendLikeTask, and when that task completes the matching video's like count and
 * flag are flipped locally. Player and comments screens are started for a result, and their extras
 * update view and comment counts in place.
 */
package com.telvomex.studio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvomex.studio.R;
import com.telvomex.studio.activity.CommentsActivity;
import com.telvomex.studio.activity.VideoPlayerActivity;
import com.telvomex.studio.adapters.FeedArrayAdapter;
import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.ToastType;
import com.telvomex.studio.enumerator.VideoTabsState;
import com.telvomex.studio.model.FeedVideo;
import com.telvomex.studio.task.FetchFeedVideosTask;
import com.telvomex.studio.task.SendLikeTask;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.util.ToastHelper;
import com.telvomex.studio.viewmodel.FeedViewModel;
import com.telvomex.studio.viewmodel.SendLikeViewModel;

import java.util.ArrayList;
import java.util.List;

public class FeedFragment extends Fragment {

    private FeedViewModel feedViewModel;
    private SendLikeViewModel sendLikeViewModel;
    private FeedArrayAdapter feedArrayAdapter;
    private View rootView;

    /**
     * Request codes that let onActivityResult tell a player result from a comments result.
     */
    public static final int PLAYER_REQUEST_CODE = 3;
    public static final int COMMENTS_REQUEST_CODE = 4;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedViewModel = ViewModelProviders.of(getActivity()).get(FeedViewModel.class);
        sendLikeViewModel = ViewModelProviders.of(getActivity()).get(SendLikeViewModel.class);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {

        // Kept as a field because fetchFeedVideosTaskStateChanged looks up the refresh layout from
        // it later.
        rootView = inflater.inflate(R.layout.fragment_feed, container, false);

        final LinearLayout emptyView = rootView.findViewById(R.id.emptyView);
        final LinearLayout notSetView = rootView.findViewById(R.id.notSetView);
        final Button selectVideoFeedButton = notSetView.findViewById(R.id.selectVideoFeedButton);
        selectVideoFeedButton.setOnClickListener(v -> openFeedSelection());

        final SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipeRefresh);
        final ListView listView = rootView.findViewById(R.id.listview);

        // The footer spinner shows while more videos load; the state observer hides it in every
        // state except LOADING.
        final ProgressBar progressBar = new ProgressBar(getContext());
        listView.addFooterView(progressBar);

        feedArrayAdapter = new FeedArrayAdapter(getContext(), new ArrayList<>());
        feedArrayAdapter.setOnPlayerClickListener(feedVideo -> {

            Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
            intent.putExtra("channelPath", feedVideo.getChannelPath());
            intent.putExtra("videoPath", feedVideo.getVideoPath());
            intent.putExtra("videoLength", feedVideo.getLength());
            startActivityForResult(intent, PLAYER_REQUEST_CODE);

        });
        // Observers use the view's lifecycle owner, so a recreated view does not add a second
        // observer on the same model.
        sendLikeViewModel.getSendLikeTaskState().observe(getViewLifecycleOwner(), this::sendLikeTaskStateChanged);
        // The tap only starts the task; the list changes when sendLikeTaskStateChanged sees the
        // task finish.
        feedArrayAdapter.setOnLikeClickListener(feedVideo -> TaskHelper.performTask(getContext(), new SendLikeTask(sendLikeViewModel, feedVideo.getChannelPath(), feedVideo.getVideoPath())));
        feedArrayAdapter.setOnCommentClickListener(feedVideo -> {
            Intent intent = new Intent(getContext(), CommentsActivity.class);
            intent.putExtra("channelPath", feedVideo.getChannelPath());
            intent.putExtra("videoPath", feedVideo.getVideoPath());
            intent.putExtra("videoTitle", feedVideo.getTitle());
            startActivityForResult(intent, COMMENTS_REQUEST_CODE);
        });

        listView.setAdapter(feedArrayAdapter);

        final TextView noSearchResultsView = rootView.findViewById(R.id.noSearchResultsView);

        // The adapter receives a new ArrayList, but the FeedVideo objects in it are the same ones
        // the model holds.
        feedViewModel.getFeedVideos().observe(getViewLifecycleOwner(), feedVideos -> {
            feedArrayAdapter.clear();
            feedArrayAdapter.addAll(new ArrayList<>(feedVideos));
        });

        feedViewModel.getFeedState().observe(getViewLifecycleOwner(), videoTabsState -> {

            // REFRESHING only turns on the swipe spinner and returns, leaving every other view as
            // it was.
            if (videoTabsState == VideoTabsState.REFRESHING) {
                swipeRefreshLayout.setRefreshing(true);
                return;
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }

            // Every view is reset to its default first, so each state below has only to reveal its
            // own view.
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            notSetView.setVisibility(View.GONE);
            noSearchResultsView.setVisibility(View.GONE);

            if (videoTabsState == VideoTabsState.LOADING) {
                progressBar.setVisibility(View.VISIBLE);
            } else if (videoTabsState == VideoTabsState.NO_CHANNELS_SELECTED) {

                swipeRefreshLayout.setVisibility(View.GONE);
                notSetView.setVisibility(View.VISIBLE);

            } else if (videoTabsState == VideoTabsState.NO_VIDEOS_IN_CHANNELS) {

                swipeRefreshLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

            } else if (videoTabsState == VideoTabsState.NO_SEARCH_RESULTS) {

                swipeRefreshLayout.setVisibility(View.GONE);
                noSearchResultsView.setVisibility(View.VISIBLE);

            } else if (videoTabsState == VideoTabsState.FINISHED_REFRESHING) {

                // After a refresh the list jumps back to the top.
                listView.setSelection(0);

            }

        });

        feedViewModel.getFetchFeedVideosTaskState().observe(getViewLifecycleOwner(), this::fetchFeedVideosTaskStateChanged);

        // Fetches only when the list is empty and no load is running, so a recreated view that
        // already has videos does not load them again; getValue() on both must be non-null here.
        if (feedViewModel.getFeedVideos().getValue().isEmpty() && feedViewModel.getFeedState().getValue() != VideoTabsState.LOADING) {
            feedViewModel.setFeedState(VideoTabsState.LOADING);
            TaskHelper.performTask(getContext(), new FetchFeedVideosTask(feedViewModel));
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                final VideoTabsState videoTabsState = feedViewModel.getFeedState().getValue();
                // True when the last row, counted with the footer, is visible: first 10 + visible
                // 5 == total 15 starts a fetch, while a running load or refresh, or a fully loaded
                // feed, blocks it.
                if (firstVisibleItem + visibleItemCount == totalItemCount && videoTabsState != VideoTabsState.LOADING && videoTabsState != VideoTabsState.REFRESHING && videoTabsState != VideoTabsState.FULLY_LOADED) {
                    // The state is set to LOADING before the task starts, so the onScroll calls
                    // that follow fail the check and start no second fetch.
                    feedViewModel.setFeedState(VideoTabsState.LOADING);
                    TaskHelper.performTask(getContext(), new FetchFeedVideosTask(feedViewModel));
                }
            }

        });

        swipeRefreshLayout.setOnRefreshListener(this::refreshFeed);
        swipeRefreshLayout.setColorSchemeResources(R.color.dbRefreshSpinner);

        return rootView;

    }

    private void sendLikeTaskStateChanged(BasicState sendLikeTaskState) {

        // NOT_STARTED and IN_PROGRESS need no action; only a finished or failed task is handled.
        if (sendLikeTaskState == BasicState.NOT_STARTED | sendLikeTaskState == BasicState.IN_PROGRESS) {
            return;
        } else if (sendLikeTaskState == BasicState.FAILED) {
            ToastHelper.showToast(getContext(), "Unable to toggle like", ToastType.ERROR);
            // Setting NOT_STARTED again lets the next like go through this method afresh; the
            // observer then sees NOT_STARTED and returns at once.
            sendLikeViewModel.setSendLikeTaskState(BasicState.NOT_STARTED);
            return;
        }

        // The liked video is found by matching both its channel path and its video path against
        // the values held in the like model.
        final String channelPath = sendLikeViewModel.getChannelPath().getValue();
        final String videoPath = sendLikeViewModel.getVideoPath().getValue();

        final List<FeedVideo> feedVideos = feedViewModel.getFeedVideos().getValue();

        for (FeedVideo feedVideo : feedVideos) {
            if (feedVideo.getChannelPath().equals(channelPath) && feedVideo.getVideoPath().equals(videoPath)) {

                final long likes = feedVideo.getLikeCount();
                final boolean userLike = feedVideo.isUserLike();

                // The count moves toward the new state: 5 likes with no user like becomes 6 with a
                // user like, and the reverse gives 4.
                if (!userLike) {
                    feedVideo.setLikeCount(likes + 1);
                } else {
                    feedVideo.setLikeCount(likes - 1);
                }

                feedVideo.setUserLike(!userLike);
                // The same list is set again so the feed observer refills the adapter; only the
                // first match is changed.
                feedViewModel.setFeedVideos(feedVideos);
                break;
            }
        }

        sendLikeViewModel.setSendLikeTaskState(BasicState.NOT_STARTED);

    }

    private void fetchFeedVideosTaskStateChanged(BasicState fetchFeedVideosTaskState) {

        if (fetchFeedVideosTaskState != BasicState.NOT_STARTED && fetchFeedVideosTaskState != BasicState.IN_PROGRESS) {

            // The view is looked up again from rootView, so this runs only while the fragment's
            // view exists.
            final SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipeRefresh);
            swipeRefreshLayout.setRefreshing(false);

            // Setting NOT_STARTED again leaves the state ready for the next fetch to pass through
            // finished and back.
            feedViewModel.setFetchFeedVideosTaskState(BasicState.NOT_STARTED);
        }

    }

    private void openFeedSelection() {
        ChannelDialogFragment channelDialogFragment = new ChannelDialogFragment();
        channelDialogFragment.show(getActivity().getSupportFragmentManager(), "channel");
    }

    /**
     * Setting REFRESHING turns on the swipe spinner through the state observer, and the scroll
     * listener starts no other fetch meanwhile.
     */
    public void refreshFeed() {
        feedViewModel.setFeedState(VideoTabsState.REFRESHING);
        TaskHelper.performTask(getContext(), new FetchFeedVideosTask(feedViewModel));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {

        // The view count is raised by one on the device, with no new fetch.
        if (requestCode == PLAYER_REQUEST_CODE && resultCode == Activity.RESULT_OK && result.getBooleanExtra("viewCountChanged", false)) {
            String channelPath = result.getStringExtra("channelPath");
            String videoPath = result.getStringExtra("videoPath");

            FeedVideo feedVideo = feedViewModel.getFeedVideo(channelPath, videoPath);

            // The return leaves the whole method, so the playback-failed check below is skipped
            // when the video is no longer in the feed.
            if (feedVideo == null) {
                return;
            }

            feedVideo.setViewCount(feedVideo.getViewCount() + 1);

            // The object is changed in place and the adapter is told to redraw, without setting
            // the list on the model again.
            feedArrayAdapter.notifyDataSetChanged();
        }

        // This check is separate from the one above, so a single result can both raise the count
        // and start a refresh.
        if (requestCode == PLAYER_REQUEST_CODE && resultCode == Activity.RESULT_OK && result.getBooleanExtra("videoPlaybackFailed", false)) {
            refreshFeed();
        }

        if (requestCode == COMMENTS_REQUEST_CODE && resultCode == Activity.RESULT_OK && result.getBooleanExtra("commentCountChanged", false)) {

            String channelPath = result.getStringExtra("channelPath");
            String videoPath = result.getStringExtra("videoPath");
            // The comment count defaults to 0 when the extra is missing, and that replaces the
            // stored count.
            int commentCount = result.getIntExtra("commentCount", 0);

            FeedVideo feedVideo = feedViewModel.getFeedVideo(channelPath, videoPath);

            if (feedVideo == null) {
                return;
            }

            feedVideo.setCommentCount(commentCount);
            feedArrayAdapter.notifyDataSetChanged();

        }

    }


}
