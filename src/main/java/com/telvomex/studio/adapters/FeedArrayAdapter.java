/*
 * Builds each row of a video feed list from FeedVideo items: text fields, like and comment
 * controls, and a preview image fetched over the network. getView inflates the row layout only
 * when no recycled view is given, and keeps the row's child views in a ViewHolder stored as the
 * view's tag. It then rebinds every field on each call, so values left over from a reused row are
 * overwritten. Clicks on play, like and comment go to three optional listeners set through
 * setters. The play controls and the duration or live label stay hidden until the preview image
 * request finishes.
 */
package com.telvomex.studio.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvomex.studio.Config;
import com.telvomex.studio.R;
import com.telvomex.studio.model.FeedVideo;
import com.telvomex.studio.util.DateHelper;
import com.telvomex.studio.util.ViewHelper;
import com.koushikdutta.ion.Ion;

import java.text.DateFormat;
import java.util.List;

public class FeedArrayAdapter extends ArrayAdapter<FeedVideo> {
    /**
     * Used for the layout inflater service and passed to the superclass.
     */
    private final Context context;
    /**
     * The same list handed to ArrayAdapter, so getView indexes the list the adapter counts.
     */
    private final List<FeedVideo> videos;
    /**
     * Fetched once from the vibrator system service and used on every play click.
     */
    private final Vibrator playVibrator;
    /**
     * Each of the three listeners may stay null; the click lambdas read the field when the click
     * happens, so a listener set after rows are bound still receives clicks.
     */
    private OnClickListener onPlayerClickListener;
    private OnClickListener onLikeClickListener;
    private OnClickListener onCommentClickListener;

    public FeedArrayAdapter(Context context, List<FeedVideo> videos) {
        super(context, R.layout.rowlayout_feedvideo, videos);
        this.context = context;
        this.videos = videos;
        this.playVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Generates the view for the target video position
     * <p>If there is no view already, then, inflate, otherwise, repurpose.</p>
     *
     * @param position The position of the target video
     * @param convertView The old view to reuse if possible
     * @param parent The parent to attached the view to
     *
     * @return The generated video view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // On a new row the layout is inflated with attachToRoot false, because the list attaches
        // it; the found child views are cached so later rebinds skip findViewById.
        if (convertView == null) { // no view exists, inflate
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.rowlayout_feedvideo, parent, false);

            holder = new ViewHolder();
            holder.titleView = view.findViewById(R.id.title);
            holder.descriptionView = view.findViewById(R.id.description);
            holder.lengthView = view.findViewById(R.id.length);
            holder.liveView = view.findViewById(R.id.live);

            holder.likeButtonView = view.findViewById(R.id.likeButton);
            holder.likesView = view.findViewById(R.id.likes);

            holder.viewsView = view.findViewById(R.id.views);
            holder.ownerView = view.findViewById(R.id.owner);
            holder.channelTitleView = view.findViewById(R.id.channelTitle);

            holder.commentsView = view.findViewById(R.id.comments);
            holder.commentButtonView = view.findViewById(R.id.commentButton);

            holder.agoView = view.findViewById(R.id.ago);

            holder.videoPreviewView = view.findViewById(R.id.videoPreviewImage);
            holder.playImageButtonView = view.findViewById(R.id.videoPlayButton);
            holder.playImageButtonVisualView = view.findViewById(R.id.videoPlayButtonVisual);
            holder.videoLoaderView = view.findViewById(R.id.videoLoaderView);
            holder.videoPlayWrapLayout = view.findViewById(R.id.videoPlayWrap);

            view.setTag(holder);
        } else {
            // A recycled row already carries its ViewHolder as its tag from the inflate branch.
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        final FeedVideo video = videos.get(position);
        holder.titleView.setText(video.getTitle());
        holder.descriptionView.setText(ViewHelper.parseDescription(video.getDescription()));
        // LinkMovementMethod makes links in the parsed description respond to taps.
        holder.descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        // The description is hidden when empty, and made visible again otherwise, because a reused
        // row may have been hidden earlier.
        if(TextUtils.isEmpty(video.getDescription())) {
            holder.descriptionView.setVisibility(View.GONE);
        } else {
            holder.descriptionView.setVisibility(View.VISIBLE);
        }
        // The stored length is divided by 1000 before formatting as seconds, so 125000 becomes 125
        // seconds.
        holder.lengthView.setText(DateHelper.secondsToConventionalLength(video.getLength() / 1000));
        // Both labels are reset to hidden on every bind; the image callback later reveals only one
        // of them.
        holder.lengthView.setVisibility(View.INVISIBLE); // hidden until the preview image has loaded
        holder.liveView.setVisibility(View.INVISIBLE); // hidden until the preview image has loaded

        // When likes are not allowed, the button and count are hidden but keep any listener left
        // from a previous binding.
        if(video.isLikeAllowed()) {
            holder.likesView.setText(Long.toString(video.getLikeCount()));
            holder.likesView.setVisibility(View.VISIBLE);

            if (video.isUserLike()) {
                holder.likeButtonView.setImageResource(R.drawable.ic_like_filled);
            } else {
                holder.likeButtonView.setImageResource(R.drawable.ic_like_unfilled);
            }

            holder.likeButtonView.setVisibility(View.VISIBLE);
            // The lambda captures this row's video, so a tap reports the item bound last, not the
            // one the row showed when it was created.
            holder.likeButtonView.setOnClickListener(v -> {
                if(onLikeClickListener != null) {
                    onLikeClickListener.onClick(video);
                }
            });
        } else {
            holder.likeButtonView.setVisibility(View.GONE);
            holder.likesView.setVisibility(View.GONE);
        }

        holder.viewsView.setText(String.valueOf(video.getViewCount()));

        // Empty or null owner and channel title are both shown as an empty string.
        String owner = video.getOwner();
        if(TextUtils.isEmpty(owner)) {
            holder.ownerView.setText("");
        } else {
            holder.ownerView.setText(owner);
        }

        String channelTitle = video.getChannelTitle();
        if(TextUtils.isEmpty(channelTitle)) {
            holder.channelTitleView.setText("");
        } else {
            holder.channelTitleView.setText(channelTitle);
        }

        if(video.isCommentsAllowed()) {
            holder.commentsView.setVisibility(View.VISIBLE);
            holder.commentsView.setText(Long.toString(video.getCommentCount()));

            holder.commentButtonView.setVisibility(View.VISIBLE);
            holder.commentButtonView.setTag(position);
            // One listener instance serves both the comment icon and the count text, so tapping
            // either reports the same video.
            View.OnClickListener commentButtonListener = v -> {
                if(onCommentClickListener != null) {
                    onCommentClickListener.onClick(video);
                }
            };
            holder.commentButtonView.setOnClickListener(commentButtonListener);
            holder.commentsView.setOnClickListener(commentButtonListener);
        } else {
            holder.commentsView.setVisibility(View.GONE);
            holder.commentButtonView.setVisibility(View.GONE);
        }

        holder.agoView.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(video.getPublished()));

