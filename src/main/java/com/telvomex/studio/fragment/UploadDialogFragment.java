/*
 * Shows a dialog that asks for a title and description for a chosen video, then queues the video
 * on the shared ManagedVideosViewModel for one of three pipelines. newInstance stores the video
 * Uri and a delete flag in the fragment arguments, and the positive-button handler reads them
 * back. The file path resolved from the Uri picks the route: with no path the video is cached, a
 * high-resolution video is compressed, and anything else goes straight to upload. Each route then
 * starts its matching background thread with the same view model.
 */
package com.telvomex.studio.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.telvomex.studio.R;
import com.telvomex.studio.activity.TabsActivity;
import com.telvomex.studio.model.CachingVideo;
import com.telvomex.studio.model.CompressingVideo;
import com.telvomex.studio.model.UploadingVideo;
import com.telvomex.studio.util.CacheHelper;
import com.telvomex.studio.util.CompressHelper;
import com.telvomex.studio.util.FileUtils;
import com.telvomex.studio.util.UploadHelper;
import com.telvomex.studio.util.VideoCompressor;
import com.telvomex.studio.viewmodel.ManagedVideosViewModel;

import java.util.Date;

public class UploadDialogFragment extends DialogFragment {

    /**
     * The Uri and flag travel in the arguments Bundle, so they are still there if the fragment is
     * re-created. delete must be non-null, because putBoolean unboxes it.
     */
    public static UploadDialogFragment newInstance(Uri uri, Boolean delete) {
        UploadDialogFragment fragment = new UploadDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        args.putBoolean("delete", delete);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The parent is null because the AlertDialog, not a container, hosts this view.
        View view = inflater.inflate(R.layout.upload_dialog, null);
        EditText titleEdit = view.findViewById(R.id.titleEdit);
        EditText descriptionEdit = view.findViewById(R.id.descriptionEdit);
        Date date = new Date();
        // Prefills the title by formatting the current date and then the current time into the
        // localized pattern string, so an untouched title is never empty.
        String pattern = getString(R.string.default_upload_file_name);
        String formattedDate = DateFormat.getMediumDateFormat(getContext()).format(date);
        String formattedTime = DateFormat.getTimeFormat(getContext()).format(date);
        titleEdit.setText(String.format(pattern, formattedDate, formattedTime));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(R.string.app_upload);
        // A null listener here only creates the button, and its real handler is set once the
        // dialog is shown.
        builder.setPositiveButton(R.string.action_upload, null);
        AlertDialog dialog = builder.create();
        // Listener is attached after showing so that an empty title keeps the dialog open
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String title = titleEdit.getText().toString();
            // Only a zero-length title is rejected, so a title made only of spaces is accepted.
            if (title.isEmpty()) {
                return ;
            }
            String description = descriptionEdit.getText().toString();
            Uri uri = getArguments().getParcelable("uri");
            String filepath = FileUtils.getPath(getContext(), uri);
            // deleteUri stays null unless the caller asked for deletion; otherwise the Uri's
            // string form travels with the queued item.
            String deleteUri = null;
            if (getArguments().getBoolean("delete")) {
                deleteUri = uri.toString();
            }
            // Scoping the view model to the activity means this dialog and the activity share one
            // instance and its queues.
            ManagedVideosViewModel viewModel = ViewModelProviders.of(getActivity()).get(ManagedVideosViewModel.class);
            // With no usable file path, the Uri itself is queued for caching, because the compress
            // and upload items both need a path.
            if ((filepath == null)||(filepath.equals(""))) {
                viewModel.addCaching(new CachingVideo(title, description, uri, deleteUri));
                CacheHelper.startCacheThread(getActivity(), viewModel);
            } else if (VideoCompressor.isMediaHiResVideo(filepath)) {
                viewModel.addCompressing(new CompressingVideo(title, description, filepath, deleteUri));
                CompressHelper.startCompressThread(getActivity(), viewModel);
            } else {
                viewModel.addUpload(new UploadingVideo(title, description, filepath, deleteUri));
                UploadHelper.startUploadThread(getActivity(), viewModel);
            }
            // Selects the My Videos tab after the video is queued.
            getActivity().getActionBar().setSelectedNavigationItem(TabsActivity.MY_VIDEOS_TAB_INDEX);
            dialog.dismiss();
        }));
        return dialog;
    }
}
