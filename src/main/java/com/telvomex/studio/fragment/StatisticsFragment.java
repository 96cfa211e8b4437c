package com.telvomex.studio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvomex.studio.R;
import com.telvomex.studio.adapters.StatisticsVideoArrayAdapter;
import com.telvomex.studio.enumerator.TimeRange;
import com.telvomex.studio.enumerator.ToastType;
import com.telvomex.studio.enumerator.UserRole;
import com.telvomex.studio.model.FeedChannel;
import com.telvomex.studio.model.LocalizedTimeRange;
import com.telvomex.studio.model.ManagedChannel;
import com.telvomex.studio.model.StatisticsChannel;
import com.telvomex.studio.model.StatisticsVideo;
import com.telvomex.studio.model.UserActivity;
import com.telvomex.studio.model.UserImpact;
import com.telvomex.studio.task.FetchFeedChannelsTask;
import com.telvomex.studio.task.FetchPublishableChannelsTask;
import com.telvomex.studio.task.FetchUserActivityTask;
import com.telvomex.studio.task.FetchUserImpactTask;
import com.telvomex.studio.util.StatisticsChart;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.util.ToastHelper;
import com.telvomex.studio.viewmodel.StatisticsViewModel;
import com.telvomex.studio.viewmodel.TabsViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * This {@link Fragment} displays the user's impact and activity statistics.
 * On top there are filters for channel and time range which are parameters for the statistics queries.
 * The charts are displayed via a {@link StatisticsChart}.
 */
public class StatisticsFragment extends Fragment {

	private static final String TAG = "StatisticsFragment";
	/**
	 * These are child indices of the ViewFlipper, so their order must match the layout.
	 */
	private static final int VIEW_IMPACT = 0;
	private static final int VIEW_ACTIVITY = 1;

	private View rootView;
	private ScrollView scrollView;
	private ViewFlipper viewFlipper;
	private View loadingView;
	private SwipeRefreshLayout swipeRefreshLayout;

	private StatisticsChart statisticsChart;

	private StatisticsViewModel viewModel;
	private TabsViewModel tabsViewModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setRetainInstance(true);

		viewModel = ViewModelProviders.of(getActivity()).get(StatisticsViewModel.class);
		tabsViewModel = ViewModelProviders.of(getActivity()).get(TabsViewModel.class);

		viewModel.getUserImpact().observe(this, this::onUserImpactLoaded);
		viewModel.getUserActivity().observe(this, this::onUserActivityLoaded);
		viewModel.getFeedChannels().observe(this, this::initActivityChannelSpinner);
		viewModel.getPublishableChannels().observe(this, this::initImpactChannelSpinner);

		TaskHelper.performTask(getContext(), new FetchFeedChannelsTask(viewModel));

		// Publishable channels are fetched only for managers; other users keep just the "all"
		// entry in the impact channel spinner.
		if (tabsViewModel.getUserRole().getValue() == UserRole.MANAGER) {
			TaskHelper.performTask(getContext(), new FetchPublishableChannelsTask(viewModel));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_statistics, container, false);

		// load elements so we dont have to keep looking them up
		scrollView = rootView.findViewById(R.id.statisticsScrollView);
		viewFlipper = rootView.findViewById(R.id.statisticsViewFlipper);
		loadingView = rootView.findViewById(R.id.loader);
		swipeRefreshLayout = rootView.findViewById(R.id.swipeRefresh);

		// refresh ui as it may have changed during initialization
		initActivityChannelSpinner(viewModel.getFeedChannels().getValue());
		initImpactChannelSpinner(viewModel.getPublishableChannels().getValue());
		initImpactTimeRangeSpinner();
		initActivityTimeRangeSpinner();

		initWebView();
		initViewNavigation();

		// initialize swipe refresh layout
		swipeRefreshLayout.setOnRefreshListener(this::updateCurrentTabData);
		swipeRefreshLayout.setColorSchemeResources(R.color.dbRefreshSpinner);

		if (isUserMobileViewer()) {
			// activate my activity view for mobile viewers
			rootView.findViewById(R.id.radioButtonMyImpact).setVisibility(View.GONE);
			rootView.findViewById(R.id.myActivityPublished).setVisibility(View.GONE);
			rootView.findViewById(R.id.statisticsMyActivityPublishedText).setVisibility(View.GONE);

			// Mobile viewers never see the impact tab, so if the flipper is still on it, switching
			// also triggers the activity fetch.
			if (viewFlipper.getDisplayedChild() == VIEW_IMPACT) {
				switchToMyActivityView();
			}
		} else {
			// Other users get an initial fetch for whichever tab is currently displayed.
			updateCurrentTabData();
		}

