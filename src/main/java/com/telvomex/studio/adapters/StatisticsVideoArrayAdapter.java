/*
 * Renders statistics rows for videos: a thumbnail, the title, the channel title, the view count
 * and a line joining likes and comments. Row views are held in a ViewHolder. The poster URL is
 * built per row from config values and the video's path, and Ion loads the image into the
 * thumbnail view. Tapping a row vibrates and opens the video player with the video's path, channel
 * path and length.
 */
package com.telvomex.studio.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvomex.studio.Config;
import com.telvomex.studio.R;
import com.telvomex.studio.activity.VideoPlayerActivity;
import com.telvomex.studio.model.StatisticsVideo;
import com.koushikdutta.ion.Ion;

import java.util.List;

public class StatisticsVideoArrayAdapter extends ArrayAdapter<StatisticsVideo> {

    private final static String TAG = "StatisticsVidArrAdapter";

    private final Context context;
    private final List<StatisticsVideo> videos;
    /**
     * Fetched once in the constructor and reused for every tap.
     */
    private final Vibrator playVibrator;

    static class ViewHolder {
        ImageView thumbnailView;
        TextView titleView;
        TextView channelView;
        TextView viewsView;
        TextView likesAndCommentsView;
    }

    public StatisticsVideoArrayAdapter(Context context, List<StatisticsVideo> videos) {
        super(context, R.layout.rowlayout_statistics_video, videos);
        this.videos = videos;
        this.context = context;
        this.playVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public View getView(final int position, View rowView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.rowlayout_statistics_video, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.thumbnailView = rowView.findViewById(R.id.thumbnail);
            viewHolder.titleView = rowView.findViewById(R.id.title);
            viewHolder.channelView = rowView.findViewById(R.id.channel);
            viewHolder.viewsView = rowView.findViewById(R.id.views);
            viewHolder.likesAndCommentsView = rowView.findViewById(R.id.likes_and_comments);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        StatisticsVideo video = videos.get(position);

        // The counts are cast to int because getQuantityString takes an int quantity. The same
        // value picks the plural form and fills the format argument.
        int videoViews = (int) video.getViewCount();
        int videoLikes = (int) video.getLikeCount();
        int videoComments = (int) video.getCommentCount();

        viewHolder.titleView.setText(video.getTitle());
        viewHolder.channelView.setText(video.getChannelTitle());
        viewHolder.viewsView.setText(parent.getResources().getQuantityString(R.plurals.views, videoViews, videoViews));
        // The two plural strings are joined with a comma and a space, likes first and comments
        // second.
        String likesAndComments = parent.getResources().getQuantityString(R.plurals.likes, videoLikes, videoLikes) + ", " +
                parent.getResources().getQuantityString(R.plurals.comments, videoComments, videoComments);
        viewHolder.likesAndCommentsView.setText(likesAndComments);

        // Build the poster URL with parameters for caching purposes
        Uri.Builder uriBuilder = new Uri.Builder();
        // The builder has no scheme or authority, so toString yields only the path and query, in
        // the form /mobile/resources/<path>/poster.jpg?width=..&height=..&crop=true&cache=..&v=...
        // appendPath encodes each segment, so a slash inside the video path is escaped instead of
        // adding segments.
        uriBuilder
                .appendPath("mobile")
                .appendPath("resources")
                .appendPath(video.getPath())
                .appendPath("poster.jpg")
                .appendQueryParameter("width", String.valueOf(Config.getStatisticsVideoThumbnailSize().x))
                .appendQueryParameter("height", String.valueOf(Config.getStatisticsVideoThumbnailSize().y))
                .appendQueryParameter("crop", "true")
                .appendQueryParameter("cache", String.valueOf(video.getLastModified()))
                .appendQueryParameter("v", Config.getApiVersion())
        ;
        // The cache value is the video's lastModified, so an updated video gets a different URL,
        // while an unchanged video keeps the same URL across binds.
        String url = Config.getProtocol() + Config.getHost() + uriBuilder.toString();

        // Load poster image
        Ion.with(viewHolder.thumbnailView).load(url);

        // Click listener to play video player activity
        // The listener is set on each bind so it captures this row's video and not one from an
        // earlier bind of a recycled row.
        rowView.setOnClickListener(v -> {
            Intent playVideoIntent = new Intent(context, VideoPlayerActivity.class);

            playVideoIntent.putExtra("videoPath", video.getPath());
            playVideoIntent.putExtra("channelPath", video.getChannelPath());
            playVideoIntent.putExtra("videoLength", video.getLength());

            playVibrator.vibrate(Config.getVideoSelectVibrationDuration());
            context.startActivity(playVideoIntent);
        });

        return rowView;
    }
}
