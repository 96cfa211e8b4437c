/*
 * Shows a mixed list of finished videos and of items still processing, uploading, compressing or
 * caching, with one layout and one ViewHolder class per item type. Each position's view type is
 * the item's type index, so the list only hands a row back to getView for an item of the same
 * type. That keeps the holder and item casts in getView consistent. Progress rows never show less
 * than 1, and the cancel buttons mark the item CANCELLED and tell the UploadViewModel to notify
 * the matching observer. Finished-video rows load a cropped thumbnail through Ion.
 */
package com.telvomex.studio.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvomex.studio.Config;
import com.telvomex.studio.R;
import com.telvomex.studio.model.CachingVideo;
import com.telvomex.studio.model.CompressingVideo;
import com.telvomex.studio.model.ManagedVideo;
import com.telvomex.studio.model.ManagedVideoListItem;
import com.telvomex.studio.model.ProcessingVideo;
import com.telvomex.studio.model.UploadingVideo;
import com.telvomex.studio.util.DateHelper;
import com.telvomex.studio.util.Storage;
import com.telvomex.studio.viewmodel.UploadViewModel;
import com.koushikdutta.ion.Ion;

import java.text.DateFormat;
import java.util.List;

public class ManagedVideoArrayAdapter extends ArrayAdapter<ManagedVideoListItem> {
    private Context context;
    private List<ManagedVideoListItem> videos;
    /**
     * Receives the observer notifications sent after a cancel tap.
     */
    private UploadViewModel viewModel;


    public ManagedVideoArrayAdapter(Context context,
                                    List<ManagedVideoListItem> videos,
                                    UploadViewModel viewModel) {

        // The resource id is 0 because getView inflates a layout per item type and never uses
        // ArrayAdapter's default row.
        super(context, 0, videos);
        this.videos = videos;
        this.context = context;
        this.viewModel = viewModel;
    }


    /**
     * One view type per Type enum value, so getItemViewType must return a value from 0 up to this
     * count minus one.
     */
    @Override
    public int getViewTypeCount() {
        return ManagedVideoListItem.Type.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type index is used as the recycling key and is converted back to a Type in
        // getView.
        return videos.get(position).getTypeIndex();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // fromOrdinal turns the view type index back into the enum the branches below test.
        ManagedVideoListItem.Type type = ManagedVideoListItem.Type.fromOrdinal(getItemViewType(position));

        if (type == ManagedVideoListItem.Type.VIDEO) {
            View view;
            VideoViewHolder holder;

            // In each branch a recycled convertView comes from a row of the same view type, so its
            // tag holds this branch's holder class.
            if (convertView == null) { // no view exists, inflate
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.managed_resource, parent, false);

                holder = new VideoViewHolder();
                holder.titleView = view.findViewById(R.id.title);
                holder.lengthView = view.findViewById(R.id.length);
                holder.createdView = view.findViewById(R.id.created);
                holder.thumbnailView = view.findViewById(R.id.videoThumbnail);

                view.setTag(holder);

            } else {  // reuse view
                view = convertView;
                holder = (VideoViewHolder) view.getTag();
            }

            // The cast holds because a VIDEO type item is expected to be a ManagedVideo.
            ManagedVideo video = (ManagedVideo) videos.get(position);
            holder.titleView.setText(video.getTitle());
            // The stored length is divided by 1000 before formatting as seconds, so 90000 becomes
            // 90.
            holder.lengthView.setText(DateHelper.secondsToConventionalLength(video.getLength()/1000)); // show conventional length
            holder.createdView.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(video.getCreated()));

            // Request thumbnail
            Uri.Builder thumbUrlBuilder = new Uri.Builder();

            // Thumbnails are addressed by resource id and cropped to the configured managed-video
            // thumbnail size.
            thumbUrlBuilder.appendPath("mobile")
                    .appendPath("resources")
                    .appendPath(video.getId())
                    .appendPath("poster.jpg")
                    .appendQueryParameter("width", String.valueOf(Config.getManagedVideoThumbnailSize().x)) // resize to thumbnail width
                    .appendQueryParameter("height", String.valueOf(Config.getManagedVideoThumbnailSize().y))
                    .appendQueryParameter("crop", "true") // perform crop scale
                    .appendQueryParameter("cache", String.valueOf(video.getLastModified()))
                    .appendQueryParameter("v", Config.getApiVersion());

            String url = Config.getProtocol() + Config.getHost() + thumbUrlBuilder.toString();

            // Unlike the feed preview, no error drawable or callback is set here.
            Ion.with(holder.thumbnailView).load(url);

