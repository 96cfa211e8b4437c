/*
 * Lets the user choose the channels, each with one category, where a video is published. The list
 * of publishable channels is fetched once when the fragment is created and delivered through a
 * view model observer. When it arrives, each channel and category that the current video details
 * already list is marked checked before the adapter is filled. Confirming turns every checked
 * channel into a PublishedChannel, writes the list back into the shared video details and then
 * notifies the optional save listener.
 */
package com.telvomex.studio.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.telvomex.studio.R;
import com.telvomex.studio.adapters.PublishVideoChannelArrayAdapter;
import com.telvomex.studio.model.ManagedChannel;
import com.telvomex.studio.model.ManagedChannelCategory;
import com.telvomex.studio.model.PublishedChannel;
import com.telvomex.studio.model.VideoDetails;
import com.telvomex.studio.task.FetchPublishableChannelsTask;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.viewmodel.PublishVideoDialogViewModel;
import com.telvomex.studio.viewmodel.VideoDetailsViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublishVideoDialogFragment extends DialogFragment {

    private PublishVideoDialogViewModel publishVideoDialogViewModel;
    private VideoDetailsViewModel videoDetailsViewModel;

    private OnSaveClickListener onSaveClickListener;

    private PublishVideoChannelArrayAdapter channelArrayAdapter;
    /**
     * This is the adapter's own backing list, since ArrayAdapter works on the List it is given, so
     * clear and addAll on the adapter change this list, and the publish button reads it.
     */
    private List<ManagedChannel> adapterDataSet;

    private View parentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps the adapter, its data and the pending fetch across
        // configuration changes, while onCreateDialog rebuilds only the views.
        setRetainInstance(true);

        videoDetailsViewModel = ViewModelProviders.of(getActivity()).get(VideoDetailsViewModel.class);

        publishVideoDialogViewModel = ViewModelProviders.of(getActivity()).get(PublishVideoDialogViewModel.class);
        // The observer is tied to the fragment's lifecycle, not to a view, so it keeps working
        // while the dialog's views are recreated.
        publishVideoDialogViewModel.getPublishableChannels().observe(this, this::onPublishableChannelsLoaded);

        adapterDataSet = new ArrayList<>();

        channelArrayAdapter =
                new PublishVideoChannelArrayAdapter(getContext(), R.layout.rowlayout_channel_edit, adapterDataSet);

        TaskHelper.performTask(getContext(), new FetchPublishableChannelsTask(publishVideoDialogViewModel));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()) ;

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        parentLayout = inflater.inflate(R.layout.dialogfragment_publish_video, null);

        ListView listView = parentLayout.findViewById(R.id.listview);

        listView.setAdapter(channelArrayAdapter);

        // After recreation the adapter may already hold the loaded channels, and no new callback
        // will arrive to hide the spinner, so it is hidden here.
        if(!channelArrayAdapter.isEmpty()) {

            stopLoadingSpinner();
        }

        builder.setPositiveButton(R.string.dialog_publish_ok, (dialog, which) -> {

            List<PublishedChannel> publishedChannels = new ArrayList<>();

            for(ManagedChannel channel: adapterDataSet) {

                if(!channel.isChecked()) {

                    continue;
                }

                PublishedChannel publishedChannel = new PublishedChannel();
                publishedChannel.setPath(channel.getPath());
                publishedChannel.setTitle(channel.getTitle());


                // Only the first checked category is used for each channel; if none is checked,
                // the category path and title stay unset.
                for(ManagedChannelCategory category : channel.getCategories()) {

                    if(category.isChecked()) {

                        publishedChannel.setCategoryPath(category.getPath());
                        publishedChannel.setCategoryTitle(category.getTitle());
                        break;
                    }
                }

                publishedChannels.add(publishedChannel);
            }

            VideoDetails videoDetails = videoDetailsViewModel.getVideoDetails().getValue();
            // The same VideoDetails object is changed and then set again, so observers of the
            // video details are notified.
            videoDetails.setPublishedChannels(publishedChannels);
            videoDetailsViewModel.setVideoDetails(videoDetails);

            if(onSaveClickListener != null) {

                onSaveClickListener.onClick();
            }

            PublishVideoDialogFragment.this.dismiss();
        });

        builder.setNegativeButton(R.string.channelchooser_cancel, (dialog, which) -> PublishVideoDialogFragment.this.dismiss());

        builder.setTitle(getActivity().getResources().getString(R.string.dialog_publish));

        builder.setView(parentLayout);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {

        this.dismiss();
    }

    private void onPublishableChannelsLoaded(List<ManagedChannel> publishableChannels) {

        // A null list marks a failed fetch, and the dialog closes.
        if(publishableChannels == null) {

            onPublishableChannelsLoadingFailed();
            return;
        }

        VideoDetails videoDetails = videoDetailsViewModel.getVideoDetails().getValue();

        // A shallow copy: the channel objects are shared with the LiveData value, so the checked
        // flags set below also apply there.
        List<ManagedChannel> updatedChannels = new ArrayList<>(publishableChannels);

        //Transfer the existing channel categories to a simple map from the video details object. The key
        //is the channel path and the value is the category path.
        Map<String, String> channelPathToCategoryPathMap = new HashMap<>();

        // When two published entries share a channel path, the later one overwrites the earlier,
        // so a channel keeps one category path.
        for(PublishedChannel channel: videoDetails.getPublishedChannels()) {

            channelPathToCategoryPathMap.put(channel.getPath(), channel.getCategoryPath());
        }

        //Locate matching channel for the map entries and toggle the rows checked so the
        //dialog reflects the published channel paths from the video object. Also do the
        //same for the selected categories.
        for(ManagedChannel channel: updatedChannels) {

            String publishedChannelPath = channel.getPath();

            // For example, if the video is published to channel path P with category path C, then
            // channel P is marked checked, and so is each of its categories whose path equals C.
            // Channels that are not in the map keep the checked state they already had.
            if(channelPathToCategoryPathMap.keySet().contains(publishedChannelPath)) {

                channel.setChecked(true);

                String newlySelectedCategoryPath = channelPathToCategoryPathMap.get(publishedChannelPath);

                for(ManagedChannelCategory managedChannelCategory : channel.getCategories()) {

                    if(managedChannelCategory.getPath().equals(newlySelectedCategoryPath)) {

                        managedChannelCategory.setChecked(true);
                    }
                }
            }
        }

        channelArrayAdapter.clear();
        channelArrayAdapter.addAll(updatedChannels);

        stopLoadingSpinner();
    }

    private void onPublishableChannelsLoadingFailed() {

        PublishVideoDialogFragment.this.getDialog().dismiss();
    }

    @Override
    public void onDestroyView() {

        // With the dismiss message cleared, the dialog's dismissal no longer reaches this
        // fragment's dismiss handling while the retained fragment loses its view.
        getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    private void stopLoadingSpinner() {

        parentLayout.findViewById(R.id.loader).setVisibility(View.GONE);
    }

    /**
     * The listener is optional; when none is set, saving still updates the video details and
     * closes the dialog.
     */
    public void setOnSaveClickListener(OnSaveClickListener onSaveClickListener) {

        this.onSaveClickListener = onSaveClickListener;
    }

    public interface OnSaveClickListener {

        void onClick();
    }
}
