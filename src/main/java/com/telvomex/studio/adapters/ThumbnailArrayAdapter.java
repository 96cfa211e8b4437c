/*
 * Shows thumbnail images in rows, each with a progress indicator while it loads and a label
 * marking the default thumbnail. Every bind resets the row to its loading state and builds the
 * image URL from config values and the thumbnail's id. Ion then loads the image with an error
 * drawable, and its callback hides the indicator and shows the label for the default id.
 */
package com.telvomex.studio.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvomex.studio.Config;
import com.telvomex.studio.R;
import com.telvomex.studio.model.Thumbnail;
import com.koushikdutta.ion.Ion;

import java.util.List;

public class ThumbnailArrayAdapter extends ArrayAdapter<Thumbnail> {

    private final Context context;
    private final List<Thumbnail> thumbnails;
    /**
     * Id of the thumbnail whose row gets the default label. It is compared with equals, so a null
     * value never matches.
     */
    private final String defaultThumbnailId;

    static class ViewHolder {
        ImageView thumbnailView;
        TextView defaultLabelView;
        ProgressBar thumbnailLoaderView;
    }

    public ThumbnailArrayAdapter(Context context, List<Thumbnail> thumbnails, String defaultThumbnailId) {
        super(context, R.layout.rowlayout_thumbnail, thumbnails);
        this.context = context;
        this.thumbnails = thumbnails;
        this.defaultThumbnailId = defaultThumbnailId;
    }

    public View getView(final int position, View rowView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.rowlayout_thumbnail, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.thumbnailView = rowView.findViewById(R.id.thumbnailImage);
            viewHolder.defaultLabelView = rowView.findViewById(R.id.thumbnailDefaultLabel);
            viewHolder.thumbnailLoaderView = rowView.findViewById(R.id.thumbnailLoaderView);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // These are reset before loading because a recycled row may still show the last
        // thumbnail's label and a hidden indicator.
        viewHolder.defaultLabelView.setVisibility(View.INVISIBLE);
        viewHolder.thumbnailLoaderView.setVisibility(View.VISIBLE);

        Uri.Builder uriBuilder = new Uri.Builder();
        // Built like the statistics poster URL, but with a fixed default.jpg under a poster
        // segment and no cache parameter. The URL therefore depends only on the id and config
        // values.
        uriBuilder
                .appendPath("mobile")
                .appendPath("resources")
                .appendPath(thumbnails.get(position).getId())
                .appendPath("poster")
                .appendPath("default.jpg")
                .appendQueryParameter("width", String.valueOf(Config.getVideoDetailsThumbnailSize().x))
                .appendQueryParameter("height", String.valueOf(Config.getVideoDetailsThumbnailSize().y))
                .appendQueryParameter("crop", "true")
                .appendQueryParameter("v", Config.getApiVersion())
        ;

        String thumbnailUrl = Config.getProtocol() + Config.getHost() + uriBuilder.toString();

        // Ion runs the callback whether the load succeeds or fails, with e set on failure. The
        // indicator is hidden in both cases, and the default label still shows for the default id
        // when the error drawable appears instead.
        Ion.with(viewHolder.thumbnailView)
                .error(R.drawable.error_myvideo)
                .load(thumbnailUrl)
                .setCallback((e, result) -> {
                    if (thumbnails.get(position).getId().equals(defaultThumbnailId)) {
                        viewHolder.defaultLabelView.setVisibility(View.VISIBLE);
                    }
                    viewHolder.thumbnailLoaderView.setVisibility(View.INVISIBLE);
                });

        return rowView;
    }
}
