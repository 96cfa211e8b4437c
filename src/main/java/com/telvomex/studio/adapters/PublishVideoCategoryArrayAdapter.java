package com.telvomex.studio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.telvomex.studio.R;
import com.telvomex.studio.model.ManagedChannel;
import com.telvomex.studio.model.ManagedChannelCategory;

import java.util.List;

/**
 * Used to render category rows. This allows the user to select one category per video.
 */
class PublishVideoCategoryArrayAdapter extends ArrayAdapter<ManagedChannelCategory> {

    private final int layout = R.layout.rowlayout_category_edit;
    private final Context context;
    private final ManagedChannel channel;
    private final List<ManagedChannelCategory> categories;
    private OnParentDataSetChangedListener onParentDataSetChangedListener;

    PublishVideoCategoryArrayAdapter(Context context, ManagedChannel channel, List<ManagedChannelCategory> categories) {
        super(context, R.layout.rowlayout_category_edit, categories);
        this.context = context;
        this.channel = channel;
        this.categories = categories;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        final ManagedChannelCategory category = categories.get(position);
        final ViewHolder viewHolder;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.titleRadioButton = rowView.findViewById(R.id.title);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        viewHolder.titleRadioButton.setText(category.getTitle());
        // The listener is set on every bind because a recycled row would otherwise still act on
        // the category it showed before.
        viewHolder.titleRadioButton.setOnClickListener(v -> this.onItemClicked(category));

        // The row shows as checked only while its parent channel is checked too. Unchecking the
        // channel therefore clears the radio button on screen but leaves the category's own flag
        // unchanged.
        boolean isChecked = channel.isChecked() && category.isChecked();
        viewHolder.titleRadioButton.setChecked(isChecked);

        return rowView;
    }

    /**
     * Clicking the checked category unchecks it and leaves none selected. Clicking any other
     * category checks it and unchecks the rest, so at most one category per channel is ever
     * checked.
     */
    private void onItemClicked(ManagedChannelCategory clickedCategory) {
        // Toggle the selected category only, as it shows: under an unchecked channel it shows
        // unchecked, so the tap checks it.
        // The parent channel is always selected if its categories are
        clickedCategory.setChecked(!(clickedCategory.isChecked() && channel.isChecked()));
        for (ManagedChannelCategory category : categories) {
            // only one category may be selected, so set all others to false
            if (category != clickedCategory) {
                category.setChecked(false);
            }
        }
        // If a category is selected, make sure its parent channel is also checked and the parent adapter is notified of the change
        if (clickedCategory.isChecked() && !channel.isChecked()) {
            channel.setChecked(true);
            if (onParentDataSetChangedListener != null) {
                onParentDataSetChangedListener.onDataSetChanged();
            }
        }
        // A full redraw is needed because rows other than the clicked one may have just been
        // unchecked.
        this.notifyDataSetChanged();
    }

    public void setOnParentDataSetChangedListener(OnParentDataSetChangedListener listener) {
        this.onParentDataSetChangedListener = listener;
    }

    static class ViewHolder {
        RadioButton titleRadioButton;
    }

    public interface OnParentDataSetChangedListener {
        void onDataSetChanged();
    }
}