            return view;


        } else if (type == ManagedVideoListItem.Type.PROCESSING) {
            View view;
            ProcessingViewHolder holder;

            if (convertView == null) { // no view exists, inflate
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.managed_processing, parent, false);

                holder = new ProcessingViewHolder();
                holder.titleView = view.findViewById(R.id.title);
                holder.progressView = view.findViewById(R.id.progress);

                view.setTag(holder);

            } else {  // reuse view
                view = convertView;
                holder = (ProcessingViewHolder) view.getTag();
            }

            ProcessingVideo video = (ProcessingVideo) videos.get(position);
            holder.titleView.setText(video.getTitle());

            // A progress of 0 is shown as 1.
            int progress = Math.max(1, video.getProgress());
            holder.progressView.setProgress(progress);

            return view;

        } else if (type == ManagedVideoListItem.Type.UPLOAD) {
            View view;
            UploadingViewHolder holder;

            if (convertView == null) { // no view exists, inflate
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.managed_uploading, parent, false);

                holder = new UploadingViewHolder();
                holder.titleView = view.findViewById(R.id.title);
                holder.progressView = view.findViewById(R.id.progress);
                holder.cancelUpload = view.findViewById(R.id.cancel_upload);

                view.setTag(holder);

            } else {  // reuse view
                view = convertView;
                holder = (UploadingViewHolder) view.getTag();
            }

            UploadingVideo video = (UploadingVideo) videos.get(position);
            holder.titleView.setText(video.getTitle());

            int progress = Math.max(1, video.getProgress());
            holder.progressView.setProgress(progress);

            // Each bind replaces the listener, so a reused row cancels the item it currently
            // shows.
            holder.cancelUpload.setOnClickListener(v -> {
                // The state is set before the notification, so observers see the item as
                // cancelled.
                video.setState(UploadingVideo.State.CANCELLED);
                viewModel.notifyUploadObserver();
            });
            return view;
        } else if (type == ManagedVideoListItem.Type.COMPRESSING) {
            View view;
            CompressingViewHolder holder;

            if (convertView == null) { // no view exists, inflate
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.managed_compressing, parent, false);

                holder = new CompressingViewHolder();
                holder.titleView = view.findViewById(R.id.title);
                holder.progressView = view.findViewById(R.id.progress);
                holder.cancelCompress = view.findViewById(R.id.cancel_compress);

                view.setTag(holder);

            } else {  // reuse view
                view = convertView;
                holder = (CompressingViewHolder) view.getTag();
            }

            CompressingVideo video = (CompressingVideo) videos.get(position);
            holder.titleView.setText(video.getTitle());

            int progress = Math.max(1, video.getProgress());
            holder.progressView.setProgress(progress);

            holder.cancelCompress.setOnClickListener(v -> {
                video.setState(CompressingVideo.State.CANCELLED);
                viewModel.notifyCompressingObserver();

                // Unlike the other cancel buttons, this one also deletes the cached file at the
                // video's path after notifying.
                Storage.deleteCachedVideoIfExists(context, video.getFilepath());
            });
            return view;
        } else if (type == ManagedVideoListItem.Type.CACHING) {
            View view;
            CachingViewHolder holder;

            if (convertView == null) { // no view exists, inflate
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.managed_caching, parent, false);

                holder = new CachingViewHolder();
                holder.titleView = view.findViewById(R.id.title);
                holder.progressView = view.findViewById(R.id.progress);
                holder.cancelCache = view.findViewById(R.id.cancel_cache);
                view.setTag(holder);

            } else {  // reuse view
                view = convertView;
                holder = (CachingViewHolder) view.getTag();
            }

            CachingVideo video = (CachingVideo) videos.get(position);
            holder.titleView.setText(video.getTitle());

            int progress = Math.max(1, video.getProgress());
            holder.progressView.setProgress(progress);

            // Marks the caching item cancelled, then notifies the caching observer.
            holder.cancelCache.setOnClickListener(v -> {
                video.setState(CachingVideo.State.CANCELLED);
                viewModel.notifyCachingObserver();
            });

            return view;
        } else {
            // Reached for any type without a branch above.
            throw new IllegalArgumentException("Unsupported ManagedVideoListItem type: " + type);
        }
    }

    /**
     * Holders cache each row's child views in the view tag so rebinding skips findViewById.
     */
    static class VideoViewHolder {
        TextView titleView;
        TextView lengthView;
        TextView createdView;
        ImageView thumbnailView;
    }

    static class ProcessingViewHolder {
        TextView titleView;
        ProgressBar progressView;
    }

    static class UploadingViewHolder {
        TextView titleView;
        ProgressBar progressView;
        Button cancelUpload;
    }

    static class CompressingViewHolder {
        TextView titleView;
        ProgressBar progressView;
        Button cancelCompress;
    }

    static class CachingViewHolder {
        TextView titleView;
        ProgressBar progressView;
        Button cancelCache;
    }
}