        // The device vibrates on every play tap, even when no player listener is set.
        holder.playImageButtonView.setOnClickListener(v -> {
            playVibrator.vibrate(Config.getVideoSelectVibrationDuration());
            if(onPlayerClickListener != null) {
                onPlayerClickListener.onClick(video);
            }
        });

        // The play controls are hidden and the loader is shown until the preview request finishes.
        holder.playImageButtonView.setVisibility(View.INVISIBLE);
        holder.playImageButtonVisualView.setVisibility(View.INVISIBLE);
        holder.videoLoaderView.setVisibility(View.VISIBLE);

        // The builder encodes each path segment and query value; the result is a relative path
        // with a query string, which is appended to protocol and host.
        Uri.Builder previewUrlBuilder = new Uri.Builder();
        previewUrlBuilder.appendPath("mobile")
                .appendPath("channel")
                .appendPath(video.getChannelPath())
                .appendPath(video.getVideoPath())
                .appendPath("poster.jpg")
                .appendQueryParameter("width", String.valueOf(Config.getFeedVideoThumbnailSize().x))
                .appendQueryParameter("height", String.valueOf(Config.getFeedVideoThumbnailSize().y))
                .appendQueryParameter("crop", "true") // perform crop scale
                .appendQueryParameter("cache", String.valueOf(video.getLastModified()))
                .appendQueryParameter("v", Config.getApiVersion());

        // With the last modified value in the cache parameter, a changed video gives a new URL, so
        // an older cached preview is not reused.
        String url = Config.getProtocol() + Config.getHost() + previewUrlBuilder.toString();

        // Ion shows the error drawable in the image view if the load fails.
        Ion.with(holder.videoPreviewView)
                .error(R.drawable.background_error)
                .load(url)
                .setCallback((e, result) -> {
                    // The callback runs whether the load succeeded or failed, so the controls
                    // always reappear once the request ends.
                    holder.playImageButtonView.setVisibility(View.VISIBLE);
                    holder.playImageButtonVisualView.setVisibility(View.VISIBLE);
                    holder.videoLoaderView.setVisibility(View.INVISIBLE);

                    // Make visible label
                    if(video.getType() == FeedVideo.Type.STREAM) {
                        holder.liveView.setVisibility(View.VISIBLE);
                    } else {
                        holder.lengthView.setVisibility(View.VISIBLE);
                    }
                });

        return view;
    }

    /**
     * Sets the click listener to be invoked when a video item is clicked
     * @param onPlayerClickListener The listener receiving the click
     */
    public void setOnPlayerClickListener(OnClickListener onPlayerClickListener) {
        this.onPlayerClickListener = onPlayerClickListener;
    }

    /**
     * Sets the click listener to be invoked when a video like button is clicked
     * @param onLikeClickListener The listener receiving the click
     */
    public void setOnLikeClickListener(OnClickListener onLikeClickListener) {
        this.onLikeClickListener = onLikeClickListener;
    }

    /**
     * Sets the click listener to be invoked when a video comment button is clicked
     * @param onCommentClickListener The listener receiving the click
     */
    public void setOnCommentClickListener(OnClickListener onCommentClickListener) {
        this.onCommentClickListener = onCommentClickListener;
    }

    /**
     * Class for holding video views
     */
    static class ViewHolder {
        TextView titleView;
        TextView descriptionView;
        TextView lengthView;
        TextView liveView;

        ImageView likeButtonView;
        TextView likesView;

        TextView viewsView;
        TextView ownerView;
        TextView channelTitleView;

        TextView commentsView;
        ImageView commentButtonView;

        TextView agoView;

        ImageView videoPreviewView;
        ImageButton playImageButtonView;
        ImageButton playImageButtonVisualView;
        ProgressBar videoLoaderView;
        RelativeLayout videoPlayWrapLayout;
    }

    /**
     * Callback for play, like and comment taps, each given the FeedVideo of the tapped row.
     */
    public interface OnClickListener {
        void onClick(FeedVideo video);
    }
}
