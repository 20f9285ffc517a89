package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveService;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;

/**
 * Runs SkyDrive download tasks for the download manager. A file found in the local cache is reused
 * by moving or copying it to the destination instead of being fetched again.
 */
public class SkyDrive extends CloudBase
{
  private static final boolean DBG = MgrLog.DBG;

  private ExecutorService mIOTaskExecutor;

  /**
   * Moves or copies the cached file at cachePath to the task's destination on mIOTaskExecutor,
   * reporting progress and the final status through the task.
   */
  private void executeCopyTask(final SkyDriveIOTask task, final String cachePath)
  {
    task.copyOperation = new AsyncTask<Void, Long, Boolean>()
    {
      private int errorCode;
      private String errorString;
      @Override
      protected Boolean doInBackground(Void... params)
      {
        long currentAvailableSize = 0L;
        long sizeToMove = 0L;
        boolean ret = false;
        // The size in bytes is shifted right by 10, giving whole KiB rounded down: 5,242,880 bytes
        // becomes 5120. The copy fails with errorCode 3 when this exceeds getAvailSpace.
        sizeToMove = task.taskInfo.size >> 10;
        currentAvailableSize = getAvailSpace(task.context, task.taskInfo.dstPath);
        if (sizeToMove > currentAvailableSize)
        {
          Log.e("SkyDrive.java", "executeCopyTask insufficient storage");
          errorCode = 3;
          errorString = "insufficient storage";
          return ret;
        }
        File srcFile = new File(cachePath);
        File dstFile = new File(task.taskInfo.getDstPath());
        if (dstFile.exists())
        {
          // An existing destination is never overwritten. getNextAvailableFileName is applied
          // repeatedly until the name is free.
          dstFile = new File((FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath())));
          while (dstFile.exists())
          {
            dstFile = new File((FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath())));
          }
          
          Log.d("SkyDrive.java", "executeMoveTask dstFile.getName():"+dstFile.getName());
          // Entries in the copy-file list with this task's file id take the new name, so later
          // reports show the file as it was actually saved.
          MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
          if(copyFileObj!=null){
            for(MsgObj.FileObj fileObj:copyFileObj){
                if(fileObj.getFileId().equals(task.taskInfo.getFileId())){
                  if(DBG)
                    Log.d("SkyDrive.java", "executeMoveTask equals");
                    fileObj.setFileName(dstFile.getName());
                }
            }
            task.taskInfo.setCopyfile(copyFileObj);
          }
        }
        // The final path and name are stored before the transfer, so the rename path, the copy
        // path and onPostExecute all see the same name.
        task.taskInfo.setDstPath(dstFile.getAbsolutePath());
        task.taskInfo.setFileName(dstFile.getName());
        
        // A rename moves the cached file without copying any bytes, and it publishes no progress.
        // Only when the rename fails does the code fall back to the stream copy below.
        boolean renameSuccess = srcFile.renameTo(dstFile);
        if(DBG)Log.d("SkyDrive.java", "executeCopyTask renameSuccess:"+renameSuccess);
        if(renameSuccess){
          ret = true;
          return ret;
        }
        
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        try
        {
          inBuff = new BufferedInputStream(new FileInputStream(srcFile));
          outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));

