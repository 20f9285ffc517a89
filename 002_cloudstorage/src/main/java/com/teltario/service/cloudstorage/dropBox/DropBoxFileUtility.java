/*
 * Turns a selection of Dropbox paths into one flat list of metadata entries plus their summed byte
 * size, and parses readable size strings into byte counts. The public expandFiles makes one
 * metadata request for each selected path, then hands the entries to the private overload. The
 * overload adds every entry to a single shared ExpandDropBoxFilesInfo and adds the bytes of each
 * file to totalSize. For each folder it asks childList for the contents and recurses into them, so
 * every folder at any depth costs one more metadata request.
 */
package com.teltario.service.cloudstorage.dropBox;

import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DropBoxFileUtility {

	public static class ExpandDropBoxFilesInfo {
		/**
		 * Holds folders as well as files, in depth-first order, each folder placed before its
		 * children.
		 */
		ArrayList<Entry> files = new ArrayList<Entry>();
		public double totalSize = 0;
	}

	/**
	 * Converts a string such as "1.5 KB" into bytes using powers of 1024, giving 1.5 * 1024 =
	 * 1536. Null input, anything other than exactly two space-separated tokens, or an unknown unit
	 * gives 0. A non-numeric first token makes Double.valueOf throw NumberFormatException.
	 */
	public static double fileSizeFormat(String size) {
		//
	    //1 byte = 0.0009765625 kb;
		//1 byte = 0.00000095367431640625 mb;
		//1 byte = 0.000000000931322574615478515625 gb;
		//1 byte = 0.000000000000909494701772928237915039063 tb;
		//
		
		double result = 0;
		Log.d("Alex", "size : " + size);
		
        if (size != null) {
            String[] fileSize = size.split(" ");
            
            if (fileSize.length == 2) {
                if (fileSize[1].equals("bytes")) {
                    result = Double.valueOf(fileSize[0]);
                }  else if (fileSize[1].equals("KB")) {
                    result = Double.valueOf(fileSize[0]) * 1024;
                } else if (fileSize[1].equals("MB")) {
                    result = Double.valueOf(fileSize[0]) * 1024 * 1024;
                } else if (fileSize[1].equals("GB")) {
                    result = Double.valueOf(fileSize[0]) * 1024 * 1024 * 1024;
                } else if (fileSize[1].equals("TB")) {
                    result = Double.valueOf(fileSize[0]) * 1024 * 1024 * 1024 * 1024;
                }
            }
        }
        return result;
	}	
	
	public static ExpandDropBoxFilesInfo expandFiles(DropboxAPI<AndroidAuthSession> mApi, FileObj[] copyFileObj)
			throws IOException, DropboxException {
		ExpandDropBoxFilesInfo expandBropBoxFilesInfo = new ExpandDropBoxFilesInfo();

		List<Entry> filesEntry = new ArrayList<Entry>();
		for (FileObj fileObj : copyFileObj) {
		    Log.e("Alex", "fileObj path : " + fileObj.getFullPath());
			// With the list flag set to true, a folder's metadata also carries its contents.
			Entry fileEntry = mApi.metadata(fileObj.getFullPath(), 0, null, true, null);
			filesEntry.add(fileEntry);
		}
		return expandFiles(mApi, filesEntry, expandBropBoxFilesInfo);
	}

	private static ExpandDropBoxFilesInfo expandFiles(DropboxAPI<AndroidAuthSession> mApi, List<Entry> filesEntry,
			ExpandDropBoxFilesInfo expandBropBoxFilesInfo) throws IOException, DropboxException {

		// A null or empty list adds nothing, so the recursion stops at empty folders.
		if (filesEntry != null && filesEntry.size() > 0) {
			for (Entry entry : filesEntry) {

				expandBropBoxFilesInfo.files.add(entry);

				if (!entry.isDir) {
					double size = entry.bytes;
					expandBropBoxFilesInfo.totalSize += size;
				} else {
					// The same accumulator is passed down, so the children land in the caller's
					// object and the returned reference can be ignored.
					expandFiles(mApi, childList(mApi, entry.path), expandBropBoxFilesInfo);
				}
			}
		}
		return expandBropBoxFilesInfo;
	}

	private static List<Entry> childList(DropboxAPI<AndroidAuthSession> mApi, String filePath) throws IOException,
			DropboxException {
		Entry fileEntry = mApi.metadata(filePath, 0, null, true, null);
		List<Entry> fileList = fileEntry.contents;
		return fileList;
	}

}