		return rootView;
	}

	private void onUserImpactLoaded(UserImpact userImpact) {
		if (userImpact == null) {
			dismissLoadingDialogs();

			// The chart is shared by both tabs, so a failed load on either tab clears it.
			statisticsChart.clear();

			updateTextViewText(R.id.myImpactViews, "");
			updateTextViewText(R.id.myImpactLikes, "");
			updateTextViewText(R.id.myImpactComments, "");

			ToastHelper.showToast(getContext(), R.string.statistics_loading_error, ToastType.ERROR);
		} else {
			updateTextViewText(R.id.myImpactViews, userImpact.getTotalViews());
			updateTextViewText(R.id.myImpactLikes, userImpact.getTotalLikes());
			updateTextViewText(R.id.myImpactComments, userImpact.getTotalComments());

			setTopVideos(userImpact.getTopVideos());
			statisticsChart.setChart(userImpact.getChartDataAsJson());

			dismissLoadingDialogs();
		}
	}

	private void onUserActivityLoaded(UserActivity userActivity) {
		if (userActivity == null) {
			dismissLoadingDialogs();

			statisticsChart.clear();

			updateTextViewText(R.id.myActivityPublished, "");
			updateTextViewText(R.id.myActivityReactions, "");
			updateTextViewText(R.id.myActivityViewed, "");

			ToastHelper.showToast(getContext(), R.string.statistics_loading_error, ToastType.ERROR);
		} else {
			updateTextViewText(R.id.myActivityPublished, userActivity.getTotalPublished());
			updateTextViewText(R.id.myActivityViewed, userActivity.getTotalViews());
			updateTextViewText(R.id.myActivityReactions, userActivity.getTotalReactions());

			// The activity chart is considered part of the initial ui => we need to update the statistics of the chart here already
			final RadioGroup activityRadioGroup = rootView.findViewById(R.id.statisticsMyActivityRadioButtonGroup);
			// The chart follows whichever activity filter button is currently checked, not a fixed
			// default.
			updateMyActivityChart(activityRadioGroup.getCheckedRadioButtonId());

			dismissLoadingDialogs();
		}
	}

	/**
	 * Fetches the data for the currently active tab.
	 */
	private void updateCurrentTabData() {
		if (viewFlipper.getDisplayedChild() == VIEW_IMPACT) {
			fetchImpactData();
		} else {
			fetchActivityData();
		}
	}

	/**
	 * This shows the loader and hides the content. The silent variant leaves the current content
	 * visible and is used for filter changes.
	 */
	private void fetchImpactData() {
		loadingView.setVisibility(View.VISIBLE);
		viewFlipper.setVisibility(View.GONE);

		fetchImpactDataSilent();
	}

	private void fetchImpactDataSilent() {
		TaskHelper.performTask(getContext(), new FetchUserImpactTask(viewModel));
	}

	private void fetchActivityData() {
		loadingView.setVisibility(View.VISIBLE);
		viewFlipper.setVisibility(View.GONE);

		fetchActivityDataSilent();
	}

	private void fetchActivityDataSilent() {
		TaskHelper.performTask(getContext(), new FetchUserActivityTask(viewModel));
	}

	/**
	 * The chart's web view needs to be moved in its parent into the correct {@link ViewGroup}.
	 */
	private void switchToMyImpactView() {
		fetchImpactData();

		// "refresh" impact chart view
		scrollView.smoothScrollTo(0, 0);
		viewFlipper.setDisplayedChild(VIEW_IMPACT);

		if (statisticsChart != null) {

			ViewGroup impactContainer = rootView.findViewById(R.id.myImpactWebViewContainer);
			ViewGroup activityContainer = rootView.findViewById(R.id.myActivityWebViewContainer);

			View numbersContainer = impactContainer.findViewById(R.id.statistics_my_impact_numbers);
			int containerIndex = impactContainer.indexOfChild(numbersContainer);

			// Only one chart web view exists, shared by both tabs, and it is moved between
			// containers. It must be removed before being added, because adding a view that still
			// has a parent throws. removeView does nothing if the view is not a child there.
			activityContainer.removeView(statisticsChart.getWebView());
			// The chart goes directly after the numbers block. For example, if the numbers are at
			// index 0, the chart is inserted at 1.
			impactContainer.addView(statisticsChart.getWebView(), containerIndex + 1);
		}
	}

	/**
	 * The chart's web view needs to be moved in its parent into the correct {@link ViewGroup}.
	 */
	private void switchToMyActivityView() {
		fetchActivityData();

		// "refresh" activity chart view
		scrollView.smoothScrollTo(0, 0);
		viewFlipper.setDisplayedChild(VIEW_ACTIVITY);

		if (statisticsChart != null) {
			ViewGroup activityContainer = rootView.findViewById(R.id.myActivityWebViewContainer);
			ViewGroup impactContainer = rootView.findViewById(R.id.myImpactWebViewContainer);

			// The chart is detached from the impact tab first, then placed after the activity
			// radio group.
			impactContainer.removeView(statisticsChart.getWebView());

			View activityRadioGroup = activityContainer.findViewById(R.id.statisticsMyActivityRadioButtonGroup);
			int containerIndex = activityContainer.indexOfChild(activityRadioGroup);
			activityContainer.addView(statisticsChart.getWebView(), containerIndex + 1);
		}
	}

	private void updateTextViewText(int id, String text) {
		((TextView) rootView.findViewById(id)).setText(text);
	}

	/**
	 * Hides the loading indicators and shows the statistics views.
	 */
	private void dismissLoadingDialogs() {
		swipeRefreshLayout.setRefreshing(false);
		viewFlipper.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.INVISIBLE);
	}

	private void initViewNavigation() {
		final RadioGroup radioGroup = rootView.findViewById(R.id.statisticsRadioButtonGroup);
		radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
			// The displayed-child checks stop a re-check of the already shown tab from refetching
			// or moving the chart.
			if (checkedId == R.id.radioButtonMyImpact && viewFlipper.getDisplayedChild() == VIEW_ACTIVITY) {
				switchToMyImpactView();
			} else if (checkedId == R.id.radioButtonMyActivity && viewFlipper.getDisplayedChild() == VIEW_IMPACT) {
				switchToMyActivityView();
			}
		});

		// activity filter change listener
		final RadioGroup activityRadioGroup = rootView.findViewById(R.id.statisticsMyActivityRadioButtonGroup);
		activityRadioGroup.setOnCheckedChangeListener((group, checkedId) -> updateMyActivityChart(checkedId));

		if (isUserMobileViewer()) {
			// deactivate view navigation for mobile viewers
			rootView.findViewById(R.id.radioButtonMyImpact).setVisibility(View.GONE);
			rootView.findViewById(R.id.radioButtonMyActivity).setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the data which should be visualized in the activity chart.
	 *
	 * @param radioButtonId Id which distincts the ui buttons, which determine which data should be viewed.
	 */
	private void updateMyActivityChart(int radioButtonId) {
		UserRole userRole = tabsViewModel.getUserRole().getValue();
		UserActivity userActivity = viewModel.getUserActivity().getValue();

		// no activity data loaded (yet or after a failed load)
		if (userActivity == null) {
			return;
		}

		if (radioButtonId == R.id.radioButtonMyActivityVideos) {
			statisticsChart.setChart(userActivity.getVideosChartData(userRole));
		} else if (radioButtonId == R.id.radioButtonMyActivityMinutes) {
			statisticsChart.setChart(userActivity.getMinutesChartData(userRole));
		} else if (radioButtonId == R.id.radioButtonMyActivityReactions) {
			// The reactions chart takes no role, unlike the videos and minutes charts.
			statisticsChart.setChart(userActivity.getReactionsChartData());
		}
	}

	private void initImpactTimeRangeSpinner() {
		final Spinner spinner = rootView.findViewById(R.id.myImpactTimeRangeSpinner);
		LocalizedTimeRange initialTimeRange = setupTimeRangeSpinner(spinner, viewModel.getSelectedImpactTimeRange().getValue());

		// Writing the result back makes the view model reference an item of the current adapter,
		// which the identity checks in the listener rely on.
		viewModel.setSelectedImpactTimeRange(initialTimeRange);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// An identity check is enough here because the view model holds the exact object
				// taken from this adapter's list, stored by initImpactTimeRangeSpinner. It also
				// skips the callback the spinner fires on first layout.
				if (parent.getSelectedItem() == viewModel.getSelectedImpactTimeRange().getValue()) {
					return;
				}

				viewModel.setSelectedImpactTimeRange((LocalizedTimeRange) parent.getSelectedItem());
				fetchImpactDataSilent();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
	}

	private void initActivityTimeRangeSpinner() {
		final Spinner spinner = rootView.findViewById(R.id.myActivityTimeRangeSpinner);
		LocalizedTimeRange initialTimeRange = setupTimeRangeSpinner(spinner, viewModel.getSelectedActivityTimeRange().getValue());

		viewModel.setSelectedActivityTimeRange(initialTimeRange);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (parent.getSelectedItem() == viewModel.getSelectedActivityTimeRange().getValue()) {
					return;
				}

				viewModel.setSelectedActivityTimeRange((LocalizedTimeRange) parent.getSelectedItem());
				fetchActivityDataSilent();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	/**
	 * Populates the time range spinner with all time ranges and sets the current selection.
	 *
	 * @param spinner Spinner to setup.
	 * @return The new initial time range which should be used.
	 */
	private LocalizedTimeRange setupTimeRangeSpinner(Spinner spinner, LocalizedTimeRange lastTimeRange) {
		List<LocalizedTimeRange> localizedTimeRanges = new ArrayList<>();

		for (TimeRange timeRange : TimeRange.values()) {
			localizedTimeRanges.add(timeRange.localize(getContext()));
		}

		ArrayAdapter<LocalizedTimeRange> adapter = new ArrayAdapter<>(
			getActivity(),
			android.R.layout.simple_spinner_item,
			localizedTimeRanges
		);

		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// A null selection falls back to TimeRange.ALL. The list is built in TimeRange.values()
		// order, so an ordinal is also its index; an ordinal of 2 picks the third entry.
		int initialSelection = (lastTimeRange == null) ? TimeRange.ALL.ordinal() : lastTimeRange.ordinal();
		spinner.setSelection(initialSelection, false);
		return localizedTimeRanges.get(initialSelection);
	}

	/**
	 * Populates the impact channel spinner with a list of {@link ManagedChannel}s.
	 *
	 * @param channels Publishable {@link ManagedChannel}s of a user.
	 */
	private void initImpactChannelSpinner(List<ManagedChannel> channels) {
		final Spinner spinner = rootView.findViewById(R.id.myImpactChannelSpinner);
		List<StatisticsChannel> statisticsChannelList = getStatisticsManagedChannelList(channels);

		ArrayAdapter<StatisticsChannel> adapter = new ArrayAdapter<>(
			getActivity(),
			android.R.layout.simple_spinner_item,
			statisticsChannelList
		);

		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// The default is set only when nothing is selected yet. Index 0 always exists because the
		// "all" entry is added even when channels is null.
		if (viewModel.getSelectedManagedChannel().getValue() == null) {
			viewModel.setSelectedManagedChannel(statisticsChannelList.get(0));
			spinner.setSelection(0, false);
		} else {
			selectChannel(spinner, statisticsChannelList, viewModel.getSelectedManagedChannel().getValue());
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Comparison is by path, not identity, because the list is rebuilt each time this
				// method runs, from both the observer and onCreateView.
				if (((StatisticsChannel) parent.getSelectedItem()).getPath().equals(viewModel.getSelectedManagedChannel().getValue().getPath())) {
					return;
				}

				viewModel.setSelectedManagedChannel((StatisticsChannel) parent.getSelectedItem());

				fetchImpactDataSilent();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

	}

	/**
	 * Populates the activity channel spinner with a list of {@link FeedChannel}s.
	 *
	 * @param channels feed {@link FeedChannel}s of a user.
	 */
	private void initActivityChannelSpinner(List<FeedChannel> channels) {
		final Spinner spinner = rootView.findViewById(R.id.myActivityChannelSpinner);
		List<StatisticsChannel> statisticsChannelList = getStatisticsFeedChannelList(channels);

		ArrayAdapter<StatisticsChannel> adapter = new ArrayAdapter<>(
			getActivity(),
			android.R.layout.simple_spinner_item,
			statisticsChannelList
		);

		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(adapter);

		if (viewModel.getSelectedFeedChannel().getValue() == null) {
			viewModel.setSelectedFeedChannel(statisticsChannelList.get(0));
			spinner.setSelection(0, false);
		} else {
			selectChannel(spinner, statisticsChannelList, viewModel.getSelectedFeedChannel().getValue());
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Comparison is by path for the same reason as the impact channel spinner, since
				// this list is also rebuilt on every call.
				if (((StatisticsChannel) parent.getSelectedItem()).getPath().equals(viewModel.getSelectedFeedChannel().getValue().getPath())) {
					return;
				}

				viewModel.setSelectedFeedChannel((StatisticsChannel) parent.getSelectedItem());

				fetchActivityDataSilent();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	/**
	 * A rebuilt list shows the channel chosen before, found by its path.
	 */
	private void selectChannel(Spinner spinner, List<StatisticsChannel> statisticsChannelList, StatisticsChannel selected) {
		for (int i = 0; i < statisticsChannelList.size(); i++) {
			if (statisticsChannelList.get(i).getPath().equals(selected.getPath())) {
				spinner.setSelection(i, false);
			}
		}
	}

	private List<StatisticsChannel> getEmptyStatisticsChannelList() {
		List<StatisticsChannel> statisticsChannelList = new ArrayList<>();

		StatisticsChannel statisticsChannelAll = new StatisticsChannel();
		// The "all" entry is always first, which is what the index-0 defaults in the channel
		// spinners depend on.
		statisticsChannelAll.setPath("all");
		statisticsChannelAll.setTitle(getResources().getString(R.string.statistics_channel_filter_all));
		statisticsChannelList.add(statisticsChannelAll);

		return statisticsChannelList;
	}

	/**
	 * Converts a list of {@link ManagedChannel} to {@link StatisticsChannel}.
	 *
	 * @param channels list of {@link ManagedChannel}
	 * @return List of {@link StatisticsChannel}s which contain channel title and path.
	 */
	private List<StatisticsChannel> getStatisticsManagedChannelList(List<ManagedChannel> channels) {
		List<StatisticsChannel> statisticsChannelList = getEmptyStatisticsChannelList();

		if (channels == null) {
			return statisticsChannelList;
		}

		for (ManagedChannel channel : channels) {
			StatisticsChannel statisticsChannel = new StatisticsChannel();
			statisticsChannel.setPath(channel.getPath());
			statisticsChannel.setTitle(channel.getTitle());
			statisticsChannelList.add(statisticsChannel);
		}

		return statisticsChannelList;
	}

	/**
	 * Converts a list of {@link FeedChannel} to {@link StatisticsChannel}.
	 *
	 * @param channels List of {@link FeedChannel}.
	 * @return List of {@link StatisticsChannel}s which contain channel title and path.
	 */
	private List<StatisticsChannel> getStatisticsFeedChannelList(List<FeedChannel> channels) {
		List<StatisticsChannel> statisticsChannelList = getEmptyStatisticsChannelList();

		if (channels == null) {
			return statisticsChannelList;
		}

		for (FeedChannel channel : channels) {
			StatisticsChannel statisticsChannel = new StatisticsChannel();
			statisticsChannel.setPath(channel.getPath());
			statisticsChannel.setTitle(channel.getTitle());
			statisticsChannelList.add(statisticsChannel);
		}
		return statisticsChannelList;
	}

	/**
	 * Initialises the {@link StatisticsChart} on its web view.
	 */
	private void initWebView() {
		// The chart starts on the impact web view, which sits in the impact container until a tab
		// switch moves it.
		statisticsChart = new StatisticsChart(rootView, R.id.myImpactWebView, getContext());
	}

	/**
	 * Displays the top videos list with their statistics.
	 *
	 * @param topVideos list of {@link StatisticsVideo}.
	 */
	private void setTopVideos(List<StatisticsVideo> topVideos) {
		final ViewGroup videosContainer = rootView.findViewById(R.id.topVideos);
		// Old rows are removed first so that each reload replaces the list instead of appending to
		// it.
		videosContainer.removeAllViews();

		StatisticsVideoArrayAdapter statisticsVideoArrayAdapter = new StatisticsVideoArrayAdapter(getActivity(), topVideos);

		// The adapter only builds row views; passing a null convertView inflates a fresh view for
		// every row.
		for (int i = 0; i < statisticsVideoArrayAdapter.getCount(); i++) {
			videosContainer.addView(statisticsVideoArrayAdapter.getView(i, null, videosContainer));
		}
	}

	/**
	 * Helper method to check if the current user role is {@link UserRole#MOBILE_VIEWER}.
	 *
	 * @return true if the current user has role mobile viewer
	 */
	private boolean isUserMobileViewer() {
		return tabsViewModel.getUserRole().getValue() == UserRole.MOBILE_VIEWER;
	}
}
