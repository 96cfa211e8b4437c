/*
 * Fetches the user's activity statistics for the channel and time range currently selected in the
 * model, and hands the parsed UserActivity back to it. getResult reads both selections and
 * requests mobile/mystatistics/activity with the channel path and the range's URL parameter name.
 * It returns null when the request is not successful. publishResult passes the result through
 * unchanged, so the model receives null after a failed request, and also through onDeclined when
 * there is no network.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.enumerator.TaskDeclineReason;
import com.telvomex.studio.model.LocalizedTimeRange;
import com.telvomex.studio.model.StatisticsChannel;
import com.telvomex.studio.model.UserActivity;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class FetchUserActivityTask extends DbAsyncTask<Void, Void, UserActivity> {

    private final Model viewModel;

    public FetchUserActivityTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected UserActivity getResult() {
        // Both selections must already hold values; a null LiveData value throws here, before any
        // request is made.
        final String selectedFeedChannelPath = viewModel.getSelectedFeedChannel().getValue().getPath();
        final LocalizedTimeRange selectedActivityTimeRange = viewModel.getSelectedActivityTimeRange().getValue();

        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.appendPath("mobile")
                .appendPath("mystatistics")
                .appendPath("activity")
                .appendQueryParameter("channel", selectedFeedChannelPath)
                .appendQueryParameter("interval", selectedActivityTimeRange.getUrlParamName());

        // Example: channel path a and a range whose parameter name is b give
        // mobile/mystatistics/activity?channel=a&interval=b.
        final String url = uriBuilder.build().toString();
        final String userActivityJson = httpManager.doHttpGetRaw(url, true);
        if(!isRequestSuccessful(userActivityJson)) {
            return null;
        }

        return deserializeUserActivity(userActivityJson);
    }

    @Override
    protected void publishResult(UserActivity userActivity) {
        viewModel.setUserActivity(userActivity);
    }

    @Override
    public void onDeclined(TaskDeclineReason declineReason) {
        // Other decline reasons leave the current activity in place.
        if (declineReason == TaskDeclineReason.NO_NETWORK) {
            viewModel.setUserActivity(null);
        }
    }

    private UserActivity deserializeUserActivity(String userActivityJson) {
        try {
            return new ObjectMapper().readValue(userActivityJson, new TypeReference<UserActivity>() {});
        } catch (IOException e) {
            // Parse errors surface as an unchecked exception instead of the null returned for a
            // failed request.
            throw new IllegalArgumentException(e);
        }
    }

    public interface Model {
        LiveData<StatisticsChannel> getSelectedFeedChannel();
        LiveData<LocalizedTimeRange> getSelectedActivityTimeRange();

        void setUserActivity(UserActivity userActivity);
    }
}
