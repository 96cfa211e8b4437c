package com.telvomex.studio.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvomex.studio.R;
import com.telvomex.studio.model.Comment;

import java.text.DateFormat;
import java.util.List;

/**
 * Expandable list adapter showing top-level comments as groups and their replies as children.
 * Groups and children are bound by one shared row method.
 */
public class CommentArrayAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<Comment> comments;

    private OnReplyClickListener onReplyClickListener;

    public CommentArrayAdapter(Context context, List<Comment> comments) {
        this.comments = comments;
        this.context = context;
    }

    /**
     * Replaces the backing data and notifies registered observers
     * @param data Replacement backing data
     */
    public void setData(List<Comment> data) {
        // The list passed to the constructor is emptied and refilled in place, so whoever created
        // the adapter sees the new contents in that same list object.
        comments.clear();
        comments.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Retrieves the length of the backing comments data
     *
     * @return The length of the comments data
     */
    @Override
    public int getGroupCount() {
        return comments.size();
    }

    /**
     * Retrieves the length of the group's child data
     *
     * @param groupPosition The group with which to determine the child data length
     * @return The length of the group's child data
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // Positions outside the list give 0 children rather than throwing.
        if (groupPosition >= 0 && groupPosition < comments.size()) {
            return comments.get(groupPosition).getReplies().size();
        }
        return 0;
    }

    /**
     * Gets the data item for the specified group position
     *
     * @param groupPosition The position of the target group
     * @return The data item for the specified group position
     */
    @Override
    public Object getGroup(int groupPosition) {
        if (groupPosition >= 0 && groupPosition < comments.size()) {
            return comments.get(groupPosition);
        }
        return null;
    }

    /**
     * Gets the data item for the child at the specified child position of the specified group position
     *
     * @param groupPosition The position of the target group
     * @param childPosition The position of the target child of the group
     * @return The data item for the specified child
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition >= 0 && groupPosition < comments.size()) {
            List<Comment> childComments = comments.get(groupPosition).getReplies();
            if (childPosition >= 0 && childPosition < childComments.size()) { // subscript validity check
                return childComments.get(childPosition);
            }
        }
        return null;
    }

    /**
     * Gets the id for the target group position, based on the relative path hashcode
     * @param groupPosition The position of the target group
     * @return The id for the target group position
     */
    @Override
    public long getGroupId(int groupPosition) {
        // Out-of-range positions get id 0. Ids are hash codes of the relative path, so two
        // comments can share an id; hasStableIds returns false, so ids are not relied on to be
        // unique.
        Comment comment = (Comment) getGroup(groupPosition);
        if (comment != null) {
            return comment.getRelativePath().hashCode();
        }
        return 0;
    }

    /**
     * Gets the id for the target child of the group position, based on the relative path hashcode
     * @param groupPosition The position of the target group
     * @param childPosition The position of the target child of the group
     * @return The id for the target child of the group position
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Comment comment = (Comment) getChild(groupPosition, childPosition);
        if (comment != null) {
            return comment.getRelativePath().hashCode();
        }
        return 0;
    }

    /**
     * Generates the view for the target group position
     *
     * @param groupPosition The position of the target group for which the view will be generated
     * @param isExpanded True if the group is expanded, false otherwise
     * @param convertView The old view to reuse, if possible
     * @param parent The parent view for the generated view
     * @return The generated comment list item view
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Comment comment = (Comment) getGroup(groupPosition);
        if(comment != null) {
            return getView(groupPosition, comment, convertView, parent, false, isExpanded);
        }
        return null;
    }

    /**
     * Generates the view for the target child of the group position
     *
     * @param groupPosition The position of the target group
     * @param childPosition The position of the target child of the group
     * @param isLastChild True if the child is the last child, false otherwise
     * @param convertView The old view to reuse, if possible
     * @param parent The parent view for the generated view
     * @return The generated child comment list item view
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Comment comment = (Comment) getChild(groupPosition, childPosition);
        if (comment != null) {
            View view = getView(groupPosition, comment, convertView, parent, true, false);
            // setPadding replaces all four paddings on every bind. Replies are indented on the
            // left and their top, right and bottom padding are reset to 0.
            view.setPadding(context.getResources().getDimensionPixelSize(R.dimen.listview_comment_reply_left_padding), 0, 0, 0);
            return view;
        }
        return null;
    }

    /**
     * Generates the view for the target comment, group position, layout, expanded state
     * <p>If there is no view already, then, inflate, otherwise, repurpose.</p>
     *
     * @param groupPosition The group position of the target comment
     * @param comment The data item for the target comment
     * @param convertView The old view to reuse if possible
     * @param parent The parent to attached the view to
     * @param useReplyLayout Boolean indicating whether to show the reply layout
     * @param isExpandableGroupExpanded Boolean indicating whether the expandable group is expanded
     * @return The generated comment view
     */
    private View getView(final int groupPosition, Comment comment, View convertView, ViewGroup parent, final boolean useReplyLayout, boolean isExpandableGroupExpanded) {
        View view;
        ViewHolder holder;

        // Reply styling is applied only when a row is inflated. A recycled row keeps the styling
        // it was first given, so group and child rows must not be recycled into each other.
        if (convertView == null) { // no view exists, inflate
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.rowlayout_comment, parent, false);

            holder = new ViewHolder();
            holder.messageView = view.findViewById(R.id.comment);
            holder.authorView = view.findViewById(R.id.author);
            holder.agoView = view.findViewById(R.id.ago);
            holder.replyButtonView = view.findViewById(R.id.reply);
            holder.expandIconView = view.findViewById(R.id.expandIcon);
            holder.toggleExpandButtonView = view.findViewById(R.id.toggleExpandButton);

            if (useReplyLayout) { // switch to reply layout styles
                Resources res = context.getResources();
                // Dimensions are resolved to pixels and set with COMPLEX_UNIT_PX, so they are not
                // scaled again.
                float comment_reply_primary_text_size = res.getDimensionPixelSize(R.dimen.listitem_reply_primary_text_size);
                float comment_reply_secondary_text_size = res.getDimensionPixelSize(R.dimen.listitem_reply_secondary_text_size);
                int comment_reply_text_top_padding = res.getDimensionPixelSize(R.dimen.listitem_reply_text_top_padding);
                holder.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, comment_reply_primary_text_size);
                holder.messageView.setPadding(0, comment_reply_text_top_padding, 0, 0);
                holder.authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, comment_reply_secondary_text_size);
                holder.agoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, comment_reply_secondary_text_size);
                holder.agoView.setPadding(0, 0, 0, comment_reply_text_top_padding);
                // Replies get no reply button and no expand toggle. Only group rows get click
                // listeners below.
                holder.replyButtonView.setVisibility(View.GONE);
                holder.toggleExpandButtonView.setVisibility(View.GONE);
            }

            view.setTag(holder);
        } else { // reuse view
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        holder.messageView.setText(comment.getMessage());
        holder.authorView.setText(comment.getUsername());
        // Short date and short time in the default locale.
        holder.agoView.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(comment.getTime()));

        // Listeners are set again on every bind, so a recycled group row acts on its current
        // groupPosition and not on the position it was inflated for.
        if (!useReplyLayout) {
            holder.toggleExpandButtonView.setOnClickListener(v -> {
                ExpandableListView listView = ((ExpandableListView) parent);
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroup(groupPosition);
                    // After collapsing, the list scrolls back to the group header at its flat
                    // position.
                    listView.smoothScrollToPosition(getPositionFromGroup(listView, groupPosition));
                } else {
                    listView.expandGroup(groupPosition);
                    int position = getPositionFromGroup(listView, groupPosition);
                    // Scrolls toward the last reply while keeping the header in view. For example,
                    // a header at flat position 5 with 3 replies gives target 8 and bound 5.
                    listView.smoothScrollToPosition(position + getChildrenCount(groupPosition), position);
                }
            });
            // onReplyClickListener must be set before a group row is tapped; it is called without
            // a null check.
            holder.replyButtonView.setOnClickListener(v -> onReplyClickListener.onClick(groupPosition));
        }

        // Handle default expand icon state
        int iconVisibility = getChildrenCount(groupPosition) > 0 && !useReplyLayout ? View.VISIBLE : View.INVISIBLE;
        int resId = isExpandableGroupExpanded ? R.drawable.ic_arrow_drop_up_white : R.drawable.ic_arrow_drop_down_white;
        holder.expandIconView.setVisibility(iconVisibility);
        holder.expandIconView.setImageResource(resId);

        return view;
    }

    /**
     * Retrieves the "scrolled" position of the expandable list item given an actual position with
     * the assumption that a reply is the proceeding contiguous number of list positions after the
     * parent
     * @param listView The expandable list view to traverse to determine "scrolled" position
     * @param groupPosition The target search position
     * @return Scrolled position if replies exist, original position if no replies exist
     */
    public int getPositionFromGroup(ExpandableListView listView, int groupPosition) {
        // Flat position of a group header: the group index plus the reply counts of every earlier
        // expanded group. For example, with group 0 expanded with 3 replies and group 1 collapsed,
        // group 2 is at 2 + 3 = 5.
        int position = groupPosition;
        for(int i=0; i< groupPosition; i++) {
            if(listView.isGroupExpanded(i)) {
                position += getChildrenCount(i);
            }
        }
        return position;
    }

    /**
     * Sets the click listener to be invoked when the reply button is clicked
     * @param onReplyClickListener The listener receiving the click
     */
    public void setOnReplyClickListener(OnReplyClickListener onReplyClickListener) {
        this.onReplyClickListener = onReplyClickListener;
    }

    /**
     * Indicates whether the ids are backed by stable items
     * @return Always false
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Whether the child at the specified position is selectable
     *
     * @param groupPosition The position of the group that contains the child
     * @param childPosition The position of the child within the group
     * @return Always false as children should NOT be selectable
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable; the toggle and reply buttons handle taps instead.
        return false;
    }

    /**
     * Indicates whether all the items in this adapter are enabled
     * @return Always false as children should NOT be selectable
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Class for holding comment views
     */
    private static class ViewHolder {
        TextView messageView;
        TextView authorView;
        TextView agoView;
        ImageButton replyButtonView;
        ImageView expandIconView;
        ImageView toggleExpandButtonView;
    }

    /**
     * Interface definition for a callback to be invoked when the reply button is clicked
     */
    public interface OnReplyClickListener {
        /**
         * Called when a reply button has been tapped
         *
         * @param position The group position of the clicked list item
         */
        void onClick(int position);
    }
}
