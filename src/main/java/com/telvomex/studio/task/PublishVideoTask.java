/*
 * Sends the current video's channel publications to the server and reports DONE or FAILED to the
 * model. getResult builds a JSON body from the model's VideoDetails and posts it to /mobile/media.
 * publishResult forwards the resulting state unchanged.
 */
package com.telvomex.studio.task;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.model.PublishedChannel;
import com.telvomex.studio.model.VideoDetails;
import com.telvomex.studio.util.HttpManager;
import com.telvomex.studio.util.JsonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublishVideoTask extends DbAsyncTask<Void, Void, BasicState> {

    private final Model viewModel;

    public PublishVideoTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected BasicState getResult() {
        // The model must already hold details; a null value throws here, before any request is
        // made.
        final VideoDetails videoDetails = viewModel.getVideoDetails().getValue();

        // Example body: {"id": 7, "publishedChannels": [{"id": "c1", "categoryId": "k1"}]}; with
        // no published channels, the array is sent empty rather than left out.
        final Map<String, Object> video = new HashMap<>();
        video.put("id", videoDetails.getId());
        final List<Map<String, Object>> publishedChannels = new ArrayList<>();
        for(PublishedChannel channel : videoDetails.getPublishedChannels()) {
            final Map<String, Object> channelMap = new HashMap<>();
            // Each channel is sent by its path under the key id, and its category by the category
            // path under categoryId.
            channelMap.put("id", channel.getPath());
            channelMap.put("categoryId", channel.getCategoryPath());
            publishedChannels.add(channelMap);
        }
        video.put("publishedChannels", publishedChannels);

        final String requestBody = JsonMapper.serialize(video);

        // Any unsuccessful response maps to FAILED; there is no separate state for other errors.
        return isRequestSuccessful(httpManager.doHttpPost("/mobile/media", true, requestBody, HttpManager.ContentType.JSON)) ? BasicState.DONE : BasicState.FAILED;
    }

    @Override
    protected void publishResult(BasicState taskState) {
        viewModel.setPublishVideoTaskState(taskState);
    }

    public interface Model {
        LiveData<VideoDetails> getVideoDetails();

        void setPublishVideoTaskState(BasicState taskState);
    }
}
