/*
 * Copies streams with timed progress messages, derives numbered file names, walks directory trees
 * to total sizes and counts, and maps files to attribute strings, extensions and MIME types. All
 * members are static and keep no state between calls. A caller carries state itself: it passes the
 * same CopyFileInfo to several copyFile calls so byte counts add up across files, and it threads
 * one double[] through calculateFolder. expandFiles lists a selection with each directory before
 * its contents, and can stop at the top level.
 */
package com.teltario.service.cloudstorage;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtility {
    
    private static final String TAG = "FileUtility";    
    
    /**
     * Result of expandFiles: every listed File, directories included, and totalSize, the byte sum
     * of the regular files only.
     */
    public static class ExpandFilesInfo{
        public ArrayList<File> expandfiles;
        public double totalSize;
        
        public ExpandFilesInfo(){
            expandfiles = new ArrayList<File>();
            totalSize = 0;
        }
    }
    
    /**
     * Progress record that can be shared across copies: mCopySize grows by every byte written,
     * mCopyTotalSize is reported as the total, and mTime holds the wall-clock millis of the last
     * progress check that fired.
     */
    public static class CopyFileInfo{
        public double mCopySize;
        public double mCopyTotalSize;
        public long mTime;
        public String mCopyDst;
        public String mConnectedDeviceName;
        public String mCopyNotificationInfo;
        
        public CopyFileInfo(double copysize, double copyTotalSize, long time){
            mCopySize = copysize;
            mCopyTotalSize = copyTotalSize;
            mTime = time;
        }
        
        public void setCopyDst(String path){
            mCopyDst = path;
        }
        
        public void setConnectedDeviceName(String deviceName){
            mConnectedDeviceName = deviceName;
        }
        
        public void setCopyNotificationInfo(String info){
            mCopyNotificationInfo = info;
        }
    }
    
    
    /**
     * Form without messaging: mTime starts at 0, so the first chunk passes the 2-second test and
     * resets mTime, but with null messengers nothing is sent.
     */
    public static CopyFileInfo copyFile(InputStream in, OutputStream out, long length) throws IOException {
        CopyFileInfo copyinfo = new CopyFileInfo(0, 0, 0);
        return copyFile(in, out, length, copyinfo, null, null, null, -1);
    }
        
    /**
     * Copies at most length bytes, stopping early at end of stream, and closes neither stream.
     * Progress goes out only when msgObj and both messengers are non-null, as result code 2 under
     * message id MsgId. A failed send is logged and the copy goes on.
     */
    public static CopyFileInfo copyFile(InputStream in, OutputStream out, long length, 
                                        CopyFileInfo copyinfo, MsgObj msgObj, 
                                        Messenger replyToMessenger, Messenger messenger, int MsgId) throws IOException {

        byte[] buf = new byte[1024];
        int len;
        long TotalSize = 0;

        // The chunk size is fixed once: 1024 for a length above 1024 and otherwise the length
        // itself, so a 300-byte length reads up to 300 per call. Each read is further capped by the
        // bytes still left. A length of zero or less copies nothing.
        int read = (length - 1024 > 0) ? 1024 : (int)length;

        // Math.min with read keeps the requested count at most 1024, so the int cast cannot
        // truncate.
        while (TotalSize < length && (len = in.read(buf, 0, (int)Math.min(read, length - TotalSize))) != -1) {
            TotalSize += len;
            copyinfo.mCopySize += len;
            out.write(buf, 0, len);
            
            // Send copy size every 2 second
            if((System.currentTimeMillis()-copyinfo.mTime)>2*1000){
                copyinfo.mTime = System.currentTimeMillis();
                if(msgObj != null && replyToMessenger != null && messenger != null){
                    msgObj.setResultCode(2);
                    msgObj.setCopyProgress(copyinfo.mCopySize,  copyinfo.mCopyTotalSize);
                    Message message = Message.obtain(null, MsgId, msgObj);
                    message.replyTo = replyToMessenger;
                    try{
                        messenger.send(message);
                    }catch(RemoteException e){
                        // the target Handler no longer exists and can't send message
                        Log.w(TAG, "the target Handler no longer exists and can't send message");
                    }
                }
            }
        }
        MyLog.d(TAG, "CopyFile : TotalSize = " + TotalSize, true);
        return copyinfo; 
    }

    /**
     * Works on the string alone and checks nothing on disk. For example, /a/b.txt gives
     * /a/b(1).txt and /a/b(3).txt gives /a/b(4).txt.
     */
    public static String getNextAvailableFileName(String path) {
        // unique a file name after destination directory to avoid
        // name collision
        int lastDot = path.lastIndexOf('.');
        // A dot before the last separator belongs to a directory, so /a.d/file is treated as
        // having no extension and becomes /a.d/file(1).
        if (lastDot < path.lastIndexOf(File.separatorChar)) {
            lastDot = -1; // there is no dot in the file-name
        }

        String mainName;
        String EXTN;
        if (lastDot >= 0) {
            mainName = path.substring(0, lastDot);
            EXTN = path.substring(lastDot);
        } else {
            mainName = path;
            EXTN = "";
        }
        Pattern pat;
        Matcher match;
        // The counter must start with 1-9 and close the main name, so x(0) and x(2)y do not match
        // and gain a new (1) suffix.
        pat = Pattern.compile("(.*\\()([1-9][0-9]*)(\\))$");
        match = pat.matcher(mainName);
        if (!match.find()) {// no(number)
            return mainName + "(" + 1 + ")" + EXTN;
        } else {
            // already have (number) after file name
            int cp = Integer.parseInt(match.group(2));
            // Group 1 keeps everything up to the opening parenthesis and group 3 the closing one,
            // so only the number changes; a counter beyond int range makes parseInt throw
            // NumberFormatException.
            mainName = match.replaceAll("$1" + Integer.toString(++cp) + "$3");
            return mainName + EXTN;
        }
    }
    
    /** Whether the directory has a visible subdirectory */
    public static boolean hasChild(File file){
        // Returns false for a non-directory or a null listing; plain files and hidden
        // subdirectories never count.
        if(file.isDirectory() && file.listFiles() != null){
            File[] files = file.listFiles();
            
            if(files == null)
                return false;
            
            for(File f:files){
                if(f.isDirectory() && !f.isHidden()){
                    return true;
                }
            }
        }
        return false;
    }
    
    /** Expand all include files & directories */
    public static ExpandFilesInfo expandFiles(MsgObj.FileObj[] copyFiles, boolean DeleteFullPath){
        
        // Each FileObj becomes a File built from its full path before the recursive walk.
        File[] files = new File[copyFiles.length];
        for(int i=0; i<copyFiles.length; i++)
            files[i] = new File(copyFiles[i].getFullPath());
        
        ExpandFilesInfo result = new ExpandFilesInfo();
        result = expandFiles(files, result, DeleteFullPath);
        
        return result;
    }
    
    /**
     * Adds each entry before descending, so a directory precedes its contents. For a folder
     * holding two 10-byte files, passing true yields one entry and 0 bytes, and passing false
     * yields three entries and 20 bytes.
     */
    private static ExpandFilesInfo expandFiles(File[] copyFiles, ExpandFilesInfo result, boolean DeleteFullPath){
        
        // listFiles gives null for a directory it cannot list, and this check turns that into no
        // entries.
        if(copyFiles != null){
            
            for(File file:copyFiles){
                result.expandfiles.add(file);
                
                if(file.isDirectory()){
                    if(!DeleteFullPath)
                        expandFiles(file.listFiles(), result, false);
                }else{
                    result.totalSize += file.length();
                }
            }
        }
        
        return result;
    }
    
    /** Get folder files number & size */
    public static double[] calculateFolder(File parentDir, double[] fileInfo) {
        File[] files = parentDir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory() == false) {
                    fileInfo[0] += files[i].length();
                    fileInfo[1] += 1;
                } else {
                    fileInfo = calculateFolder(files[i], fileInfo);
                }
            }
        }
        
        return fileInfo;
    }
    
    public static String getAttrSimple(File f) {
        // Each letter turns into '-' when its test fails, so a readable, read-only plain file
        // gives "-R-".
        String mode = "DRW";

        if (!f.isDirectory())
            mode = mode.replace('D', '-');

        if (!f.canRead())
            mode = mode.replace('R', '-');

        if (!f.canWrite())
            mode = mode.replace('W', '-');

        return mode;
    }
    
    public static String getMimeType(String url) {
        if (url == null)
            return "";

        // A null url or no dot gives "", while an extension MimeTypeMap does not know gives null,
        // so callers can meet both.
        int p = url.lastIndexOf('.');
        if (p < 0)
            return "";

        // Lowercasing lets Photo.JPG and photo.jpg map to the same type.
        String extension = url.substring(p + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                extension);
        return mimeType;
    }
    
    /**
     * Looks up by getExtensiontName, so an extension MimeTypeMap does not know yields null.
     */
    public static String getMimeType(File file){
        String type = null;

        if (type == null)
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    FileUtility.getExtensiontName(file));

        return type;
    }
    
    /**
     * Returns the text after the last dot without the dot, or "" when the name has no dot. For a
     * directory p stays 0, so the whole name comes back.
     */
    public static String getExtensiontName(File file) {
        int p = 0;
        if (!file.isDirectory()) {
            p = file.getName().lastIndexOf('.');
            if (p < 0)
                return "";
            p = p + 1;
        }
        return file.getName().substring(p);
    }
}
