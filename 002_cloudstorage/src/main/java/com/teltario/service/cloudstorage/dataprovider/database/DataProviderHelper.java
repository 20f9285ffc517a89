/*
 * Keeps the cloud-storage folder and file tables behind a content provider in step with listings
 * fetched from a cloud account, and maintains thumbnail caches on disk. Incoming folders and files
 * are matched to stored rows by cloud_id and then inserted, updated or deleted. Two routes exist:
 * a direct compare of a full list, and a paged route that stages pages in temp tables and compares
 * once DataProviderHandler.endFlagCount reaches zero. A first-fetch route needs isFirstTimeFetch
 * to run first, because it fills the shared mFolderCache that the first-fetch insert methods read.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants;
import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants.CommonConstants;
import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants.ContentUri;
import com.teltario.service.cloudstorage.dataprovider.DataProviderHandler;
import com.teltario.service.cloudstorage.dataprovider.model.AccountModel;
import com.teltario.service.cloudstorage.dataprovider.model.FileCompareModel;
import com.teltario.service.cloudstorage.dataprovider.model.FileModel;
import com.teltario.service.cloudstorage.dataprovider.model.FolderCompareModel;
import com.teltario.service.cloudstorage.dataprovider.model.FolderModel;
import com.teltario.service.cloudstorage.dataprovider.utils.DataProviderUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Static-only helper; every method takes the ContentResolver and, where rows belong to an account,
 * filters them by the account's UserId and CloudType.
 */
public class DataProviderHelper {
    private static final String TAG = "DataProviderHelper";
    /**
     * Upper bound on how many "x = n" terms are OR-ed into one selection string before a query is
     * issued, so long id lists are split into several queries.
     */
    private static final int SQLITE_EXPR_DEPTH_LIMITED_MAX = 200; // 200: depth
    /**
     * Largest file batch insertFilesFromFirstFetch hands to insertFilesFromFirstFetch2 in one
     * call.
     */
    private static final int INSERT_COUNT_LIMITED_MAX = 2000;
    /**
     * Folder rows of one account keyed by cloud_id; rebuilt by isFirstTimeFetch and then read and
     * extended by insertFoldersFromFirstFetch and insertFilesFromFirstFetch2, so it is null until
     * isFirstTimeFetch has run once.
     */
    private static HashMap<String, FolderModel> mFolderCache;

    /**
     * Page marker passed to the paged update overloads; whether the compare step runs is decided
     * by DataProviderHandler.endFlagCount.
     */
    public enum PageFlag{
        Updating, //not last page
        End //last page
    }
    
    /**
     * Maps a file name to a single media bit by its suffix: 1 for a match in the image suffix
     * list, 2 for the video list, 4 for the music list, 0 for no match, no dot, or a null or empty
     * path.
     */
    public static int getMimeType(String path){
        if (path == null || path.length() == 0) {
            return 0;
        }
        // The last dot is used, so "a.tar.gz" is tested as ".gz"; the dot stays part of the
        // compared suffix and the comparison ignores case.
        int pos = path.lastIndexOf(".");
        String fileType = "";
        int result = 0;
        if (pos != -1) {
            fileType = path.substring(pos);
            for (int i=0; i < CommonConstants.imgSuffixn.length; i++) {
                if (fileType.equalsIgnoreCase(CommonConstants.imgSuffixn[i])) {
                    result = 1;
                    return result;
                }
            }

            for (int i=0; i < CommonConstants.videoSuffixn.length; i++) {
                if (fileType.equalsIgnoreCase(CommonConstants.videoSuffixn[i])) {
                    result = 2;
                    return result;
                }
            }

            for (int i=0; i < CommonConstants.musicSuffixn.length; i++) {
                if (fileType.equalsIgnoreCase(CommonConstants.musicSuffixn[i])) {
                    result = 4;
                    return result;
                }
            }
        }

        return result;
    }
    
