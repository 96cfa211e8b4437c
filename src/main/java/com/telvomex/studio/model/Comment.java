/*
 * Holds one comment read by Jackson, which ignores unknown JSON properties and maps the keys user
 * and comment onto username and message. Every field starts non-null (the current time, empty
 * strings and an empty reply list), so any property missing from the JSON keeps that default.
 * Replies nest as further Comment objects, so a comment with its replies forms a tree.
 */
package com.telvomex.studio.model;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties (ignoreUnknown = true)
public class Comment {

    private Date time = new Date();
    private String message = "";
    private String username = "";
    private String relativePath = "";
    private String replyToPath = "";
    private List<Comment> replies = new ArrayList<>();

    public Date getTime() {
        return time;
    }

    // Converts epoch seconds to a Date; the 1000L factor makes the product a long, so
    // 1,700,000,000 seconds becomes 1,700,000,000,000 ms without int overflow.
    public void setTime(int seconds) {
        time = new Date(seconds * 1000L);
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getUsername() {
        return username;
    }

    @JsonSetter("user")
    public void setUsername(String userName) {
        this.username = userName;
    }

    public String getMessage() {
        return message;
    }

    @JsonSetter("comment")
    public void setMessage(String message) {
        this.message = message;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getReplyToPath() {
        return replyToPath;
    }

    public void setReplyToPath(String replyToPath) {
        this.replyToPath = replyToPath;
    }

    // Returns the live list, so a caller that adds to it changes this comment's replies.
    public List<Comment> getReplies() {
        return replies;
    }

    public void setReplies(List<Comment> replies) {
        this.replies = replies;
    }

    @NonNull
    @Override
    public String toString() {
        return "Comment{" +
                "time=" + time +
                ", message='" + message + '\'' +
                ", username='" + username + '\'' +
                ", relativePath='" + relativePath + '\'' +
                ", replyToPath='" + replyToPath + '\'' +
                ", replies=" + replies +
                '}';
    }
}
