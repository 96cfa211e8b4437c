/*
 * Displays the user's video list and keeps it current from one activity-scoped view model, whose
 * LiveData lists (caching, compressing, uploading, processing and managed) each rebuild the whole
 * adapter when they change. State LiveData drives the work: the processing observer can request a
 * managed-video fetch through the my-videos state, and the managed-videos state switches the
 * spinner, footer and empty views. Paging happens on scroll, refreshing on swipe or after the
 * details screen returns. While any video is processing, a single polling timer stored on the
 * application object refetches processing videos every three seconds, and it is cancelled when
 * processing ends or the view is destroyed.
 */
package com.telvomex.studio.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvomex.studio.TelvoMex;
import com.telvomex.studio.R;
import com.telvomex.studio.activity.VideoDetailsActivity;
import com.telvomex.studio.adapters.ManagedVideoArrayAdapter;
import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.VideoTabsState;
import com.telvomex.studio.model.ManagedVideo;
import com.telvomex.studio.model.ProcessingVideo;
import com.telvomex.studio.task.FetchManagedVideosTask;
import com.telvomex.studio.task.FetchProcessingVideosTask;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.viewmodel.ManagedVideosViewModel;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the user's videos: in-progress items from the activity-scoped view model, followed by
 * managed videos. The click handler assumes that the in-progress items come first in the list.
 */
public class ManagedVideosFragment extends Fragment {

    /**
     * Milliseconds between processing-video polls; the first poll runs at once because the
     * schedule delay is zero.
     */
    private static final int PROCESSING_VIDEO_POLLING_PERIOD = 3000;

    private static final int VIDEO_DETAILS_REQUEST_CODE = 1;