          byte[] b = new byte[4 * 1024];
          long process = 0L;
          int len;
          long total = srcFile.length();
          // Cancellation ends the loop early. AsyncTask does not call onPostExecute after
          // cancel(), so returning true here does not complete the task.
          while ((len = inBuff.read(b)) != -1 && !isCancelled())
          {
            outBuff.write(b, 0, len);
            process += len;
            publishProgress(new Long[] { Long.valueOf(process), Long.valueOf(total) });
          }
          outBuff.flush();
          ret = true;
        }
        catch (FileNotFoundException e)
        {
          Log.e("SkyDrive.java", e.toString());
          errorCode = 104;
          errorString = e.getMessage();
        }
        catch (IOException e)
        {
          Log.e("SkyDrive.java", e.toString());
          errorCode = 206;
          errorString = e.getMessage();
        }catch(Exception e){
          Log.e("SkyDrive.java", e.toString());
          errorCode = 999;
          errorString = e.getMessage();
        }
        finally
        {
          if (inBuff != null)
          {
            try
            {
              inBuff.close();
            }
            catch (Exception e)
            {
            
            }
          }
          if (outBuff != null)
          {
            try
            {
              outBuff.close();
            }
            catch (Exception e)
            {
            
            }
          }
        }
        return ret;
      }
      
      private long curProcess = 0L;
      
      private long lastProcess = 0L;
      
      @Override
      protected void onProgressUpdate(Long... values)
      {
        // Updates are dropped while the task is cancelled or paused, and lastProcess stays
        // unchanged.
        if (task.isCancel() || task.isPause())
          return;
        curProcess = values[0];
        task.taskInfo.progress = curProcess;
        // A notification is sent only after growth of more than 1% of the total or more than 512
        // KiB. For 10,000,000 bytes the 1% rule fires every 100,000 bytes. For 200 MB the 512 KiB
        // (524,288) rule fires first.
        if((curProcess - lastProcess) > (values[1] * 0.01)||(curProcess - lastProcess)>(512L << 10)){
          sendOnTaskProcess(task.taskInfo, values[1], curProcess);
          lastProcess = curProcess;
        }
      }
      
      @Override
      protected void onPostExecute(Boolean result)
      {
        if (DBG)
        {
          Log.d("SkyDrive.java", "----- [executeCopyTask] onPostExecute start ------");
          Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
          Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
          Log.d("SkyDrive.java", "  cachePath = " + cachePath);
          Log.d("SkyDrive.java", "  dstFilePath = " + task.taskInfo.getDstPath());
          Log.d("SkyDrive.java", "----- [executeCopyTask] onPostExecute end ------");
        }
        // The reference is cleared before the cancel/pause check, so a paused task never keeps a
        // finished operation.
        task.copyOperation = null;
        if (task.isCancel() || task.isPause())
          return;
        if (result)
        {
          // The full size is reported explicitly because throttling may skip the last update, and
          // the rename path sends none.
          sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
          task.setStatus(5, true);
          startNewTask(task);
        }
        else
        {
          task.taskInfo.setErrorCode(errorCode);
          task.taskInfo.setErrorMsg(errorString);
          task.setStatus(6, true);
        }
      }
    };
    task.copyOperation.executeOnExecutor(mIOTaskExecutor, new Void[0]);
  }

  private void executeDownLoadTask(SkyDriveIOTask task)
  {
    // The tokens array holds the access token, the expiry Date and the refresh token, in the order
    // the casts below expect.
    Object[] tokens = createSkyDriveTokens(task.getGroupToken());
    LiveAuthClient authClient = new LiveAuthClient(task.context, "YOUR_LIVE_CLIENT_ID");
    authClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
    authClient.getSession().setAccessToken((String) tokens[0]);
    authClient.getSession().setExpiresIn((Date) tokens[1]);
    authClient.getSession().setRefreshToken((String) tokens[2]);

    LiveConnectSession session = authClient.getSession();
    LiveConnectClient connectClient = new LiveConnectClient(session);
    if (DBG)
    {
      Log.d("SkyDrive.java", "----- [executeDownLoadTask] ------");
      Log.d("SkyDrive.java", "  ProgressIndex =" + task.getGroopProgressIndex());
      Log.d("SkyDrive.java", "  ProgressSize =" + task.getGroupProcessSize());
      Log.d("SkyDrive.java", "  TotalSize =" + task.getGroup().getTotalFileSize(false));
      Log.d("SkyDrive.java", "  TaskSize =" + task.taskInfo.getSize());
      Log.d("SkyDrive.java", "  fileId  =" + task.taskInfo.getFileId());
      Log.d("SkyDrive.java", "  URL  =" + task.taskInfo.getSrcPath());
      Log.d("SkyDrive.java", "  dstpath =" + task.taskInfo.getDstPath());
      Log.d("SkyDrive.java", "  tmppath =" + task.taskInfo.getTmpPath());
      Log.d("SkyDrive.java", "----- [executeDownLoadTask]  ------");
    }
    // A missing destination fails the task with code 104 and drops its whole group.
    if (task.taskInfo.getDstPath() == null || task.taskInfo.getDstPath().length() == 0)
    {
      task.taskInfo.setErrorCode(104);
      task.setStatus(6, true);
      removeGroupAndStartNewOne(task.getGroup());
      return;
    }
    // When the destination card is removed, state 2 is sent and the group is dropped without
    // setting the task status.
    if (isExternalSdcardRemoved(task.context, task.taskInfo.getDstPath()))
    {
      Log.e("SkyDrive.java", "executeDownLoadTask, external sdcard is Removed!");
      sendOnTaskStateChanged(task.taskInfo, 2);
      removeGroupAndStartNewOne(task.getGroup());
      return;
    }
    File file = new File(task.taskInfo.getDstPath());
    String parentPath = file.getParent();
    File parentFile = new File(parentPath);
    if (!parentFile.exists())
      parentFile.mkdirs();

    // Directories need no transfer. They are created locally and the task completes at once.
    if (task.taskInfo.isDirectory())
    {
      if (DBG)
      {
        Log.d("SkyDrive.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
        Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
        Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
        Log.d("SkyDrive.java", "  file.exists() = " + file.exists());
        Log.d("SkyDrive.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
      }
      if (!file.exists())
      {
        boolean isSuccess = file.mkdirs();
        if(DBG) {
          Log.d("SkyDrive.java", "executeDownLoadTask isSuccess:"+isSuccess);
        }
      }else {
        if(DBG) {
          Log.d("SkyDrive.java", "executeDownLoadTask file.exists()");
        }
      }
      task.setStatus(5, true);
      startNewTask(task);
      return;
    }
    task.setStatus(1, true);

    if ((task.isCancel()) || (task.isPause()))
      return;
    // The cache lookup is keyed by file id, last-modified time and storage type, so a file changed
    // remotely since caching is not matched.
    CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
    if (cacheData == null)
    {
      Log.d("SkyDrive.java", "cacheData == null, begin to download");
      executeDownloadFile(task, connectClient);
    }
    else
    {
      if (DBG)
      {
        Log.d("SkyDrive.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
        Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
        Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
        Log.d("SkyDrive.java", "  cachePath = " + cacheData.cachePath);
        Log.d("SkyDrive.java", "  time = " + task.taskInfo.getLastModifidTime());
        if (cacheData.cachePath != null)
          Log.d("SkyDrive.java", "  File exist =" + new File(cacheData.cachePath).exists());
        Log.d("SkyDrive.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
      }

      // Large files verify the cached copy's checksum before reusing it
      if (task.taskInfo.size > 20971520L)
      {
        executeDownLoad(task, connectClient, cacheData);
      }
      else
      {
        if ((cacheData.cachePath != null) && (cacheData.cachePath.length() > 0) && (new File(cacheData.cachePath).exists()))
        {
          task.taskInfo.cached = true;
          executeCopyTask(task, cacheData.cachePath);
        }
        else
        {
          executeDownloadFile(task, connectClient);
        }
      }
    }
  }

  /**
   * Hashes the cached file in the background. The cache is reused only when the digest matches the
   * stored one; otherwise a full download starts.
   */
  private void executeDownLoad(final SkyDriveIOTask task, final LiveConnectClient connectClient, final CacheData cacheData)
  {
    task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>()
    {
      @Override
      protected Boolean doInBackground(Void... params)
      {
        if ((cacheData.cachePath != null) && (cacheData.cachePath.length() > 0) && (new File(cacheData.cachePath).exists()))
        {
          Log.d("SkyDrive.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
          DigestInputStream dis = null;
          MessageDigest md = null;
          String md5 = null;
          try
          {
            md = MessageDigest.getInstance("SHA-512");
            dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
            byte[] buff = new byte[256 * 1024];
            // The loop only feeds the digest, so the buffer contents are discarded.
            while (dis.read(buff) > 0 && !isCancelled())
            {
              // update hash
            }
            md = dis.getMessageDigest();
            byte[] checksum = md.digest();
            md5 = byteArrayToHex(checksum);
            if (DBG) Log.d("SkyDrive.java", "md5:" + md5);
          }
          catch (NoSuchAlgorithmException e)
          {
            Log.e("SkyDrive.java", e.toString());
          }
          catch (IOException e)
          {
            Log.e("SkyDrive.java", e.toString());
          }catch (Exception e)
          {
            Log.e("SkyDrive.java", e.toString());
          }
          finally
          {
            try{
              dis.close();
            }catch(Exception e){
              
            }
          }
          // A null or empty stored checksum never matches, which forces a fresh download.
          if ((cacheData.md5 != null) && (cacheData.md5.length() > 0) && cacheData.md5.equals(md5))
          {
            return true;
          }
        }
        return false;
      }
      
      @Override
      protected void onPostExecute(Boolean result)
      {
        if (DBG)
          Log.d("SkyDrive.java", "executeDownLoad result:" + result);
        task.executeDownloadOperation = null;
        // The task may have been cancelled or paused while hashing, so neither follow-up runs
        // then.
        if (task.isCancel() || task.isPause())
          return;
        
        if (result)
        {
          executeCopyTask(task, cacheData.cachePath);
        }
        else
          executeDownloadFile(task, connectClient);
      }
    };

    task.executeDownloadOperation.executeOnExecutor(mIOTaskExecutor, new Void[0]);
  }

}
