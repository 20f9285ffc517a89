/*
 * Uploads one local file or directory to Google Drive on a background thread and then reports the
 * outcome to the owning GoogleDrive task. doInBackground checks free quota, then does one of three
 * things under the parent id desPath: creates a folder, inserts an empty file, or runs a resumable
 * upload in 1 MiB chunks. UploadProgressListener feeds bytes sent back through reportProgress into
 * onProgressUpdate. That method stores them in task.taskInfo.progress, and a later run reads them
 * together with the saved uploadUrl to resume where the server stopped. onPostExecute then marks
 * the task, and either starts the next task, drops the whole group, or retries.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.googleDrive.GoogleFileUtility;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

class UploadOperation extends AsyncTask<Void, Long, Boolean> {
    private static final String TAG = "GoogleDrive.java";
    private static final boolean DBG = GoogleDrive.DBG;

    final File file;
    final GoogleDrive.GoogleDriveIOTask task;
    final GoogleDrive googleDrive;
    final String desPath;
    /**
     * Drive id of the created item. It is written on the worker thread and read in onPostExecute
     * on the UI thread.
     */
    private volatile String folderId;
    private volatile int errorCode;
    private volatile String errorString;
    /**
     * "1" turns the copy into a move: the local file, and any now-empty folder, is deleted after
     * upload.
     */
    String copyArgument = "0";
    Account account;
    /**
     * Byte counts used by onProgressUpdate to limit how often progress is sent out.
     */
    private long curProcess;
    private long lastProcess;

    UploadOperation(GoogleDrive gd, GoogleDrive.GoogleDriveIOTask task, File file, String desPath) {
        this.googleDrive = gd;
        this.task = task;
        this.file = file;
        this.desPath = desPath;
        // The group token is used as the account name, and account.name is what builds the Drive
        // service.
        this.account = new Account(task.getGroupToken(), "com.google");
        this.curProcess = 0;
        this.lastProcess = 0;
    }

    // lets the upload listener publish progress from the worker thread
    void reportProgress(Long... values) {
        // publishProgress is protected in AsyncTask, so the listener class calls this wrapper, and
        // the values arrive in onProgressUpdate on the UI thread.
        publishProgress(values);
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        boolean result = false;
        double copySize = 0;
        ArrayList<File> deleteFolders = new ArrayList<File>();
        try {
            Drive service = googleDrive.createGoogleDriveDevice(task.context, account.name);
            if (service != null) {
                About about = service.about().get().execute();
                long quota = about.getQuotaBytesTotal();
                long used = about.getQuotaBytesUsed();
                if (DBG)
                    Log.d(TAG, "quota:" + quota + " used:" + used);
                // Only the bytes not yet sent must fit in the free space. For example, with size
                // 10 MB, progress 4 MB, quota 100 MB and used 97 MB, the 6 MB left is more than
                // the 3 MB free, so the task fails with code 3.
                if ((this.task.taskInfo.size - this.task.taskInfo.progress) > (quota - used)) {
                    Log.e(TAG, "executeUploadTask resume insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                }
                String mimeType = "";
                if (file.isDirectory())
                    mimeType = "application/vnd.google-apps.folder";
                else
                    mimeType = FileUtility.getMimeType(file);

                com.google.api.services.drive.model.File insertFile = null;
                com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                body.setTitle(file.getName());
                if (DBG)
                    Log.d(TAG, "mimeType:" + mimeType + " Name: " + file.getName() + " desPath:" + desPath);

                // desPath is used directly as the Drive id of the parent folder, not as a path.
                body.setParents(Arrays.asList(new ParentReference()
                        .setId(desPath)));

                if (file.isDirectory()) {
                    if(DBG) Log.d(TAG, "file is directory: "+file.getName());
                    body.setMimeType(mimeType);
                    Exception operException = null;
                    try{
                        insertFile = service.files().insert(body).execute();
                    }catch(Exception e){
                        operException = e;
                    }
                    // Any failure of the folder insert is rethrown into the catch chain below,
                    // which turns it into an error code.
                    if (insertFile == null || operException != null) {
                        Log.e(TAG, "uploadOperation - insert folder error: " + file.getPath());
                        throw operException;
                    }
                    if (DBG)
                        Log.d(TAG, "insertFile isdir: " + GoogleFileUtility.isGoogleDirectory(insertFile) + " insertFile.getId():" + insertFile.getId());
                    folderId = insertFile.getId();
                    // The folder is recorded so that move mode can remove it locally afterward.
                    deleteFolders.add(file);
                } else {
                    // The choice depends on the task's recorded size, not on the file's current
                    // length.
                    if(task.taskInfo.size == 0){
                        // just insert a google File for 0-byte file
                        if(DBG) Log.d(TAG, "task.taskInfo.size == 0 file: "+file.getName());
                        body.setMimeType(mimeType);
                        body.setFileSize(file.length());
                        try {
                            //Insert a file
                            insertFile = service.files().insert(body).execute();
                            if (insertFile != null) {
                                if (DBG)
                                    Log.d(TAG, "insertFile insertFile.getId():" + insertFile.getId());
                                folderId = insertFile.getId();
                                deleteFolders.add(file);
                            }
                        } catch (Exception ee){
                            Log.e(TAG,"task.taskInfo.size == 0 exception");
                            throw ee;
                        }

                    }else{
                        if(DBG) Log.d(TAG, "task.taskInfo.progress == " + task.taskInfo.progress + "file: "+file.getName());
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                        try {
                            // Skipping the bytes the server already holds, together with the saved
                            // session URL and setTotalBytesServerReceived, lets the uploader
                            // continue the same session instead of starting over.
                            if (task.taskInfo.progress > 0) {
                                bufferedInputStream.skip(task.taskInfo.progress);
                            }
                            InputStreamContent mediaContent = new InputStreamContent(mimeType, bufferedInputStream);
                            mediaContent.setLength(file.length());

                            //Insert a file
                            Drive.Files.Insert request = service.files().insert(body, mediaContent);
                            MediaHttpUploader uploader = request.getMediaHttpUploader();
                            uploader.setResumableUploadUrl(task.taskInfo.uploadUrl);
                            uploader.setTotalBytesServerReceived(task.taskInfo.progress);
                            uploader.setProgressListener(new UploadProgressListener(this));
                            // The listener is called for each 1,048,576-byte chunk, so progress
                            // moves in steps of that size.
                            uploader.setChunkSize(1*1024*1024);
                            insertFile = request.execute();
                        } finally {
                            bufferedInputStream.close();
                        }
                        copySize += file.length();
                        folderId = insertFile.getId();
                        if (DBG)
                            Log.d(TAG, "folderId:" + folderId);
                        // A failed local delete in move mode ends up as error 999, even though the
                        // remote copy already exists.
                        if ("1".equals(copyArgument) && !file.delete()) {
                            throw new Exception("copyFilesToRemote - delete local file error: " + file.getPath());
                        }
                    }
                }

                if ("1".equals(copyArgument)) {
                    // Deleted from last to first. A folder that no longer exists is skipped, and
                    // so is one that still holds entries, which later tasks of the group move. A
                    // failed delete surfaces as error 999.
                    for (int i = deleteFolders.size() - 1; i >= 0; i--) {
                        String[] entries = deleteFolders.get(i).list();
                        if (deleteFolders.get(i).exists() && (entries == null || entries.length == 0)
                                && !deleteFolders.get(i).delete()) {
                            throw new Exception("copyFilesToRemote - delete local folder error: " + deleteFolders.get(i).getPath());
                        }
                    }
                }
            }   
            // When no Drive service could be built, the upload block above is skipped and this
            // exception yields error 999.
            if (service == null) {
                throw new Exception("uploadOperation - create drive service error: " + file.getPath());
            }
            result = true;
        } catch (UserRecoverableAuthIOException e) {
            Log.e(TAG, e.toString());
            errorCode = 2;
            errorString = e.getMessage();
        } catch (GoogleAuthException e) {
            Log.e(TAG, e.toString());
            errorCode = 2;
            errorString = e.getMessage();
        } catch (GoogleJsonResponseException e) {
            Log.e(TAG, e.toString());
            // Drive's JSON error response is mapped to a code by GoogleDrive.
            errorCode = googleDrive.getErrMsg(e);
            errorString = e.getMessage();
        } catch (OperationCanceledException e) {
            Log.e(TAG, e.toString());
            errorCode = 206;
            errorString = e.getMessage();
        } catch (AuthenticatorException e) {
            Log.e(TAG, e.toString());
            errorCode = 206;
            errorString = e.getMessage();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            errorCode = 206;
            errorString = e.getMessage();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            errorCode = 999;
            errorString = e.getMessage();
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        // progress[0] is bytes sent and progress[1] is total size. The task's progress is stored
        // on every call, but it is sent out only when it has grown by more than 1% of the total or
        // more than 512 KiB. For example, with a 100 MB total, 1% is about 1 MB, so the 512 KiB
        // limit decides; with a 10 MB total, any step over 100,000 bytes is sent.
        if(!task.isCancel() && !task.isPause()){
            curProcess = progress[0];
            task.taskInfo.progress = curProcess;
            if (curProcess - lastProcess > progress[1] * 0.01 || curProcess - lastProcess > 512 * 1024) {
                googleDrive.sendOnTaskProcess(task.taskInfo, progress[1], curProcess);
                lastProcess = curProcess;
            }
        }
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "uploadOperation onCancelled");
        // A cancelled run starts its next attempt with a fresh retry count.
        task.taskInfo.setTryCounter(0);
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (DBG) {
            Log.d(TAG, "----- [uploadOperation] onPostExecute start ------");
            Log.d(TAG, "  result = " + result);
            Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
            Log.d(TAG, "  status = " + task.taskInfo.getStatus());
            Log.d(TAG, "  dstFilePath = " + task.taskInfo.getDstPath());
            Log.d(TAG, "  errorCode   = " + errorCode);
            Log.d(TAG, "  errorString = " + errorString);
            Log.d(TAG, "----- [uploadOperation] onPostExecute end ------");
        }
        // Detaches this operation from the task before any follow-up work is started.
        task.uploadOperation = null;
        // A task that was paused or cancelled meanwhile gets no status change or follow-up here.
        if (!task.isCancel() && !task.isPause()) {
            if (result) {
                task.taskInfo.setTryCounter(0);
                task.taskInfo.setFileId(folderId);
                // Reports full size as progress, so listeners always see the task end at 100%.
                googleDrive.sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                task.setStatus(5, true);
                if (task.taskInfo.isDirectory())
                    googleDrive.updateDirectory(task, folderId);
                googleDrive.startNewTask(task); 
            } else if (googleDrive.isRemovedByErrorCode(errorCode) == 0) {
                task.taskInfo.setTryCounter(0);
                task.taskInfo.setErrorCode(errorCode);
                task.taskInfo.setErrorMsg(errorString);
                task.setStatus(6, true);
                googleDrive.removeGroupAndStartNewOne(task.getGroup());
            } else if (googleDrive.isRemovedByErrorCode(errorCode) == 2) {
                task.taskInfo.setTryCounter(0);
                task.taskInfo.setErrorCode(errorCode);
                task.taskInfo.setErrorMsg(errorString);
                task.setStatus(6, true);
                googleDrive.removeGroupAndStartNewOne(task.getGroup());
            } else {
                // Any other failure is retried while the network is up, until the counter passes
                // 100. The counter goes 1, 2, and so on, and at 101 the error is stored instead.
                // The resume goes through GoogleDrive's current task id.
                task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                if (DBG)
                    Log.d(TAG, "uploadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + googleDrive.mCurTask.taskInfo.taskId);
                if (googleDrive.isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 100) { // fail and retry
                    task.setStatus(6, false);
                    googleDrive.resume(googleDrive.mCurTask.taskInfo.taskId);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }
    }
}