    private ManagedVideosViewModel managedVideosViewModel;
    private ManagedVideoArrayAdapter managedVideoArrayAdapter;

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model belongs to the activity, so its lists outlive this fragment's views, and
        // a recreated view finds the data already loaded.
        managedVideosViewModel = ViewModelProviders.of(getActivity()).get(ManagedVideosViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_myvideos, container, false);

        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipeRefresh);

        ListView listView = rootView.findViewById(R.id.listview);

        View emptyView = rootView.findViewById(R.id.emptyView);

        final ProgressBar progressBar = new ProgressBar(getActivity());

        // The footer counts as a list row, so it is included in totalItemCount for the scroll
        // check and takes the position just after the last video.
        listView.addFooterView(progressBar);

        // Set the adapter
        managedVideoArrayAdapter = new ManagedVideoArrayAdapter(getActivity(), new ArrayList<>(), managedVideosViewModel);

        listView.setAdapter(managedVideoArrayAdapter);

        TextView noSearchResultsView = rootView.findViewById(R.id.noSearchResultsView);

        managedVideosViewModel.getCachingVideos().observe(getViewLifecycleOwner(), cachingVideos -> {
            // Each observer clears the adapter and refills it from getManagedVideoListItems, so
            // the rows always match the view model's combined list and never merge old and new
            // items.
            managedVideoArrayAdapter.clear();
            managedVideoArrayAdapter.addAll(managedVideosViewModel.getManagedVideoListItems());
        });

        managedVideosViewModel.getCompressingVideos().observe(getViewLifecycleOwner(), compressingVideos -> {
            managedVideoArrayAdapter.clear();
            managedVideoArrayAdapter.addAll(managedVideosViewModel.getManagedVideoListItems());
        });

        managedVideosViewModel.getUploadingVideos().observe(getViewLifecycleOwner(), uploadingVideos -> {
            managedVideoArrayAdapter.clear();
            managedVideoArrayAdapter.addAll(managedVideosViewModel.getManagedVideoListItems());
        });

        managedVideosViewModel.getProcessingVideos().observe(getViewLifecycleOwner(), processingVideos -> {

            //If a previously processing video is no longer processing
            //then fetch the managed videos.
            for(ProcessingVideo processingVideo:managedVideosViewModel.getPreviousProcessingVideos()) {

                if(!processingVideos.contains(processingVideo)) {

                    managedVideosViewModel.setMyVideosState(ManagedVideosViewModel.MyVideosState.UPDATE_MANAGED_VIDEOS);
                    break;
                }
            }

            managedVideoArrayAdapter.clear();
            managedVideoArrayAdapter.addAll(managedVideosViewModel.getManagedVideoListItems());

            //Keep the processing resources timer object on the application while this view lasts
            TelvoMex telvoMex = (TelvoMex) getActivity().getApplication();

            Timer timer = telvoMex.getProcessingResourcesTimer();

            // The application holds at most one timer. It starts only when none exists and videos
            // are processing, and it stops once the list is empty. A timer that already exists is
            // left running, so repeated updates do not stack polls.
            if(timer == null && !processingVideos.isEmpty()) {

                timer = new Timer();
                timer.schedule(new FetchProcessingResourceTimerTask(getContext()), 0, PROCESSING_VIDEO_POLLING_PERIOD);

                telvoMex.setProcessingResourcesTimer(timer);

            } else if(timer != null && processingVideos.isEmpty()) {

                timer.cancel();
                telvoMex.setProcessingResourcesTimer(null);
            }
        });

        managedVideosViewModel.getManagedVideos().observe(getViewLifecycleOwner(), managedVideos -> {

            managedVideoArrayAdapter.clear();
            managedVideoArrayAdapter.addAll(managedVideosViewModel.getManagedVideoListItems());
        });

        managedVideosViewModel.getMyVideosState().observe(getViewLifecycleOwner(), myVideosState -> {

            // Each request is acted on once and then reset to NORMAL, so the same value can be set
            // again later to trigger another fetch.
            if(myVideosState == ManagedVideosViewModel.MyVideosState.UPDATE_PROCESSING_VIDEOS) {

                TaskHelper.performTask(getContext(), new FetchProcessingVideosTask(managedVideosViewModel));
                managedVideosViewModel.setMyVideosState(ManagedVideosViewModel.MyVideosState.NORMAL);

            } else if(myVideosState == ManagedVideosViewModel.MyVideosState.UPDATE_MANAGED_VIDEOS) {

                // REFRESHING is set before the fetch, so the scroll listener will not start a page
                // load while the refresh runs.
                managedVideosViewModel.setManagedVideosState(VideoTabsState.REFRESHING);
                TaskHelper.performTask(getContext(), new FetchManagedVideosTask(managedVideosViewModel));
                managedVideosViewModel.setMyVideosState(ManagedVideosViewModel.MyVideosState.NORMAL);
            }
        });

        managedVideosViewModel.getManagedVideosState().observe(getViewLifecycleOwner(), state -> {

            // REFRESHING only shows the pull spinner and leaves the visible views alone. Every
            // other state first resets the views to their defaults (list shown; footer, empty and
            // no-results views hidden) and then shows the one view that state needs.
            if(state == VideoTabsState.REFRESHING) {

                swipeRefreshLayout.setRefreshing(true);
            } else {

                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.GONE);

                emptyView.setVisibility(View.GONE);

                noSearchResultsView.setVisibility(View.GONE);

                if(state == VideoTabsState.LOADING) {

                    progressBar.setVisibility(View.VISIBLE);

                } else if(state == VideoTabsState.NO_VIDEOS_IN_CHANNELS) {

                    swipeRefreshLayout.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);

                } else if (state == VideoTabsState.NO_SEARCH_RESULTS) {

                    swipeRefreshLayout.setVisibility(View.GONE);
                    noSearchResultsView.setVisibility(View.VISIBLE);

                } else if(state == VideoTabsState.FINISHED_REFRESHING) {
                    // After a refresh the list jumps back to the first row so the newest items are
                    // visible.
                    listView.setSelection(0);
                }
            }
        });

        managedVideosViewModel.getFetchManagedVideosTaskState().observe(
                getViewLifecycleOwner(),
                this::fetchManagedVideosTaskStateUpdated);

        //Handle load more scrolling
        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                VideoTabsState state = managedVideosViewModel.getManagedVideosState().getValue();

                // Loads the next page once the last row, the footer, is on screen. For example,
                // with firstVisibleItem 10, visibleItemCount 5 and totalItemCount 15, the sum
                // equals the total and a fetch starts. Setting LOADING first stops later scroll
                // callbacks from starting duplicate fetches, and FULLY_LOADED ends paging.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && (state != VideoTabsState.LOADING && state != VideoTabsState.REFRESHING && state != VideoTabsState.FULLY_LOADED)) {

                    managedVideosViewModel.setManagedVideosState(VideoTabsState.LOADING);
                    TaskHelper.performTask(getContext(), new FetchManagedVideosTask(managedVideosViewModel));
                }
            }
        };

        listView.setOnItemClickListener((parent, view, position, id) -> {

            int numUploadingVideos = managedVideosViewModel.getUploadingVideos().getValue().size();
            int numProcessingAndCachingVideos = managedVideosViewModel.getProcessingVideos().getValue().size()
                    + managedVideosViewModel.getCachingVideos().getValue().size() + managedVideosViewModel.getCompressingVideos().getValue().size();

            // Rows are counted in the order uploading, then processing, caching and compressing,
            // then managed videos. For example, with 2 uploading, 1 processing, 0 caching and 1
            // compressing, position 4 gives index 0, the first managed video. Each of these
            // LiveData values must be non-null here.
            int index = position - (numUploadingVideos + numProcessingAndCachingVideos);

            // The loading footer comes after the last managed video and opens nothing either.
            if(index >= 0 && index < managedVideosViewModel.getManagedVideos().getValue().size()) {
                Intent intent = new Intent(getContext(), VideoDetailsActivity.class);
                intent.putExtra("videoPath", managedVideosViewModel.getManagedVideos().getValue().get(index).getId());
                // The video id goes out under the "videoPath" key, and onActivityResult reads the
                // same key back to find the edited video.
                startActivityForResult(intent, VIDEO_DETAILS_REQUEST_CODE);
            }
        });

        // Set to loading when the videos list is empty when the page launches
        if(managedVideosViewModel.getManagedVideos().getValue().isEmpty()) {

            // LOADING is set before the scroll listener is attached further down, so a scroll
            // callback that arrives while this first fetch runs will not start another.
            managedVideosViewModel.setManagedVideosState(VideoTabsState.LOADING);
            TaskHelper.performTask(getContext(), new FetchManagedVideosTask(managedVideosViewModel));
        }

        if(managedVideosViewModel.getProcessingVideos().getValue().isEmpty()) {

            TaskHelper.performTask(getContext(), new FetchProcessingVideosTask(managedVideosViewModel));
        }

        listView.setOnScrollListener(onScrollListener);

        swipeRefreshLayout.setOnRefreshListener(() -> {

            managedVideosViewModel.setManagedVideosState(VideoTabsState.REFRESHING);

            //Fetch the processing videos first, then the managed videos.
            TaskHelper.performTask(getContext(), new FetchProcessingVideosTask(managedVideosViewModel));

            TaskHelper.performTask(getContext(), new FetchManagedVideosTask(managedVideosViewModel));
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.dbRefreshSpinner);
        return rootView;
    }

    /**
     * Any state other than NOT_STARTED or IN_PROGRESS is treated as finished, whether it succeeded
     * or failed. In either case the pull spinner stops and the state goes back to NOT_STARTED, so
     * the next fetch that completes triggers this again.
     */
    private void fetchManagedVideosTaskStateUpdated(BasicState state) {

        if(state != BasicState.NOT_STARTED && state != BasicState.IN_PROGRESS) {

            SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipeRefresh);
            swipeRefreshLayout .setRefreshing(false);

            managedVideosViewModel.setFetchManagedVideosTaskState(BasicState.NOT_STARTED);
        }
    }

    /**
     * The polling timer goes with the view whose observer started it; a new view starts it again
     * while videos are processing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TelvoMex telvoMex = (TelvoMex) getActivity().getApplication();
        if (telvoMex.getProcessingResourcesTimer() != null) {
            telvoMex.getProcessingResourcesTimer().cancel();
            telvoMex.setProcessingResourcesTimer(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each flag in the result is checked on its own. A title change only edits the cached
        // video in place, while list or thumbnail changes refetch from the server.
        if (requestCode == VIDEO_DETAILS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            boolean videoTitleChanged = data.getBooleanExtra("videoTitleChanged", false);

            if(videoTitleChanged) {

                String videoPath = data.getStringExtra("videoPath");
                String videoTitle = data.getStringExtra("videoTitle");

                ManagedVideo managedVideo = managedVideosViewModel.getManagedVideo(videoPath);

                if(managedVideo == null) {

                    // When no cached video matches the returned path, this return also skips the
                    // list-modified and thumbnail checks below.
                    return;
                }

                managedVideo.setTitle(videoTitle);

                managedVideoArrayAdapter.notifyDataSetChanged();
            }

            if(data.getBooleanExtra("videoListModified", false)) {

                managedVideosViewModel.setManagedVideosState(VideoTabsState.REFRESHING);
                TaskHelper.performTask(getContext(), new FetchManagedVideosTask(managedVideosViewModel));
            }

            if(data.getBooleanExtra("videoThumbnailChanged", false)) {

                managedVideosViewModel.setManagedVideosState(VideoTabsState.REFRESHING);
                TaskHelper.performTask(getContext(), new FetchManagedVideosTask(managedVideosViewModel));
            }
        }
    }

    /**
     * run() is called on the Timer's own background thread, not the main thread. It uses the
     * context that was captured when the timer was scheduled.
     */
    private class FetchProcessingResourceTimerTask extends TimerTask {

        final Context context;

        FetchProcessingResourceTimerTask(Context context) {

            this.context = context;
        }

        @Override
        public void run() {

            TaskHelper.performTaskOrFailSilently(context,
                    new FetchProcessingVideosTask(managedVideosViewModel));
        }
    }
}
