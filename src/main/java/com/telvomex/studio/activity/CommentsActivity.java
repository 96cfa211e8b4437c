/*
 * Shows a video's comments as an expandable list, with top-level comments as groups and their
 * replies as children, and lets the user post a comment or a reply. State is split over two view
 * models. CommentsViewModel holds the fetched list and the fetch task's state. NewCommentViewModel
 * holds the draft text and the comment being replied to. A fetch, started on create or by
 * pull-to-refresh, is applied in onFetchCommentsTaskStateUpdated. A posted comment arrives through
 * the new-comment observer and is merged into the held list in place rather than refetched. A
 * posted comment also sets the new total count as the activity result.
 */
package com.telvomex.studio.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvomex.studio.R;
import com.telvomex.studio.adapters.CommentArrayAdapter;
import com.telvomex.studio.enumerator.BasicState;
import com.telvomex.studio.model.Comment;
import com.telvomex.studio.task.FetchCommentsTask;
import com.telvomex.studio.task.SendCommentReplyTask;
import com.telvomex.studio.task.SendCommentTask;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.viewmodel.CommentsViewModel;
import com.telvomex.studio.viewmodel.NewCommentViewModel;

import java.util.ArrayList;
import java.util.List;

public class CommentsActivity extends SecureActivity {

    private CommentArrayAdapter commentAdapter;
    private ExpandableListView commentsListView;
    private SwipeRefreshLayout refreshView;
    private CommentsViewModel viewModel;
    private NewCommentViewModel newCommentViewModel;
    /**
     * Set after the first data set is shown, so the expand-all loop in onCommentsUpdated runs only
     * once.
     */
    private boolean isInitialExpanded = false;
    private EditText newCommentTextArea;
    private TextView replyingToView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        commentAdapter = new CommentArrayAdapter(this, new ArrayList<>());
        viewModel = ViewModelProviders.of(this).get(CommentsViewModel.class);
        viewModel.getFetchCommentsTaskState().observe(this, this::onFetchCommentsTaskStateUpdated);
        newCommentViewModel = ViewModelProviders.of(this).get(NewCommentViewModel.class);
        // Null values are skipped here, so resetting the new-comment value does not reach
        // onNewComment.
        newCommentViewModel.getNewComment().observe(this, comment -> {
            if (comment != null) {
                onNewComment(comment);
            }
        });
        newCommentViewModel.getParentComment().observe(this, this::onParentCommentChanged);

        Intent intent = getIntent();
        // Both view models get the same channel and video paths from the launch extras; only the
        // new-comment one needs the title.
        viewModel.setChannelPath(intent.getStringExtra("channelPath"));
        viewModel.setVideoPath(intent.getStringExtra("videoPath"));
        newCommentViewModel.setChannelPath(intent.getStringExtra("channelPath"));
        newCommentViewModel.setVideoPath(intent.getStringExtra("videoPath"));
        newCommentViewModel.setVideoTitle(intent.getStringExtra("videoTitle"));

