/*
 * Loads one page of managed videos, twenty at a time, and updates the managed list and its tab
 * state in the view model. getResult checks whether the managed tab is REFRESHING, resets the
 * model's offset if so, and requests the page at the current offset with the optional search
 * query. The response is parsed as a plain JSON array of ManagedVideo. The refresh flag is stored
 * in a field for publishResult, so getResult must run first. publishResult replaces the list on a
 * refresh, appends otherwise, and sets the empty or FULLY_LOADED state for empty pages.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.TaskDeclineReason;
import com.telvomex.studio.enumerator.VideoTabsState;
import com.telvomex.studio.model.ManagedVideo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FetchManagedVideosTask extends DbAsyncTask<Void, Void, List<ManagedVideo>> {

    public interface Model {
        String getManagedVideosQuery();
        LiveData<VideoTabsState> getManagedVideosState();
        int getManagedVideosOffset();
        void increaseManagedVideosOffset();
        void resetManagedVideosOffset();
        void setManagedVideos(List<ManagedVideo> videos);
        void addManagedVideos(List<ManagedVideo> videos);
        void setManagedVideosState(VideoTabsState state);
        void setFetchManagedVideosTaskState(BasicState state);
    }

    private final Model viewModel;
    /**
     * getResult writes this flag, and publishResult reads it to choose between setManagedVideos
     * and addManagedVideos.
     */
    private boolean refresh;

    public FetchManagedVideosTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected List<ManagedVideo> getResult() {
        String managedVideosQuery = viewModel.getManagedVideosQuery();

        refresh = (viewModel.getManagedVideosState().getValue() == VideoTabsState.REFRESHING);
        // Because the offset is reset here, an empty refresh reaches the offset 0 branch in
        // publishResult and clears the list.
        if (refresh) viewModel.resetManagedVideosOffset();

        int offset = refresh ? 0 : viewModel.getManagedVideosOffset();

        // For example, offset 20 with query "x y" gives
        // "/mobile/managed/resources?limit=20&offset=20&query=x%20y". An empty query adds nothing.
        String uri = "/mobile/managed/resources?limit=20&offset=" + offset +
                (!managedVideosQuery.equals("") ? "&query=" + Uri.encode(managedVideosQuery) : "");
        String data = httpManager.doHttpGetRaw(uri, true);

        if (!isRequestSuccessful(data)) {
            return null;
        }

        return deserializeManagedVideos(data);
    }

    private List<ManagedVideo> deserializeManagedVideos(String data) {
        try {
            return new ObjectMapper().readValue(data, new TypeReference<List<ManagedVideo>>(){});
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected void publishResult(List<ManagedVideo> result) {
        // A failed request is reported the same way as a missing network.
        if (result == null) {
            viewModel.setFetchManagedVideosTaskState(BasicState.FAILED);
            return;
        }
        // Unlike the feed task, there is no followed-channels check. An empty page only shows
        // whether nothing exists at offset 0 or whether the end was reached later.
        if (result.size() == 0) {
            if (viewModel.getManagedVideosOffset() == 0) {
                viewModel.setManagedVideos(new ArrayList<>());
                if (!viewModel.getManagedVideosQuery().isEmpty()) {
                    viewModel.setManagedVideosState(VideoTabsState.NO_SEARCH_RESULTS);
                } else {
                    viewModel.setManagedVideosState(VideoTabsState.NO_VIDEOS_IN_CHANNELS);
                }
            } else {
                viewModel.setManagedVideosState(VideoTabsState.FULLY_LOADED);
            }
        } else {
            // The offset advances only when the page held videos, and empty pages leave it
            // unchanged.
            viewModel.increaseManagedVideosOffset();
            if (refresh) {
                viewModel.setManagedVideos(result);
                viewModel.setManagedVideosState(VideoTabsState.FINISHED_REFRESHING);
            } else {
                viewModel.addManagedVideos(result);
                viewModel.setManagedVideosState(VideoTabsState.NORMAL);
            }
        }
        viewModel.setFetchManagedVideosTaskState(BasicState.DONE);
    }

    @Override
    public void onDeclined(TaskDeclineReason reason) {
        if (reason == TaskDeclineReason.NO_NETWORK) {
            // Signal connection error
            viewModel.setFetchManagedVideosTaskState(BasicState.FAILED);
        }
    }
}
