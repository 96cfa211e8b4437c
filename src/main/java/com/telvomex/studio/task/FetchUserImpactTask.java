/*
 * Fetches impact statistics for the managed channel and time range selected in the model, and
 * stores the parsed UserImpact there. The request goes to mobile/mystatistics/impact with the
 * channel path and the range's URL parameter name. getResult yields null for an unsuccessful
 * request, and publishResult forwards whatever it gets, so a failure reaches the model as null. A
 * decline for missing network also sets null.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.enumerator.TaskDeclineReason;
import com.telvomex.studio.model.LocalizedTimeRange;
import com.telvomex.studio.model.StatisticsChannel;
import com.telvomex.studio.model.UserImpact;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class FetchUserImpactTask extends DbAsyncTask<Void, Void, UserImpact> {

    private final Model viewModel;

    public FetchUserImpactTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected UserImpact getResult() {
        // Reads the managed-channel selection, not the feed channel used for activity; both
        // selections must be set, or getValue() returns null and the call chained on it throws.
        final String selectedManagedChannelPath = viewModel.getSelectedManagedChannel().getValue().getPath();
        final LocalizedTimeRange selectedImpactTimeRange = viewModel.getSelectedImpactTimeRange().getValue();

        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .appendPath("mobile")
                .appendPath("mystatistics")
                .appendPath("impact")
                .appendQueryParameter("channel", selectedManagedChannelPath)
                .appendQueryParameter("interval", selectedImpactTimeRange.getUrlParamName());

        final String url = uriBuilder.build().toString();
        final String userImpactJson = httpManager.doHttpGetRaw(url, true);
        if(!isRequestSuccessful(userImpactJson)) {
            return null;
        }

        return deserializeUserImpact(userImpactJson);
    }

    @Override
    protected void publishResult(UserImpact userImpact) {
        // A null impact reaches the model unchanged, just as the null set on NO_NETWORK below
        // does.
        viewModel.setUserImpact(userImpact);
    }

    @Override
    public void onDeclined(TaskDeclineReason declineReason) {
        if(declineReason == TaskDeclineReason.NO_NETWORK) {
            // Other decline reasons keep the current impact.
            viewModel.setUserImpact(null);
        }
    }

    private UserImpact deserializeUserImpact(String userImpactJson) {
        try {
            return new ObjectMapper().readValue(userImpactJson, new TypeReference<UserImpact>() {});
        } catch (IOException e) {
            // Parse errors escape as an unchecked exception rather than turning into the null
            // returned for a failed request.
            throw new IllegalArgumentException(e);
        }
    }

    public interface Model {
        LiveData<StatisticsChannel> getSelectedManagedChannel();
        LiveData<LocalizedTimeRange> getSelectedImpactTimeRange();

        void setUserImpact(UserImpact userImpact);
    }
}
