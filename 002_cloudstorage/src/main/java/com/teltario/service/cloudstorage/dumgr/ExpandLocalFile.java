/*
 * Flattens a set of local paths into one list of files and directories and sums the byte length of
 * the plain files in it. The public entry turns each FileObj full path into a File. A private
 * recursive pass then fills one shared ExpandLocalFilesInfo. Directories whose names start with a
 * dot are dropped along with everything under them, while hidden plain files are kept.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;
import java.util.ArrayList;

public class ExpandLocalFile {
    private static final String TAG = "ExpandLocalFile.java";
    private static final boolean DBG = MgrLog.DBG;

    public static class ExpandLocalFilesInfo {
        public ArrayList<File> expandfiles = new ArrayList<File>();
        public double totalSize = 0;
    }

    /**
     * Results come in input order, with each directory listed before its contents. For example, a
     * directory "a" holding files of 10 and 20 bytes gives [a, and its two files] with totalSize
     * 30.
     */
    public static ExpandLocalFilesInfo expandLocalFiles(MsgObj.FileObj[] copyFiles, boolean isAlreadyExpanded) {
        File[] files = new File[copyFiles.length];
        for (int i = 0; i < copyFiles.length; i++) {
            files[i] = new File(copyFiles[i].getFullPath());
        }

        ExpandLocalFilesInfo expandInfo = new ExpandLocalFilesInfo();
        expandInfo = ExpandLocalFile.expandLocalFiles(files, expandInfo, isAlreadyExpanded);
        return expandInfo;
    }

    /**
     * The same expandInfo is passed down every recursion level, so all levels add to one list and
     * one total. A null array, as listFiles gives for an unreadable directory, adds nothing.
     */
    private static ExpandLocalFilesInfo expandLocalFiles(File[] files, ExpandLocalFilesInfo expandInfo, boolean isAlreadyExpanded) {
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (MgrLog.DBG) {
                    Log.d(TAG, "ExpandLocalFilesInfo name:" + name+" file.isDirectory():"+f.isDirectory());
                }
                if (name != null && name.length() != 0 && f.isDirectory()) {
                    if (MgrLog.DBG) {
                        Log.d(TAG, "ExpandLocalFilesInfo name.startsWith "+name.startsWith("."));
                    }
                    if (name.startsWith(".")) {
                        continue; // skip hidden directories
                    }
                }
                expandInfo.expandfiles.add(f);
                // Only plain files count toward totalSize, and directories add zero bytes. When
                // isAlreadyExpanded is true, the children of a directory are not visited, because
                // the caller's list already holds them.
                if (!f.isDirectory()) {
                    expandInfo.totalSize += f.length();
                } else if (!isAlreadyExpanded) { // isAlreadyExpanded indicate this is already expanded file list, not to expand again for it might
                                                 // be huge
                    expandLocalFiles(f.listFiles(), expandInfo, false);
                }
            }
        }
        return expandInfo;
    }
}
