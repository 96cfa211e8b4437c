/*
 * Lets the user pick one subtitle track for the video player, or none at all. The list shows a
 * local "none" entry followed by the view model's subtitles. Clicks change only this fragment's
 * selection and the adapter's highlight; the choice reaches the shared player view model only when
 * the positive button is pressed, so cancelling leaves the player's subtitle unchanged.
 */
package com.telvomex.studio.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.telvomex.studio.R;
import com.telvomex.studio.adapters.SelectSubtitlesArrayAdapter;
import com.telvomex.studio.model.Subtitle;
import com.telvomex.studio.viewmodel.VideoPlayerViewModel;

import java.util.ArrayList;
import java.util.List;

public class SelectSubtitlesDialogFragment extends DialogFragment {

    private VideoPlayerViewModel viewModel;

    private SelectSubtitlesArrayAdapter selectSubtitlesArrayAdapter;

    /**
     * Null means no subtitle. The field survives dialog recreation because the instance is
     * retained.
     */
    private Subtitle selectedSubtitle = null;

    /**
     * A placeholder row told apart by object identity, not by its values, and it is never passed
     * to the view model.
     */
    private Subtitle noneSubtitle = new Subtitle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        viewModel = ViewModelProviders.of(getActivity()).get(VideoPlayerViewModel.class);

        noneSubtitle.setLanguageCode(null);
        noneSubtitle.setLanguage(getResources().getString(R.string.no_subtitle_selected));

        List<Subtitle> subtitles = new ArrayList<>();
        subtitles.add(noneSubtitle);
        // The view model's subtitle list must be non-null here, and the "none" entry always takes
        // position 0.
        subtitles.addAll(viewModel.getSubtitles().getValue());

        selectedSubtitle = viewModel.getSelectedSubtitle().getValue();

        selectSubtitlesArrayAdapter = new SelectSubtitlesArrayAdapter(getContext(), subtitles, selectedSubtitle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()) ;

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.dialogfragment_select_subtitles, null);

        ListView subtitleList = layout.findViewById(R.id.subtitleList);

        subtitleList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        subtitleList.setOnItemClickListener((parent, view, position, id) -> {

            Subtitle subtitle = (Subtitle)parent.getItemAtPosition(position);

            // Picking the "none" row is stored as null, the same value the view model uses for no
            // subtitle selected.
            if(subtitle == noneSubtitle) {

                selectedSubtitle = null;

            } else {

                selectedSubtitle = subtitle;
            }

            selectSubtitlesArrayAdapter.setSelectedSubtitle(selectedSubtitle);
        });

        subtitleList.setAdapter(selectSubtitlesArrayAdapter);

        builder.setView(layout).setPositiveButton(R.string.channelchooser_select, (dialog, which) -> {

            viewModel.setSelectedSubtitle(selectedSubtitle);
            SelectSubtitlesDialogFragment.this.dismiss();
        });

        builder.setTitle(R.string.select_subtitles);

        return builder.create();
    }

    @Override
    public void onDestroyView() {

        // Stops the dialog's dismissal from reaching this fragment's dismiss handling while the
        // retained fragment loses its view.
        getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {

        this.dismiss();
    }
}
