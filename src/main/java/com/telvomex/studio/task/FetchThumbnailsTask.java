/*
 * Loads one page of up to 10 image thumbnails for a video. It loads the next page, or the first
 * page again when the model's thumbnails state is REFRESHING. getResult decides between refresh
 * and append, builds the query from the model's offset and search text, and parses the returned
 * JSON array. publishResult then updates the list, the paging offset and two state values in the
 * model. The refresh flag is the only state held between the two methods, so getResult must run
 * before publishResult.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.enumerator.TaskDeclineReason;
import com.telvomex.studio.enumerator.ThumbnailsState;
import com.telvomex.studio.model.Thumbnail;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FetchThumbnailsTask extends DbAsyncTask<Void, Void, List<Thumbnail>> {

    private final Model viewModel;

    /**
     * Set by getResult and read by publishResult to choose between replacing the list and
     * appending to it.
     */
    private boolean refresh;

    public FetchThumbnailsTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected List<Thumbnail> getResult() {
        refresh = viewModel.getThumbnailsState().getValue() == ThumbnailsState.REFRESHING;
        final int offset;
        if (refresh) {
            // Resetting the model's offset, not just using 0 locally, is what makes
            // publishResult's offset == 0 checks true for a refresh.
            viewModel.resetThumbnailsOffset();
            offset = 0;
        } else {
            offset = viewModel.getThumbnailsOffset();
        }

        final Uri.Builder uriBuilder = new Uri.Builder();
        // No scheme or host is set, so only a path and a query such as
        // limit=10&offset=20&query=cat are handed to httpManager; empty search text is still sent,
        // as query=.
        uriBuilder
                .appendPath("mobile")
                .appendPath("resources")
                .appendPath("images")
                .appendQueryParameter("limit", String.valueOf(10))
                .appendQueryParameter("offset", String.valueOf(offset))
                .appendQueryParameter("query", viewModel.getThumbnailsQuery());

        final String responseStr = httpManager.doHttpGetRaw(uriBuilder.toString(), true);
        if(!isRequestSuccessful(responseStr)) {
            return null;
        }
        return deserializeThumbnails(responseStr);
    }

    private List<Thumbnail> deserializeThumbnails(String rawResponse) {
        try {
            return new ObjectMapper().readValue(rawResponse, new TypeReference<List<Thumbnail>>() {});
        } catch (IOException e) {
            // Parse errors are rethrown unchecked, so they never become the null that
            // publishResult reports as FAILED.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected void publishResult(List<Thumbnail> thumbnails) {
        // A failed request is reported the same way as a missing network.
        if (thumbnails == null) {
            viewModel.setFetchThumbnailsTaskState(BasicState.FAILED);
            return;
        }
        // An empty page has three outcomes. The first page with no search text shows just the
        // video itself. The first page with search text clears the list as NO_SEARCH_RESULTS. A
        // later page only marks the list FULLY_LOADED and leaves it as it is. A refresh that comes
        // back empty therefore never reaches FINISHED_REFRESHING.
        if(thumbnails.size() == 0){
            if(viewModel.getThumbnailsOffset() == 0) {
                if(viewModel.getThumbnailsQuery().isEmpty()) {
                    // Placeholder entry whose id is the current video path; here it is the only
                    // item in the list.
                    Thumbnail thumbnail = new Thumbnail();
                    thumbnail.setId(viewModel.getVideoPath().getValue());
                    thumbnails.add(thumbnail);
                    viewModel.setThumbnails(thumbnails);
                    viewModel.setThumbnailsState(ThumbnailsState.FULLY_LOADED);
                } else {
                    viewModel.setThumbnails(new ArrayList<>());
                    viewModel.setThumbnailsState(ThumbnailsState.NO_SEARCH_RESULTS);
                }
            }
            else {
                viewModel.setThumbnailsState(ThumbnailsState.FULLY_LOADED);
            }
        }
        else {
            // Example: first page, empty query, 10 results: the video-path entry is inserted at
            // index 0, giving 11 items, and the offset is then advanced once.
            if(viewModel.getThumbnailsOffset() == 0 && viewModel.getThumbnailsQuery().isEmpty()) {
                Thumbnail thumbnail = new Thumbnail();
                thumbnail.setId(viewModel.getVideoPath().getValue());
                thumbnails.add(0, thumbnail);
            }

            // Advanced once per non-empty page and not at all on an empty one, so the offset stops
            // moving after the last page.
            viewModel.increaseThumbnailsOffset();
            if(refresh) {
                viewModel.setThumbnails(thumbnails);
                viewModel.setThumbnailsState(ThumbnailsState.FINISHED_REFRESHING);
            } else {
                viewModel.addThumbnails(thumbnails);
                viewModel.setThumbnailsState(ThumbnailsState.NORMAL);
            }
        }

        viewModel.setFetchThumbnailsTaskState(BasicState.DONE);
    }

    @Override
    public void onDeclined(TaskDeclineReason declineReason) {
        // Only NO_NETWORK is reported; other decline reasons leave the task state as it was.
        if(declineReason == TaskDeclineReason.NO_NETWORK) {
            viewModel.setFetchThumbnailsTaskState(BasicState.FAILED);
        }
    }

    public interface Model {
        LiveData<ThumbnailsState> getThumbnailsState();

        LiveData<String> getVideoPath();

        String getThumbnailsQuery();

        int getThumbnailsOffset();

        void resetThumbnailsOffset();
        void increaseThumbnailsOffset();

        void setThumbnails(List<Thumbnail> thumbnails);
        void addThumbnails(List<Thumbnail> thumbnails);
        void setThumbnailsState(ThumbnailsState thumbnailsState);
        void setFetchThumbnailsTaskState(BasicState taskState);
    }
}
