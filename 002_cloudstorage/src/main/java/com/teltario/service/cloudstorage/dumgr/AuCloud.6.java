package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;

/**
 * An au Cloud backend. Downloads stream into a temp file and are then moved to the destination,
 * with the multipart framing stripped. Cached copies are renamed or copied into place.
 */
public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    private AuCloudIOTask mCurTask;
    private ExecutorService mIOTaskExecutor;

    /**
     * Downloads task's file into its temp path on mIOTaskExecutor. The first chunk is parsed for
     * the part size, and the rest is appended as is. On success, executeMoveTask strips the
     * trailing boundary. On failure, the task is retried, or the error is stored on it.
     */
    private void executeDownloadFile(final AuCloudIOTask task, final MsgObj msgObj) {

        final File constTmpFile = new File(task.taskInfo.getTmpPath());
        if (DBG) {

            Log.d("AuCloud.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("AuCloud.java", "  size = " + task.taskInfo.getSize());
            Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.d("AuCloud.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("AuCloud.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
            Log.d("AuCloud.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("AuCloud.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());

        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {

            private volatile int errorCode;
            private volatile String errorString;

            @Override
            protected Boolean doInBackground(Void... unused) {
                boolean result = false;
                long total = 0;
                int nRead = 0;

                String uri = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.media.download&format=json&media_id=" + task.taskInfo.fileId;
                if (DBG) Log.d("AuCloud.java", "downloadOperation uri:" + uri);

                HashMap<String,String> headers = new HashMap<String,String>();
                headers.put("Connection" , "close");
                headers.put("Content-Type" , "text/plain");
                headers.put("Authorization", "Bearer "+ task.getGroup().token);
                HttpHelper httpHelper = new HttpHelper();

                RandomAccessFile rf = null;
                InputStream in = null;
                try {
                    HttpResponse response = httpHelper.doGet(uri, headers);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        in = response.getEntity().getContent();
                        if (null == in) {
                            Log.e("AuCloud.java", "download fail, response is null");
                        } else {
                            rf = new RandomAccessFile(constTmpFile,"rw");


                            StringBuffer out = new StringBuffer();

                            // the first chunk holds the multipart headers
                            byte[] buf = new byte[4096];
                            // Both Content-Length headers must arrive in this first read of at
                            // most 4096 bytes. An empty stream returns -1 here, and new String
                            // then throws, so the download ends with error 999.
                            nRead = in.read(buf, 0, 4096);
                            out.append(new String(buf, 0, nRead));

                            String isString = out.toString();
                            Log.d("AuCloud.java","isString: "+isString);

                            // The first Content-Length is skipped. The search for the second one
                            // starts past it, and that second value is taken as the size of the
                            // media part. If the second header is not in the first chunk, i2 is
                            // -1, substring throws, and the download ends with error 999.
                            int i1 = isString.indexOf("Content-Length");
                            int i2 = isString.indexOf("Content-Length", i1+15);
                            Log.d("AuCloud.java","i1:"+i1+", i2:"+i2);
                            String subString = isString.substring(i2);
                            int index_enter = subString.indexOf("\n");

                            // The size is the text between the 15 characters of "Content-Length:"
                            // and the character before the line's "\n". For
                            // "Content-Length:2048\r\n", index_enter is 20, so substring(15, 19)
                            // gives "2048". A space after the colon would make parseLong throw,
                            // which is reported as error 999.
                            String sizeString = subString.substring(15,index_enter-1);
                            Log.d("AuCloud.java","sizeString: "+sizeString);
                            long size = Long.parseLong(sizeString);
                            task.taskInfo.setSize(size);

                            // The size is in bytes and is shifted to KiB before the comparison, so
                            // getAvailSpace must use the same unit. For example, 5,000,000 >> 10 =
                            // 4882.
                            if (size >> 10 > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                                // insufficient storage
                                Log.e("AuCloud.java", "executeDownloadFile insufficient storage");
                                errorCode = 3;
                                errorString = "insufficient storage";
                                return false;
                            }

                            // The body starts 3 bytes after the "\n" that ends the part's
                            // Content-Length line, past one more "\r\n". These offsets are
                            // measured in the decoded String but used as byte offsets into buf, so
                            // they only match while the header text is single-byte.
                            int offset = i2+index_enter+3;
                            rf.write(buf, offset, nRead - offset);
                            total+=offset;

                            byte[] b = new byte[32 * 1024];

                            while ((nRead = in.read(b, 0, 32 * 1024)) > 0) {
                                rf.write(b, 0, nRead);
                                total += nRead;

                                // total also counts the header bytes skipped in the first chunk,
                                // so it can pass the announced size. Progress is only published
                                // while it stays within that size.
                                if (total <= task.taskInfo.size) {
                                    publishProgress(total, task.taskInfo.size);
                                }
                                if (isCancelled()) {
                                    break;
                                }
                            }
                            result = true;
                        }

                    } else {
                        //error
                        int statusCode = response.getStatusLine().getStatusCode();
                        Log.e("AuCloud.java", "download fail, error code:" + statusCode);
                        errorCode = transformDownloadErrorCode(statusCode);
                        errorString = "exception code:" + errorCode;
                    }

                } catch (IOException e) {
                    Log.e("AuCloud.java", "IOException:" + e.toString());
                    errorCode = 206;
                    errorString = "IOException";
                } catch (Exception e) {
                    Log.e("AuCloud.java", "IOException:" + e.toString());
                    errorCode = 999;
                    errorString = "Exception";
                } finally {
                    httpHelper.shutDown();
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (rf != null) {
                        try {
                            rf.close();
                        } catch (IOException e) {
                        }
                    }


                }
                return result;
            }

            private long curProcess = 0;

            private long lastProcess = 0;

            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) return;
                curProcess = values[0];
                task.taskInfo.progress = curProcess;
                // The progress is also copied to mCurTask, which the retry path resumes by its
                // task id.
                mCurTask.taskInfo.progress = curProcess;
                // only send process when change at least 1% or >512KB
                if (((curProcess - lastProcess) > values[1] * 0.01)
                        || (curProcess - lastProcess) > (512 * 1024)) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onCancelled() {
                Log.d("AuCloud.java", "downloadOperation onCancelled");
                // A cancelled download starts from a zero retry count when it is run again.
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Log.d("AuCloud.java", "downloadOperation onPostExecute result:" + result);
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    if (task.taskInfo == task.getGroup().getChildAt(0)) {
                        Log.d("AuCloud.java", "  isfirst = true");
                    } else {
                        Log.d("AuCloud.java", "  isfirst = false");
                    }
                    Log.d("AuCloud.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
                }
                // The operation is cleared before the cancel/pause check, so it is null on every
                // finish path.
                task.downloadOperation = null;
                // A paused or cancelled task keeps its state and is not retried or moved.
                if (task.isCancel() || task.isPause()) return;
                if (result) {
                    task.taskInfo.setTryCounter(0);
                    // update progress = 100%
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    File file = new File(task.taskInfo.getDstPath());
                    String parentPath = file.getParent();
                    File parentFile = new File(parentPath);
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    executeMoveTask(task, constTmpFile, file);
                } else {
                    // Result 0 removes the group and deletes the partial temp file. Result 2
                    // removes the group but keeps the temp file. Any other result is retried.
                    if (isRemovedByErrorCode(errorCode) == 0) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        File file = new File(task.taskInfo.getTmpPath());
                        boolean isSuccess = file.delete();
                        if (DBG) Log.d("AuCloud.java", "isSuccess:" + isSuccess);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if (isRemovedByErrorCode(errorCode) == 2) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if (DBG)
                            Log.d("AuCloud.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                        // Retries continue only while the network is up, up to 100 attempts. After
                        // that, the error is stored on the task.
                        if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 100) {
                            task.setStatus(6, false);
                            resume(mCurTask.taskInfo.taskId);
                        } else {
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                        }
                    }
                }
            }
        };

        task.downloadOperation.executeOnExecutor(mIOTaskExecutor);
    }
    /**
     * Copies oriFile to a free name next to dstFile without the trailing boundary, and then
     * records the result on the task.
     */
    private void executeMoveTask(final AuCloudIOTask task, File oriFile, File dstFile) {
        new AsyncTask<File, Void, Boolean>() {
            private File destFile;
            private volatile int errorCode;
            private volatile String errorString;

            @Override
            protected Boolean doInBackground(File... params) {
                destFile = params[0];

                if(destFile.exists()) {
                    // Names are tried until one does not exist, so an existing file is never
                    // overwritten. Any copyfile entry with this file id gets the chosen name, so
                    // the reported name matches the file on disk.
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    while (destFile.exists()) {
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("AuCloud.java", "executeMoveTask destFile.getName():" + destFile.getName());
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if (copyFileObj != null) {
                        for (MsgObj.FileObj obj : copyFileObj) {
                            if (obj.getFileId().equals(task.taskInfo.getFileId())) {
                                if (DBG) Log.d("AuCloud.java", "executeMoveTask equals");
                                obj.setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }

                // The destination path is stored before the copy, so it points at the chosen file
                // even if the copy fails.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());

                boolean copySuccess = copyAuCloudFile(oriFile, destFile);

                if (copySuccess) return true;
                else {
                    errorCode = 206;
                    errorString = "copy error!";
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null)
                        Log.d("AuCloud.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    Log.d("AuCloud.java", "  errorCode   = " + errorCode);
                    Log.d("AuCloud.java", "  errorString = " + errorString);
                    Log.d("AuCloud.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d("AuCloud.java", "----- [executeMoveTask] onPostExecute end ------");
                }
                if (task.isCancel() || task.isPause()) return;
                if (DBG) Log.d("AuCloud.java", "executeMoveTask result:" + result);
                if (result) {
                    // The cache entry is saved before the file name is updated to the name
                    // actually used on disk.
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath()
                            , task.taskInfo.getTaskId(), task.taskInfo.getFileId(), task.taskInfo.getSize()
                            , task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName());
                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, dstFile);
    }

    /**
     * Copies all but the last boundaryLen bytes of sourceFile and deletes it on success. Returns
     * false on any exception.
     */
    private boolean copyAuCloudFile(File sourceFile, File targetFile) {
        boolean result = false;
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;

        // trailing multipart boundary that is cut off the end of the file
        int boundaryLen = "__boundary_au_smart_cloud__".length() + "--".length()*2 + "\r\n".length()*2;

        try {
            long len = sourceFile.length();
            if (DBG) Log.d("AuCloud.java", "copyAuCloudFile len:" + len + " targetFile.len:" + targetFile.length());
            // open src and dst file
            inBuff = new BufferedInputStream(new FileInputStream(sourceFile));
            outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));
            // use buffer to read to read and save data from source file.
            byte[] b = new byte[8 * 1024]; // 8K buffer
            int lenght;
            long addLen = 0;
            while ((lenght = inBuff.read(b)) != -1) {
                addLen += lenght;

                // The cut is made in the chunk that first crosses len - boundaryLen, so only its
                // first lenght - diff bytes are written. If the boundary spans two reads, the
                // later read has diff >= lenght and writes nothing.
                if((addLen+boundaryLen) > len){
                    int diff =(int) ((addLen + boundaryLen) - len) ;
                    if (DBG) Log.d("AuCloud.java", "copyAuCloudFile diff:" + diff);
                    if (lenght - diff > 0) {
                        outBuff.write(b, 0, lenght-diff);
                    }
                }else {
                    outBuff.write(b, 0, lenght);
                }

            }
            outBuff.flush();
            if (DBG) Log.d("AuCloud.java", "copyAuCloudFile targetFile.len:" + targetFile.length());
            // The temp file is deleted only after a full copy. On an exception it stays where it
            // is.
            boolean isSuccess = sourceFile.delete();
            if (DBG) Log.d("AuCloud.java", "copyFile isSuccess:" + isSuccess);
            result = true;
        } catch (IOException e) {
            Log.e("AuCloud.java", "IOException:" + e.toString());
        } catch (Exception e) {
            Log.e("AuCloud.java", "Exception:" + e.toString());
        } finally {
            if (inBuff != null) {
                try {
                    inBuff.close();
                } catch (Exception e) {
                }
            }
            if (outBuff != null) {
                try {
                    outBuff.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Places the cached file at cachePath at the task's destination. A rename is tried first, with
     * a byte copy as the fallback. The copy is refused when there is too little free space.
     */
    private void executeCopyTask(final AuCloudIOTask task, final String cachePath) {

        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {

            private volatile int errorCode;
            private volatile String errorString;

            @Override
            protected Boolean doInBackground(Void... unused) {
                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());
                long size = 0;
                if (srcFile != null) {
                    // Converted to KiB, the same unit as the download's space check.
                    size = srcFile.length() >> 10;
                }

                if (size > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                    //insufficient storage
                    Log.e("AuCloud.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                } else {
                    if (!dstFile.exists()) {
                    }else {
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                        while (dstFile.exists()) {
                            dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                        }
                        Log.d("AuCloud.java", "executeMoveTask dstFile.getName():" + dstFile.getName());
                        MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                        if (copyFileObj != null) {
                            for (MsgObj.FileObj obj : copyFileObj) {
                                if (obj.getFileId().equals(task.taskInfo.getFileId())) {
                                    if (DBG) Log.d("AuCloud.java", "executeMoveTask equals");
                                    obj.setFileName(dstFile.getName());
                                }
                            }
                            task.taskInfo.setCopyfile(copyFileObj);
                        }
                    }

                    task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                    // The name and path are set before the copy, so they are already set if the
                    // rename or copy fails.
                    task.taskInfo.setFileName(dstFile.getName());

                    // A rename avoids copying the data when possible. If it fails, for example
                    // across file systems, the data is streamed and the cache file is kept.
                    boolean renameSuccess = srcFile.renameTo(dstFile);
                    if (DBG) Log.d("AuCloud.java", "executeCopyTask renameSuccess:" + renameSuccess);
                    if (renameSuccess) return true;

                    BufferedInputStream inBuff = null;
                    BufferedOutputStream outBuff = null;
                    boolean result = false;
                    try {
                        // open src and dst file
                        inBuff = new BufferedInputStream(new FileInputStream(srcFile));
                        outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));
                        // use buffer to read to read and save data from source file.
                        byte[] b = new byte[4 * 1024]; // 4K buffer
                        int lenght;
                        long process = 0;
                        long total = srcFile.length();
                        // Cancellation is checked between 4 KiB chunks. Leaving the loop this way
                        // still reaches result = true.
                        while (((lenght = inBuff.read(b)) != -1) && !isCancelled()) {
                            outBuff.write(b, 0, lenght);
                            process += lenght;
                            publishProgress(process, total);
                        }
                        outBuff.flush();
                        result = true;
                    } catch (FileNotFoundException e) {
                        Log.e("AuCloud.java", e.toString());
                        // A source or target that cannot be opened is reported as 104. Other I/O
                        // errors are reported as 206.
                        errorCode = 104;
                        errorString = e.getMessage();
                    } catch (IOException e) {
                        Log.e("AuCloud.java", e.toString());
                        errorCode = 206;
                        errorString = e.getMessage();
                    } catch (Exception e) {
                        Log.e("AuCloud.java", e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                    } finally {
                        if (inBuff != null) {
                            try {
                                inBuff.close();
                            } catch (Exception e) {
                            }
                        }
                        if (outBuff != null) {
                            try {
                                outBuff.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                    return result;
                }
            }

            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) return;
                curProcess = values[0];
                if (DBG)
                    Log.d("AuCloud.java", "executeCopyTask curProcess:" + curProcess + " values[1]:" + values[1]);
                task.taskInfo.progress = curProcess;
                // only send process when change at least 1% or >512KB
                if (((curProcess - lastProcess) > values[1] * 0.01)
                        || (curProcess - lastProcess) > (512 * 1024)) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  cachePath = " + cachePath);
                    Log.d("AuCloud.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("AuCloud.java", "----- [executeCopyTask] onPostExecute end ------");
                }
                task.copyOperation = null;
                if (task.isCancel() || task.isPause()) return;
                if (result) {
                    // update progress = 100%
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        };
        task.copyOperation.executeOnExecutor(mIOTaskExecutor);
    }

    @Override
    void onNetworkConnection() {
        // Task state is changed on the main thread, where the AsyncTask callbacks also run.
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                if (mCurTask != null) {
                    // This restarts only a task that is neither cancelled, paused nor already
                    // running. The retry count is reset so the task gets a full set of retries
                    // again.
                    if (!mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning()) {
                        // start current task
                        mCurTask.taskInfo.setTryCounter(0);
                        executeTask(mCurTask, false);
                    }
                }
            }
        });
    }


}
