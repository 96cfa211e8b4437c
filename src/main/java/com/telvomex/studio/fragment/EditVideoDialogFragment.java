/*
 * Shows a dialog for editing a video's title and description and for previewing or changing its
 * thumbnail. The video details come from the activity-scoped VideoDetailsViewModel, and its video
 * path is handed to the shared ThumbnailViewModel. The save menu action writes the edited text
 * back to the model, calls the optional save listener and closes the dialog. The thumbnail button
 * opens EditThumbnailDialogFragment, whose save runs UpdateThumbnailTask. The preview image is
 * loaded with Ion from a URL built from Config and is reloaded whenever the selected thumbnail
 * changes.
 */
package com.telvomex.studio.fragment;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toolbar;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.telvomex.studio.Config;
import com.telvomex.studio.R;
import com.telvomex.studio.model.Thumbnail;
import com.telvomex.studio.model.VideoDetails;
import com.telvomex.studio.task.UpdateThumbnailTask;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.viewmodel.ThumbnailViewModel;
import com.telvomex.studio.viewmodel.VideoDetailsViewModel;
import com.koushikdutta.ion.Ion;

public class EditVideoDialogFragment extends DialogFragment {

    private VideoDetailsViewModel viewModel;
    private ThumbnailViewModel thumbnailViewModel;

    private ImageView thumbnailPreviewView;
    private OnSaveClickListener onSaveClickListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps its fields across configuration changes, so
        // onSaveClickListener, which is set only through the setter and never saved in the bundle,
        // survives a rotation.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DbTheme);

        viewModel = ViewModelProviders.of(getActivity()).get(VideoDetailsViewModel.class);

        thumbnailViewModel = ViewModelProviders.of(getActivity()).get(ThumbnailViewModel.class);
        // getValue() reads the path as it is at this moment, so VideoDetailsViewModel must already
        // hold it before this dialog is created.
        thumbnailViewModel.setVideoPath(viewModel.getVideoPath().getValue());

        // The observer is tied to the fragment's lifecycle, and LiveData delivers only once the
        // fragment is started, which is after onCreateView has assigned thumbnailPreviewView.
        thumbnailViewModel.getSelectedThumbnail().observe(this, this::onSelectedThumbnailChanged);

    }

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The value must be non-null; this single object is captured and changed in place by
            // the save and thumbnail lambdas below.
            VideoDetails videoDetails = viewModel.getVideoDetails().getValue();

            View view = inflater.inflate(R.layout.dialogfragment_edit_video, null);

            final EditText editTitle = view.findViewById(R.id.title);
            editTitle.setHint(R.string.dialog_edit_title_hint);
            editTitle.setText(videoDetails.getTitle());
            editTitle.requestFocus();

            final EditText editDescription = view.findViewById(R.id.description);
            editDescription.setHint(R.string.dialog_edit_description_hint);
            editDescription.setText(videoDetails.getDescription());

            Toolbar videoEditToolbar = view.findViewById(R.id.videoEditToolbar);
            videoEditToolbar.setTitle(getActivity().getResources().getString(R.string.dialog_edit));
            videoEditToolbar.setNavigationOnClickListener(v -> dismiss());

            videoEditToolbar.inflateMenu(R.menu.edit_video_fragment_actions);
            videoEditToolbar.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.action_edit_video_details) {
                    // The existing VideoDetails object is edited in place and then set again, so
                    // the model's observers are notified of the change.
                    videoDetails.setTitle(editTitle.getText().toString());
                    videoDetails.setDescription(editDescription.getText().toString());

                    viewModel.setVideoDetails(videoDetails);

                    // The listener is optional and runs after the model is updated, so it sees the
                    // new title and description.
                    if (onSaveClickListener != null) {
                        onSaveClickListener.onClick();
                    }

                    dismiss();

                    return true;
                } else {
                    return false;
                }
            });

            ImageButton editThumbnailButton = view.findViewById(R.id.thumbnailEditButton);
            editThumbnailButton.setOnClickListener(v -> {

                EditThumbnailDialogFragment editThumbnailDialogFragment = new EditThumbnailDialogFragment();
                editThumbnailDialogFragment.setOnSaveClickListener(() -> {
                    // A new lastModified changes the "cache" query value of the poster URL the
                    // next time this dialog builds it, so an earlier cached image is not reused.
                    videoDetails.setLastModified(System.currentTimeMillis());
                    viewModel.setVideoDetails(videoDetails);
                    TaskHelper.performTask(getContext(), new UpdateThumbnailTask(thumbnailViewModel));
                });
                editThumbnailDialogFragment.show(getActivity().getSupportFragmentManager(), "edit_thumbnail");

            });

            thumbnailPreviewView = view.findViewById(R.id.thumbnailPreviewImage);

            // The builder has no scheme or host, so its string holds only the encoded path and
            // query, and the protocol and host from Config are prefixed to it; width and height
            // come from the x and y of Config's thumbnail size.
            Uri.Builder builder = (new Uri.Builder())
                    .appendPath("mobile")
                    .appendPath("resources")
                    .appendPath(viewModel.getVideoPath().getValue())
                    .appendPath("poster.jpg")
                    .appendQueryParameter("width", String.valueOf(Config.getVideoDetailsThumbnailSize().x))
                    .appendQueryParameter("height", String.valueOf(Config.getVideoDetailsThumbnailSize().y))
                    .appendQueryParameter("crop", "true")
                    .appendQueryParameter("cache", String.valueOf(videoDetails.getLastModified()))
                    .appendQueryParameter("v", Config.getApiVersion());

            String thumbnailUri = Config.getProtocol() + Config.getHost() + builder.toString();

            Ion.with(thumbnailPreviewView)
                    .placeholder(R.drawable.placeholder_hdvideo)
                    .load(thumbnailUri);

        return view;

    }

    private void onSelectedThumbnailChanged(Thumbnail thumbnail) {
        // The selected thumbnail is addressed by its own id rather than the video path, and this
        // URL carries no cache value.
        Uri.Builder builder = (new Uri.Builder())
                .appendPath("mobile")
                .appendPath("resources")
                .appendPath(thumbnail.getId())
                .appendPath("poster")
                .appendPath("default.jpg")
                .appendQueryParameter("width", String.valueOf(Config.getVideoDetailsThumbnailSize().x))
                .appendQueryParameter("height", String.valueOf(Config.getVideoDetailsThumbnailSize().y))
                .appendQueryParameter("crop", "true")
                .appendQueryParameter("v", Config.getApiVersion());

        String thumbnailUri = Config.getProtocol() + Config.getHost() + builder.toString();

        Ion.with(thumbnailPreviewView)
                .placeholder(R.drawable.placeholder_hdvideo)
                .load(thumbnailUri);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog window can be null, so the animation is set only when it exists.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setWindowAnimations(android.R.style.Animation_InputMethod);
        }

    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message before the view is torn down stops the dialog's dismissal
        // from reaching this fragment's dismiss callback, which lets the retained fragment outlive
        // a configuration change.
        getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // A back press or a touch outside the dialog closes it through dismiss().
        dismiss();
    }

    /**
     * Callback run after the details are saved, just before the dialog closes.
     */
    public interface OnSaveClickListener {
        void onClick();
    }

    public void setOnSaveClickListener(OnSaveClickListener onSaveClickListener) {
        this.onSaveClickListener = onSaveClickListener;
    }

}
