/*
 * Receives MediaHttpUploader state callbacks for one UploadOperation. During media transfer it
 * forwards bytes uploaded and the task's total size as progress. When the operation has been
 * cancelled, it stores progress and task status and aborts the upload by throwing. It also saves
 * the resumable session URL into taskInfo once generated, and the other states only log in debug
 * builds.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

import java.io.IOException;

class UploadProgressListener implements MediaHttpUploaderProgressListener {
    private static final String TAG = "GoogleDrive.java";
    private static final boolean DBG = GoogleDrive.DBG;

    final UploadOperation uploadOperation;
    UploadProgressListener(UploadOperation op) {
        uploadOperation = op;
    }

    public void progressChanged(MediaHttpUploader uploader) throws IOException {
        switch (uploader.getUploadState()) {
            case INITIATION_STARTED:
                if(DBG)
                    Log.d(TAG, "Initiation has started!");
                break;
            case INITIATION_COMPLETE:
                if(DBG)
                    Log.d(TAG, "Initiation is complete!");
                break;
            case MEDIA_IN_PROGRESS:
                long bytesUploaded = uploader.getNumBytesUploaded();
                // The array order, bytes sent then total, matches the indices onProgressUpdate
                // reads.
                uploadOperation.reportProgress(new Long[]{bytesUploaded, uploadOperation.task.taskInfo.size});
                // Cancellation is checked after each chunk. Progress is written here directly
                // because onProgressUpdate ignores cancelled tasks. The IOException leaves
                // request.execute in UploadOperation and is reported there as error 206.
                if (uploadOperation.isCancelled()) {
                    uploadOperation.task.taskInfo.progress = bytesUploaded;
                    uploadOperation.googleDrive.updateTaskStatus(uploadOperation.task, uploadOperation.task.taskInfo.getStatus());
                    throw new IOException("cancelled");
                }
                break;
            case MEDIA_COMPLETE:
                if(DBG)
                    Log.d(TAG, "Upload is complete!");
                break;
            case UPLOAD_URL_GENERATED:
                // keep the session URL so the upload can be resumed later
                uploadOperation.task.taskInfo.uploadUrl = uploader.getResumableUploadUrl();
                if(DBG)
                    Log.d(TAG, "UPLOAD_URL_GENERATED url = "+uploadOperation.task.taskInfo.uploadUrl);
                break;
            case NOT_STARTED:
                if(DBG)
                    Log.d(TAG, "Upload is not started!");
                break;
        }
    }
}