    /**
     * Returns the OR of getMimeType over the regular files directly inside the directory, not its
     * subfolders; a folder holding one type-1 file and one type-4 file yields 5, and a
     * non-directory path yields 0.
     */
    public static int folderHasImg(String path) {
        int hasAllMedia = 0x7; // 2^0|2^1|2^2
        int hasImg = 0x0;

        File folderDir = new File(path);
        if (folderDir.isDirectory()) {
            File[] files = folderDir.listFiles();
            // listFiles can return null for an unreadable directory, which the loop guard turns
            // into an empty scan.
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isFile()) {
                    hasImg = hasImg | getMimeType(files[i].getName());
                }

                // already has full folder media type info
                if (hasImg == hasAllMedia) {
                    return hasImg;
                }
            }
        }

        return hasImg;
    }

    /**
     * Replaces the stored folder set of one account with the given list in a single pass: matched
     * folders are updated, unmatched stored ones (and their files and unshared thumbnails)
     * deleted, new ones bulk-inserted. Returns the bulk-insert count plus the number of batch
     * operations applied, deletes and updates together.
     */
    @SuppressLint("UseSparseArrays")
    public static int updateFolders(ContentResolver cr, List<FolderModel> folders, AccountModel account) throws RemoteException, OperationApplicationException {
        int rslt = 0;
        ArrayList<ContentProviderOperation> folderOps = new ArrayList<>();
        // An empty list means the account has no folders: only stored folders whose hasfile equals
        // the account's MimeType are removed, and folders carrying other media flags are left.
        if (folders == null || folders.size() == 0){
            folderOps.add(ContentProviderOperation.newDelete(ContentUri.FOLDER_LIST)
                    .withSelection("user_id = ? AND "
                            + "cloud_type = " + account.CloudType + " AND "
                            + "hasfile = " + account.MimeType, new String[] { account.UserId }).build());
            ContentProviderResult[] results = cr.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", folderOps);
            rslt += (results == null ? 0 : results.length);
            return rslt;
        }

        Cursor crsr = null;
        // Keyed by local _id; the map only collects the rows so they can be walked by index below.
        SparseArray<FolderModel> relatedFoldersMap = new SparseArray<>();
        try{
            // A failing query is swallowed, which leaves the map empty so every incoming folder is
            // then treated as new.
            crsr = cr.query(ContentUri.FOLDER_LIST, DataBaseConstants.FolderColumns.ALL_COLUMNS
                    , "user_id = ? AND "
                    + "cloud_type"
                    + " = " + account.CloudType, new String[] { account.UserId }, null);
            if(crsr != null){
                while(crsr.moveToNext()){
                    FolderModel folderModel = new FolderModel();
                    folderModel.id = crsr.getInt(crsr.getColumnIndex("_id"));
                    folderModel.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
                    folderModel.cloud_type = crsr.getInt(crsr.getColumnIndex("cloud_type"));
                    folderModel.name = crsr.getString(crsr.getColumnIndex("name"));
                    folderModel.hasFile = crsr.getInt(crsr.getColumnIndex("hasfile"));

                    relatedFoldersMap.put(folderModel.id, folderModel);
                }
            }
        }catch(Exception e){
        }
        finally{
            if(crsr != null){
                crsr.close();
            }
        }
        // The list is reused for the delete and update operations that are applied together near
        // the end.
        folderOps.clear();

        //filter folders
        List<FolderModel> localFolderList = new ArrayList<>();
        List<FolderModel> updateFolderList = new ArrayList<>();
        List<FolderModel> deleteFolderList = new ArrayList<>();
        // Pairs each stored folder with the first incoming folder of the same cloud_id; the
        // incoming model takes the stored _id so its update targets the existing row.
        for (int i = 0; i < relatedFoldersMap.size(); i++) {
            localFolderList.add(relatedFoldersMap.valueAt(i));
            for (FolderModel fm : folders) {
                if (DataProviderUtils.isStringEqual(relatedFoldersMap.valueAt(i).cloud_id, fm.cloud_id)) {
                    fm.id = relatedFoldersMap.valueAt(i).id;
                    updateFolderList.add(fm);
                    break;
                }
            }
        }

        //delete
        for (FolderModel folderModel : localFolderList) {
            // Folders already flagged for a different media type than the account's (hasfile
            // non-zero and not equal) are kept even when absent from the new list.
            if ((folderModel.hasFile != 0 && folderModel.hasFile != account.MimeType)) {
                continue;
            }
            boolean bDel = true;
            for (FolderModel fm : updateFolderList) {
                if (DataProviderUtils.isStringEqual(folderModel.cloud_id, fm.cloud_id)) {
                    bDel = false;
                    break;
                }
            }
            if (bDel) {
                deleteFolderList.add(folderModel);
                // delete folders
                folderOps.add(ContentProviderOperation
                        .newDelete(ContentUri.FOLDER_LIST)
                        .withSelection("_id = "
                                + folderModel.id, null).build());
            }
        }

        //insert
        List<FolderModel> newFoldersList = new ArrayList<>();
        // Incoming folders without a stored counterpart are collected and inserted in one
        // bulkInsert, with hasfile set to the account's MimeType by
        // buildContentValuesFromFolderModel.
        for (FolderModel folderModel : folders) {
            boolean bIns = true;
            for (FolderModel fm : updateFolderList) {
                if (DataProviderUtils.isStringEqual(folderModel.cloud_id, fm.cloud_id)) {
                    bIns = false;
                    break;
                }
            }
            if (bIns) {
                newFoldersList.add(folderModel);
            }
        }
        if (newFoldersList.size() > 0) {
            ContentValues[] cnttValues = new ContentValues[newFoldersList.size()];
            for (int i = 0; i < newFoldersList.size(); i++) {
                cnttValues[i] = buildContentValuesFromFolderModel(newFoldersList.get(i), account);
            }
            rslt += cr.bulkInsert(ContentUri.FOLDER_LIST, cnttValues);
        }

        //update
        for (FolderModel folderModel : updateFolderList) {
            // update folders
            folderOps.add(ContentProviderOperation
                    .newUpdate(ContentUri.FOLDER_LIST)
                    .withSelection("_id = "
                            + folderModel.id, null)
                    .withValue("cloud_id", folderModel.cloud_id)
                    .withValue("cloud_type", folderModel.cloud_type)
                    .withValue("name", folderModel.name)
                    .withValue("lastmodifytime", folderModel.lastmodifytime)
                    .withValue("createtime", folderModel.createtime)
                    .withValue("cover_cloud_id", folderModel.cover_cloud_id)
                    .build());
        }

        //delete the files of removed folders and their caches, in chunks below the SQLite expression depth limit
        int count = deleteFolderList.size();
        // Builds "folderid = a OR folderid = b ..." for the deleted folders and queries once per
        // chunk; with 450 deleted folders the queries fire after indexes 199, 399 and 449,
        // carrying 200, 200 and 50 terms.
        String selection = "";
        for (int i=0; i < count; i++)
        {
            if (selection.length() == 0) {
                selection = selection + "folderid = " + deleteFolderList.get(i).id;
            } else {
                selection = selection + " OR folderid = " + deleteFolderList.get(i).id;
            }
            
            if (i % SQLITE_EXPR_DEPTH_LIMITED_MAX == (SQLITE_EXPR_DEPTH_LIMITED_MAX - 1)
                    || i == (count - 1))
            {
                crsr = cr
                    .query(ContentUri.INTERNAL_FILES, new String[]
                    { "_id", "cloud_id", "rawfile"
                        , "thumbnail"
                    }, selection, null, null);
                try
                {
                    if (crsr != null)
                    {
                        while (crsr.moveToNext())
                        {
                            FileModel fileModel = new FileModel();
                            fileModel.id = crsr.getInt(0);
                            fileModel.cloud_id = crsr.getString(1);
                            fileModel.rawFile = crsr.getString(2);
                            fileModel.thumbnail = crsr.getString(3);
                            
                            // File rows are deleted immediately, while the folder rows themselves
                            // are removed later by the batch.
                            cr.delete(ContentUri.FILE_LIST,
                                "_id = " + fileModel.id, null);
                            
                            // Must follow the row delete: checkAndDeleteCache removes the
                            // thumbnail only if no other row with this cloud_id remains.
                            checkAndDeleteCache(cr, account, fileModel);
                        }
                    }

                    // Reset after a successful chunk so the next chunk starts a new OR list.
                    selection = "";
                } catch (Exception e)
                {
                    
                } finally
                {
                    if (crsr != null)
                    {
                        crsr.close();
                    }
                }
            }
        }

        // Applies the collected folder deletes and updates together, then notifies folder-list
        // observers.
        ContentProviderResult[] results = cr.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", folderOps);
        notifyChange(cr, DataProviderConstants.ContentUri.FOLDER_LIST);
        rslt += (results == null ? 0 : results.length);

        Log.v(TAG, "updateFolders: successed count - " + rslt);
        return rslt;
    }

    /**
     * Replaces the stored files of one account and mime type with the given list. A stored file is
     * kept only when an incoming file has the same cloud_id, lastmodifytime and folder_cloud_id;
     * every other stored file is deleted and every other incoming file inserted, so a changed file
     * is removed and re-inserted. Afterwards each folder's hasfile is recomputed from its files.
     */
    @SuppressLint("UseSparseArrays")
    public static int updateFiles(ContentResolver cr, List<FileModel> files, AccountModel account) throws RemoteException, OperationApplicationException {
        int rslt = 0;
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        List<FileModel> insFileList = new ArrayList<>();

        // With no incoming files every stored file of this account and mime type is queued for
        // deletion; their thumbnails are not touched on this path.
        if (files == null || files.size() == 0)
        {
            Cursor crsr = null;
            try
            {
                crsr = cr
                    .query(
                        ContentUri.FILE_LIST,
                        DataBaseConstants.ViewColumns.ALL_COLUMNS,
                        "user_id = ? AND "
                            + "cloud_type = " + account.CloudType + " AND "
                            + "mimetype = " + account.MimeType, new String[] { account.UserId }, null);
                if (crsr != null)
                {
                    while (crsr.moveToNext())
                    {
                        operations
                            .add(ContentProviderOperation
                                .newDelete(ContentUri.FILE_LIST)
                                .withSelection(
                                    "_id"
                                        + " = "
                                        + crsr.getInt(crsr
                                            .getColumnIndex("_id")), null)
                                .build());
                    }
                }
            } catch (Exception ex)
            {
            } finally
            {
                if (crsr != null)
                {
                    crsr.close();
                }
            }
        }else
        {
            List<FileModel> localFileList = new ArrayList<>();
            List<FileModel> holdFileList = new ArrayList<>();
            Cursor crsr = null;
            try
            {
                crsr = cr.query(ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS,
                        "user_id = ? AND "
                                + "cloud_type = " + account.CloudType + " AND "
                                + "mimetype = " + account.MimeType, new String[] { account.UserId },
                        null);
                if (crsr != null)
                {
                    while (crsr.moveToNext())
                    {
                        FileModel fileModel = new FileModel();
                        fileModel.id = crsr.getInt(crsr.getColumnIndex("_id"));
                        fileModel.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
                        fileModel.folder_cloud_id = crsr.getString(crsr.getColumnIndex("folder_cloud_id"));
                        fileModel.name = crsr.getString(crsr.getColumnIndex("name"));
                        fileModel.rawFile = crsr.getString(crsr.getColumnIndex("rawfile"));
                        fileModel.thumbnail = crsr.getString(crsr.getColumnIndex("thumbnail"));
                        fileModel.lastmodifytime = crsr.getLong(crsr.getColumnIndex("lastmodifytime"));

                        localFileList.add(fileModel);
                        for (FileModel fm : files)
                        {
                            if (DataProviderUtils.isStringEqual(fileModel.cloud_id, fm.cloud_id))
                            {
                                // Only the first incoming file with the same cloud_id is checked;
                                // it is held when its modification time is unchanged, e.g. stored
                                // t=5 and incoming t=5 is held, incoming t=6 is not.
                                if (fileModel.lastmodifytime == fm.lastmodifytime)
                                {
                                    holdFileList.add(fm);
                                }
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e)
            {
            } finally
            {
                if (crsr != null)
                {
                    crsr.close();
                }
            }

            // Example: stored A in folder F and held incoming A in folder G do not match, so the
            // stored row is deleted and the incoming A is later inserted under G.
            for (FileModel fileModel : localFileList)
            {
                boolean bDel = true;
                for (FileModel fm : holdFileList)
                {
                    if (DataProviderUtils.isStringEqual(fileModel.cloud_id, fm.cloud_id)
                            && DataProviderUtils.isStringEqual(fileModel.folder_cloud_id,
                                    fm.folder_cloud_id))
                    {
                        bDel = false;
                        break;
                    }
                }
                if (bDel)
                {
                    operations.add(ContentProviderOperation.newDelete(ContentUri.FILE_LIST)
                                    .withSelection("_id = " + fileModel.id, null)
                                    .build());

                    // Removes the thumbnail file directly, without checking whether another row
                    // still shares it.
                    deleteCache(fileModel);
                }
            }

            // Incoming files not held with the same folder become inserts; new, modified and moved
            // files all land here.
            for (FileModel fileModel : files)
            {
                boolean bDwl = true;
                for (FileModel fm : holdFileList)
                {
                    if (DataProviderUtils.isStringEqual(fileModel.cloud_id, fm.cloud_id)
                            && DataProviderUtils.isStringEqual(fileModel.folder_cloud_id,
                                    fm.folder_cloud_id))
                    {
                        bDwl = false;
                        break;
                    }
                }
                if (bDwl)
                {
                    insFileList.add(fileModel);
                }
            }
        }

        // Deletes run before the insert so the rows for modified files are gone before their
        // replacements are added.
        cr.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);
        operations.clear();
        // Resolves each new file's folder_cloud_id to the local folder _id, reading folders as
        // they stand after any earlier folder update.
        HashMap<String, Integer> mapFolderId = getFolderCloudIdHashMap(cr, account);
        ContentValues[] cnttValues = new ContentValues[insFileList.size()];
        for (int i = 0; i < insFileList.size(); i++){

            insFileList.get(i).folderId = mapFolderId.get(insFileList.get(i).folder_cloud_id);

            cnttValues[i] = buildContentValuesFromFileModel(insFileList.get(i));
        }

        rslt += cr.bulkInsert(ContentUri.FILE_LIST, cnttValues);

        Log.v(TAG, "updateFiles: successed count - " + rslt);

        operations.clear();
        // refresh the media flags of each folder
        SparseIntArray mapMimeType = getFileMimeTypeHashMap(cr, account);
        // Writes the recomputed media bits into each folder that still has files; folders with no
        // files are absent from the map and keep their old hasfile.
        for (int i = 0; i < mapMimeType.size(); i++) {
                operations.add(ContentProviderOperation
                        .newUpdate(ContentUri.FOLDER_LIST)
                        .withValue("hasfile",
                                mapMimeType.valueAt(i))
                        .withSelection(
                                "_id = " + mapMimeType.keyAt(i), null)
                        .build());
        }
        cr.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);

        notifyChange(cr, DataProviderConstants.ContentUri.FILE_LIST);

        return rslt;
    }

    /**
     * Builds cloud_id to local _id for the account's folders; rows with a null or empty cloud_id
     * are skipped, and for duplicate cloud_ids the later row wins. A failed query returns an empty
     * map.
     */
    private static HashMap<String, Integer> getFolderCloudIdHashMap(ContentResolver cr, AccountModel account)
    {
        HashMap<String, Integer> mapFolderId = new HashMap<>();

        Cursor crsr = null;
        try
        {
            crsr = cr
                    .query(ContentUri.FOLDER_LIST, new String[]
                            {
                                    "_id", "cloud_id"
                            }, "user_id = ? AND "
                            + "cloud_type = " + account.CloudType, new String[] { account.UserId }, null);
            if (crsr != null)
            {
                while (crsr.moveToNext())
                {
                    int id = crsr.getInt(0);
                    String cloudId = crsr.getString(1);
                    if ((cloudId != null) && (cloudId.length() > 0))
                        mapFolderId.put(cloudId, id);
                }
            }
        } catch (Exception e)
        {
        } finally
        {
            if (crsr != null)
            {
                crsr.close();
            }
        }
        return mapFolderId;
    }
    
    /**
     * For every file of the account, across all mime types, ORs its mimetype into an entry keyed
     * by the file's folder_id view column; folder 12 with files of types 1 and 4 ends with 5.
     */
    private static SparseIntArray getFileMimeTypeHashMap(ContentResolver cr, AccountModel account)
    {
        SparseIntArray mapMimeType = new SparseIntArray();
        Cursor crsr = null;
        try
        {
            crsr = cr.query(ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS,
                    "user_id = ? AND "
                            + "cloud_type = " + account.CloudType, new String[] { account.UserId }, null);
            if (crsr != null)
            {
                while (crsr.moveToNext())
                {
                    int folderId = crsr.getInt(crsr.getColumnIndex("folder_id"));
                    int mimeType = crsr.getInt(crsr.getColumnIndex("mimetype"));

                    // The first file of a folder seeds the entry; later files OR into it.
                    if (mapMimeType.indexOfKey(folderId) != -1) {
                        mapMimeType.put(folderId, (mimeType | mapMimeType.get(folderId)));
                    } else {
                        mapMimeType.put(folderId, mimeType);
                    }
                }
            }
        } catch (Exception e)
        {
        } finally
        {
            if (crsr != null)
            {
                crsr.close();
            }
        }
        
        return mapMimeType;
    }
    
    // save all updated folders to the temp table
    public static int updateFolders(ContentResolver cr, List<FolderModel> folders, AccountModel account, PageFlag flag) throws RemoteException, OperationApplicationException {
        // Paged folder sync: each call appends its page to TEMP_FOLDER and returns only that
        // page's insert count. Once DataProviderHandler.endFlagCount is at or below zero, all
        // staged folders of the account are compared against FOLDER_LIST by updateFolders2 and the
        // account's staged rows are then deleted.
        int rslt = 0;
        if (folders != null && folders.size() > 0)
        {
            ContentValues[] cnttValues = new ContentValues[folders.size()];
            for (int i = 0; i < folders.size(); i++)
            {
                cnttValues[i] = buildContentValuesFromFolderModel(folders.get(i), account);
            }

            rslt = cr.bulkInsert(ContentUri.TEMP_FOLDER, cnttValues);

            for (FolderModel fm : folders)
            {
                fm = null;
            }
            // The caller's list is emptied here, so callers must not reuse it after the call.
            folders.clear();
            Arrays.fill(cnttValues, null);
            System.gc();
        }

        // if is the end page, process the modify, delete, insert operations.
        if (DataProviderHandler.endFlagCount <= 0)
        {
            // Only temp _id and cloud_id are loaded; updateFolders2 re-reads the full temp row by
            // _id when it needs the other columns.
            HashSet<FolderCompareModel> listMiniModel = new HashSet<>();
            Cursor crsr = null;
            try
            {
                crsr = cr
                    .query(
                        ContentUri.TEMP_FOLDER,
                        new String[]
                            { "_id", "cloud_id" },
                        "user_id = ? AND "
                            + "cloud_type = "
                            + account.CloudType, new String[] { account.UserId }, null);

                if (crsr != null)
                {
                    while (crsr.moveToNext())
                    {
                        FolderCompareModel miniModel = new FolderCompareModel();
                        miniModel.id = crsr.getInt(0);
                        miniModel.cloud_id = crsr.getString(1);

                        listMiniModel.add(miniModel);
                    }
                }
            } catch (Exception ex)
            {

            } finally
            {
                if (crsr != null)
                {
                    crsr.close();
                }
            }

            // A copy is passed because updateFolders2 clears the list it receives.
            updateFolders2(cr, new ArrayList<>(listMiniModel), account);

            for (FolderCompareModel cm : listMiniModel)
            {
                cm = null;
            }
            listMiniModel.clear();
            System.gc();

            ArrayList<ContentProviderOperation> folderOps = new ArrayList<>();
            // Clears this account's staged folders so the next sync starts from an empty temp
            // table; an empty staging set made updateFolders2 delete the account's folders for
            // this mime type.
            folderOps.add(ContentProviderOperation
                    .newDelete(ContentUri.TEMP_FOLDER)
                    .withSelection(
                            "user_id = ? AND "
                                    + "cloud_type = "
                                    + account.CloudType, new String[] { account.UserId })
                    .build());
            cr.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", folderOps);
        }

        return rslt;
    }
    
    // save all updated files to the temp table
    public static int updateFiles(ContentResolver cr, List<FileModel> files, AccountModel account, PageFlag flag) throws RemoteException, OperationApplicationException {
        // Paged file sync: each call stages its page in TEMP_FILE and returns that page's insert
        // count; on the final page the staged files are compared with FILE_LIST by updateFiles2
        // and the account's staged rows are removed.
        int rslt = 0;
        if (files != null && files.size() > 0)
        {
            ContentValues[] cnttValues = new ContentValues[files.size()];
            for (int i = 0; i < files.size(); i++)
            {
                cnttValues[i] = buildContentValuesFromFileModel(files.get(i));
                // Overwrites the "ext" value set from fileExt by buildContentValuesFromFileModel;
                // in the temp table ext carries the parent folder's cloud id, ext1 the user id and
                // ext2 the cloud type, which later queries filter on.
                cnttValues[i].put("ext", files.get(i).folder_cloud_id);//to get folder id when update folder
                cnttValues[i].put("ext1", account.UserId);//for batch delete when compare finished
                cnttValues[i].put("ext2", account.CloudType);//for batch delete when compare finished
            }

            rslt = cr.bulkInsert(ContentUri.TEMP_FILE, cnttValues);

            for (FileModel fm : files)
            {
                fm = null;
            }
            // The caller's list is emptied, as in the folder overload.
            files.clear();
            Arrays.fill(cnttValues, null);
            System.gc();
        }

        // if is the end page, process the modify, delete, insert operations.
        if (DataProviderHandler.endFlagCount <= 0)
        {
            HashSet<FileCompareModel> listMiniModel = new HashSet<>();
            Cursor crsr = null;
            try
            {
                // The staged files of this account are found through ext1 and ext2, since the temp
                // rows are written without user_id or cloud_type columns here.
                crsr = cr
                    .query(
                        ContentUri.TEMP_FILE,
                        new String[]
                            { "_id", "cloud_id", "lastmodifytime", "ext" },
                        "ext1 = ? AND "
                            + "ext2 = "
                            + account.CloudType, new String[] { account.UserId }, null);

                if (crsr != null)
                {
                    while (crsr.moveToNext())
                    {
                        FileCompareModel miniModel = new FileCompareModel();
                        miniModel.id = crsr.getInt(0);
                        miniModel.cloud_id = crsr.getString(1);
                        miniModel.lastmodifytime = crsr.getLong(2);
                        miniModel.folder_cloud_id = crsr.getString(3);

                        listMiniModel.add(miniModel);
                    }
                }
            } catch (Exception ex)
            {
            } finally
            {
                if (crsr != null)
                {
                    crsr.close();
                }
            }

            // A copy is passed because updateFiles2 clears the list it receives.
            updateFiles2(cr, new ArrayList<>(listMiniModel), account);

            for (FileCompareModel cm : listMiniModel)
            {
                cm = null;
            }
            listMiniModel.clear();
            System.gc();

            ArrayList<ContentProviderOperation> fileOps = new ArrayList<>();
            fileOps.add(ContentProviderOperation
                    .newDelete(ContentUri.TEMP_FILE)
                    .withSelection(
                    		"ext1 = ? AND "
                    				+ "ext2 = "
                                    + account.CloudType, new String[] { account.UserId })
                    .build());
            cr.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", fileOps);
        }

        return rslt;
    }
    
    /**
     * Compares staged folders (temp _id and cloud_id only) with FOLDER_LIST, applying each delete,
     * insert and update immediately rather than in one batch. Returns deleted rows plus inserted
     * and updated folders, and clears the list passed in.
     */
    @SuppressLint("UseSparseArrays")
    private static int updateFolders2(ContentResolver cr, List<FolderCompareModel> folders, AccountModel account) throws RemoteException, OperationApplicationException{//compare FolderList with TempFolder
        // No staged folders: removes the account's stored folders whose hasfile equals its
        // MimeType and returns the delete count; their files are not deleted here.
        if (folders == null || folders.size() == 0)
        {
            return cr.delete(ContentUri.FOLDER_LIST,
                    "user_id = ? AND "
                            + "cloud_type = " + account.CloudType
                            + " AND hasfile = " + account.MimeType,
                    new String[] { account.UserId });
        }
        
        for(int i = 0; i < folders.size(); i++)
        {
            FolderCompareModel fm = folders.get(i);
        }
        
        int rslt = 0;            
        List<FolderCompareModel> relatedFolderList = new ArrayList<>();

        Cursor crsr = null;
        try {
            crsr = cr
                .query(
                    ContentUri.FOLDER_LIST,
                    new String[]
                        { "_id", "cloud_id", "hasfile" },
                    "user_id = ? AND "
                        + "cloud_type = " + account.CloudType, new String[] { account.UserId }, null);

            if (crsr != null) {
                while (crsr.moveToNext()) {
                    FolderCompareModel cm = new FolderCompareModel();
                    cm.id = crsr.getInt(0);
                    cm.cloud_id = crsr.getString(1);
                    cm.hasFile = crsr.getInt(2);
                    relatedFolderList.add(cm);
                }
            }
        } catch (Exception ex) {
        } finally {
            if (crsr != null) {
                crsr.close();
            }
        }

        // updateFolderList holds the staged models, so their ids are temp-table ids and are used
        // below only to re-read TEMP_FOLDER rows.
        List<FolderCompareModel> localFolderList = new ArrayList<>();
        List<FolderCompareModel> updateFolderList = new ArrayList<>();
        for (FolderCompareModel folderModel : relatedFolderList) {
            localFolderList.add(folderModel);
            for (FolderCompareModel fm : folders) {
                if (DataProviderUtils.isStringEqual(folderModel.cloud_id, fm.cloud_id)) {
                    updateFolderList.add(fm);
                    break;
                }
            }
        }

        //delete nonexistent folders from folder list section.
        for (FolderCompareModel folderModel : localFolderList) {
            // Folders flagged for a different media type are left in place, matching the rule in
            // the single-pass updateFolders.
            if ((folderModel.hasFile != 0 && folderModel.hasFile != account.MimeType)) {
                continue;
            }
            boolean bDel = true;
            for (FolderCompareModel fm : updateFolderList) {
                if (DataProviderUtils.isStringEqual(folderModel.cloud_id,
                        fm.cloud_id)) {
                    bDel = false;
                    break;
                }
            }
            if (bDel)
            {
                rslt += cr.delete(ContentUri.FOLDER_LIST, "_id = " + folderModel.id, null);

                //delete caches
                Cursor csr = null;
                try
                {
                    // Finds the files of the removed folder through INTERNAL_FILES by folderid,
                    // deletes each file row, then checks whether its thumbnail is still shared
                    // before removing it.
                    csr = cr
                        .query(
                            ContentUri.INTERNAL_FILES, new String[]
                                { "_id", "cloud_id",
                                    "thumbnail" }, "folderid"
                                + " = " + folderModel.id, null, null);
                    if (csr != null)
                    {
                        while (csr.moveToNext())
                        {
                            FileModel fileModel = new FileModel();
                            fileModel.id = csr.getInt(0);
                            fileModel.cloud_id = csr.getString(1);
                            fileModel.thumbnail = csr.getString(2);

                            cr.delete(ContentUri.FILE_LIST, "_id = "
                                    + fileModel.id, null);

                            checkAndDeleteCache(cr, account, fileModel);

                            fileModel = null;
                        }
                    }
                } catch (Exception ex)
                {
                } finally
                {
                    if (csr != null)
                    {
                        csr.close();
                    }
                }
            }
        }

        //add new folders from temp folder section.
        for (FolderCompareModel folderModelT : folders) {
            // Staged folders with no stored counterpart are copied one by one from TEMP_FOLDER
            // into FOLDER_LIST; a staged row that cannot be re-read is skipped and not counted.
            boolean bIns = true;
            for (FolderCompareModel fm : updateFolderList) {
                if (DataProviderUtils.isStringEqual(folderModelT.cloud_id,
                        fm.cloud_id)) {
                    bIns = false;
                    break;
                }
            }
            if (bIns)
            {
                Cursor csr = null;
                try
                {
                    csr = cr.query(ContentUri.TEMP_FOLDER, DataBaseConstants.FolderColumns.ALL_COLUMNS, "_id = " + folderModelT.id, null, null);
                    if (csr != null && csr.moveToFirst())
                    {
                        ContentValues cv = buildContentValuesFromFolderCursor(csr, account);
                                    
                        cr.insert(ContentUri.FOLDER_LIST, cv);

                        cv.clear();
                        cv = null;
                        rslt++;
                    }
                }catch(Exception ex){
                }finally{
                    if (csr != null) {
                        csr.close();
                    }
                }
            }
        }

        //update the exist  folders of folder list section.
        for (FolderCompareModel folderModelT : updateFolderList) {
            // Existing folders are updated from the full staged row, matched by cloud_id, user and
            // cloud type rather than by local _id.
            Cursor csr = null;
            try
            {
                csr = cr.query(ContentUri.TEMP_FOLDER, DataBaseConstants.FolderColumns.ALL_COLUMNS, "_id = " + folderModelT.id, null, null);
                if (csr != null)
                {
                    if (csr.moveToFirst())
                    {
                        // The values set hasfile to the account's MimeType, replacing any media
                        // bits the folder carried before.
                        ContentValues cv = buildContentValuesFromFolderCursor(csr, account);
                                    
                        cr.update(ContentUri.FOLDER_LIST, cv, "cloud_id"
                            + " = ? AND "
                            + "user_id = ? AND "
                            + "cloud_type = " + account.CloudType,
                            new String[] { folderModelT.cloud_id, account.UserId });
                        
                        cv.clear();
                        cv = null;
                        rslt++;
                    }

                    csr.close();
                }
            }catch(Exception e){
            }finally{
                if(csr != null){
                    csr.close();
                }
            }
        }
        notifyChange(cr, DataProviderConstants.ContentUri.FOLDER_LIST);

        Log.v(TAG, "updateFolders: successed count - " + rslt);
        
        for(FolderCompareModel cm : folders)
        {
            cm = null;
        }        
        // Empties the list so callers see it consumed.
        folders.clear();
        
        return rslt;
    }

    /**
     * Compares staged files with FILE_LIST using the same keep rule as the single-pass updateFiles
     * (same cloud_id and lastmodifytime, then same folder_cloud_id). Stored deletes go into one
     * batch; new or changed files are re-read in full from TEMP_FILE and bulk-inserted with their
     * folder resolved from ext. Returns applied deletes plus inserted rows, and clears the list
     * passed in.
     */
    @SuppressLint("UseSparseArrays")
    private static int updateFiles2(ContentResolver cr, List<FileCompareModel> files, AccountModel account) throws RemoteException, OperationApplicationException
    {
        int rslt = 0;
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        List<FileCompareModel> insFileList = new ArrayList<>();

        // No staged files: every stored file of this account and mime type is queued for deletion.
        if (files == null || files.size() == 0)
        {
            Cursor crsr = null;
            try
            {
                crsr = cr
                        .query(
                            ContentUri.FILE_LIST,
                            new String[]
                                { "_id" },
                            "user_id = ? AND "
                                + "cloud_type = " + account.CloudType + " AND "
                                + "mimetype = " + account.MimeType, new String[] { account.UserId },
                            null);
                if (crsr != null)
                {
                    while (crsr.moveToNext())
                    {
                        operations
                            .add(ContentProviderOperation
                                .newDelete(ContentUri.FILE_LIST)
                                .withSelection(
                                    "_id"
                                        + " = "
                                        + crsr.getInt(0), null)
                                .build());
                    }
                }
            } catch (Exception ex)
            {
            } finally
            {
                if (crsr != null)
                {
                    crsr.close();
                }
            }
        }else
        {
        
            List<FileCompareModel> localFileList = new ArrayList<>();
            List<FileCompareModel> holdFileList = new ArrayList<>();
            Cursor crsr = null;
                    
            // For cloud type 8 the stored side is every file of the account regardless of
            // mimetype, so a file missing from the staged set is deleted whatever its media type.
            if(account.CloudType == 8)
            {//cloud type 8 is compared over files of every mime type
                crsr = cr
                    .query(ContentUri.FILE_LIST, new String[]
                    { "_id", "cloud_id", "lastmodifytime", "folder_cloud_id"},
                            "user_id = ? AND "
                                    + "cloud_type = " + account.CloudType, new String[] { account.UserId },
                            null);
            }else
            {
                crsr = cr
                    .query(ContentUri.FILE_LIST, new String[]
                    { "_id", "cloud_id", "lastmodifytime", "folder_cloud_id" },
                            "user_id = ? AND "
                                    + "cloud_type = " + account.CloudType + " AND "
                                    + "mimetype = " + account.MimeType, new String[] { account.UserId },
                            null);
            }

            try{
                if (crsr != null)
                {
                    while (crsr.moveToNext())
                    {
                        FileCompareModel fileModel = new FileCompareModel();
                        fileModel.id = crsr.getInt(0);
                        fileModel.cloud_id = crsr.getString(1);
                        fileModel.lastmodifytime = crsr.getLong(2);
                        fileModel.folder_cloud_id = crsr.getString(3);
                        localFileList.add(fileModel);
                        for (FileCompareModel fm : files) {
                            if (DataProviderUtils.isStringEqual(fileModel.cloud_id, fm.cloud_id))
                            {
                                // A staged file is held only when its modification time equals the
                                // stored one; only the first staged file with that cloud_id is
                                // checked.
                                if (fileModel.lastmodifytime == fm.lastmodifytime) {
                                    holdFileList.add(fm);
                                }
                                break;
                            }
                        }
                    }
                }
            }catch(Exception ex){
            }finally{
                if(crsr != null) crsr.close();
            }
            
            for (FileCompareModel fileModel : localFileList)
            {
                boolean bDel = true;
                for (FileCompareModel fm : holdFileList)
                {
                    if (DataProviderUtils.isStringEqual(fileModel.cloud_id, fm.cloud_id) && DataProviderUtils.isStringEqual(fileModel.folder_cloud_id, fm.folder_cloud_id))
                    {
                        bDel = false;
                        break;
                    }
                }
                if (bDel)
                {
                     // The stored row is queued for deletion; its thumbnail path is read from
                     // INTERNAL_FILES by the same _id and removed from disk right away, before the
                     // batch runs.
                     operations.add(ContentProviderOperation.newDelete(ContentUri.FILE_LIST).withSelection("_id = " + fileModel.id, null).build());
                     Cursor csr = null;
                     try
                     {
                        csr = cr
                            .query(ContentUri.INTERNAL_FILES, new String[]
                            { "thumbnail" }, "_id = "
                                + fileModel.id, null, null);
                        if (csr != null)
                        {
                            if (csr.moveToFirst())
                            {
                                FileModel fm = new FileModel();
                                fm.thumbnail = csr.getString(0);
                                deleteCache(fm);
                                fm = null;
                            } 
                            
                            csr.close();
                        }
                     }catch(Exception ex){
                     }finally{
                         if(csr != null)
                             csr.close();
                     }
                }
            }
        
            // Staged files not held under the same folder become inserts.
            for (FileCompareModel fileModel : files)
            {
                boolean bDwl = true;
                for (FileCompareModel fm : holdFileList)
                {
                    if (DataProviderUtils.isStringEqual(fileModel.cloud_id, fm.cloud_id) && DataProviderUtils.isStringEqual(fileModel.folder_cloud_id, fm.folder_cloud_id))
                    {
                        bDwl = false;
                        break;
                    }
                }
                if (bDwl)
                {
                    insFileList.add(fileModel);
                }
            }
        }
        
        // Deletes are applied before the insert, so a modified file's old row is removed first.
        ContentProviderResult[] results = cr.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);
        rslt += (results == null ? 0 : results.length);
            
        operations.clear();
        HashMap<String, Integer> mapFolderId = getFolderCloudIdHashMap(cr, account);
        ContentValues[] cnttValues = new ContentValues[insFileList.size()];
        for (int i = 0; i < insFileList.size(); i++)
        {
            int fileID = 0;
            if(insFileList.size() > 0){
                fileID = insFileList.get(i).id;
            }
            Cursor csr = null;
            
            try{
                // The full staged row is loaded by its temp _id so every column can be copied.
                csr = cr.query(ContentUri.TEMP_FILE, DataBaseConstants.TempFileColumns.ALL_COLUMNS, "_id = " + fileID, null, null);
                if(csr != null){
                    if(csr.moveToFirst()){
                        // "ext" holds the parent folder cloud id written by the paged updateFiles;
                        // a staged row without it leaves its slot in cnttValues null.
                        String cloudId = csr.getString(csr.getColumnIndex("ext"));                    
                        if((cloudId != null) && (cloudId.length() > 0))
                        {
                            cnttValues[i] = buildContentValuesFromFileCursor(csr);    
                            // Replaces the staged folderid with the local folder _id looked up by
                            // the folder's cloud id.
                            cnttValues[i].put("folderid", mapFolderId.get(cloudId));
                        }
                    }

                    csr.close();
                }
            }catch(Exception ex){
            }finally{
                if (csr != null) {
                    csr.close();
                }
            }
        }

        rslt += cr.bulkInsert(ContentUri.FILE_LIST, cnttValues);

        Log.v(TAG, "updateFiles: successed count - " + rslt);
        
        operations.clear();
        // refresh the media flags of each folder
        SparseIntArray mapMimeType = getFileMimeTypeHashMap(cr, account);
        // Recomputes each folder's hasfile from the files now stored, as in the single-pass
        // updateFiles.
        for (int i = 0; i < mapMimeType.size(); i++) {
                operations.add(ContentProviderOperation
                        .newUpdate(ContentUri.FOLDER_LIST)
                        .withValue("hasfile",
                                mapMimeType.valueAt(i))
                        .withSelection(
                                "_id = " + mapMimeType.keyAt(i), null)
                        .build());
        }
        cr.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);

        notifyChange(cr, DataProviderConstants.ContentUri.FILE_LIST);

        for (FileCompareModel cm : files)
        {
            cm = null;
        }        
        // Empties the list so callers see it consumed.
        files.clear();
        
        return rslt;
    }
    
    /**
     * Removes data of accounts no longer present: any (user_id, cloud_type) pair in FOLDER_LIST
     * that no given account matches has its folders and files deleted in one batch. An empty or
     * null list wipes all four tables. Returns the number of batch results, or 0 when the batch
     * throws.
     */
    public static int updateAccounts(ContentResolver cr, List<AccountModel> accounts) throws RemoteException, OperationApplicationException
    {
        if (accounts == null || accounts.size() == 0)
        {
            clearAllData(cr);
            return 0;
        }

        for (AccountModel account : accounts)
        {
        }

        List<AccountModel> wasteAccounts = new ArrayList<>();
        
        Cursor crsr = null;

        try
        {
            // Scans every folder row with no selection; one waste entry is made per unmatched
            // folder row, so an account with several folders appears several times.
            crsr = cr.query(ContentUri.FOLDER_LIST, DataBaseConstants.FolderColumns.ALL_COLUMNS, null, null, null);
            if (crsr != null)
            {
                while (crsr.moveToNext())
                {
                    String userId = crsr.getString(crsr.getColumnIndex("user_id"));
                    int accountType = crsr.getInt(crsr.getColumnIndex("cloud_type"));

                    boolean bWaste = true;

                    for (AccountModel account : accounts)
                    {
                        if (account.CloudType == accountType && DataProviderUtils.isStringEqual(account.UserId, userId))
                        {
                            bWaste = false;
                            break;
                        }
                    }
                    
                    // Only user id and cloud type of the waste entry are used below.
                    if (bWaste)
                    {
                        AccountModel accountModel = new AccountModel();
                        accountModel.UserId = userId;
                        accountModel.CloudType = accountType;
                        accountModel.AccountName = userId;
                        wasteAccounts.add(accountModel);
                    }
                }
            }
        } catch (Exception e)
        {
        } finally
        {
            if (crsr != null)
            {
                crsr.close();
            }
        }
        
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Each waste entry adds a folder delete for the whole pair plus one delete per file row of
        // that pair; files of a pair that has no folder rows are never reached.
        for (AccountModel account : wasteAccounts)
        {
            ops.add(ContentProviderOperation
                    .newDelete(ContentUri.FOLDER_LIST)
                    .withSelection(
                            "user_id = ? AND "
                                    + "cloud_type = " + account.CloudType,
                            new String[] { String.valueOf(account.UserId) })
                    .build());

            try
            {
                crsr = cr
                    .query(
                        ContentUri.FILE_LIST,
                        DataBaseConstants.ViewColumns.ALL_COLUMNS,
                        "user_id = ? AND "
                            + "cloud_type = "
                            + account.CloudType, new String[] { String.valueOf(account.UserId) }, null);
                if (crsr != null)
                {
                    while (crsr.moveToNext())
                    {
                        ops.add(ContentProviderOperation
                            .newDelete(
                                ContentUri.FILE_LIST)
                            .withSelection(
                                "_id"
                                    + " = "
                                    + crsr.getInt(crsr
                                        .getColumnIndex("_id")),
                                null)
                            .build());
                    }
                }
            } catch (Exception ex)
            {
            } finally
            {
                if (crsr != null)
                {
                    crsr.close();
                }
            }

        }
        
        ContentProviderResult[] results = null;
        
        try
        {
            // A failing batch is reported as 0 instead of throwing, unlike the other update
            // methods.
            results = cr.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);
        } catch (Exception ex)
        {
            results = null;
        }
        
        return (results == null ? 0 : results.length);
    }

    /**
     * Splits the ids into queries of at most 200 OR terms and works out each file's expected
     * thumbnail path. Files whose thumbnail is missing on disk are returned as download tasks with
     * that path in thumbnail; files whose thumbnail exists but whose stored path differs have the
     * path corrected. A null list returns an empty list.
     */
    public static List<FileModel> filterDownloadThumbnails(ContentResolver cr, List<Integer> listId){
        List<FileModel> listTasks = new ArrayList<>();
        List<FileModel> listUpdateThumbs = new ArrayList<>();
        if(listId != null){
            int count = listId.size();
            String selection = "";
            
            for (int i=0; i < count; i++){
                if (selection.length() == 0) {
                    selection = selection + "_id = " + listId.get(i);
                } else {
                    selection = selection + " OR _id = " + listId.get(i);
                }
                
                if(i % SQLITE_EXPR_DEPTH_LIMITED_MAX == (SQLITE_EXPR_DEPTH_LIMITED_MAX - 1)
                        || i == (count - 1))
                {
                    Cursor crsr = null;
                    try
                    {
                        crsr = cr
                            .query(DataProviderConstants.ContentUri.FILE_LIST,
                                DataBaseConstants.ViewColumns.ALL_COLUMNS, selection, null, null);
                        if (crsr != null)
                        {
                            while (crsr.moveToNext())
                            {
                                FileModel fileModel = new FileModel();
                                fileModel.id = crsr.getInt(crsr.getColumnIndex("_id"));
                                fileModel.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
                                fileModel.name = crsr.getString(crsr.getColumnIndex("name"));
                                String userId = crsr.getString(crsr.getColumnIndex("user_id"));
                                int cloudType = crsr.getInt(crsr.getColumnIndex("cloud_type"));
                                
                                // Expected path is "/clouds/" plus the name
                                // DataProviderUtils.getMD5ThumbnailFullName builds from the cloud
                                // id, user id and cloud type, resolved under DOWNLOAD_FILE_DIR.
                                fileModel.thumbnail = "/clouds/" + DataProviderUtils.getMD5ThumbnailFullName(fileModel.cloud_id, userId, cloudType);

                                File thumbFile = new File(CommonConstants.DOWNLOAD_FILE_DIR + fileModel.thumbnail);
                                if (!thumbFile.exists()) {
                                    listTasks.add(fileModel);
                                }else{
                                    // The file exists, so only the database path may need
                                    // correcting; rows already holding this path are left alone.
                                    String thumbDB = crsr.getString(crsr.getColumnIndex("thumbnail"));
                                    if(!fileModel.thumbnail.equals(thumbDB)){
                                        listUpdateThumbs.add(fileModel);
                                    }
                                }
                            }
                        }

                        selection = "";
                        
                    } catch (Exception e){
                        
                    } finally{
                        if (crsr != null)
                        {
                            crsr.close();
                        }
                    }
                }
            }
        }

        try{
            // Errors while writing the corrected paths are swallowed so the task list is still
            // returned.
            updateThumbnails(cr, listUpdateThumbs);
        }catch(Exception ex){
            
        }
                    
        for(int i = 0; i < listTasks.size(); i++){
            FileModel fm = listTasks.get(i);            
        }
        
        return listTasks;
    }
    /**
     * Collects the ids of the folder's files whose mimetype equals the account's MimeType, then
     * delegates to the id-list overload; a failed query yields an empty task list.
     */
    public static List<FileModel> filterDownloadThumbnails(ContentResolver cr, int folderId, AccountModel account){
        List<Integer> listId = new ArrayList<>();
        Cursor crsr = null;
        try{
            crsr = cr.query(ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS
                            , "folder_id"
                              + " = " + folderId + " AND "
                              + "mimetype = " + account.MimeType, null, null);

            if(crsr != null){
                while(crsr.moveToNext()){
                    listId.add(crsr.getInt(crsr.getColumnIndex("_id")));
                }
            }
        }catch(Exception e){
        }
        finally{
            if(crsr != null){
                crsr.close();
            }
        }
        // Passes an empty list when nothing matched, which returns no tasks.
        return filterDownloadThumbnails(cr, listId);
    }
    
    /**
     * Loads _id, cloud_id and name for the given ids in queries of at most 200 OR terms and
     * returns them in cursor order; unlike the thumbnail filter it does no file-system check. A
     * null list returns an empty list.
     */
    public static List<FileModel> getFilesToDownloadSourceUri(ContentResolver cr, List<Integer> listId){
        List<FileModel> listTasks = new ArrayList<>();
        if(listId != null){
            int count = listId.size();
            String selection = "";
            
            for (int i=0; i < count; i++){
                if (selection.length() == 0) {
                    selection = selection + "_id = " + listId.get(i);
                } else {
                    selection = selection + " OR _id = " + listId.get(i);
                }
                
                if(i % SQLITE_EXPR_DEPTH_LIMITED_MAX == (SQLITE_EXPR_DEPTH_LIMITED_MAX - 1)
                        || i == (count - 1))
                {
                    Cursor crsr = null;
                    try
                    {
                        // For 450 ids three queries run, after indexes 199, 399 and 449.
                        crsr = cr
                            .query(DataProviderConstants.ContentUri.FILE_LIST,
                                new String[]
                                    { "_id", "cloud_id", //For Source Uri to use
                                        "name" }, selection, null,
                                null);
                        if (crsr != null)
                        {
                            while (crsr.moveToNext())
                            {
                                FileModel fileModel = new FileModel();
                                fileModel.id = crsr.getInt(0);
                                fileModel.cloud_id = crsr.getString(1);
                                fileModel.name = crsr.getString(2);
                                listTasks.add(fileModel);
                            }
                        }

                        selection = "";
                    } catch (Exception e)
                    {
                        
                    } finally
                    {
                        if (crsr != null)
                        {
                            crsr.close();
                        }
                    }
                }
            }
        }
        
        for (int i = 0; i < listTasks.size(); i++)
        {
            FileModel fm = listTasks.get(i);
        }

        return listTasks;
    }
    
    /**
     * Same folder and mime type selection as the thumbnail overload, delegating to the id-list
     * variant.
     */
    public static List<FileModel> getFilesToDownloadSourceUri(ContentResolver cr, int folderId, AccountModel account){
        List<Integer> listId = new ArrayList<>();
        Cursor crsr = null;
        try{
            crsr = cr.query(ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS
                            , "folder_id"
                              + " = " + folderId + " AND "
                              + "mimetype = " + account.MimeType, null, null);

            if(crsr != null){
                while(crsr.moveToNext()){
                    listId.add(crsr.getInt(crsr.getColumnIndex("_id")));
                }
            }
        }catch(Exception e){
        }
        finally{
            if(crsr != null){
                crsr.close();
            }
        }
        return getFilesToDownloadSourceUri(cr, listId);
    }
    
    /**
     * Writes each model's thumbnail path to its row by _id in one batch, then notifies file-list
     * observers; an empty or null list returns without notifying.
     */
    public static void updateThumbnails(ContentResolver cr, List<FileModel> dlFiles) throws RemoteException, OperationApplicationException{
        if(dlFiles == null || dlFiles.size() == 0){
            return;
        }
        
        for(int i = 0; i < dlFiles.size(); i++){
            FileModel fm = dlFiles.get(i);
        }
                
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for(FileModel fileModel : dlFiles){
            operations.add(ContentProviderOperation.newUpdate(ContentUri.FILE_LIST)                                   
                                    .withValue("thumbnail", fileModel.thumbnail)
                                    .withSelection("_id = " + fileModel.id, null).build());            
        }
        
        cr.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);

        notifyChange(cr, DataProviderConstants.ContentUri.FILE_LIST);
    }
    
    /**
     * Writes each model's size to its row by _id in one batch, then notifies; an empty or null
     * list is a no-op.
     */
    public static void updateFileSizes(ContentResolver cr, List<FileModel> dlFiles) throws RemoteException, OperationApplicationException{
        if(dlFiles == null || dlFiles.size() == 0){
            return;
        }
        
        for(int i = 0; i < dlFiles.size(); i++){
            FileModel fm = dlFiles.get(i);
        }
        
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for(FileModel fileModel : dlFiles){
            operations.add(ContentProviderOperation.newUpdate(ContentUri.FILE_LIST)                                   
                                    .withValue("size", fileModel.size)
                                    .withSelection("_id = " + fileModel.id, null).build());            
        }
        
        cr.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);

        notifyChange(cr, DataProviderConstants.ContentUri.FILE_LIST);
    }
    
    /**
     * Writes each model's rawfile_uri to its row by _id in one batch, then notifies; an empty or
     * null list is a no-op.
     */
    public static void updateSourceUris(ContentResolver cr, List<FileModel> dlFiles) throws RemoteException, OperationApplicationException{
        if(dlFiles == null || dlFiles.size() == 0){
            return;
        }
        
        for(int i = 0; i < dlFiles.size(); i++){
            FileModel fm = dlFiles.get(i);
        }
                
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for(FileModel fileModel : dlFiles){
            operations.add(ContentProviderOperation.newUpdate(ContentUri.FILE_LIST)                                   
                                    .withValue("rawfile_uri", fileModel.rawfile_uri)
                                    .withSelection("_id = " + fileModel.id, null).build());            
        }
        
        cr.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", operations);
        
        notifyChange(cr, DataProviderConstants.ContentUri.FILE_LIST);
    }

    /**
     * Passing null as the observer means no observer is skipped, so every observer registered on
     * the uri is told.
     */
    private static void notifyChange(ContentResolver cr, Uri uri) {
        cr.notifyChange(uri, null);
    }
        
    /**
     * Runs one query per id and returns cloud_id, folder_cloud_id and name for those found, in the
     * order given; missing ids are skipped and a null or empty list returns an empty list.
     */
    public static List<FileModel> getFileCloudInfoList(ContentResolver cr, List<Integer> idList){
        List<FileModel> listCloudIds = new ArrayList<>();
        if((idList == null) || (idList.size() <= 0))
            return listCloudIds;
                        
        Cursor crsr = null;        
        for (int id : idList)
        {
            try
            {
                crsr = cr
                    .query(
                        ContentUri.FILE_LIST,
                        DataBaseConstants.ViewColumns.ALL_COLUMNS,
                        "_id = " + id, null, null);
                
                if(crsr != null){
                    if(crsr.moveToFirst()){
                        FileModel fm = new FileModel();
                        fm.id = id;
                        fm.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
                        fm.folder_cloud_id = crsr.getString(crsr.getColumnIndex("folder_cloud_id"));
                        fm.name = crsr.getString(crsr.getColumnIndex("name"));
                        listCloudIds.add(fm);
                    }
                }
                
            }catch(Exception ex){
                
            }finally{
                if(crsr != null)
                        crsr.close();
            }
        }
        
        return listCloudIds;
    }
    
    /**
     * Deletes a file's thumbnail only when no FILE_LIST row of the account still carries the same
     * cloud_id, so a cloud file listed in two folders keeps its cache until both rows are gone;
     * callers must delete the row first.
     */
    private static void checkAndDeleteCache(ContentResolver cr, AccountModel account, FileModel fileModel)
    {
        Cursor crsrCheck = null;
        try
        {
            crsrCheck = cr
                .query(
                    ContentUri.FILE_LIST, new String[]
                        { "_id" }, "cloud_id"
                        + " = ? AND " + "user_id"
                        + " = ? AND "
                        + "cloud_type = " + account.CloudType,
                        new String[] { fileModel.cloud_id, account.UserId }, null);
            // A null cursor or any remaining row keeps the cache; a query exception also keeps it.
            if (crsrCheck == null || crsrCheck.getCount() != 0)
            {
                return;
            }
        } catch (Exception ex)
        {
            return;
        } finally
        {
            if (crsrCheck != null)
            {
                crsrCheck.close();
            }
        }

        deleteCache(fileModel);
    }
    
    /**
     * delete caches.
     * @param files - files to delete cache.
     * @return - number of deleted caches.
     */
    private static int deleteCaches(List<FileModel> files)
    {
        // Returns how many thumbnails deleteCache actually removed; a null or empty list gives 0.
        if (files != null && files.size() > 0)
        {
            long timestamp = Calendar.getInstance().getTimeInMillis();

            int resCount = 0;
            for (FileModel fm : files)
            {
                if (deleteCache(fm))
                {
                    resCount++;
                }
            }

            long timestamp2 = Calendar.getInstance().getTimeInMillis();

            return resCount;
        }

        return 0;
    }

    /**
     * Deletes only the thumbnail file, DOWNLOAD_FILE_DIR plus the model's thumbnail path; returns
     * true only when the file existed and was removed, false for a null model or a missing file.
     */
    private static boolean deleteCache(FileModel file){
        if(file != null)
        {
            File fileCache = new File(CommonConstants.DOWNLOAD_FILE_DIR + file.thumbnail);
            if (fileCache.exists())
            {
            	return fileCache.delete();
            }
        }
        return false;
    }
    
    /**
     * Row values for a new folder; cloud_type, user_id and hasfile come from the account, so
     * hasfile starts as exactly the account's MimeType. A null model or account gives empty
     * values.
     */
    private static ContentValues buildContentValuesFromFolderModel(FolderModel fm, AccountModel account){
        ContentValues cv = new ContentValues();
        if(fm == null || account == null){
            return cv;
        }
        cv.put("cloud_id", fm.cloud_id);
        cv.put("cloud_type", account.CloudType);
        cv.put("name", fm.name);
        cv.put("user_id", account.UserId);
        cv.put("lastmodifytime", fm.lastmodifytime);
        cv.put("createtime", fm.createtime);
        cv.put("cover_cloud_id", fm.cover_cloud_id);
        cv.put("hasfile", account.MimeType);
        
        return cv;
    }
    
    /**
     * Builds folder values from a positioned TEMP_FOLDER cursor, taking cloud_type, user_id and
     * hasfile from the account rather than from the staged row; empty values for a null cursor or
     * account.
     */
    private static ContentValues buildContentValuesFromFolderCursor(Cursor csr, AccountModel account){
        ContentValues cv = new ContentValues();
        if (csr == null || account == null)
        {
            return cv;
        }
        cv.put("cloud_id", csr.getString(csr.getColumnIndex("cloud_id")));
        cv.put("cloud_type", account.CloudType);
        cv.put("name", csr.getString(csr.getColumnIndex("name")));
        cv.put("user_id", account.UserId);
        cv.put("lastmodifytime", csr.getLong(csr.getColumnIndex("lastmodifytime")));
        cv.put("createtime", csr.getLong(csr.getColumnIndex("createtime")));
        cv.put("cover_cloud_id", csr.getLong(csr.getColumnIndex("cover_cloud_id")));
        cv.put("hasfile", account.MimeType);
        
        return cv;
    }
    
    /**
     * Copies every file model field into row values; folderid must already be resolved by the
     * caller, and "ext" holds fileExt unless the caller overwrites it.
     */
    private static ContentValues buildContentValuesFromFileModel(FileModel fm){
        ContentValues cv = new ContentValues();
        if (fm == null)
        {
            return cv;
        }
        cv.put("cloud_id", fm.cloud_id);
        cv.put("name", fm.name);
        cv.put("folderid", fm.folderId);
        cv.put("mimetype", fm.mimetype);
        cv.put("mimetype_detail", fm.mimetype_detail);
        cv.put("url_expired_time", fm.url_expired_time);
        cv.put("thumbnail", fm.thumbnail);
        cv.put("thumbnail_uri", fm.thumbnail_uri);
        cv.put("rawfile", fm.rawFile);
        cv.put("rawfile_width", fm.rawFile_Width);
        cv.put("rawfile_height", fm.rawFile_Height);
        cv.put("rawfile_uri", fm.rawfile_uri);
        cv.put("linkuri", fm.linkuri);
        cv.put("duration", fm.duration);
        cv.put("artist", fm.artist);
        cv.put("track_name", fm.track_name);
        cv.put("album", fm.album);
        cv.put("size", fm.size);
        cv.put("camera_make", fm.camera_make);
        cv.put("camera_model", fm.camera_model);
        cv.put("location_altitude", fm.location_altitude);
        cv.put("location_latitude", fm.location_latitude);
        cv.put("location_longitude", fm.location_longitude);
        cv.put("lastmodifytime", fm.lastmodifytime);
        cv.put("createtime", fm.createtime);
        cv.put("verify", fm.verify);
        cv.put("ext", fm.fileExt);
        
        return cv;
    }
    
    /**
     * Copies a positioned TEMP_FILE row into FILE_LIST values; folderid and ext are copied as
     * staged, and updateFiles2 then replaces folderid with the local folder _id.
     */
    private static ContentValues buildContentValuesFromFileCursor(Cursor csr){
        ContentValues cv = new ContentValues();
        if (csr == null)
        {
            return cv;
        }
        cv.put("cloud_id", csr.getString(csr.getColumnIndex("cloud_id")));
        cv.put("name", csr.getString(csr.getColumnIndex("name")));
        cv.put("folderid", csr.getInt(csr.getColumnIndex("folderid")));
        cv.put("mimetype", csr.getInt(csr.getColumnIndex("mimetype")));
        cv.put("mimetype_detail", csr.getInt(csr.getColumnIndex("mimetype_detail")));
        cv.put("url_expired_time", csr.getInt(csr.getColumnIndex("url_expired_time")));
        cv.put("thumbnail", csr.getString(csr.getColumnIndex("thumbnail")));
        cv.put("thumbnail_uri", csr.getString(csr.getColumnIndex("thumbnail_uri")));
        cv.put("rawfile", csr.getString(csr.getColumnIndex("rawfile")));
        cv.put("rawfile_width", csr.getInt(csr.getColumnIndex("rawfile_width")));
        cv.put("rawfile_height", csr.getInt(csr.getColumnIndex("rawfile_height")));
        cv.put("rawfile_uri", csr.getString(csr.getColumnIndex("rawfile_uri")));
        cv.put("linkuri", csr.getString(csr.getColumnIndex("linkuri")));
        cv.put("duration", csr.getLong(csr.getColumnIndex("duration")));
        cv.put("artist", csr.getString(csr.getColumnIndex("artist")));
        cv.put("track_name", csr.getString(csr.getColumnIndex("track_name")));
        cv.put("album", csr.getString(csr.getColumnIndex("album")));
        cv.put("size", csr.getDouble(csr.getColumnIndex("size")));
        cv.put("camera_make", csr.getString(csr.getColumnIndex("camera_make")));
        cv.put("camera_model", csr.getString(csr.getColumnIndex("camera_model")));
        cv.put("location_altitude", csr.getDouble(csr.getColumnIndex("location_altitude")));
        cv.put("location_latitude", csr.getDouble(csr.getColumnIndex("location_latitude")));
        cv.put("location_longitude", csr.getDouble(csr.getColumnIndex("location_longitude")));
        cv.put("lastmodifytime", csr.getLong(csr.getColumnIndex("lastmodifytime")));
        cv.put("createtime", csr.getLong(csr.getColumnIndex("createtime")));
        cv.put("verify", csr.getString(csr.getColumnIndex("verify")));
        cv.put("ext", csr.getString(csr.getColumnIndex("ext")));
        
        return cv;
    }

    /**
     * check whether this fetch is the first time.
     * @param cr
     * @param account
     * @return true: first time, false: not first time
     */
    public static boolean isFirstTimeFetch(ContentResolver cr, AccountModel account)
    {
        // Resets the shared folder cache and reloads it with the account's folders keyed by
        // cloud_id; a later row with the same cloud_id replaces an earlier one. A failed query
        // leaves it empty, so the method then reports a first fetch.
        if (mFolderCache != null)
        {
            mFolderCache.clear();
        } else
        {
            mFolderCache = new HashMap<>();
        }

        Cursor crsr = null;
        try
        {
            crsr = cr.query(ContentUri.FOLDER_LIST, DataBaseConstants.FolderColumns.ALL_COLUMNS, 
                "user_id = ? AND "
                + "cloud_type = " + account.CloudType, new String[] { account.UserId }, null);
            if (crsr != null)
            {
                while (crsr.moveToNext())
                {
                    FolderModel folderModel = new FolderModel();
                    folderModel.id = crsr.getInt(crsr.getColumnIndex("_id"));
                    folderModel.cloud_id = crsr.getString(crsr
                            .getColumnIndex("cloud_id"));
                    folderModel.cloud_type = crsr.getInt(crsr
                            .getColumnIndex("cloud_type"));
                    folderModel.name = crsr.getString(crsr
                            .getColumnIndex("name"));
                    folderModel.hasFile = crsr.getInt(crsr
                            .getColumnIndex("hasfile"));

                    mFolderCache.put(folderModel.cloud_id, folderModel);
                }
            }
        } catch (Exception e)
        {
        } finally
        {
            if (crsr != null)
            {
                crsr.close();
            }
        }

        // Any cached folder already flagged for the account's media type means data was fetched
        // before; e.g. hasFile 5 with MimeType 4 gives 5 & 4 = 4, so false, while MimeType 2 gives
        // 0 and keeps looking.
        for (FolderModel fm : mFolderCache.values())
        {
            if (fm.cloud_type == 8)
            {// for cloud type 8 any stored media flag means data was fetched before
                if (fm.hasFile != 0)
                {
                    return false;
                }
            }else
            {
                if ((fm.hasFile & account.MimeType) != 0)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * save all folders and update the hasFile column of the old folder.
     * @param cr
     * @param folders
     * @param account
     * @return
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    public static int insertFoldersFromFirstFetch(ContentResolver cr, List<FolderModel> folders, AccountModel account) throws RemoteException, OperationApplicationException
    {
        // Needs mFolderCache from isFirstTimeFetch. Folders already cached gain the account's
        // media bit through a batched update, and are skipped if they have it; unknown folders are
        // inserted at once and added to the cache. Returns inserted folders plus applied batch
        // updates.
        int rslt = 0;
        ArrayList<ContentProviderOperation> folderOps = new ArrayList<>();
        if (folders == null || folders.size() == 0){
            return rslt;
        }

        for (FolderModel fm : folders)
        {
            // A cached folder already carrying this media bit is skipped, so repeat pages do not
            // rewrite it.
            if (mFolderCache.keySet().contains(fm.cloud_id))
            {
                FolderModel folderModel = mFolderCache.get(fm.cloud_id);
                if ((folderModel.hasFile & account.MimeType) != 0)
                {
                    continue;
                }

                // ORs the bit into the cached model too, so a duplicate cloud_id later in the list
                // is skipped; hasFile 1 with MimeType 2 becomes 3.
                folderModel.hasFile = folderModel.hasFile | account.MimeType;
                folderOps.add(ContentProviderOperation
                    .newUpdate(ContentUri.FOLDER_LIST)
                    .withSelection("_id = " + folderModel.id, null)
                    .withValue("name", fm.name)
                    .withValue("lastmodifytime", fm.lastmodifytime)
                    .withValue("createtime", fm.createtime)
                    .withValue("cover_cloud_id", fm.cover_cloud_id)
                    .withValue("hasfile",
                        folderModel.hasFile).build());
                
            } else
            {
                //insert method directly
                ContentValues cntValues = buildContentValuesFromFolderModel(fm, account);
                Uri instUri = cr.insert(ContentUri.FOLDER_LIST, cntValues);
                // The new _id is parsed from the last segment of the returned row Uri and cached
                // so files inserted next can resolve their folder.
                fm.id= Integer.parseInt(instUri.getLastPathSegment());

                cntValues = null;
                
                mFolderCache.put(fm.cloud_id, fm);
                rslt++;
            }
        }
        ContentProviderResult[] results = cr.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", folderOps);
        notifyChange(cr, DataProviderConstants.ContentUri.FOLDER_LIST);
        
        rslt += (results == null ? 0 : results.length);

        Log.v(TAG, "insertFoldersFromFirstFetch: successed count - " + rslt);
        
        return rslt;
    }

    /**
     * save all files.
     * @param cr
     * @param files
     * @param account
     * @return
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    public static int insertFilesFromFirstFetch(ContentResolver cr, List<FileModel> files, AccountModel account) throws RemoteException, OperationApplicationException
    {
        // Needs mFolderCache filled by isFirstTimeFetch and insertFoldersFromFirstFetch. Lists
        // longer than INSERT_COUNT_LIMITED_MAX are handed on in batches of at most that size; the
        // returned count sums the per-batch inserts.
        if (files == null || files.size() == 0)
        {
            return 0;
        }

        int rslt = 0;
        if(files.size() > INSERT_COUNT_LIMITED_MAX){
            List<FileModel> tmpFiles = new ArrayList<>();
            for(int i = 0; i < files.size(); i++){
                tmpFiles.add(files.get(i));
                
                // tmpFiles is cleared only after each call, and the callee also clears the list it
                // gets.
                if(i % INSERT_COUNT_LIMITED_MAX == 0 || i == files.size() - 1){
                    rslt += insertFilesFromFirstFetch2(cr, tmpFiles, account);
                    tmpFiles.clear();
                }
            }
        }else{
            rslt += insertFilesFromFirstFetch2(cr, files, account);
        }
     
        return rslt;
    }

    /**
     * Bulk-inserts files whose parent folder cloud id is found in mFolderCache, stamping the
     * cached folder _id into each model; files with an unknown folder leave a null slot in the
     * values array. Clears the given list afterwards and returns the provider's insert count.
     */
    private static int insertFilesFromFirstFetch2(ContentResolver cr, List<FileModel> files, AccountModel account)
            throws RemoteException, OperationApplicationException {
        if (files == null || files.size() == 0)
        {
            return 0;
        }

        ContentValues[] cnttValues = new ContentValues[files.size()];
        for (int i = 0; i < files.size(); i++)
        {
            FileModel fm = files.get(i);

            // The folder lookup relies on insertFoldersFromFirstFetch having cached every folder
            // first, inserted ones included.
            FolderModel fdm = mFolderCache.get(fm.folder_cloud_id);
            if (fdm != null)
            {// need folder id
                fm.folderId = fdm.id;

                cnttValues[i] = buildContentValuesFromFileModel(fm);
            }
        }

        int rslt = cr.bulkInsert(ContentUri.FILE_LIST, cnttValues);

        Log.v(TAG, "insertFilesFromFirstFetch2: successed count - " + rslt);
        
        for (FileModel fm : files)
        {
            fm = null;
        }
        // The list passed in is emptied, so the caller's list is consumed here.
        files.clear();
        
        Arrays.fill(cnttValues, null);
        System.gc();
        
        notifyChange(cr, DataProviderConstants.ContentUri.FILE_LIST);

        return rslt;
    }
    
    /**
     * Deletes the rows of the file, folder, temp file and temp folder tables in one batch; any
     * failure is swallowed.
     */
    public static void clearAllData(ContentResolver cr)
    {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        Uri[] tables ={
            ContentUri.FILE_LIST, ContentUri.FOLDER_LIST, ContentUri.TEMP_FILE,
            ContentUri.TEMP_FOLDER
        };
        for (Uri table : tables)
        {
            // The selection "_id != -1" matches every row whose _id is not -1.
            ops.add(ContentProviderOperation.newDelete(table).withSelection(" _id != -1", null)
                    .build());
        }
    
        try
        {
            cr.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);
        } catch (Exception ex)
        {
        }
    }

}
