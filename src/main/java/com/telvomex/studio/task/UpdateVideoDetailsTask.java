/*
 * Saves a video's edited id, title and description by posting them as JSON to "/mobile/media". It
 * then reports DONE or FAILED to the model through setUpdateVideoDetailsTaskState.
 */
package com.telvomex.studio.task;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.model.VideoDetails;
import com.telvomex.studio.util.HttpManager;
import com.telvomex.studio.util.JsonMapper;

import java.util.HashMap;
import java.util.Map;

public class UpdateVideoDetailsTask extends DbAsyncTask<Void, Void, BasicState> {
    private final Model viewModel;

    public UpdateVideoDetailsTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected BasicState getResult() {
        VideoDetails videoDetails = viewModel.getVideoDetails().getValue();
        // The map is typed Object, so each field is put in with the type its getter returns.
        Map<String, Object> args = new HashMap<>();
        args.put("id", videoDetails.getId());
        args.put("title", videoDetails.getTitle());
        args.put("description", videoDetails.getDescription());
        String postData = JsonMapper.serialize(args);
        // The path is fixed; the video is identified only by the id in the body.
        Map<String, Object> response = httpManager.doHttpPost("/mobile/media", true, postData, HttpManager.ContentType.JSON);

        if (isRequestSuccessful(response)) {
            return BasicState.DONE;
        }

        return BasicState.FAILED;
    }

    @Override
    protected void publishResult(BasicState result) {
        viewModel.setUpdateVideoDetailsTaskState(result);
    }

    public interface Model {
        LiveData<VideoDetails> getVideoDetails();
        void setUpdateVideoDetailsTaskState(BasicState state);
    }
}
