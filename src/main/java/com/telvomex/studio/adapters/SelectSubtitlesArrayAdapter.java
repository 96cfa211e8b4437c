/*
 * Lists subtitles by language, with a radio button marking the selected one. The selection comes
 * from the constructor and can be replaced through setSelectedSubtitle, which redraws the rows.
 * Each bind works out the checked state from it.
 */
package com.telvomex.studio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telvomex.studio.R;
import com.telvomex.studio.model.Subtitle;

import java.util.List;

public class SelectSubtitlesArrayAdapter extends ArrayAdapter<Subtitle> {

    private final Context context;
    private Subtitle selectedSubtitle;
    private final List<Subtitle> subtitles;

    public SelectSubtitlesArrayAdapter(Context context, List<Subtitle> subtitles, Subtitle selectedSubtitle) {
        super(context, R.layout.rowlayout_select_subtitles, subtitles);
        this.context = context;
        this.subtitles = subtitles;
        this.selectedSubtitle = selectedSubtitle;
    }

    /**
     * Passing null makes the first row show as checked again.
     */
    public void setSelectedSubtitle(Subtitle subtitle) {
        this.selectedSubtitle = subtitle;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.rowlayout_select_subtitles, parent, false);
        }
        final Subtitle subtitle = subtitles.get(position);

        final TextView titleTextView = rowView.findViewById(R.id.title);
        titleTextView.setText(subtitle.getLanguage());

        final RadioButton selectRadioButton = rowView.findViewById(R.id.rowRadioButton);
        // && binds tighter than ||, so a row is checked when it is the same instance as the
        // selection, or when nothing is selected and it is the first row. With selectedSubtitle
        // null, row 0 is checked and all others are not.
        final boolean isChecked = subtitle == selectedSubtitle || selectedSubtitle == null && position == 0;
        selectRadioButton.setChecked(isChecked);

        return rowView;
    }
}
