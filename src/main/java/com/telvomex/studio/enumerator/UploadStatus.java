package com.telvomex.studio.enumerator;

/**
 * Possible statuses of the upload process
 */
public enum UploadStatus {
    /**
     * Called every time a video's chunk has been successfully uploaded
     */
    CHUNK_SUCCEEDED,
    /**
     * Called when one of the video's chunks has failed to upload due to a temporary failure on backend/app end
     */
    CHUNK_FAILED,
    /**
     * Called when one of the video's chunks has failed to upload due to a permanent failure on backend/app end
     */
    UPLOAD_FAILED,
    /**
     * Called when all of the video's chunks have been uploaded successfully
     */
    UPLOAD_FINISHED;
}
