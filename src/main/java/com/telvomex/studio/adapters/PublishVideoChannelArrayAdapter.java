package com.telvomex.studio.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.telvomex.studio.R;
import com.telvomex.studio.model.ManagedChannel;
import com.telvomex.studio.model.ManagedChannelCategory;
import com.telvomex.studio.util.ViewHelper;

import java.util.List;

/**
 * Used to render channel rows and their associated category rows (which are lists nested within the list items).
 * This allows the user to select multiple channels per video. For categories, one is allowed per video,
 * hence the use of the different adapters.
 */
public class PublishVideoChannelArrayAdapter extends ArrayAdapter<ManagedChannel> {

    private final int layout;
    private final Context context;
    private final List<ManagedChannel> channels;
    /**
     * Category adapters are cached by row position, so a nested list gets its existing adapter
     * back when the row is bound again after scrolling.
     */
    private final SparseArray<ArrayAdapter<ManagedChannelCategory>> categoryAdapters;

    public PublishVideoChannelArrayAdapter(Context context, int layout, List<ManagedChannel> channels) {
        super(context, layout, channels);
        this.layout = layout;
        this.context = context;
        this.channels = channels;
        this.categoryAdapters = new SparseArray<>(channels.size());
    }

    @Override
    public void clear() {
        // The cached category adapters belong to the rows being replaced.
        categoryAdapters.clear();
        super.clear();
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        final ManagedChannel channel = channels.get(position);

        final List<ManagedChannelCategory> categories = channel.getCategories();
        final ViewHolder viewHolder;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.titleCheckBox = rowView.findViewById(R.id.title);
            viewHolder.categoriesListView = rowView.findViewById(R.id.categories_listview);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        viewHolder.titleCheckBox.setText(channel.getTitle());

        viewHolder.titleCheckBox.setChecked(channel.isChecked());
        // Only the channel flag flips here and category flags stay as they are. Category rows
        // combine both flags, so the nested list redraws as unchecked while the channel is off.
        viewHolder.titleCheckBox.setOnClickListener(v -> {
            // Toggle the selected item checkbox only
            channel.setChecked(!channel.isChecked());
            this.notifyDataSetChanged();
        });

        // Lazily create the appropriate category adapter for the channels list item, if the user scrolls
        ArrayAdapter<ManagedChannelCategory> categoryAdapter = this.categoryAdapters.get(position);
        if (categoryAdapter != null) {
            viewHolder.categoriesListView.setAdapter(categoryAdapter);
        } else if (categories.size() > 0) {
            categoryAdapter = new PublishVideoCategoryArrayAdapter(context, channel, categories);
            ((PublishVideoCategoryArrayAdapter) categoryAdapter).setOnParentDataSetChangedListener(this::notifyDataSetChanged);
            viewHolder.categoriesListView.setAdapter(categoryAdapter);
            this.categoryAdapters.put(position, categoryAdapter);
        } else {
            // A channel with no categories gets a null adapter, so a recycled row drops the nested
            // list of the channel it showed before.
            viewHolder.categoriesListView.setAdapter(null);
        }
        // This runs after the adapter is set, so the height comes from this channel's categories
        // and not the recycled row's previous ones.
        ViewHelper.setListViewHeightBasedOnChildren(viewHolder.categoriesListView, false);
        return rowView;
    }

    static class ViewHolder {
        CheckBox titleCheckBox;
        ListView categoriesListView;
    }
}
