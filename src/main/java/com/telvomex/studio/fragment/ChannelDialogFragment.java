package com.telvomex.studio.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.telvomex.studio.R;
import com.telvomex.studio.adapters.SelectFeedChannelsAdapter;
import com.telvomex.studio.enumerator.ToastType;
import com.telvomex.studio.enumerator.VideoTabsState;
import com.telvomex.studio.model.FeedChannel;
import com.telvomex.studio.task.FetchFeedChannelsTask;
import com.telvomex.studio.task.FetchFeedVideosTask;
import com.telvomex.studio.task.UpdateFeedChannelsTask;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.util.ToastHelper;
import com.telvomex.studio.viewmodel.ChannelDialogViewModel;
import com.telvomex.studio.viewmodel.FeedViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is responsible for selecting the list of channels to "follow" for users
 */
public class ChannelDialogFragment extends DialogFragment {

    // ViewModel to be initialised
    private ChannelDialogViewModel viewModel;
    // List adapter
    private SelectFeedChannelsAdapter selectFeedChannelsAdapter;
    // FALSE by default, TRUE if at least one channel in this dialog was checked/unchecked
    private boolean feedChannelsModified = false;
    /**
     * Assigned in onCreateDialog; stopLoadingSpinner depends on it being set.
     */
    private LinearLayout parentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retained instance: onCreate is not run again on rotation, so the adapter survives and
        // the channel fetch below starts once per dialog.
        super.onCreate(savedInstanceState);
        // required for dialog to stay visible
        setRetainInstance(true);

        // getting feed channels
        selectFeedChannelsAdapter = new SelectFeedChannelsAdapter(getContext(), new ArrayList<>());
        // get ViewModel
        viewModel = ViewModelProviders.of(getActivity()).get(ChannelDialogViewModel.class);
        // make this fragment react to changes in these feedChannels
        viewModel.getFeedChannels().observe(this, this::onFeedChannelsLoaded);
        // fetch feed channels
        TaskHelper.performTask(getContext(), new FetchFeedChannelsTask(viewModel));
    }

    /**
     * Builds the channel selection dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // inflating the main view
        parentLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialogfragment_select_feed_channels, null);
        // bind items list to the main (non-inflated) view
        ListView channelItemsList = parentLayout.findViewById(R.id.contacts_list);
        // allows selecting multiple rows
        channelItemsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Defining click for a list children
        channelItemsList.setOnItemClickListener((view, row, position, id) -> {
            // position indexes the view model list directly; this only works because the adapter
            // is filled from that same list in the same order.
            CheckBox checkBox = row.findViewById(R.id.rowCheckBox);
            // get selected channel from the view model
            FeedChannel selectedChannel = viewModel.getFeedChannels().getValue().get(position);
            // if forced on backend, do nothing
            if(!selectedChannel.isForced()) {
                // invert checkbox
                feedChannelsModified = true;
                // Changes the FeedChannel object held in the view model list, which is what
                // UpdateFeedChannelsTask is given later.
                selectedChannel.setIsFollowed(!selectedChannel.isFollowed());
                // Set check box for clicked row
                checkBox.setChecked(selectedChannel.isFollowed());
            } else {
                // Else show user message and pass
                ToastHelper.showToast(getActivity(), R.string.channelchooser_forced_desc, ToastType.INFO);
            }
        });

        channelItemsList.setAdapter(selectFeedChannelsAdapter);
        // When the dialog is rebuilt after channels already arrived, LiveData sends no new value,
        // so the spinner must be hidden here or it stays visible.
        if (!selectFeedChannelsAdapter.isEmpty()) {
            stopLoadingSpinner();
        }
        // return final dialog
        return new AlertDialog.Builder(getActivity())
                .setView(parentLayout)
                .setPositiveButton(R.string.channelchooser_select, (dialogInterface, i) -> {
                    // Update list of channels
                    if (feedChannelsModified) {
                        // viewModel : the feed activity depends on this viewModel as well
                        FeedViewModel feedViewModel = ViewModelProviders.of(getActivity()).get(FeedViewModel.class);
                        // Set before the tasks start so the feed shows its refresh state at once.
                        feedViewModel.setFeedState(VideoTabsState.REFRESHING);
                        // fetch feedViewModel after updating channels
                        TaskHelper.performTasksSequentially(
                                getContext(),
                                new UpdateFeedChannelsTask(viewModel),
                                new FetchFeedVideosTask(feedViewModel)
                        );
                    }
                    // Dismisses even when nothing changed; in that case no request is sent.
                    dismiss();
                }).setTitle(R.string.channelchooser_choose).create();
    }

    @Override
    public void onDestroyView(){
        // Without this, a retained dialog gets closed when its view is destroyed on a
        // configuration change.
        getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Closes the dialog
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        dismiss();
    }

    /**
     * Once feedChannels are loaded, performs actions on DialogFragment
     * @param data
     * Null if an error occurred while getting feeds from the server
     */
    private void onFeedChannelsLoaded(List<FeedChannel> data) {
        // Failure occurred -> something is wrong with the network
        if (data == null) {
            // Null means the fetch failed; the dialog closes without any message to the user.
            onFeedChannelsLoadingFailed();
            return;
        }
        //Set data
        selectFeedChannelsAdapter.clear();
        // clear() before addAll() replaces the rows, so a repeated delivery does not duplicate
        // channels.
        selectFeedChannelsAdapter.addAll(data);
        stopLoadingSpinner();
    }

    private void onFeedChannelsLoadingFailed() {
        // If failed to retrieve channels, close the dialog
        getDialog().dismiss();
    }

    private void stopLoadingSpinner() {
        parentLayout.findViewById(R.id.loader).setVisibility(View.GONE);
    }
}
