/*
 * Sends the set of channels the user follows to "/mobile/feed/update" as a form post. The response
 * is not read, and nothing is published back.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.model.FeedChannel;
import com.telvomex.studio.util.HttpManager;

import java.util.ArrayList;
import java.util.List;

public class UpdateFeedChannelsTask extends DbAsyncTask<Void, Void, Void> {
    private final Model viewModel;

    public UpdateFeedChannelsTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected Void getResult() {
        List<FeedChannel> channels = viewModel.getFeedChannels().getValue();

        // Only channels marked as followed are sent; the others are dropped here.
        List<FeedChannel> followedChannels = new ArrayList<>();
        for (FeedChannel fc : channels) {
            if (fc.isFollowed()) {
                followedChannels.add(fc);
            }
        }

        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("mobile")
                .appendPath("feed")
                .appendPath("update");

        for (FeedChannel feedChannel : followedChannels) {
            builder.appendQueryParameter("userChannel", feedChannel.getPath());
        }

        // With no followed channels, the body still carries the key with an empty value,
        // "userChannel=", instead of being empty.
        if (followedChannels.size() == 0) {
            builder.appendQueryParameter("userChannel", "");
        }

        // The built Uri is split: its path is the request target and its encoded query becomes the
        // form body, so channels "a" and "b" give "userChannel=a&userChannel=b".
        Uri uri = builder.build();
        String path = uri.getPath();
        String query = uri.getEncodedQuery();

        httpManager.doHttpPost(path, true, query, HttpManager.ContentType.FORM);

        return null;
    }

    @Override
    protected void publishResult(Void result) {
        // intentionally left blank
    }

    public interface Model {
        LiveData<List<FeedChannel>> getFeedChannels();
    }
}
