/*
 * Shows feed channels as rows, each with a title and a checkbox. The checked state and the title
 * color come from each channel's followed and forced flags. The adapter only reflects that state
 * and sets no listener on the checkbox.
 */
package com.telvomex.studio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telvomex.studio.R;
import com.telvomex.studio.model.FeedChannel;

import java.util.List;

public class SelectFeedChannelsAdapter extends ArrayAdapter<FeedChannel> {

    private final Context context;
    private final List<FeedChannel> feedChannels;

    public SelectFeedChannelsAdapter(Context context, List<FeedChannel> feedChannels) {
        super(context, R.layout.rowlayout_select_feed_channels, feedChannels);
        this.context = context;
        this.feedChannels = feedChannels;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.rowlayout_select_feed_channels, parent, false);
        }
        final FeedChannel channel = feedChannels.get(position);

        final TextView titleTextView = rowView.findViewById(R.id.title);
        titleTextView.setText(channel.getTitle());

        final CheckBox selectCheckBox = rowView.findViewById(R.id.rowCheckBox);
        // A forced channel shows as checked even when it isn't followed: followed false and forced
        // true still gives a checked box.
        final boolean isChecked = channel.isFollowed() || channel.isForced();
        selectCheckBox.setChecked(isChecked);

        // Both branches set a color, so a recycled row that last showed a forced channel in gray
        // is reset to white.
        if (channel.isForced()) {
            titleTextView.setTextColor(Color.GRAY);
        } else {
            titleTextView.setTextColor(Color.WHITE);
        }

        return rowView;
    }
}
