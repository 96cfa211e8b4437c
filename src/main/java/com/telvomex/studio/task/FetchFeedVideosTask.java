/*
 * Loads one page of feed videos, ten at a time, and updates the feed list and its tab state in the
 * view model. getResult reads the feed state to decide whether this is a refresh, resets the
 * model's offset if so, and requests the page at that offset with the optional search query. The
 * refresh flag is kept in a field because publishResult needs it to choose between replacing and
 * appending the list, so getResult must run before publishResult. publishResult also chooses the
 * empty, fully loaded or normal state from the page and the model's offset.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.TaskDeclineReason;
import com.telvomex.studio.enumerator.VideoTabsState;
import com.telvomex.studio.model.FeedVideo;
import com.telvomex.studio.model.FeedVideosContainer;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FetchFeedVideosTask extends DbAsyncTask<Void, Void, FeedVideosContainer> {

    public interface Model {
        int getFeedOffset();
        void increaseFeedOffset();
        void resetFeedOffset();
        String getFeedQuery();
        LiveData<VideoTabsState> getFeedState();
        void setFeedVideos(List<FeedVideo> videos);
        void addFeedVideos(List<FeedVideo> videos);
        void setFeedState(VideoTabsState state);
        void setFetchFeedVideosTaskState(BasicState state);
    }

    private final Model viewModel;
    /**
     * Only getResult sets this flag, and it stays false until then.
     */
    private boolean refresh;

    public FetchFeedVideosTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected FeedVideosContainer getResult() {
        String feedQuery = viewModel.getFeedQuery();

        refresh = (viewModel.getFeedState().getValue() == VideoTabsState.REFRESHING);
        // Resetting the model's offset here also makes publishResult see offset 0 when a refresh
        // returns no videos, so an empty refresh clears the list instead of reporting
        // FULLY_LOADED.
        if (refresh) viewModel.resetFeedOffset();
        
        int offset = refresh ? 0 : viewModel.getFeedOffset();
        
        // An empty query leaves the parameter out, and a non-empty one is encoded. For example,
        // offset 0 with query "a b" gives "/mobile/feed/videos?limit=10&offset=0&query=a%20b".
        String uri = "/mobile/feed/videos?limit=10&offset=" + offset +
                (!feedQuery.equals("") ? "&query=" + Uri.encode(feedQuery) : "");
        String data = httpManager.doHttpGetRaw(uri, true);

        if (!isRequestSuccessful(data)) {
            return null;
        }

        return deserializeFeedVideos(data);
    }

    private FeedVideosContainer deserializeFeedVideos(String data) {
        try {
            return new ObjectMapper().readValue(data, new TypeReference<FeedVideosContainer>(){});
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected void publishResult(FeedVideosContainer result) {
        // A failed request is reported the same way as a missing network.
        if (result == null) {
            viewModel.setFetchFeedVideosTaskState(BasicState.FAILED);
            return;
        }
        // Having no followed channels takes priority over the page contents, and in that case the
        // offset does not advance.
        if (!result.isHasFollowedChannels()) {
            viewModel.setFeedState(VideoTabsState.NO_CHANNELS_SELECTED);
        } else if (result.getVideos().size() == 0) {
            // An empty page at offset 0 means there is nothing at all, so the list is cleared. At
            // a later offset, an empty page means the earlier pages already held everything.
            if (viewModel.getFeedOffset() == 0) {
                viewModel.setFeedVideos(new ArrayList<>());
                if (!viewModel.getFeedQuery().isEmpty()) {
                    viewModel.setFeedState(VideoTabsState.NO_SEARCH_RESULTS);
                } else {
                    viewModel.setFeedState(VideoTabsState.NO_VIDEOS_IN_CHANNELS);
                }
            } else {
                viewModel.setFeedState(VideoTabsState.FULLY_LOADED);
            }
        } else {
            // The offset advances only when a page brought videos, so another call after
            // FULLY_LOADED asks for the same offset again.
            viewModel.increaseFeedOffset();
            if (refresh) {
                viewModel.setFeedVideos(result.getVideos());
                viewModel.setFeedState(VideoTabsState.FINISHED_REFRESHING);
            } else {
                viewModel.addFeedVideos(result.getVideos());
                viewModel.setFeedState(VideoTabsState.NORMAL);
            }
        }
        viewModel.setFetchFeedVideosTaskState(BasicState.DONE);
    }

    @Override
    public void onDeclined(TaskDeclineReason reason) {
        if (reason == TaskDeclineReason.NO_NETWORK) {
            // Signal connection error
            viewModel.setFetchFeedVideosTaskState(BasicState.FAILED);
        }
    }
}
