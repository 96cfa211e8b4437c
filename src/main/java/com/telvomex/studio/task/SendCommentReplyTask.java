/*
 * Posts a reply to an existing comment and, when the server accepts it, builds a local Comment for
 * the reply that is handed back to the model. getResult reads the channel path, video path, parent
 * comment and reply text from the model, posts the text as JSON, and returns either the new
 * Comment or null. publishResult then passes that value, null included, to setNewComment.
 */
package com.telvomex.studio.task;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.telvomex.studio.model.Comment;
import com.telvomex.studio.util.HttpManager;
import com.telvomex.studio.util.JsonMapper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SendCommentReplyTask extends DbAsyncTask<Void, Void, Comment> {
    private final Model viewModel;

    public SendCommentReplyTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected Comment getResult() {
        // The parent's relative path is used twice: as a segment of the request path and as the
        // reply-to link of the new comment.
        Comment parentComment = viewModel.getParentComment().getValue();
        Uri.Builder builder = new Uri.Builder();
        // Each appendPath adds one encoded segment after a slash, so channel "news", video "v1"
        // and parent path "c7" give "/mobile/feed/news/v1/comment/c7/reply".
        builder.appendPath("mobile")
                .appendPath("feed")
                .appendPath(viewModel.getChannelPath().getValue())
                .appendPath(viewModel.getVideoPath().getValue())
                .appendPath("comment")
                .appendPath(parentComment.getRelativePath())
                .appendPath("reply");

        String uri = builder.toString();
        String newCommentText = viewModel.getNewCommentText().getValue();

        Map<String, String> args = new HashMap<>();
        args.put("comment", newCommentText);

        String json = JsonMapper.serialize(args);
        Map<String, Object> response = httpManager.doHttpPost(uri, true, json, HttpManager.ContentType.JSON);

        if (isRequestSuccessful(response)) {
            String username = (String)response.get("username");
            String newCommentPath = (String)response.get("newCommentPath");

            // Only the username and the new path come from the response; the time is the device
            // clock at the moment of success, and the message is read again from the model.
            Comment newComment = new Comment();
            newComment.setTime(new Date());
            newComment.setUsername(username);
            newComment.setRelativePath(newCommentPath);
            newComment.setReplyToPath(parentComment.getRelativePath());
            newComment.setMessage(viewModel.getNewCommentText().getValue());

            return newComment;
        }

        return null;
    }

    @Override
    protected void publishResult(Comment comment) {
        viewModel.setNewComment(comment);
    }

    public interface Model {
        LiveData<String> getNewCommentText();
        LiveData<Comment> getParentComment();
        LiveData<String> getVideoPath();
        LiveData<String> getChannelPath();
        void setNewComment(Comment comment);
    }
}
