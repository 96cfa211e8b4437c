/*
 * Holds the statistics tab's fetched data and the user's choices. Four fetch tasks' Model
 * interfaces write impact, activity, feed channels and publishable channels through the @Override
 * setters, and read the chosen time ranges and channels through the @Override getters. The choices
 * are written by plain setters. Every value has its own LiveData, so a new time range or channel
 * notifies only that holder's observers, and nothing here starts a refetch by itself. All setters
 * use setValue, so callers must be on the main thread.
 */
package com.telvomex.studio.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.telvomex.studio.model.FeedChannel;
import com.telvomex.studio.model.LocalizedTimeRange;
import com.telvomex.studio.model.ManagedChannel;
import com.telvomex.studio.model.StatisticsChannel;
import com.telvomex.studio.model.UserActivity;
import com.telvomex.studio.model.UserImpact;
import com.telvomex.studio.task.FetchFeedChannelsTask;
import com.telvomex.studio.task.FetchPublishableChannelsTask;
import com.telvomex.studio.task.FetchUserActivityTask;
import com.telvomex.studio.task.FetchUserImpactTask;

import java.util.List;

/**
 * Statistics tab. The selections start null; the fragment installs its defaults when it sees null.
 */
public class StatisticsViewModel extends ViewModel implements FetchFeedChannelsTask.Model,
        FetchPublishableChannelsTask.Model, FetchUserActivityTask.Model, FetchUserImpactTask.Model {

    /**
     * Task results, each unset until its setter runs, so an observer of one sees no call before
     * that fetch reports.
     */
    private final MutableLiveData<UserImpact> userImpact = new MutableLiveData<>();
    private final MutableLiveData<UserActivity> userActivity = new MutableLiveData<>();
    /**
     * Two lists with different element types, FeedChannel for feed channels and ManagedChannel for
     * publishable ones, while the selections below hold StatisticsChannel rather than either.
     */
    private final MutableLiveData<List<FeedChannel>> feedChannels = new MutableLiveData<>();
    private final MutableLiveData<List<ManagedChannel>> publishableChannels = new MutableLiveData<>();
    /**
     * Impact and activity keep separate time ranges, so changing one leaves the other as it was.
     */
    private final MutableLiveData<LocalizedTimeRange> selectedImpactTimeRange = new MutableLiveData<>();
    private final MutableLiveData<LocalizedTimeRange> selectedActivityTimeRange = new MutableLiveData<>();
    /**
     * The managed-channel and feed-channel selections are independent holders of the same type,
     * and setting one does not clear the other.
     */
    private final MutableLiveData<StatisticsChannel> selectedManagedChannel = new MutableLiveData<>();
    private final MutableLiveData<StatisticsChannel> selectedFeedChannel = new MutableLiveData<>();

    public LiveData<UserImpact> getUserImpact() {
        return userImpact;
    }

    @Override
    public void setUserImpact(UserImpact value) {
        userImpact.setValue(value);
    }

    public LiveData<UserActivity> getUserActivity() {
        return userActivity;
    }

    @Override
    public void setUserActivity(UserActivity value) {
        userActivity.setValue(value);
    }

    public LiveData<List<FeedChannel>> getFeedChannels() {
        return feedChannels;
    }

    @Override
    public void setFeedChannels(List<FeedChannel> value) {
        feedChannels.setValue(value);
    }

    public LiveData<List<ManagedChannel>> getPublishableChannels() {
        return publishableChannels;
    }

    @Override
    public void setPublishableChannels(List<ManagedChannel> value) {
        publishableChannels.setValue(value);
    }

    @Override
    public LiveData<LocalizedTimeRange> getSelectedImpactTimeRange() {
        return selectedImpactTimeRange;
    }

    public void setSelectedImpactTimeRange(LocalizedTimeRange value) {
        selectedImpactTimeRange.setValue(value);
    }

    @Override
    public LiveData<LocalizedTimeRange> getSelectedActivityTimeRange() {
        return selectedActivityTimeRange;
    }

    public void setSelectedActivityTimeRange(LocalizedTimeRange value) {
        selectedActivityTimeRange.setValue(value);
    }

    @Override
    public LiveData<StatisticsChannel> getSelectedManagedChannel() {
        return selectedManagedChannel;
    }

    public void setSelectedManagedChannel(StatisticsChannel value) {
        selectedManagedChannel.setValue(value);
    }

    @Override
    public LiveData<StatisticsChannel> getSelectedFeedChannel() {
        return selectedFeedChannel;
    }

    public void setSelectedFeedChannel(StatisticsChannel value) {
        selectedFeedChannel.setValue(value);
    }
}
