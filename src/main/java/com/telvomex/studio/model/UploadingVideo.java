/*
 * Tracks one video upload as an item of the managed-videos list: the text entered for it, the
 * source file path, the upload state and chunk-by-chunk progress. The four-argument constructor
 * starts a fresh upload in CREATED at chunk 0 with 0 progress. The no-argument constructor leaves
 * state null and lets Jackson create instances. The processed flag is left out of JSON in both
 * directions, so it is false whenever the object is rebuilt from JSON.
 */
package com.telvomex.studio.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class UploadingVideo implements ManagedVideoListItem {

    public static final long CHUNK_SIZE = 8388608;
    public enum State{ CREATED, UPLOADING, FINISHED, CANCELLED}

    private String title;
    private String description;
    /**
     * filepath has no setter, so only the four-argument constructor gives it a value.
     */
    private String filepath;
    private State state;
    private String relativePath;
    private long fileLength;
    private long currentChunk;
    private int progress;
    private boolean processed = false;

    /**
     * Null when no deletion was requested; otherwise it holds the string form of a content Uri.
     */
    private String deleteMediaUri = null;

    public UploadingVideo() {}
    public UploadingVideo(String title, String description, String filepath, String deleteMediaUri) {
        this.title = title;
        this.description = description;
        this.filepath = filepath;
        this.deleteMediaUri = deleteMediaUri;
        this.currentChunk = 0;
        this.progress = 0;
        this.state = State.CREATED;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFilepath() {
        return filepath;
    }

    public State getState() { return state; }

    public void setState(State state) { this.state = state; }

    public String getRelativePath() { return relativePath; }

    public void setRelativePath(String relativePath) { this.relativePath = relativePath; }

    public long getFileLength() { return fileLength; }

    public void setFileLength(long fileLength) { this.fileLength = fileLength; }

    public long getCurrentChunk() { return currentChunk; }

    /**
     * currentChunk has no setter and only moves up by one per call from its starting 0.
     */
    public void incrementCurrentChunk() { this.currentChunk++; }

    public int getProgress() { return progress; }

    public void setProgress(int progress) { this.progress = progress; }

    @JsonIgnore
    public boolean isProcessed() { return processed; }

    @JsonIgnore
    public void setProcessed(boolean processed) { this.processed = processed; }

    /**
     * Reports UPLOAD's ordinal (2) so that Type.fromOrdinal maps it back, and JsonIgnore keeps
     * this derived value out of the JSON.
     */
    @JsonIgnore
    @Override
    public int getTypeIndex() {
        return Type.UPLOAD.ordinal();
    }

    public String getDeleteMediaUri() {
        return deleteMediaUri;
    }

    public void setDeleteMediaUri(String deleteMediaUri) {
        this.deleteMediaUri = deleteMediaUri;
    }
}
