/*
 * Posts a new top-level comment on a video and turns a successful response into a local Comment,
 * which the model receives through setNewComment. It follows the same steps as the reply task but
 * without a parent: the path ends at "comment" and the built Comment has no reply-to path. A
 * failed request yields null, which publishResult still passes on.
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

public class SendCommentTask extends DbAsyncTask<Void, Void, Comment> {
    private final Model viewModel;

    public SendCommentTask(Model viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected Comment getResult() {
        Uri.Builder builder = new Uri.Builder();
        // Channel "news" and video "v1" give the path "/mobile/feed/news/v1/comment".
        builder.appendPath("mobile")
                .appendPath("feed")
                .appendPath(viewModel.getChannelPath().getValue())
                .appendPath(viewModel.getVideoPath().getValue())
                .appendPath("comment");

        String uri = builder.toString();
        Map<String, String> args = new HashMap<>();
        // The body is a one-key JSON object, for example {"comment":"Nice"}.
        args.put("comment", viewModel.getNewCommentText().getValue());

        String json = JsonMapper.serialize(args);
        Map<String, Object> response = httpManager.doHttpPost(uri, true, json, HttpManager.ContentType.JSON);

        if (isRequestSuccessful(response)) {
            String username = (String)response.get("username");
            String newCommentPath = (String)response.get("newCommentPath");

            // The time is the device clock, not a server value; the username and relative path
            // come from the response map.
            Comment newComment = new Comment();
            newComment.setTime(new Date());
            newComment.setUsername(username);
            newComment.setRelativePath(newCommentPath);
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
        LiveData<String> getVideoPath();
        LiveData<String> getChannelPath();
        void setNewComment(Comment comment);
    }
}