        // The result reaches the views through the observer registered above, and LiveData only
        // dispatches to it once the activity is started, so the views looked up below exist by
        // then.
        TaskHelper.performTask(this, new FetchCommentsTask(viewModel));

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.app_comments);

        commentsListView = findViewById(R.id.commentsList);
        // Auto-scrolling is off because onCommentsUpdated scrolls to the last group itself with
        // setSelection.
        commentsListView.setTranscriptMode(ExpandableListView.TRANSCRIPT_MODE_DISABLED);
        commentsListView.setAdapter(commentAdapter);
        replyingToView = findViewById(R.id.replyingTo);
        replyingToView.setVisibility(View.GONE);
        newCommentTextArea = findViewById(R.id.newCommentText);
        ImageButton sendButton = findViewById(R.id.sendComment);
        // Text is trimmed, so a whitespace-only entry sends nothing. A set parent comment makes it
        // a reply, otherwise it is a top-level comment. The field is cleared at once, but the
        // parent stays set until onNewComment resets it.
        sendButton.setOnClickListener(v -> {
            String text = newCommentTextArea.getText().toString().trim();
            if (text.isEmpty()) {
                return;
            }
            newCommentViewModel.setNewCommentText(text);
            if (newCommentViewModel.getParentComment().getValue() == null) {
                TaskHelper.performTask(this, new SendCommentTask(newCommentViewModel));
            } else {
                TaskHelper.performTask(this, new SendCommentReplyTask(newCommentViewModel));
            }
            newCommentTextArea.setText("");
            newCommentTextArea.clearFocus();
            replyingToView.setVisibility(View.GONE);
        });
        // The position indexes the view model's comment list. Tapping the comment already being
        // replied to turns reply mode off. The match is by object reference, so a comment from a
        // refetched list never equals an older parent.
        commentAdapter.setOnReplyClickListener(position -> {
            List<Comment> comments = viewModel.getComments().getValue();
            Comment currentReplyComment = newCommentViewModel.getParentComment().getValue();
            if (comments.get(position) != currentReplyComment) {
                newCommentViewModel.setParentComment(comments.get(position));
            } else {
                newCommentViewModel.setParentComment(null);
            }
        });
        refreshView = findViewById(R.id.swipeRefresh);
        refreshView.setOnRefreshListener(() -> TaskHelper.performTask(this, new FetchCommentsTask(viewModel)));
        refreshView.setColorSchemeResources(R.color.dbRefreshSpinner);
    }

    /**
     * Null hides the "Replying to" label and the keyboard. A comment shows its username in the
     * label, focuses the input and opens the keyboard.
     */
    private void onParentCommentChanged(Comment parentComment) {
        if (parentComment == null) {
            replyingToView.setVisibility(View.GONE);
            newCommentTextArea.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(newCommentTextArea.getWindowToken(), 0);
        } else {
            replyingToView.setVisibility(View.VISIBLE);
            String replyingToText = "Replying to " + parentComment.getUsername();
            replyingToView.setText(replyingToText);
            newCommentTextArea.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(newCommentTextArea, 0);
        }
    }

    /**
     * NOT_STARTED is ignored. Only DONE applies the fetched list, but every other state still
     * hides the spinners.
     */
    private void onFetchCommentsTaskStateUpdated(BasicState newState) {
        if (newState == BasicState.NOT_STARTED) {
            return;
        }
        if (newState == BasicState.DONE) {
            onCommentsUpdated(viewModel.getComments().getValue());
        }
        dismissLoadingSpinners();
    }

    /**
     * The adapter gets the new list, then the list scrolls so the last top-level comment is shown,
     * for example group index 4 for five comments.
     */
    private void onCommentsUpdated(List<Comment> newComments) {
        commentAdapter.setData(newComments);
        if (!isInitialExpanded) {
            for (int i = 0; i < commentAdapter.getGroupCount(); i++) {
                commentsListView.expandGroup(i);
            }
            isInitialExpanded = true;
        }
        // getPositionFromGroup turns a group index into a list position, which depends on which
        // groups before it are expanded.
        int lastItemPosition = commentAdapter.getPositionFromGroup(commentsListView, newComments.size() - 1);
        commentsListView.setSelection(lastItemPosition);
    }

    /**
     * The held list is changed in place. An empty reply path means a top-level comment, appended
     * last. Otherwise the comment joins its parent's replies. setComments then republishes the
     * same list.
     */
    private void onNewComment(Comment newComment) {
        List<Comment> comments = viewModel.getComments().getValue();
        if (newComment.getReplyToPath().isEmpty()) {
            comments.add(newComment);
        } else {
            insertCommentToParentReplies(newComment, comments);
        }
        viewModel.setComments(comments);
        onCommentsUpdated(comments);
        notifyCommentCountChanged();
        Comment parentComment = newCommentViewModel.getParentComment().getValue();
        // The parent's group is found by reference and expanded so the new reply is visible.
        if (parentComment != null) {
            for (int i = 0; i < comments.size(); i++) {
                if (comments.get(i) == parentComment) {
                    commentsListView.expandGroup(i);
                }
            }
        }
        newCommentViewModel.setNewCommentText("");
        // Clearing the parent fires onParentCommentChanged, which hides the label and the
        // keyboard.
        newCommentViewModel.setParentComment(null);
    }

    /**
     * Only the first top-level comment whose relative path equals the reply path gets the reply.
     * With no match the reply is added nowhere.
     */
    private void insertCommentToParentReplies(Comment newComment, List<Comment> comments) {
        String parentPath = newComment.getReplyToPath();
        for (Comment comment : comments) {
            if (comment.getRelativePath().equals(parentPath)) {
                comment.getReplies().add(newComment);
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Returns true for any item, not only home.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves reply mode, and only a second press leaves the screen.
        if (newCommentViewModel.getParentComment().getValue() != null) {
            newCommentViewModel.setParentComment(null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The caller gets the paths back with the new total, so it can tell which video the count
     * belongs to.
     */
    private void notifyCommentCountChanged() {
        Intent result = new Intent();
        result.putExtra("commentCountChanged", true);
        result.putExtra("channelPath", getIntent().getStringExtra("channelPath"));
        result.putExtra("videoPath", getIntent().getStringExtra("videoPath"));
        result.putExtra("commentCount", getCommentAndReplyCount(viewModel.getComments().getValue()));
        setResult(Activity.RESULT_OK, result);
    }

    /**
     * Counts top-level comments plus their direct replies. For example, 3 comments with 2, 0 and 1
     * replies give 6.
     */
    private int getCommentAndReplyCount(List<Comment> comments) {
        int count = comments.size();
        for (Comment comment : comments) {
            count += comment.getReplies().size();
        }

        return count;
    }

    /**
     * Hides both the first-load loader and the pull-to-refresh spinner, since either may be
     * showing.
     */
    private void dismissLoadingSpinners() {
        findViewById(R.id.loader).setVisibility(View.GONE);
        refreshView.setRefreshing(false);
    }
}
