/*
 * Renders each published channel as a row with its title and, when there is one, its category
 * title. A recycled view is reused when the list supplies it and a new one is inflated otherwise;
 * both text views are looked up again on every bind.
 */
package com.telvomex.studio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvomex.studio.R;
import com.telvomex.studio.model.PublishedChannel;

import java.util.List;

public class PublishedChannelArrayAdapter extends ArrayAdapter<PublishedChannel> {

    private final Context context;
    private final List<PublishedChannel> channels;

    public PublishedChannelArrayAdapter(Context context, List<PublishedChannel> channels) {
        super(context, R.layout.rowlayout_channel, channels);
        this.context = context;
        this.channels = channels;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.rowlayout_channel, parent, false);
        }

        final PublishedChannel publishedChannel = channels.get(position);

        TextView titleTextView = rowView.findViewById(R.id.title);
        titleTextView.setText(publishedChannel.getTitle());

        TextView categoryTextView = rowView.findViewById(R.id.category);
        // An empty category title hides the category line with GONE, so the row shrinks to the
        // title alone. Any other title is shown and made visible again, because a recycled row may
        // have been hidden before.
        if (!"".equals(publishedChannel.getCategoryTitle())) {
            categoryTextView.setText(publishedChannel.getCategoryTitle());
            categoryTextView.setVisibility(View.VISIBLE);
        } else {
            categoryTextView.setVisibility(View.GONE);
        }

        return rowView;
    }
}
