/*
 * Helps copy files out of Google Drive. expandFiles fetches the chosen Drive items, walks into
 * folders depth first and flattens everything into a list of CopyFile entries with slash-joined
 * paths and download URLs, while summing the sizes of the non-folder items. copyFile then streams
 * one file's bytes to an output stream. It updates a CopyInfo held by the caller, so progress
 * accumulates across files, and sends progress messages to the service's Messenger.
 */
package com.teltario.service.cloudstorage.googleDrive;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

public class GoogleFileUtility {
    private static final String TAG = "GoogleFileUtility";

    public final static String GOOGLE_FOLDER_MIME = "application/vnd.google-apps.folder";

	/**
	 * A missing MIME type counts as not a folder; only the exact Drive folder MIME type counts as
	 * one.
	 */
	public static boolean isGoogleDirectory(File file) {
		if (file.getMimeType()==null){
			return false;
		}
		return GOOGLE_FOLDER_MIME.equals(file.getMimeType());
	}
	
	public static class CopyFile{
		public boolean mIsDirectory;
		public String mPath;
		public String mFileId;
		public String mDownloadUrl;
		public CopyFile(String fileId, String path, boolean isDir, String downloadUrl){
            mFileId = fileId;
            mPath = path;
			mIsDirectory = isDir;
			mDownloadUrl = downloadUrl;
		}
	}
	public static class ExpandGoogleFilesInfo{
		ArrayList<CopyFile> files;
		public double totalSize;
		public ExpandGoogleFilesInfo(){
			files = new ArrayList<CopyFile>();
			totalSize = 0;
		}
	}
	
    /**
     * Makes one files().get request per selected item before the walk; any Drive failure
     * propagates as an exception and no partial result is returned. Top-level paths start from an
     * empty parent, giving /title.
     */
    public static ExpandGoogleFilesInfo expandFiles(Drive drive, MsgObj.FileObj[] copyFileObj) throws Exception{
    	
        String parentPath = "";
        ExpandGoogleFilesInfo expandGoogleFilesInfo = new ExpandGoogleFilesInfo();
        
        
		ArrayList<File> files = new ArrayList<File>();
        for (MsgObj.FileObj fileObj : copyFileObj){
            File file = drive.files().get(fileObj.getFileId()).execute();
            files.add(file);
        }
        return expandFiles(drive, files, expandGoogleFilesInfo, parentPath);
    }
    
	private static ExpandGoogleFilesInfo expandFiles(Drive drive, ArrayList<File> files, ExpandGoogleFilesInfo expandGoogleFilesInfo, String parentPath) throws Exception{
        if (files != null && files.size()>0){
            for (File file : files){
                Log.d("Quinn", "-- file expand --- "+ file.getTitle()+" : "+file.getFileSize());
                // Example: parent /Docs and title a.txt give /Docs/a.txt; a title that contains a
                // slash is joined as it is.
                String path = parentPath +"/"+file.getTitle();
				String downloaderUrl = file.getDownloadUrl();
                if (file.getDownloadUrl() == null && file.getExportLinks() != null) {
                    // no direct download, fall back to the first export link
                    downloaderUrl = file.getExportLinks().entrySet().iterator().next().getValue();
                    for (Map.Entry<String, String> entry:file.getExportLinks().entrySet()) {
                        Log.d("Quinn", "mime : " + entry.getKey());
                        break;
                    }
                }
				// Folders are added before their contents, so each parent entry precedes its
				// children in the list.
				CopyFile copyFile = new CopyFile(file.getId(),path, isGoogleDirectory(file), downloaderUrl);
				expandGoogleFilesInfo.files.add(copyFile);
                if (!isGoogleDirectory(file)){
                    // A missing file size counts as 0 toward totalSize.
                    long size = file.getFileSize() == null ? 0 :  file.getFileSize();
				expandGoogleFilesInfo.totalSize += size;
                } else {
					expandFiles(drive, childList(drive, file.getId()), expandGoogleFilesInfo, path);
                }
            }
        }        
        return expandGoogleFilesInfo;
    }
    
    /**
     * Pages through the folder's child references until the next page token is null or empty, then
     * fetches each child's full metadata with one extra request per child.
     */
    private static ArrayList<File> childList(Drive drive, String fileID) throws IOException{
        ArrayList<File> result = new ArrayList<File>();
        Drive.Children.List request = drive.children().list(fileID);
        do {
          ChildList children = request.execute();
          for (ChildReference child : children.getItems()) {
            File file = drive.files().get(child.getId()).execute();
            result.add(file);
          }
          request.setPageToken(children.getNextPageToken());
        } while (request.getPageToken() != null &&
                 request.getPageToken().length() > 0);
        return result;
    }


    public static class CopyInfo{
        public long mTime;
        public double mCopySize;
        public double mCopyTotalSize;
        public CopyInfo(double copySize,double totalSize, long time){
            mTime = time;
            mCopySize = copySize;
            mCopyTotalSize = totalSize;
        }
    }
    /**
     * Copies in 8 KB chunks and leaves both streams open. copyInfo.mTime is the time of the last
     * report: a seed of 0 makes the first chunk trigger a report, and later reports need more than
     * 2000 ms to pass. A final report follows the end of the stream, and failed sends are only
     * logged.
     */
    public static CopyInfo copyFile(InputStream inputStream, OutputStream out, CopyInfo copyInfo, MsgObj msgObj, Messenger replyto, Messenger mRemoteStorageServiceMessenger) throws IOException {
        int read;
        byte[] buffer = new byte[8192];
        while((read = inputStream.read(buffer,0,8192)) != -1){
            out.write(buffer,0, read);
            copyInfo.mCopySize += read;
            long l= System.currentTimeMillis();

            // report progress at most every 2 seconds
            if ( l - copyInfo.mTime >  2000) {
                copyInfo.mTime = System.currentTimeMillis();
                msgObj.setResultCode(2);
                msgObj.setCopyProgress(copyInfo.mCopySize,copyInfo.mCopyTotalSize);
                Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_FROM_CLOUD, msgObj);
                message.replyTo = replyto;
                try {
                	mRemoteStorageServiceMessenger.send(message);
                } catch (RemoteException e) {
                    Log.w(TAG, "can not send MSG_REMOTE_RESPONE_COPY_FILE_TO_REMOTE msg");
                }
            }
        }
        msgObj.setResultCode(2);
        msgObj.setCopyProgress(copyInfo.mCopySize,copyInfo.mCopyTotalSize);
        Message message = Message.obtain(null, CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_FROM_CLOUD, msgObj);
        message.replyTo = replyto;
        try {
        	mRemoteStorageServiceMessenger.send(message);
        } catch (RemoteException e) {
            Log.w(TAG, "can not send MSG_REMOTE_RESPONE_COPY_FILE_TO_REMOTE msg");
        }
        return copyInfo;
    }
}
