/*
 * Runs a fixed series of self-checks against the cloud-storage content provider and the
 * DataProviderHelper routines, and collects one pass or fail line per check in a shared
 * StringBuilder that is shown in an alert dialog at the end. Each database case calls clearAllData
 * first, seeds folder and file rows through the ContentResolver from randomly filled models, calls
 * one helper routine, then reads the tables back and compares rows by cloud_id. Order matters
 * because each case wipes the rows the previous one left. Two public checks scan the current
 * tables for repeated cloud ids and for folder flags that disagree with their files' mime types.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants;
import com.teltario.service.cloudstorage.dataprovider.model.AccountModel;
import com.teltario.service.cloudstorage.dataprovider.model.FileModel;
import com.teltario.service.cloudstorage.dataprovider.model.FolderModel;
import com.teltario.service.cloudstorage.dataprovider.utils.DataProviderUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * All checks run synchronously on the calling thread against the live provider reached through the
 * context's resolver, so rows in the folder and file tables do not survive a run of test().
 */
public class DBAutoTester {

	/**
	 * Tag for the exception text that each case logs before it records Failed.
	 */
	private static final String TAG = "DBAutoTester";

	/**
	 * Taken once from the context in the constructor; every query, insert, batch and helper call
	 * below goes through it.
	 */
	private ContentResolver mContentResolver;
	/**
	 * Used for the cache directory in the folder scan case, for toasts, for the result dialog and
	 * for the overlay permission check.
	 */
	private Context mContext;

	/**
	 * A null context is rejected here with a checked Exception, so callers must catch it;
	 * otherwise the first resolver use would fail later with a NullPointerException.
	 */
	public DBAutoTester(Context context) throws Exception {
		if (context == null)
			throw new Exception("Context cannot be null.");

		// Both fields are assigned only here, so the instance always talks to the resolver of the
		// context it was built with.
		mContext = context;
		mContentResolver = context.getContentResolver();
	}

	/**
	 * Runs the sixteen cases in a fixed order, each appending "Successed" or "Failed" followed by
	 * ": " and its name; a failing case does not stop later ones. Cases that need the database
	 * call clearAllData themselves, so they do not depend on each other's rows. The dialog is
	 * shown with mContext, and dialog.show() returns at once, so the final clearAllData runs while
	 * the dialog is still open.
	 */
	public void test() {
		long tmBegin = Calendar.getInstance().getTimeInMillis();
		// showToast returns at once, so these messages mark progress only and the cases do not
		// wait for them to appear.
		showToast("DBAutoTester begins to work....");
		StringBuilder sbTestResult = new StringBuilder();

		// 1. Call test functions
		showToast("test clearAllData");
		// Runs first so that a failure of clearAllData itself is reported before the later cases,
		// which all rely on it to start from empty tables.
		test_clearAllData(sbTestResult);
		showToast("test getMimeType");
		// The mime-type and folder-scan cases touch no provider rows, so they sit between database
		// cases without clearing anything.
		test_getMimeType(sbTestResult);
		showToast("test folderHasImg");
		test_folderHasImg(sbTestResult);
		showToast("test updateOnePageFolders");
		test_updateOnePageFolders(sbTestResult);
		showToast("test updateOnePageFiles");
		test_updateOnePageFiles(sbTestResult);
		showToast("test updateFolders");
		test_updateFolders(sbTestResult);
		showToast("test updateFiles");
		test_updateFiles(sbTestResult);
		showToast("test updateAccounts");
		test_updateAccounts(sbTestResult);
		showToast("test filterDownloadThumbnails");
		test_filterDownloadThumbnails(sbTestResult);
		showToast("test getFilesToDownloadSourceUri");
		test_getFilesToDownloadSourceUri(sbTestResult);
		showToast("test updateThumbnails");
		test_updateThumbnails(sbTestResult);
		showToast("test updateSourceUris");
		test_updateSourceUris(sbTestResult);
		showToast("test getFileCloudInfoList");
		test_getFileCloudInfoList(sbTestResult);
		showToast("test isFirstTimeFetch");
		test_isFirstTimeFetch(sbTestResult);
		showToast("test insertFoldersFromFirstFetch");
		test_insertFoldersFromFirstFetch(sbTestResult);
		showToast("test insertFilesFromFirstFetch");
		test_insertFilesFromFirstFetch(sbTestResult);

		// 2. Do some notifications
		long tmEnd = Calendar.getInstance().getTimeInMillis();
		// The difference is a long divided by the integer 1000, so the seconds are truncated: a
		// run of 2500 ms is reported as 2s.
		sbTestResult.append("\n Elapsed-Time: " + (tmEnd - tmBegin) / 1000 + "s");
		// The dialog shows the whole accumulated text, one line per case plus the elapsed time.
		showDialog(sbTestResult.toString());

		// 3. Clear data
		DataProviderHelper.clearAllData(mContentResolver);

	}
	
	// ====================================================================
	// Testing Codes
	// ====================================================================
	
	public boolean testFunction_checkDuplicateData(){
		// Returns false at the first cloud_id seen twice in the folder table, then at the first
		// seen twice in the file table; a null cursor counts as having no rows. Example: folder
		// ids "a", "b", "a" stop the scan at the third row and return false. HashSet accepts null,
		// so two rows with a null cloud_id also count as a repeat.
		HashSet<String> listCloudId = new HashSet<String>();
		String cloudId;
		// Folders
		Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FOLDER_LIST, 
				new String[]{"cloud_id"}, null, null, null);
		// The provider may hand back a null cursor, which is treated like an empty table.
		if(null != crsr)
		{
			while(crsr.moveToNext())
			{
				cloudId = crsr.getString(0);
				if(listCloudId.contains(cloudId))
				{
					// The cursor is closed before the early return so the query does not stay
					// open.
					crsr.close();
					return false;
				}

				listCloudId.add(cloudId);
			}
			crsr.close();
		}
		
		// The set is emptied between tables, so a folder and a file that share cloud_id "x" are
		// not reported; only repeats within one table count.
		listCloudId.clear();
		
		// Files
		crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, 
				new String[]{"cloud_id"}, null, null, null);
		if(null != crsr)
		{
			while(crsr.moveToNext())
			{
				cloudId = crsr.getString(0);
				if(listCloudId.contains(cloudId))
				{
					crsr.close();
					return false;
				}

				listCloudId.add(cloudId);
			}
			crsr.close();
		}
		listCloudId.clear();
		return true;
	}
	
	/**
	 * Checks that each folder's hasfile value equals the bitwise OR of the mimetype values of the
	 * files in it. Folders are read first into a map of _id to hasfile, then one file query is run
	 * per folder. Example: files with mimetypes 1 and 4 give 1|4 = 5, which must equal the
	 * folder's hasfile; a folder with no files must hold 0. Returns true when there are no folders
	 * at all.
	 */
	public boolean testFunction_hasFile(){
		boolean bResult = true;
		HashMap<Integer, Integer> mapFolders = new HashMap<Integer, Integer>();
		Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FOLDER_LIST, 
				DataBaseConstants.FolderColumns.ALL_COLUMNS, null, null, null);
		if(crsr != null)
		{
			while(crsr.moveToNext())
			{
				// Columns are looked up by name, so the folder projection has to include _id and
				// hasfile.
				int id = crsr.getInt(crsr.getColumnIndex("_id"));
				int hasFile = crsr.getInt(crsr.getColumnIndex("hasfile"));
				mapFolders.put(id, hasFile);
			}
			crsr.close();
		}
		
		for(Integer key : mapFolders.keySet())
		{
			List<Integer> listHasFile = new ArrayList<Integer>();
			// The folder id is an int read from the table, so the concatenated selection stays a
			// plain numeric comparison.
			crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, 
					DataBaseConstants.ViewColumns.ALL_COLUMNS, "folder_id = " + key, null, null);
			if(crsr != null)
			{
				while(crsr.moveToNext())
				{
					listHasFile.add(crsr.getInt(crsr.getColumnIndex("mimetype")));
				}
				crsr.close();
			}
			
			// Get parent 'hasFile'
			int hasFile = 0;
			// OR-ing every file flag builds the folder's expected value; for example, two image
			// files and one video give 1|1|2 = 3.
			for(int hf : listHasFile)
				hasFile |= hf;
				
			// After the first mismatch the && keeps bResult false, but the loop still runs one
			// file query for each remaining folder.
			bResult = bResult && hasFile == mapFolders.get(key).intValue();
		}
		return bResult;
	}
	
// =====================================================================
// Test case details
// =====================================================================
	private void test_clearAllData(StringBuilder sbTestResult) {
		// Passes when the file list query returns no rows after clearAllData; a null cursor is
		// also counted as success. The check reads only the file list.
		DataProviderHelper.clearAllData(mContentResolver);

		Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST,
				DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
		// The null test comes first, so getCount is only called on a real cursor.
		if (null != crsr && crsr.getCount() > 0) {
			sbTestResult.append("Failed");
		} else
			sbTestResult.append("Successed");

		// The cursor is closed after the verdict has been chosen, on both branches.
		if (null != crsr)
			crsr.close();

		sbTestResult.append(": clearAllData\n");
	}

	// Mime type flags: 1 image, 2 video, 4 music, 0 unknown
	private void test_getMimeType(StringBuilder sbTestResult) {
		// Prefixes each suffix in the three suffix lists with "xxxx" and expects getMimeType to
		// return that list's flag; each loop stops at its first mismatch. For a suffix s in the
		// image list, "xxxx" + s must yield 1. An empty suffix list leaves its flag true, so the
		// case can pass without testing that type.
		boolean bImg = true;
		// Image
		for (String suff : DataProviderConstants.CommonConstants.imgSuffixn) {
			String fn = "xxxx" + suff;
			if (1 != DataProviderHelper
					.getMimeType(fn)) {
				bImg = false;
				break;
			}
		}

		// Video
		boolean bVideo = true;
		// Same pattern as the image loop, with the video list and flag 2.
		for (String suff : DataProviderConstants.CommonConstants.videoSuffixn) {
			String fn = "xxxx" + suff;
			if (2 != DataProviderHelper
					.getMimeType(fn)) {
				bVideo = false;
				break;
			}
		}

		// Music
		boolean bMusic = true;
		// Same pattern with the music list and flag 4; the case then probes ".abc", which must map
		// to 0.
		for (String suff : DataProviderConstants.CommonConstants.musicSuffixn) {
			String fn = "xxxx" + suff;
			if (4 != DataProviderHelper
					.getMimeType(fn)) {
				bMusic = false;
				break;
			}
		}

		// Unknown
		boolean bUnknown = (0 == DataProviderHelper
				.getMimeType("xxxx.abc"));

		// Test result
		if (bImg && bVideo && bMusic && bUnknown)
			sbTestResult.append("Successed");
		else
			sbTestResult.append("Failed");

		sbTestResult.append(": getMimeType\n");
	}

	/**
	 * Creates a randomly named folder under the cache directory and adds one file at a time,
	 * expecting folderHasImg to return the OR of the types present: 1 after the .png, 1|2 = 3
	 * after the .avi, 3|4 = 7 after the .mp3, and 0 once all three files are deleted. An
	 * IOException from creating a file is logged and recorded as Failed; the case name is appended
	 * on both paths.
	 */
	private void test_folderHasImg(StringBuilder sbTestResult) {
		// Create a unique folder and 3 test files
		String dirPath = mContext.getCacheDir().getPath() + "/"
				+ (int) (Math.random() * 100000);
		// The folder name is an int below 100000, made with Math.random and appended to the cache
		// path.
		File dir = new File(dirPath);
		dir.mkdir();
		try {
			// Img only
			File fimg = new File(dir.getPath() + "/xxxx.png");
			// createNewFile throws IOException when the parent folder does not exist, which sends
			// control to the catch below.
			fimg.createNewFile();
			boolean bImg = 1 == DataProviderHelper
					.folderHasImg(dir.getPath());

			// Img, video only
			File fvideo = new File(dir.getPath() + "/xxxx.avi");
			fvideo.createNewFile();
			// The image file is still present, so the expected value combines both flags: 1 | 2 =
			// 3.
			boolean bVideo = 3 == DataProviderHelper
					.folderHasImg(dir.getPath());

			// Img, video, music
			File fmusic = new File(dir.getPath() + "/xxxx.mp3");
			fmusic.createNewFile();
			// All three files exist at this point, so every flag is set: 1 | 2 | 4 = 7.
			boolean bMusic = 7 == DataProviderHelper
					.folderHasImg(dir.getPath());

			// Delete all file
			fimg.delete();
			// The files are deleted before the last probe, so the empty folder must report 0.
			fvideo.delete();
			fmusic.delete();
			// Unknown folder
			boolean bUnknown = 0 == DataProviderHelper.folderHasImg(dir
					.getPath());

			// Check results
			if (bImg && bVideo && bMusic && bUnknown)
				sbTestResult.append("Successed");
			else
				sbTestResult.append("Failed");

			// Delete folder
			dir.delete();
		} catch (IOException ex) {
			// Only the exception's string form is logged; the case name is still appended after
			// the catch.
			Log.e(TAG, String.valueOf(ex));
			sbTestResult.append("Failed");
		}

		sbTestResult.append(": folderHasImg\n");
	}

	/**
	 * Seeds eight folders across two accounts, then calls the paged updateFolders with
	 * PageFlag.End once per mime type and reads the folder table back keyed by cloud_id. The
	 * assertions expect that listed folders remain and take new values, that an unlisted new
	 * folder is added, and that an account's folders of the updated type missing from the list are
	 * removed. Folders whose flag also holds another type, such as hasFile 5 = 1|4, are expected
	 * to stay.
	 */
	private void test_updateOnePageFolders(StringBuilder sbTestResult) {
		boolean bResult = true;
		try {
			DataProviderHelper.clearAllData(mContentResolver);
			// Prepare accounts, data
			AccountModel account1 = getRandomAccountModel();
			AccountModel account2 = getRandomAccountModel();
			FolderModel fdm1_1 = getRandomFolderModel();
			// The hasFile values are set by hand so each folder holds a known set of types: 1
			// image, 2 video, 4 music, 5 image and music.
			fdm1_1.hasFile = 1;
			FolderModel fdm1_2 = getRandomFolderModel();
			fdm1_2.hasFile = 1;
			FolderModel fdm2_1 = getRandomFolderModel();
			fdm2_1.hasFile = 2;
			FolderModel fdm2_2 = getRandomFolderModel();
			fdm2_2.hasFile = 2;
			FolderModel fdm4_1 = getRandomFolderModel();
			fdm4_1.hasFile = 4;
			FolderModel fdm4_2 = getRandomFolderModel();
			fdm4_2.hasFile = 4;
			FolderModel fdm5_1 = getRandomFolderModel();
			fdm5_1.hasFile = 5;
			FolderModel fdm5_2 = getRandomFolderModel();
			fdm5_2.hasFile = 5;

			// Prepare database, prepare folders in database
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// All eight inserts are queued in one list and applied together below; six folders
			// belong to account1 and two to account2.
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(buildContentValuesFromFolderModel(fdm1_1, account1)).build());
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(buildContentValuesFromFolderModel(fdm1_2, account1)).build());
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(buildContentValuesFromFolderModel(fdm2_1, account2)).build());
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(buildContentValuesFromFolderModel(fdm2_2, account2)).build());
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(buildContentValuesFromFolderModel(fdm4_1, account1)).build());
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(buildContentValuesFromFolderModel(fdm4_2, account1)).build());
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(buildContentValuesFromFolderModel(fdm5_1, account1)).build());
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(buildContentValuesFromFolderModel(fdm5_2, account1)).build());
			// The batch goes to a fixed authority string; applyBatch throws for an authority it
			// cannot resolve and can throw checked exceptions, and all of these land in the catch
			// and fail the case.
			mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);

			// Update folders
			// ===========================================================
			// User1: update folder1_1, folder1_2
			// User 2: update folder2_2, add folder2_3
			// User 1: return no music folder
			List<FolderModel> updateList = new ArrayList<FolderModel>();
			// A random string keeps the new name from matching the old random one, so the name
			// check below proves the row was rewritten.
			String changedName = String.valueOf(Math.random());
			fdm1_1.name = changedName;
			updateList.add(fdm1_1);
			updateList.add(fdm1_2);
			// The same account object is reused for the three calls, and MimeType is changed
			// before each one to pick the type of that page.
			account1.MimeType = 1;
			DataProviderHelper.updateFolders(mContentResolver, updateList, account1, DataProviderHelper.PageFlag.End);
			// updateList is cleared after each call so the next call receives only its own
			// folders.
			updateList.clear();
			// fdm2_3 is never inserted up front, so account2's update must add it as a new row for
			// the check below to pass.
			FolderModel fdm2_3 = getRandomFolderModel();
			fdm2_3.hasFile = 2;
			updateList.add(fdm2_2);
			updateList.add(fdm2_3);
			account2.MimeType = 2;
			// account2's page lists fdm2_2 and fdm2_3 but not fdm2_1, which is therefore expected
			// to be gone afterwards.
			DataProviderHelper.updateFolders(mContentResolver, updateList, account2, DataProviderHelper.PageFlag.End);
			updateList.clear();
			account1.MimeType = 4;
			// An empty page for account1 with MimeType 4: the checks expect the music-only folders
			// fdm4_1 and fdm4_2 removed and fdm5_1 and fdm5_2, whose flag 5 also holds the image
			// bit, kept.
			DataProviderHelper.updateFolders(mContentResolver, updateList, account1, DataProviderHelper.PageFlag.End);

			// ===========================================================
			// Get data from database, check data
			HashMap<String, FolderModel> tmpMap = new HashMap<String, FolderModel>();
			// Only cloud_id, name and hasfile are read back; since cloud_id is the map key, two
			// rows sharing one would collapse into a single entry.
			Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FOLDER_LIST,
					DataBaseConstants.FolderColumns.ALL_COLUMNS, null, null, null);
			if (null != crsr) {
				while (crsr.moveToNext()) {
					// Create FolderModel
					FolderModel folderModel = new FolderModel();
					folderModel.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					folderModel.name = crsr.getString(crsr.getColumnIndex("name"));
					folderModel.hasFile = crsr.getInt(crsr.getColumnIndex("hasfile"));
					tmpMap.put(folderModel.cloud_id, folderModel);
				}

				crsr.close();
			}

			// =============================================================
			// Check fdm1_1: should be changed name
			bResult = bResult && (tmpMap.containsKey(fdm1_1.cloud_id))
					&& (tmpMap.get(fdm1_1.cloud_id).name.equals(changedName));

			// Check fdm1_2: old data
			bResult = bResult && tmpMap.containsKey(fdm1_2.cloud_id);

			// Check fdm2_1
			bResult = bResult && !tmpMap.containsKey(fdm2_1.cloud_id);

			// Check fdm2_2
			bResult = bResult && tmpMap.containsKey(fdm2_2.cloud_id);

			// Check fdm2_3
			bResult = bResult && tmpMap.containsKey(fdm2_3.cloud_id);

			// Check fdm4_1, fdm4_2
			bResult = bResult && !tmpMap.containsKey(fdm4_1.cloud_id);
			// A single remaining music-only folder is enough to fail the case.
			bResult = bResult && !tmpMap.containsKey(fdm4_2.cloud_id);

			// Check fdm5_1, fdm5_2
			bResult = bResult && tmpMap.containsKey(fdm5_1.cloud_id);
			bResult = bResult && tmpMap.containsKey(fdm5_2.cloud_id);
		} catch (Exception ex) {
			// Any exception from inserts, updates or cursor access ends the checks early and the
			// case is recorded as Failed.
			Log.e(TAG, String.valueOf(ex));
			bResult = false;
		}

		if (bResult)
			sbTestResult.append("Successed");
		else
			sbTestResult.append("Failed");

		sbTestResult.append(": updateOnePageFolders\n");
	}

	/**
	 * Seeds one image folder for an image account and drives the paged updateFiles with
	 * PageFlag.End through three rounds over 1000 file models: the first insert, a rename of half
	 * of them, then replacing half with new files. After each round all file rows are reloaded by
	 * cloud_id, and each expected file must be present, in the seeded folder, with the expected
	 * name. The checks look up only the expected cloud_ids and do not compare row counts.
	 */
	private void test_updateOnePageFiles(StringBuilder sbTestResult) {
		boolean bResult = true;
		// Prepare accounts, folders
		DataProviderHelper.clearAllData(mContentResolver);
		// MimeType is fixed to 1 so that it matches the folder's hasFile and the files' mimetype
		// below.
		AccountModel account = getRandomAccountModel();
		account.MimeType = 1;

		try {
			// Create a folderModel
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			FolderModel fdm = getRandomFolderModel();
			fdm.hasFile = 1;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(
							buildContentValuesFromFolderModel(fdm, account))
					.build());
			ContentProviderResult[] results = mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);
			// The new folder's _id is read from the last path segment of the URI returned by the
			// batch; parseInt throws if that segment is not numeric, which fails the case.
			fdm.id = Integer.parseInt(results[0].uri.getLastPathSegment());
			
			// Check isFirstTimeFetch, should be false
			bResult = bResult && !DataProviderHelper.isFirstTimeFetch(mContentResolver, account);
			// Prepare list files
			List<FileModel> listFiles = new ArrayList<FileModel>();
			// Use for contrasting
			List<FileModel> listFilesContrast = new ArrayList<FileModel>();

			// Test 1
			// =============================================================
			for (int i = 0; i < 1000; ++i) {
				// Each file is an image (1) and is linked to the folder by both its local id and
				// its cloud id.
				FileModel flm = getRandomFileModel();
				flm.mimetype = 1;
				flm.folderId = fdm.id;
				flm.folder_cloud_id = fdm.cloud_id;
				listFiles.add(flm);
				// The same objects go into both lists, so later edits to items in
				// listFilesContrast also show up in the models sent to the helper.
				listFilesContrast.add(flm);
			}

			// The first round sends all 1000 files as a single page for this account.
			DataProviderHelper.updateFiles(mContentResolver, listFiles, account,
					DataProviderHelper.PageFlag.End);
			// Get data from database, check data
			HashMap<String, FileModel> mapFiles = new HashMap<String, FileModel>();
			// The folder_id column must exist in this view, because it is read back and compared
			// with fdm.id below.
			Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST,
					DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if (null != crsr) {
				while (crsr.moveToNext()) {
					FileModel fm = new FileModel();
					fm.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fm.cloud_id = crsr.getString(crsr
							.getColumnIndex("cloud_id"));
					fm.name = crsr.getString(crsr
							.getColumnIndex("name"));
					fm.folderId = crsr.getInt(crsr
							.getColumnIndex("folder_id"));
					mapFiles.put(fm.cloud_id, fm);
				}
				crsr.close();
			}

			// Check
			for (FileModel fm : listFilesContrast) {
				// Each get call is reached only after containsKey is true, so it never returns
				// null; once bResult is false, short-circuiting skips the lookups.
				bResult = bResult
						&& (mapFiles.containsKey(fm.cloud_id))
						&& (mapFiles.get(fm.cloud_id).folderId == fdm.id)
						&& (fm.name.equals(mapFiles.get(fm.cloud_id).name));
			}

			// Test 2
			// =============================================================
			// Change first 500 dataModel in list to new ones
			for (int i = 0; i < 500; ++i) {
				// Names and modify times change in place while cloud_id stays the same, so the
				// test expects these rows to be updated with the new names rather than added as
				// new files.
				FileModel flm = listFilesContrast.get(i);
				flm.name = String.valueOf(Math.random());
				flm.lastmodifytime = (int) (Math.random() * 1000000000);
			}

			// Clear list and update, note that 'listFilesContrast' doesn't have
			// to change
			listFiles.clear();
			// listFiles is rebuilt from the same 1000 objects, 500 of them now carrying new names.
			for (FileModel fm : listFilesContrast)
				listFiles.add(fm);
			// Second round: same page size, and the checks below expect the stored names to match
			// the edited models.
			DataProviderHelper.updateFiles(mContentResolver, listFiles, account,
					DataProviderHelper.PageFlag.End);
			// Get dataModel and check again
			mapFiles.clear();
			crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST,
					DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if (null != crsr) {
				while (crsr.moveToNext()) {
					FileModel fm = new FileModel();
					fm.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fm.cloud_id = crsr.getString(crsr
							.getColumnIndex("cloud_id"));
					fm.name = crsr.getString(crsr
							.getColumnIndex("name"));
					fm.folderId = crsr.getInt(crsr
							.getColumnIndex("folder_id"));
					mapFiles.put(fm.cloud_id, fm);
				}
				crsr.close();
			}
			// Check again
			for (FileModel fm : listFilesContrast) {
				// Same lookup as after round one; the renamed half must now hold the new names.
				bResult = bResult
						&& (mapFiles.containsKey(fm.cloud_id))
						&& (mapFiles.get(fm.cloud_id).folderId == fdm.id)
						&& (fm.name.equals(mapFiles.get(fm.cloud_id).name));
			}

			// Test 3
			// =============================================================
			// Remove first 500 items in list
			// Add 500 new items
			// Check data
			for (int i = 0; i < 500; ++i)
				listFilesContrast.remove(0);
			// After the 500 removals the list holds the files from positions 500 to 999, which
			// round two left unchanged; 500 new files are appended, so the page sent below holds
			// 1000 entries, half of them new.
			for (int i = 0; i < 500; ++i) {
				FileModel flm = getRandomFileModel();
				flm.mimetype = 1;
				flm.folderId = fdm.id;
				flm.folder_cloud_id = fdm.cloud_id;
				listFilesContrast.add(flm);
			}
			// Clear list and update, note that 'listFilesContrast' doesn't have
			// to change
			listFiles.clear();
			for (FileModel fm : listFilesContrast) {
				listFiles.add(fm);
			}
			// Third round: the page no longer lists the 500 renamed files, and the checks confirm
			// only that every listed file is present.
			DataProviderHelper.updateFiles(mContentResolver, listFiles, account,
					DataProviderHelper.PageFlag.End);
			// Get dataModel and check again
			mapFiles.clear();
			crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST,
					DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if (null != crsr) {
				while (crsr.moveToNext()) {
					FileModel fm = new FileModel();
					fm.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fm.cloud_id = crsr.getString(crsr
							.getColumnIndex("cloud_id"));
					fm.name = crsr.getString(crsr
							.getColumnIndex("name"));
					fm.folderId = crsr.getInt(crsr
							.getColumnIndex("folder_id"));
					mapFiles.put(fm.cloud_id, fm);
				}
				crsr.close();
			}
			// Check again
			for (FileModel fm : listFilesContrast) {
				// All 1000 files of the last page, old and new, must resolve to the seeded folder
				// and carry their names.
				bResult = bResult
						&& (mapFiles.containsKey(fm.cloud_id))
						&& (mapFiles.get(fm.cloud_id).folderId == fdm.id)
						&& (fm.name.equals(mapFiles.get(fm.cloud_id).name));
			}
		} catch (Exception ex) {
			// Any exception fails the case; the verdict and the case name are appended after the
			// try block.
			Log.e(TAG, String.valueOf(ex));
			bResult = false;
		}

		// ======================================================================
		if (bResult)
			sbTestResult.append("Successed");
		else
			sbTestResult.append("Failed");

		sbTestResult.append(": updateOnePageFiles\n");
	}

	/**
	 * Same seeding, calls and expected outcomes as test_updateOnePageFolders, but through the
	 * updateFolders overload that takes no PageFlag, so both overloads are checked against one set
	 * of expectations.
	 */
	private void test_updateFolders(StringBuilder sbTestResult) {
		boolean bResult = true;

		try {
			DataProviderHelper.clearAllData(mContentResolver);
			// Prepare accounts, data
			AccountModel account1 = getRandomAccountModel();
			AccountModel account2 = getRandomAccountModel();
			FolderModel fdm1_1 = getRandomFolderModel();
			fdm1_1.hasFile = 1;
			FolderModel fdm1_2 = getRandomFolderModel();
			fdm1_2.hasFile = 1;
			FolderModel fdm2_1 = getRandomFolderModel();
			fdm2_1.hasFile = 2;
			FolderModel fdm2_2 = getRandomFolderModel();
			fdm2_2.hasFile = 2;
			FolderModel fdm4_1 = getRandomFolderModel();
			fdm4_1.hasFile = 4;
			FolderModel fdm4_2 = getRandomFolderModel();
			fdm4_2.hasFile = 4;
			FolderModel fdm5_1 = getRandomFolderModel();
			fdm5_1.hasFile = 5;
			FolderModel fdm5_2 = getRandomFolderModel();
			fdm5_2.hasFile = 5;

			// Prepare database, prepare folders in database
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(buildContentValuesFromFolderModel(fdm1_1, account1)).build());
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(buildContentValuesFromFolderModel(fdm1_2, account1)).build());
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(buildContentValuesFromFolderModel(fdm2_1, account2)).build());
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(buildContentValuesFromFolderModel(fdm2_2, account2)).build());
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(buildContentValuesFromFolderModel(fdm4_1, account1)).build());
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(buildContentValuesFromFolderModel(fdm4_2, account1)).build());
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(buildContentValuesFromFolderModel(fdm5_1, account1)).build());
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(buildContentValuesFromFolderModel(fdm5_2, account1)).build());
			// The eight folders are inserted in a single batch before any update runs.
			mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);

			// Update folders
			// ===========================================================
			// User1: update folder1_1, folder1_2
			// User 2: update folder2_2, add folder2_3
			// User 1: return no music folder
			List<FolderModel> updateList = new ArrayList<FolderModel>();
			String changedName = String.valueOf(Math.random());
			fdm1_1.name = changedName;
			updateList.add(fdm1_1);
			updateList.add(fdm1_2);
			account1.MimeType = 1;
			// Image page for account1, listing fdm1_1 under its new name and fdm1_2 unchanged.
			DataProviderHelper.updateFolders(mContentResolver, updateList, account1);
			updateList.clear();
			FolderModel fdm2_3 = getRandomFolderModel();
			fdm2_3.hasFile = 2;
			updateList.add(fdm2_2);
			updateList.add(fdm2_3);
			account2.MimeType = 2;
			// Video page for account2, leaving fdm2_1 out and adding fdm2_3.
			DataProviderHelper.updateFolders(mContentResolver, updateList, account2);
			updateList.clear();
			account1.MimeType = 4;
			// Empty music page for account1; the checks expect fdm4_x removed and fdm5_x kept.
			DataProviderHelper.updateFolders(mContentResolver, updateList, account1);

			// ===========================================================
			// Get data from database, check data
			HashMap<String, FolderModel> tmpMap = new HashMap<String, FolderModel>();
			// The whole folder table is read, so rows of both accounts appear in the map.
			Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FOLDER_LIST,
					DataBaseConstants.FolderColumns.ALL_COLUMNS, null, null, null);
			if (null != crsr) {
				while (crsr.moveToNext()) {
					// Create FolderModel
					FolderModel folderModel = new FolderModel();
					folderModel.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					folderModel.name = crsr.getString(crsr.getColumnIndex("name"));
					folderModel.hasFile = crsr.getInt(crsr.getColumnIndex("hasfile"));
					tmpMap.put(folderModel.cloud_id, folderModel);
				}

				crsr.close();
			}

			// =============================================================
			// Check fdm1_1: should be changed name
			bResult = bResult && (tmpMap.containsKey(fdm1_1.cloud_id))
					&& (tmpMap.get(fdm1_1.cloud_id).name.equals(changedName));

			// Check fdm1_2: old data
			bResult = bResult && tmpMap.containsKey(fdm1_2.cloud_id);

			// Check fdm2_1
			bResult = bResult && !tmpMap.containsKey(fdm2_1.cloud_id);

			// Check fdm2_2
			bResult = bResult && tmpMap.containsKey(fdm2_2.cloud_id);

			// Check fdm2_3
			bResult = bResult && tmpMap.containsKey(fdm2_3.cloud_id);

			// Check fdm4_1, fdm4_2
			bResult = bResult && !tmpMap.containsKey(fdm4_1.cloud_id);
			bResult = bResult && !tmpMap.containsKey(fdm4_2.cloud_id);

			// Check fdm5_1, fdm5_2
			bResult = bResult && tmpMap.containsKey(fdm5_1.cloud_id);
			bResult = bResult && tmpMap.containsKey(fdm5_2.cloud_id);
		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex));
			bResult = false;
		}

		if (bResult)
			sbTestResult.append("Successed");
		else
			sbTestResult.append("Failed");

		sbTestResult.append(": updateFolders\n");
	}

	/**
	 * Same three rounds over 1000 image files as test_updateOnePageFiles, but through the
	 * updateFiles overload that takes no PageFlag.
	 */
	private void test_updateFiles(StringBuilder sbTestResult) {
		boolean bResult = true;
		// Prepare accounts, folders
		DataProviderHelper.clearAllData(mContentResolver);
		AccountModel account = getRandomAccountModel();
		account.MimeType = 1;

		try {
			// Create a folderModel
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			FolderModel fdm = getRandomFolderModel();
			fdm.hasFile = 1;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(
							buildContentValuesFromFolderModel(fdm, account))
					.build());
			ContentProviderResult[] results = mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);
			// The folder's row id is needed because every file below is linked to it through
			// folderId, and the checks compare against it.
			fdm.id = Integer.parseInt(results[0].uri.getLastPathSegment());
			
			// Check isFirstTimeFetch, should be false
			bResult = bResult && !DataProviderHelper.isFirstTimeFetch(mContentResolver, account);
			// Prepare list files
			List<FileModel> listFiles = new ArrayList<FileModel>();
			// Use for contrasting
			List<FileModel> listFilesContrast = new ArrayList<FileModel>();

			// Test 1
			// =============================================================
			for (int i = 0; i < 1000; ++i) {
				FileModel flm = getRandomFileModel();
				flm.mimetype = 1;
				flm.folderId = fdm.id;
				flm.folder_cloud_id = fdm.cloud_id;
				listFiles.add(flm);
				listFilesContrast.add(flm);
			}

			// First round: all 1000 files are sent in one call for the image account.
			DataProviderHelper.updateFiles(mContentResolver, listFiles, account);
			// Get data from database, check data
			HashMap<String, FileModel> mapFiles = new HashMap<String, FileModel>();
			Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST,
					DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if (null != crsr) {
				while (crsr.moveToNext()) {
					FileModel fm = new FileModel();
					fm.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fm.cloud_id = crsr.getString(crsr
							.getColumnIndex("cloud_id"));
					fm.name = crsr.getString(crsr
							.getColumnIndex("name"));
					fm.folderId = crsr.getInt(crsr
							.getColumnIndex("folder_id"));
					mapFiles.put(fm.cloud_id, fm);
				}
				crsr.close();
			}

			// Check
			for (FileModel fm : listFilesContrast) {
				bResult = bResult
						&& (mapFiles.containsKey(fm.cloud_id))
						&& (mapFiles.get(fm.cloud_id).folderId == fdm.id)
						&& (fm.name.equals(mapFiles.get(fm.cloud_id).name));
			}

			// Test 2
			// =============================================================
			// Change first 500 dataModel in list to new ones
			for (int i = 0; i < 500; ++i) {
				FileModel flm = listFilesContrast.get(i);
				flm.name = String.valueOf(Math.random());
				flm.lastmodifytime = (int) (Math.random() * 1000000000);
			}

			// Clear list and update, note that 'listFilesContrast' doesn't have
			// to change
			listFiles.clear();
			for (FileModel fm : listFilesContrast)
				listFiles.add(fm);
			// Second round with the same objects, 500 of them renamed in place.
			DataProviderHelper.updateFiles(mContentResolver, listFiles, account);
			// Get dataModel and check again
			mapFiles.clear();
			crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST,
					DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if (null != crsr) {
				while (crsr.moveToNext()) {
					FileModel fm = new FileModel();
					fm.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fm.cloud_id = crsr.getString(crsr
							.getColumnIndex("cloud_id"));
					fm.name = crsr.getString(crsr
							.getColumnIndex("name"));
					fm.folderId = crsr.getInt(crsr
							.getColumnIndex("folder_id"));
					mapFiles.put(fm.cloud_id, fm);
				}
				crsr.close();
			}
			// Check again
			for (FileModel fm : listFilesContrast) {
				bResult = bResult
						&& (mapFiles.containsKey(fm.cloud_id))
						&& (mapFiles.get(fm.cloud_id).folderId == fdm.id)
						&& (fm.name.equals(mapFiles.get(fm.cloud_id).name));
			}

			// Test 3
			// =============================================================
			// Remove first 500 items in list
			// Add 500 new items
			// Check data
			for (int i = 0; i < 500; ++i)
				listFilesContrast.remove(0);
			for (int i = 0; i < 500; ++i) {
				FileModel flm = getRandomFileModel();
				flm.mimetype = 1;
				flm.folderId = fdm.id;
				flm.folder_cloud_id = fdm.cloud_id;
				listFilesContrast.add(flm);
			}
			// Clear list and update, note that 'listFilesContrast' doesn't have
			// to change
			listFiles.clear();
			for (FileModel fm : listFilesContrast) {
				listFiles.add(fm);
			}
			// Third round: 500 earlier files are left out and 500 new ones are added.
			DataProviderHelper.updateFiles(mContentResolver, listFiles, account);
			// Get dataModel and check again
			mapFiles.clear();
			crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST,
					DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if (null != crsr) {
				while (crsr.moveToNext()) {
					FileModel fm = new FileModel();
					fm.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fm.cloud_id = crsr.getString(crsr
							.getColumnIndex("cloud_id"));
					fm.name = crsr.getString(crsr
							.getColumnIndex("name"));
					fm.folderId = crsr.getInt(crsr
							.getColumnIndex("folder_id"));
					mapFiles.put(fm.cloud_id, fm);
				}
				crsr.close();
			}
			// Check again
			for (FileModel fm : listFilesContrast) {
				bResult = bResult
						&& (mapFiles.containsKey(fm.cloud_id))
						&& (mapFiles.get(fm.cloud_id).folderId == fdm.id)
						&& (fm.name.equals(mapFiles.get(fm.cloud_id).name));
			}
		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex));
			bResult = false;
		}

		// ======================================================================
		if (bResult)
			sbTestResult.append("Successed");
		else
			sbTestResult.append("Failed");

		sbTestResult.append(": updateFiles\n");
	}

	/**
	 * Seeds two folders per account through single inserts, one file in fdm11, two in fdm12 and
	 * one each in fdm21 and fdm22, then calls updateAccounts with only account2. The checks expect
	 * account1's three files to be gone and account2's two files still present with their names,
	 * leaving two of the five file rows. Folder rows are not read back.
	 */
	private void test_updateAccounts(StringBuilder sbTestResult) {
		boolean bResult = true;
		try {
			// Prepare accounts, data
			DataProviderHelper.clearAllData(mContentResolver);
			AccountModel account1 = getRandomAccountModel();
			AccountModel account2 = getRandomAccountModel();
			// The folders keep the random hasFile values from getRandomFolderModel; this case does
			// not depend on them.
			FolderModel fdm11 = getRandomFolderModel();
			FolderModel fdm12 = getRandomFolderModel();
			FolderModel fdm21 = getRandomFolderModel();
			FolderModel fdm22 = getRandomFolderModel();
			FileModel flm111 = getRandomFileModel();
			FileModel flm121 = getRandomFileModel();
			FileModel flm122 = getRandomFileModel();
			FileModel flm211 = getRandomFileModel();
			FileModel flm221 = getRandomFileModel();

			// Insert folders, insert files
			Uri rslt11 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST,
					buildContentValuesFromFolderModel(fdm11, account1));
			// The row id from the insert URI replaces the random id, so the files below point at
			// the real folder rows.
			fdm11.id = Integer.parseInt(rslt11.getLastPathSegment());
			Uri rslt12 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST,
					buildContentValuesFromFolderModel(fdm12, account1));
			fdm12.id = Integer.parseInt(rslt12.getLastPathSegment());
			Uri rslt21 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST,
					buildContentValuesFromFolderModel(fdm21, account2));
			fdm21.id = Integer.parseInt(rslt21.getLastPathSegment());
			Uri rslt22 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST,
					buildContentValuesFromFolderModel(fdm22, account2));
			fdm22.id = Integer.parseInt(rslt22.getLastPathSegment());

			// Get folder id and insert files into database
			flm111.folderId = fdm11.id;
			// buildContentValuesFromFileModel stores no user or cloud-type column, so these rows
			// are tied to an account only through their folder id.
			mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm111));
			flm121.folderId = fdm12.id;
			mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm121));
			flm122.folderId = fdm12.id;
			mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm122));

			flm211.folderId = fdm21.id;
			mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm211));
			flm221.folderId = fdm22.id;
			mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm221));

			// Remove Account1, update & delete data in database
			List<AccountModel> listAccounts = new ArrayList<AccountModel>();
			// The list names only account2; account1 is absent, so the checks expect its data to
			// be removed.
			listAccounts.add(account2);
			// Removal of account1's files is checked through the file table only.
			DataProviderHelper.updateAccounts(mContentResolver, listAccounts);

			// Get data from database, check data
			HashMap<String, FileModel> mapFiles = new HashMap<String, FileModel>();
			// The whole file table is read, so any account1 file left behind would raise the map
			// size above 2.
			Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST,
					DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if (null != crsr) {
				while (crsr.moveToNext()) {
					FileModel fm = new FileModel();
					fm.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fm.cloud_id = crsr.getString(crsr
							.getColumnIndex("cloud_id"));
					fm.name = crsr.getString(crsr
							.getColumnIndex("name"));

					mapFiles.put(fm.cloud_id, fm);
				}
				crsr.close();
			}

			// =============================================================
			// Check mapFiles size should be 2
			bResult = bResult && (mapFiles.size() == 2);
			// Check flm111, flm121 and flm122
			bResult = bResult && (!mapFiles.containsKey(flm111.cloud_id));
			// fdm12 held two files, and each must be gone.
			bResult = bResult && (!mapFiles.containsKey(flm121.cloud_id));
			bResult = bResult && (!mapFiles.containsKey(flm122.cloud_id));
			// Check flm211 and flm221
			bResult = bResult
					&& (mapFiles.containsKey(flm211.cloud_id) && flm211.name
							.equals(mapFiles.get(flm211.cloud_id).name));
			// The surviving files must also keep the names they were inserted with.
			bResult = bResult
					&& (mapFiles.containsKey(flm221.cloud_id) && flm221.name
							.equals(mapFiles.get(flm221.cloud_id).name));
		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex));
			bResult = false;
		}

		if (bResult)
			sbTestResult.append("Successed");
		else
			sbTestResult.append("Failed");

		sbTestResult.append(": updateAccounts\n");
	}

	/**
	 * Checks both filterDownloadThumbnails forms: the list form must return empty lists for null
	 * and empty input, and the folder-and-account form must return the files in a folder that
	 * match the account's MimeType and still lack a thumbnail. Two thumbnail files are created on
	 * disk under DOWNLOAD_FILE_DIR/clouds, named by getMD5ThumbnailFullName, and their paths are
	 * stored in the rows, so those files count as already downloaded.
	 */
	private void test_filterDownloadThumbnails(StringBuilder sbTestResult) {
		boolean bResult = true;
		try {
			DataProviderHelper.clearAllData(mContentResolver);

			// 1. Check null input
			List<FileModel> listNull = DataProviderHelper
					.filterDownloadThumbnails(mContentResolver, null);
			// The result is dereferenced, so a null return throws, the catch records Failed.
			bResult = bResult && listNull.size() == 0;

			// The diamond infers the list's element type from the parameter type of the overload
			// being called.
			listNull = DataProviderHelper.filterDownloadThumbnails(
					mContentResolver, new ArrayList<>());
			bResult = bResult && listNull.size() == 0;

			// 2. Init accounts, folders
			AccountModel account_12 = getRandomAccountModel();
			AccountModel account_34 = getRandomAccountModel();

			// DOWNLOAD_FILE_DIR plus "/clouds" is where the fake thumbnail files are placed.
			File dir = new File(DataProviderConstants.CommonConstants.DOWNLOAD_FILE_DIR
					+ "/clouds");
			// mkdirs also creates missing parent directories, which createNewFile below requires
			// to exist.
			if (!dir.exists())
				dir.mkdirs();

			// Generate folders, fdm4 has no image, video, or music
			FolderModel fdm_1 = getRandomFolderModel();
			// hasFile 7 = 1|2|4, so fdm_1 holds all three types; fdm_2 gets 3 (image and video),
			// fdm_3 gets 4 (music) and fdm_4 gets 0.
			fdm_1.hasFile = 7;
			Uri uri_1 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST,
					buildContentValuesFromFolderModel(fdm_1, account_12));
			// Folder ids from the insert URIs are needed for the files' folderId and for the
			// filter calls below.
			fdm_1.id = Integer.parseInt(uri_1.getLastPathSegment());

			FolderModel fdm_2 = getRandomFolderModel();
			fdm_2.hasFile = 3;
			Uri uri_2 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST,
					buildContentValuesFromFolderModel(fdm_2, account_12));
			fdm_2.id = Integer.parseInt(uri_2.getLastPathSegment());

			FolderModel fdm_3 = getRandomFolderModel();
			fdm_3.hasFile = 4;
			Uri uri_3 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST,
					buildContentValuesFromFolderModel(fdm_3, account_34));
			fdm_3.id = Integer.parseInt(uri_3.getLastPathSegment());

			FolderModel fdm_4 = getRandomFolderModel();
			fdm_4.hasFile = 0;
			Uri uri_4 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST,
					buildContentValuesFromFolderModel(fdm_4, account_34));
			fdm_4.id = Integer.parseInt(uri_4.getLastPathSegment());

			//fdm_1
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// flm11 is an image whose random thumbnail string names no file on disk, so it is
			// expected in the image result.
			FileModel flm11 = getRandomFileModel();
			flm11.folderId = fdm_1.id;
			flm11.mimetype = 1;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm11)).build());

			// Thumbnail file is downloaded
			FileModel flm12 = getRandomFileModel();
			// Get the file path and contrast
			String thumbPath12 = "/" + DataProviderUtils.getMD5ThumbnailFullName(flm12.cloud_id, account_12.UserId, account_12.CloudType);
			// Concatenating dir with the path uses File.toString, so the path is dir's path plus
			// thumbPath12, which already starts with "/".
			File thumbFile12 = new File(dir + thumbPath12);
			// createNewFile returns false if the file already exists; either way the file is
			// present for the check.
			thumbFile12.createNewFile();
			flm12.folderId = fdm_1.id;
			flm12.mimetype = 1;
			// The row stores the thumbnail path relative to the clouds folder, with the leading
			// slash.
			flm12.thumbnail = thumbPath12;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm12)).build());

			// Another image, but having the same cloud_id with flm12
			FileModel flm12_1 = getRandomFileModel();
			flm12_1.folderId = fdm_1.id;
			// Copies flm12's cloud_id but keeps its own random thumbnail string, so two rows share
			// one cloud id while holding different thumbnail values at insert time.
			flm12_1.cloud_id = flm12.cloud_id;
			flm12_1.mimetype = 1;
			
			ops.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm12_1))
					.build());

			FileModel flm13 = getRandomFileModel();
			flm13.folderId = fdm_1.id;
			// flm13 is the only video in fdm_1, and flm14 below is its only music file.
			flm13.mimetype = 2;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm13)).build());

			FileModel flm14 = getRandomFileModel();
			flm14.folderId = fdm_1.id;
			flm14.mimetype = 4;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm14)).build());

			// fdm_2 gets one image and two videos, all without thumbnail files.
			FileModel flm21 = getRandomFileModel();
			flm21.folderId = fdm_2.id;
			flm21.mimetype = 1;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm21)).build());
			FileModel flm22 = getRandomFileModel();
			flm22.folderId = fdm_2.id;
			flm22.mimetype = 2;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm22)).build());
			FileModel flm23 = getRandomFileModel();
			flm23.folderId = fdm_2.id;
			flm23.mimetype = 2;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm23)).build());

			FileModel flm31 = getRandomFileModel();
			flm31.folderId = fdm_3.id;
			flm31.mimetype = 4;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm31)).build());

			// Music with downloaded thumbnail
			FileModel flm32 = getRandomFileModel();
			// The music thumbnail is named with account_34's user id and cloud type, since fdm_3
			// belongs to that account.
			String thumbPath32 = "/" + DataProviderUtils.getMD5ThumbnailFullName(flm32.cloud_id, account_34.UserId, account_34.CloudType);
			File thumbFile32 = new File(dir + thumbPath32);
			thumbFile32.createNewFile();
			flm32.folderId = fdm_3.id;
			flm32.mimetype = 4;
			flm32.thumbnail = thumbPath32;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm32)).build());

			FileModel flm33 = getRandomFileModel();
			flm33.folderId = fdm_3.id;
			flm33.mimetype = 4;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm33)).build());
			FileModel flm34 = getRandomFileModel();
			flm34.folderId = fdm_3.id;
			flm34.mimetype = 4;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm34)).build());

			// fdm_4 holds only files with mimetype 0, which no request below asks for.
			FileModel flm41 = getRandomFileModel();
			flm41.folderId = fdm_4.id;
			flm41.mimetype = 0;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm41)).build());
			FileModel flm42 = getRandomFileModel();
			flm42.folderId = fdm_4.id;
			flm42.mimetype = 0;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm42)).build());

			// All thirteen file rows are inserted in one batch after the folders exist, so every
			// folderId refers to a stored folder.
			mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);

			// Test account_12, account_34
			List<String> tmpList = new ArrayList<String>();

			// 3. Test IMAGE (account_12)
			account_12.MimeType = 1;
			// For fdm_1 with images requested, only flm11 is expected: flm12 has its file on disk,
			// and flm12_1 shares flm12's cloud id and is also left out.
			List<FileModel> listImage = DataProviderHelper
					.filterDownloadThumbnails(mContentResolver, fdm_1.id,
							account_12);
			// The size check comes before get(0), so get is only called on a one-item list.
			bResult = bResult && (listImage.size() == 1)
					&& (flm11.cloud_id.equals(listImage.get(0).cloud_id));

			// Check for thumbnail
			listImage = DataProviderHelper.filterDownloadThumbnails(
					mContentResolver, fdm_2.id, account_12);
			// fdm_2 has a single image, flm21, with no thumbnail file, so exactly one result is
			// expected.
			bResult = bResult && (listImage.size() == 1)
					&& (flm21.cloud_id.equals(listImage.get(0).cloud_id));
			
			// Check thumbnail, 2 items with same cloud_id
			List<String> listThumbs = new ArrayList<String>();
			// Reads the thumbnail column of every row with flm12's cloud_id; the case expects the
			// filter call above to have left both rows with the same value.
			Cursor cs = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, 
					new String[]{"thumbnail"}, "cloud_id = ?", new String[]{flm12.cloud_id}, null);
			if (null != cs) {
				while(cs.moveToNext())
					listThumbs.add(cs.getString(0));
				cs.close();
			}
			// The size check guards get(1), so the string comparison runs only when both rows were
			// found.
			bResult = bResult && (listThumbs.size() == 2) // There are 2 images with cloud_id
					   && (DataProviderUtils.isStringEqual(listThumbs.get(0), listThumbs.get(1))); // Both thumbnails have the same value
			
			// 4. Test Video (account_12)
			account_12.MimeType = 2;
			// Only flm13 is a video in fdm_1, so one result is expected.
			List<FileModel> listVideo = DataProviderHelper
					.filterDownloadThumbnails(mContentResolver, fdm_1.id,
							account_12);
			bResult = bResult && (listVideo.size() == 1)
					&& (flm13.cloud_id.equals(listVideo.get(0).cloud_id));

			// Check for thumbnail
			listVideo = DataProviderHelper.filterDownloadThumbnails(
					mContentResolver, fdm_2.id, account_12);
			// Both fdm_2 videos lack thumbnail files, so both are expected, in any order, which is
			// why they are matched through tmpList.
			bResult = bResult && listVideo.size() == 2;
			for (FileModel fm : listVideo)
				tmpList.add(fm.cloud_id);
			bResult = bResult && tmpList.contains(flm22.cloud_id);// without thumbnails
			bResult = bResult && tmpList.contains(flm23.cloud_id);// without thumbnails

			// Cleared so the music check below sees only its own ids.
			tmpList.clear();

			// Case: MUSIC, there is no MUSIC with thumbnails or MUSIC has
			// source url (account_12)
			account_12.MimeType = 4;
			// fdm_1's only music file, flm14, has no thumbnail file, so it is the one result
			// expected.
			List<FileModel> listMusic = DataProviderHelper
					.filterDownloadThumbnails(mContentResolver, fdm_1.id,
							account_12);
			bResult = bResult && listMusic.size() == 1 // account_12 may download
														// 1 file
					&& flm14.cloud_id.equals(listMusic.get(0).cloud_id);

			// Case: music, one file already has a thumbnail
			account_34.MimeType = 4;
			// fdm_3 holds four music files; flm32 has its thumbnail on disk, so three are
			// expected.
			listMusic = DataProviderHelper.filterDownloadThumbnails(
					mContentResolver, fdm_3.id, account_34);
			bResult = bResult && listMusic.size() == 3; // 3 music files may be downloaded
			for (FileModel fm : listMusic)
				tmpList.add(fm.cloud_id);
			bResult = bResult && tmpList.contains(flm31.cloud_id);
			bResult = bResult && tmpList.contains(flm33.cloud_id);
			bResult = bResult && tmpList.contains(flm34.cloud_id);

			tmpList.clear();
					
			// ======================================================================
			// Case with no file of the requested mime type, should return
			// an empty list (account_34)
			account_34.MimeType = 1;
			// fdm_4 holds no image, so asking for images there must give an empty list.
			List<FileModel> listUnknown = DataProviderHelper
					.filterDownloadThumbnails(mContentResolver, fdm_4.id,
							account_34);
			bResult = bResult && listUnknown.size() == 0;
			
			// Delete thumbnail file
			thumbFile12.delete();
			// Both fake thumbnail files are removed at the end of the try block; the clouds folder
			// stays.
			thumbFile32.delete();

		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex));
			// The exception is logged and the whole case is recorded as Failed.
			bResult = false;
		}

		if (bResult)
			sbTestResult.append("Successed");
		else
			sbTestResult.append("Failed");

		sbTestResult.append(": filterDownloadThumbnails\n");
	}

	/**
	 * Seeds one account with fdm_1 holding two images, a video, a music file and a mimetype-0
	 * file, and fdm_2 holding one music file, with no files on disk. The folder-and-account form
	 * of getFilesToDownloadSourceUri is expected to return the files in the folder whose mimetype
	 * equals the account's MimeType: two images, one video, one music file; MimeType 0 on fdm_2
	 * must give nothing.
	 */
	private void test_getFilesToDownloadSourceUri(StringBuilder sbTestResult) {
		boolean bResult = true;
		try {
			DataProviderHelper.clearAllData(mContentResolver);

			// 1. Check null input
			List<FileModel> listNull = DataProviderHelper
					.getFilesToDownloadSourceUri(mContentResolver, null);
			// As in the thumbnail case, null and empty input must give an empty list rather than
			// null.
			bResult = bResult && listNull.size() == 0;

			listNull = DataProviderHelper.getFilesToDownloadSourceUri(
					mContentResolver, new ArrayList<>());
			bResult = bResult && listNull.size() == 0;

			// 2. Init accounts, folders
			AccountModel account = getRandomAccountModel();

			// Generate folders
			FolderModel fdm_1 = getRandomFolderModel();
			// The folder flags cover the file types placed in each folder: 7 for fdm_1's mix, 1
			// for fdm_2.
			fdm_1.hasFile = 7;
			Uri uri_1 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST,
					buildContentValuesFromFolderModel(fdm_1, account));
			fdm_1.id = Integer.parseInt(uri_1.getLastPathSegment());

			FolderModel fdm_2 = getRandomFolderModel();
			fdm_2.hasFile = 1;
			Uri uri_2 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST,
					buildContentValuesFromFolderModel(fdm_2, account));
			fdm_2.id = Integer.parseInt(uri_2.getLastPathSegment());

			//fdm_1
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			FileModel flm1 = getRandomFileModel();
			flm1.folderId = fdm_1.id;
			flm1.mimetype = 1;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm1)).build());
			FileModel flm2 = getRandomFileModel();
			flm2.folderId = fdm_1.id;
			flm2.mimetype = 1;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm2)).build());
			FileModel flm3 = getRandomFileModel();
			flm3.folderId = fdm_1.id;
			flm3.mimetype = 2;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm3)).build());
			FileModel flm4 = getRandomFileModel();
			flm4.folderId = fdm_1.id;
			flm4.mimetype = 4;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm4)).build());
			FileModel flm5 = getRandomFileModel();
			flm5.folderId = fdm_1.id;
			flm5.mimetype = 0;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm5)).build());
			// fdm2
			FileModel flm6 = getRandomFileModel();
			flm6.folderId = fdm_2.id;
			flm6.mimetype = 4;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FILE_LIST)
					.withValues(buildContentValuesFromFileModel(flm6)).build());

			// Six file rows are inserted in one batch, five in fdm_1 and one in fdm_2.
			mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);

			List<String> tmpList = new ArrayList<String>();

			// 3. Test IMAGE
			account.MimeType = 1;
			// Images are asked for first; flm1 and flm2 are both expected, matched by cloud id in
			// any order.
			List<FileModel> listImage = DataProviderHelper
					.getFilesToDownloadSourceUri(mContentResolver, fdm_1.id,
							account);
			bResult = bResult && (listImage.size() == 2); // 2 files may be downloaded
			for (FileModel fm : listImage)
				tmpList.add(fm.cloud_id);
			
			bResult = bResult && tmpList.contains(flm1.cloud_id);
			bResult = bResult && tmpList.contains(flm2.cloud_id);

			// 4. Test Video
			account.MimeType = 2;
			List<FileModel> listVideo = DataProviderHelper
					.getFilesToDownloadSourceUri(mContentResolver, fdm_1.id,
							account);
			// flm3 is fdm_1's only video, so exactly one result is expected.
			bResult = bResult && (listVideo.size() == 1) // 1 video file may be downloaded
					&& (flm3.cloud_id.equals(listVideo.get(0).cloud_id));

			// The same account object is switched to music; flm4 is fdm_1's only music file.
			account.MimeType = 4;
			List<FileModel> listMusic = DataProviderHelper
					.getFilesToDownloadSourceUri(mContentResolver, fdm_1.id,
							account);
			bResult = bResult && listMusic.size() == 1 // 1 music file may be downloaded
					&& flm4.cloud_id.equals(listMusic.get(0).cloud_id);

			// ======================================================================
			// Case with no file of the requested mime type, should return
			// an empty list
			account.MimeType = 0;
			// fdm_2 holds only a music file, so a request for mimetype 0 there must come back
			// empty.
			List<FileModel> listUnknown = DataProviderHelper
					.getFilesToDownloadSourceUri(mContentResolver, fdm_2.id,
							account);
			bResult = bResult && listUnknown.size() == 0;

		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex));
			bResult = false;
		}

		if (bResult)
			sbTestResult.append("Successed");
		else
			sbTestResult.append("Failed");

		sbTestResult.append(": getFilesToDownloadSourceUri\n");
	}

	/**
	 * Inserts six files one at a time, keeping each row id, then passes flm2 and flm4 with new
	 * thumbnail strings to updateThumbnails and reads every row back. Those two rows must hold the
	 * new strings, and flm1 and flm3 must still hold the random thumbnails they were inserted
	 * with; flm5 and flm6 are counted in the size check of 6 but not compared.
	 */
	private void test_updateThumbnails(StringBuilder sbTestResult) {
		boolean bResult = true;
		try {
			DataProviderHelper.clearAllData(mContentResolver);
			// Insert folders and files into database
			AccountModel account = getRandomAccountModel();
			FolderModel fdm_1 = getRandomFolderModel();
			fdm_1.hasFile = 7;

			Uri uri_1 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST,
					buildContentValuesFromFolderModel(fdm_1, account));
			fdm_1.id = Integer.parseInt(uri_1.getLastPathSegment());

			FolderModel fdm_2 = getRandomFolderModel();
			fdm_2.hasFile = 1;
			Uri uri_2 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST,
					buildContentValuesFromFolderModel(fdm_2, account));
			fdm_2.id = Integer.parseInt(uri_2.getLastPathSegment());

			// fdm1
			FileModel flm1 = getRandomFileModel();
			flm1.folderId = fdm_1.id;
			flm1.mimetype = 1;
			Uri uri1 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm1));
			// The row id from the insert URI replaces the random model id, so the models passed to
			// updateThumbnails carry their real ids.
			flm1.id = Integer.parseInt(uri1.getLastPathSegment());

			FileModel flm2 = getRandomFileModel();
			flm2.folderId = fdm_1.id;
			flm2.mimetype = 1;
			Uri uri2 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm2));
			flm2.id = Integer.parseInt(uri2.getLastPathSegment());

			FileModel flm3 = getRandomFileModel();
			flm3.folderId = fdm_1.id;
			flm3.mimetype = 2;
			Uri uri3 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm3));
			flm3.id = Integer.parseInt(uri3.getLastPathSegment());

			FileModel flm4 = getRandomFileModel();
			flm4.folderId = fdm_1.id;
			flm4.mimetype = 4;
			Uri uri4 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm4));
			flm4.id = Integer.parseInt(uri4.getLastPathSegment());

			FileModel flm5 = getRandomFileModel();
			flm5.folderId = fdm_1.id;
			flm5.mimetype = 0;
			Uri uri5 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm5));
			flm5.id = Integer.parseInt(uri5.getLastPathSegment());

			// fdm2
			FileModel flm6 = getRandomFileModel();
			flm6.folderId = fdm_2.id;
			flm6.mimetype = 4;
			Uri uri6 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm6));
			flm6.id = Integer.parseInt(uri6.getLastPathSegment());

			// Download file 2, 4
			String thumb1 = "/" + String.valueOf(Math.random());
			// Random strings with a leading slash give the two new thumbnail values; they only
			// need to differ from what was inserted.
			String thumb2 = "/" + String.valueOf(Math.random());
			// Only the in-memory models change here; the rows keep their old values until
			// updateThumbnails runs.
			flm2.thumbnail = thumb1;
			flm4.thumbnail = thumb2;

			List<FileModel> dlFiles = new ArrayList<FileModel>();
			dlFiles.add(flm2);
			dlFiles.add(flm4);

			// Only flm2 and flm4 are passed, so any change to the other four rows would fail the
			// checks below.
			DataProviderHelper.updateThumbnails(mContentResolver, dlFiles);

			// Check database
			HashMap<String, FileModel> tmpMap = new HashMap<String, FileModel>();

			// Every file row is read, keyed by cloud_id, with both thumbnail and rawfile_uri
			// loaded.
			Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST,
					DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if (null != crsr) {
				while (crsr.moveToNext()) {
					FileModel fileModel = new FileModel();
					fileModel.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fileModel.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					fileModel.rawfile_uri = crsr.getString(crsr.getColumnIndex("rawfile_uri"));
					fileModel.thumbnail = crsr.getString(crsr.getColumnIndex("thumbnail"));
					tmpMap.put(fileModel.cloud_id, fileModel);
				}

				crsr.close();
			}

			// =============================================================
			bResult = bResult && (tmpMap.size() == 6);
			// flm1 was not passed to the update, so its stored thumbnail must equal the random
			// value it was inserted with.
			bResult = bResult
					&& (tmpMap.containsKey(flm1.cloud_id) && flm1.thumbnail // unchanged
							.equals(tmpMap.get(flm1.cloud_id).thumbnail));
			bResult = bResult
					&& (tmpMap.containsKey(flm2.cloud_id) && thumb1
							.equals(tmpMap.get(flm2.cloud_id).thumbnail));
			bResult = bResult
					&& (tmpMap.containsKey(flm3.cloud_id) && flm3.thumbnail // unchanged
							.equals(tmpMap.get(flm3.cloud_id).thumbnail));
			bResult = bResult
					&& (tmpMap.containsKey(flm4.cloud_id) && thumb2
							.equals(tmpMap.get(flm4.cloud_id).thumbnail));

		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex));
			bResult = false;
		}

		if (bResult)
			sbTestResult.append("Successed");
		else
			sbTestResult.append("Failed");

		sbTestResult.append(": updateThumbnails\n");
	}

	/**
	 * Same seeding as test_updateThumbnails, but new rawfile_uri values are set on flm2 and flm4
	 * and updateSourceUris is called; those two rows must hold the new values, flm1 and flm3 must
	 * keep their inserted rawfile_uri, and six rows must remain.
	 */
	private void test_updateSourceUris(StringBuilder sbTestResult) {
		boolean bResult = true;
		try {
			DataProviderHelper.clearAllData(mContentResolver);
			// Insert folders and files into database
			AccountModel account = getRandomAccountModel();
			FolderModel fdm_1 = getRandomFolderModel();
			fdm_1.hasFile = 7;

			Uri uri_1 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST,
					buildContentValuesFromFolderModel(fdm_1, account));
			fdm_1.id = Integer.parseInt(uri_1.getLastPathSegment());

			FolderModel fdm_2 = getRandomFolderModel();
			fdm_2.hasFile = 1;
			Uri uri_2 = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST,
					buildContentValuesFromFolderModel(fdm_2, account));
			fdm_2.id = Integer.parseInt(uri_2.getLastPathSegment());

			// fdm1
			FileModel flm1 = getRandomFileModel();
			flm1.folderId = fdm_1.id;
			flm1.mimetype = 1;
			Uri uri1 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm1));
			flm1.id = Integer.parseInt(uri1.getLastPathSegment());

			FileModel flm2 = getRandomFileModel();
			flm2.folderId = fdm_1.id;
			flm2.mimetype = 1;
			Uri uri2 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm2));
			flm2.id = Integer.parseInt(uri2.getLastPathSegment());

			FileModel flm3 = getRandomFileModel();
			flm3.folderId = fdm_1.id;
			flm3.mimetype = 2;
			Uri uri3 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm3));
			flm3.id = Integer.parseInt(uri3.getLastPathSegment());

			FileModel flm4 = getRandomFileModel();
			flm4.folderId = fdm_1.id;
			flm4.mimetype = 4;
			Uri uri4 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm4));
			flm4.id = Integer.parseInt(uri4.getLastPathSegment());

			FileModel flm5 = getRandomFileModel();
			flm5.folderId = fdm_1.id;
			flm5.mimetype = 0;
			Uri uri5 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm5));
			flm5.id = Integer.parseInt(uri5.getLastPathSegment());

			// fdm2
			FileModel flm6 = getRandomFileModel();
			flm6.folderId = fdm_2.id;
			flm6.mimetype = 4;
			Uri uri6 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm6));
			flm6.id = Integer.parseInt(uri6.getLastPathSegment());

			// Download file 2, 4
			String sourceLink1 = String.valueOf(Math.random());
			String sourceLink2 = String.valueOf(Math.random());
			// Only the models change here; the database rows are rewritten by updateSourceUris
			// below.
			flm2.rawfile_uri = sourceLink1;
			flm4.rawfile_uri = sourceLink2;

			List<FileModel> dlFiles = new ArrayList<FileModel>();
			dlFiles.add(flm2);
			dlFiles.add(flm4);

			// The two models carry their row ids from the insert URIs.
			DataProviderHelper.updateSourceUris(mContentResolver,
					dlFiles);

			// Check database
			HashMap<String, FileModel> tmpMap = new HashMap<String, FileModel>();

			Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST,
					DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if (null != crsr) {
				while (crsr.moveToNext()) {
					FileModel fileModel = new FileModel();
					fileModel.id = crsr.getInt(crsr
							.getColumnIndex("_id"));
					fileModel.cloud_id = crsr.getString(crsr
							.getColumnIndex("cloud_id"));
					fileModel.rawfile_uri = crsr.getString(crsr
							.getColumnIndex("rawfile_uri"));
					fileModel.thumbnail = crsr.getString(crsr
							.getColumnIndex("thumbnail"));
					tmpMap.put(fileModel.cloud_id, fileModel);
				}

				crsr.close();
			}

			// =============================================================
			bResult = bResult && (tmpMap.size() == 6);
			// flm1 was not passed, so its stored rawfile_uri must equal the random value from
			// getRandomFileModel.
			bResult = bResult
					&& (tmpMap.containsKey(flm1.cloud_id) && flm1.rawfile_uri // unchanged
							.equals(tmpMap.get(flm1.cloud_id).rawfile_uri));
			bResult = bResult
					&& (tmpMap.containsKey(flm2.cloud_id) && sourceLink1
							.equals(tmpMap.get(flm2.cloud_id).rawfile_uri));
			bResult = bResult
					&& (tmpMap.containsKey(flm3.cloud_id) && flm3.rawfile_uri // unchanged
							.equals(tmpMap.get(flm3.cloud_id).rawfile_uri));
			// flm4 must now hold the second new link.
			bResult = bResult
					&& tmpMap.containsKey(flm4.cloud_id)
					&& (sourceLink2.equals(tmpMap.get(flm4.cloud_id).rawfile_uri));

		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex));
			bResult = false;
		}

		if (bResult)
			sbTestResult.append("Successed");
		else
			sbTestResult.append("Failed");

		sbTestResult.append(": updateSourceUris\n");
	}

	/**
	 * Inserts one folder and two files, asks getFileCloudInfoList for the two row ids, and expects
	 * two results, each with its file's cloud_id and the folder's cloud_id as folder_cloud_id. The
	 * file rows were never given the folder's cloud id, because buildContentValuesFromFileModel
	 * stores only folderid, so that value has to come from the folder row.
	 */
	private void test_getFileCloudInfoList(StringBuilder sbTestResult) {
		boolean bResult = true;
		try {
			DataProviderHelper.clearAllData(mContentResolver);
			// Insert a folder and files into database
			AccountModel account = getRandomAccountModel();
			// hasFile stays random here; this case does not depend on it.
			FolderModel fdm = getRandomFolderModel();

			Uri uri = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST,
					buildContentValuesFromFolderModel(fdm, account));
			fdm.id = Integer.parseInt(uri.getLastPathSegment());

			FileModel flm1 = getRandomFileModel();
			flm1.folderId = fdm.id;

			Uri uri1 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm1));
			flm1.id = Integer.parseInt(uri1.getLastPathSegment());

			FileModel flm2 = getRandomFileModel();
			flm2.folderId = fdm.id;
			Uri uri2 = mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST,
					buildContentValuesFromFileModel(flm2));
			flm2.id = Integer.parseInt(uri2.getLastPathSegment());

			// The ids from the insert URIs are the only input; cloud ids must be looked up from
			// them.
			List<Integer> idList = new ArrayList<Integer>();
			idList.add(flm1.id);
			idList.add(flm2.id);

			List<FileModel> listCloudInfo = DataProviderHelper
					.getFileCloudInfoList(mContentResolver, idList);

			// =======================================================
			// Check
			bResult = bResult && (listCloudInfo.size() == 2);
			// Results are matched by id in any order; an id other than the two requested fails the
			// case.
			for (FileModel fm : listCloudInfo) {
				if (fm.id == flm1.id) {
					bResult = bResult
							&& DataProviderUtils.isStringEqual(fm.cloud_id,
									flm1.cloud_id)
							&& DataProviderUtils.isStringEqual(
									fm.folder_cloud_id, fdm.cloud_id);
				} else if (fm.id == flm2.id) {
					bResult = bResult
							&& DataProviderUtils.isStringEqual(fm.cloud_id,
									flm2.cloud_id)
							&& DataProviderUtils.isStringEqual(
									fm.folder_cloud_id, fdm.cloud_id);
				} else
					bResult = false;
			}
		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex));
			bResult = false;
		}

		if (bResult)
			sbTestResult.append("Successed");
		else
			sbTestResult.append("Failed");

		sbTestResult.append(": getFileCloudInfoList\n");
	}

	private void test_isFirstTimeFetch(StringBuilder sbTestResult) {
		boolean bResult = true;
		// This call runs before the try block, so an exception thrown here leaves test() instead
		// of being recorded as Failed.
		DataProviderHelper.clearAllData(mContentResolver);
		AccountModel account = getRandomAccountModel();

		// Steps through folder sets for one account and checks isFirstTimeFetch after each. A
		// folder whose hasfile holds the account's MimeType bit is expected to give false; a
		// hasfile of 0 under MimeType 4 gives true; hasfile 6 = 2|4 under MimeType 2 gives false;
		// an empty database gives true.
		try {
			// Add folders
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			// ======================================================================
			account.MimeType = 1;

			FolderModel fm1 = getRandomFolderModel();
			fm1.hasFile = 1;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(
							buildContentValuesFromFolderModel(fm1,
									account)).build());
			// One image folder for the image account, so the call below is expected to return
			// false.
			mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);
			// Check isFirstTimeFetch, should be false
			bResult = bResult
					&& !DataProviderHelper
							.isFirstTimeFetch(mContentResolver, account);

			// ======================================================================
			ops.clear();
			account.MimeType = 2;
			FolderModel fm2 = getRandomFolderModel();
			fm2.hasFile = 2;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(
							buildContentValuesFromFolderModel(fm2,
									account)).build());
			// The video folder is added on top of the image one; the account now asks about video.
			mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);
			// Check isFirstTimeFetch, should be false
			bResult = bResult
					&& !DataProviderHelper
							.isFirstTimeFetch(mContentResolver, account);
			// ======================================================================
			ops.clear();
			account.MimeType = 4;
			FolderModel fm4 = getRandomFolderModel();
			fm4.hasFile = 4;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(
							buildContentValuesFromFolderModel(fm4,
									account)).build());
			// Music folder for the music account, again expected to give false.
			mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);
			// Check isFirstTimeFetch, should be false
			bResult = bResult
					&& !DataProviderHelper
							.isFirstTimeFetch(mContentResolver, account);
			// ======================================================================

			// Clear database
			DataProviderHelper.clearAllData(mContentResolver);
			// ops is cleared before each batch so inserts from earlier batches are not applied
			// twice.
			ops.clear();
			// After the clear, the only folder for this account has hasfile 0, so a music request
			// is expected to give true.
			account.MimeType = 4;
			// Image, video and music cannot be seen in this folder
			FolderModel fm5 = getRandomFolderModel();
			fm5.hasFile = 0;
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(
							buildContentValuesFromFolderModel(fm5,
									account)).build());
			mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);
			// Check isFirstTimeFetch, should be true
			bResult = bResult
					&& DataProviderHelper.isFirstTimeFetch(mContentResolver,
							account);

			// ======================================================================
			ops.clear();
			account.MimeType = 2;
			FolderModel fm6 = getRandomFolderModel();
			// With MimeType 2, the video bit of 6 is set, so false is expected even though the
			// 0-flag folder is also present.
			fm6.hasFile = 6; // Video and music can be seen in this folder
			ops.add(ContentProviderOperation
					.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValues(
							buildContentValuesFromFolderModel(fm6,
									account)).build());
			mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider.testcase", ops);
			// Check isFirstTimeFetch, should be false
			bResult = bResult
					&& !DataProviderHelper
							.isFirstTimeFetch(mContentResolver, account);

			// ======================================================================
			// Clear database
			DataProviderHelper.clearAllData(mContentResolver);
			// With no rows at all, an image request is expected to give true.
			account.MimeType = 1;
			// Should be true
			bResult = bResult
					&& DataProviderHelper.isFirstTimeFetch(mContentResolver,
							account);
		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex));
			bResult = false;
		}

		if (bResult)
			sbTestResult.append("Successed");
		else
			sbTestResult.append("Failed");

		sbTestResult.append(": isFirstTimeFetch\n");
	}

	/**
	 * Inserts two image folders, then sends a second batch under MimeType 2 with a new video
	 * folder and fdm1_2 again. Three rows are expected: fdm1_1 with hasfile 1, fdm1_2 with 3 and
	 * fdm2_2 with 2. fdm1_2 still carries hasFile 1 in memory, so the expected 3 = 1|2 means the
	 * second call must add the video bit to the existing row rather than insert a second one.
	 */
	private void test_insertFoldersFromFirstFetch(StringBuilder sbTestResult) {
		boolean bResult = true;
		try {
			DataProviderHelper.clearAllData(mContentResolver);
			// Prepare accounts, data
			AccountModel account = getRandomAccountModel();
			List<FolderModel> insertList = new ArrayList<FolderModel>();
			FolderModel fdm1_1 = getRandomFolderModel();
			fdm1_1.hasFile = 1;
			FolderModel fdm1_2 = getRandomFolderModel();
			fdm1_2.hasFile = 1;
			insertList.add(fdm1_1);
			insertList.add(fdm1_2);

			// ===========================================================
			account.MimeType = 1;
			// The first call stores the two image folders for this account.
			DataProviderHelper.insertFoldersFromFirstFetch(mContentResolver, insertList, account);
			insertList.clear();

			// ===========================================================
			FolderModel fdm2_1 = getRandomFolderModel();
			// fdm2_1 has the same cloud-id as fdm1_2
			fdm2_1.hasFile = 2;
			fdm2_1.cloud_id = fdm1_2.cloud_id;
			fdm2_1.id = fdm1_2.id;
			fdm2_1.name = fdm1_2.name;
			FolderModel fdm2_2 = getRandomFolderModel();
			fdm2_2.hasFile = 2;
			insertList.add(fdm2_2);
			// fdm1_2 is sent again with its in-memory hasFile still 1 while the account's MimeType
			// becomes 2.
			insertList.add(fdm1_2);

			account.MimeType = 2;
			DataProviderHelper.insertFoldersFromFirstFetch(mContentResolver, insertList, account);
			// ===========================================================
			// Get data from database, check data
			HashMap<String, FolderModel> tmpMap = new HashMap<String, FolderModel>();
			Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FOLDER_LIST, DataBaseConstants.FolderColumns.ALL_COLUMNS, null, null, null);
			if (null != crsr) {
				while (crsr.moveToNext()) {// Create FolderModel
					FolderModel folderModel = new FolderModel();
					folderModel.cloud_id = crsr.getString(crsr.getColumnIndex("cloud_id"));
					folderModel.name = crsr.getString(crsr.getColumnIndex("name"));
					folderModel.hasFile = crsr.getInt(crsr.getColumnIndex("hasfile"));
					tmpMap.put(folderModel.cloud_id, folderModel);
				}
				crsr.close();
			}

			// =============================================================
			// Check
			bResult = bResult && tmpMap.size() == 3;
			// fdm1_1 was not in the second call, so its flag must still be the image bit alone.
			bResult = bResult && tmpMap.containsKey(fdm1_1.cloud_id) && tmpMap.get(fdm1_1.cloud_id).hasFile == 1;
			bResult = bResult && tmpMap.containsKey(fdm1_2.cloud_id) && tmpMap.get(fdm1_2.cloud_id).hasFile == 3;
			bResult = bResult && tmpMap.containsKey(fdm2_2.cloud_id) && tmpMap.get(fdm2_2.cloud_id).hasFile == 2;
		}
		catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex));
			bResult = false;
		}

		if (bResult)
			sbTestResult.append("Successed");
		else
			sbTestResult.append("Failed");

		sbTestResult.append(": insertFoldersFromFirstFetch\n");
	}

	/**
	 * Seeds one image folder, confirms isFirstTimeFetch is false, then sends 2000 random files
	 * through insertFilesFromFirstFetch. Each must be found by cloud_id, in the seeded folder,
	 * with its name. The expected values sit in separate FileModel copies holding only id,
	 * cloud_id and name, so they stay apart from the objects passed to the helper.
	 */
	private void test_insertFilesFromFirstFetch(StringBuilder sbTestResult) {
		boolean bResult = true;
		// Prepare accounts, folders
		DataProviderHelper.clearAllData(mContentResolver);
		AccountModel account = getRandomAccountModel();
		account.MimeType = 1;

		try {
			FolderModel fdm = getRandomFolderModel();
			fdm.hasFile = 1;

			Uri uri = mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST,
					buildContentValuesFromFolderModel(fdm, account));
			// The folder's row id becomes every file's folderId and is compared with the stored
			// folder_id below.
			fdm.id = Integer.parseInt(uri.getLastPathSegment());

			bResult = bResult
					&& !DataProviderHelper
							.isFirstTimeFetch(mContentResolver, account);
			// Prepare list files
			List<FileModel> listFiles = new ArrayList<FileModel>();
			List<FileModel> insList = new ArrayList<FileModel>();

			// mimetype is left at the random value from getRandomFileModel, 0 to 9, unlike the
			// updateFiles cases, which force 1.
			for (int i = 0; i < 2000; ++i) {
				FileModel flm = getRandomFileModel();
				flm.folderId = fdm.id;
				flm.folder_cloud_id = fdm.cloud_id;
				insList.add(flm);

				// Add to contrast
				FileModel flm2 = new FileModel();
				flm2.id = flm.id;
				flm2.cloud_id = flm.cloud_id;
				flm2.name = flm.name;
				listFiles.add(flm2);
			}

			// All 2000 files are passed in a single call for the image account.
			DataProviderHelper.insertFilesFromFirstFetch(mContentResolver, insList, account);
			
			// Get data from database, check data
			HashMap<String, FileModel> mapFiles = new HashMap<String, FileModel>();
			Cursor crsr = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST,
					DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
			if (null != crsr) {
				while (crsr.moveToNext()) {
					FileModel fm = new FileModel();
					fm.id = crsr.getInt(crsr.getColumnIndex("_id"));
					fm.cloud_id = crsr.getString(crsr
							.getColumnIndex("cloud_id"));
					fm.name = crsr.getString(crsr
							.getColumnIndex("name"));
					fm.folderId = crsr.getInt(crsr
							.getColumnIndex("folder_id"));
					mapFiles.put(fm.cloud_id, fm);
				}
				crsr.close();
			}

			// Check
			for (FileModel fm : listFiles) {
				// Each get is reached only after containsKey succeeds, so no lookup returns null.
				bResult = bResult
						&& (mapFiles.containsKey(fm.cloud_id))
						&& (mapFiles.get(fm.cloud_id).folderId == fdm.id)
						&& (fm.name.equals(mapFiles.get(fm.cloud_id).name));
			}
		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex));
			bResult = false;
		}

		// ======================================================================
		if (bResult)
			sbTestResult.append("Successed");
		else
			sbTestResult.append("Failed");

		sbTestResult.append(": insertFilesFromFirstFetch\n");
	}

	/**
	 * A Toast needs a thread with a Looper, so each call starts a new thread, prepares a Looper on
	 * it and shows the toast there, which lets showToast be called from the thread running the
	 * cases.
	 */
	private void showToast(final String msg) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Without Looper.prepare on this new thread, Toast.makeText throws a
				// RuntimeException.
				Looper.prepare();
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				// loop runs this thread's message queue, which handles the toast's messages.
				Looper.loop();
			}
		}).start();
	}

	/**
	 * Builds an alert titled with the results and an OK button that dismisses it. When the context
	 * holds SYSTEM_ALERT_WINDOW, the window type becomes TYPE_SYSTEM_ALERT so it can be shown from
	 * a non-activity context; otherwise it is shown as an ordinary dialog, which needs an activity
	 * context.
	 */
	private void showDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		AlertDialog dialog = builder.setTitle("Auto-Test Results")
				.setMessage(msg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		// checkCallingOrSelfPermission also accepts the permission when this process holds it, not
		// only an IPC caller.
		if (mContext.checkCallingOrSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
		dialog.show();
	}

	// Generate folder, accounts, for testing
	private FolderModel getRandomFolderModel() {
		// Fills a folder model with random values: id and upperId below 10000, hasFile 0 to 9,
		// times below 100000, and name, cloud_id and path as the text of a random double. The id
		// is not a database id; cases that need one overwrite it from the insert URI.
		FolderModel fm = new FolderModel();
		fm.id = (int) (Math.random() * 10000);
		fm.name = String.valueOf(Math.random());
		fm.hasFile = (int) (Math.random() * 10);
		// A random double's text serves as cloud_id, so two models made here are very unlikely to
		// share one, which the cloud_id-keyed maps depend on.
		fm.cloud_id = String.valueOf(Math.random());
		fm.cloud_type = (int) (Math.random() * 10);
		fm.createtime = (long) (Math.random() * 100000);
		fm.lastmodifytime = (long) (Math.random() * 100000);
		fm.path = String.valueOf(Math.random());
		fm.upperId = (int) (Math.random() * 10000);
		return fm;
	}

	/**
	 * Fills every field of a file model with random values so round-trip checks can compare names,
	 * thumbnails and uris; callers set mimetype and folderId whenever a case depends on them.
	 */
	private FileModel getRandomFileModel() {
		FileModel fm = new FileModel();
		fm.id = (int) (Math.random() * 10000);
		fm.cloud_id = String.valueOf(Math.random());
		fm.name = String.valueOf(Math.random());
		fm.folderId = (int) (Math.random() * 10000);
		fm.folder_cloud_id = String.valueOf(Math.random());
		fm.mimetype = (int) (Math.random() * 10);
		// The random thumbnail text names no file on disk, so unless a case creates one, the file
		// counts as lacking a thumbnail in the filter expectations.
		fm.thumbnail = String.valueOf(Math.random());
		fm.thumbnail_uri = String.valueOf(Math.random());
		fm.rawFile = String.valueOf(Math.random());
		fm.rawFile_Width = (int) (Math.random() * 1000);
		fm.rawFile_Height = (int) (Math.random() * 1000);
		// The random rawfile_uri is the value the source-uri case expects unchanged rows to keep.
		fm.rawfile_uri = String.valueOf(Math.random());
		fm.linkuri = String.valueOf(Math.random());
		fm.duration = (int) (Math.random() * 10000);
		fm.artist = String.valueOf(Math.random());
		fm.track_name = String.valueOf(Math.random());
		fm.album = String.valueOf(Math.random());
		fm.size = Math.random() * 1000000;
		fm.camera_make = String.valueOf(Math.random());
		fm.camera_model = String.valueOf(Math.random());
		fm.location_altitude = Math.random() * 100000000;
		fm.location_latitude = Math.random() * 100000000;
		fm.location_longitude = Math.random() * 100000000;
		// Times here go up to 1000000000, wider than the folder builder's 100000, and the rename
		// round overwrites lastmodifytime on the same scale.
		fm.lastmodifytime = (long) (Math.random() * 1000000000);
		fm.createtime = (long) (Math.random() * 1000000000);
		fm.verify = String.valueOf(Math.random());
		return fm;
	}

	/**
	 * MimeType and CloudType are random values from 0 to 9; cases that depend on MimeType set it
	 * before calling a helper. UserId is random text, so each account stores its folders under a
	 * different user_id.
	 */
	private AccountModel getRandomAccountModel() {
		AccountModel account = new AccountModel();
		account.MimeType = (int) (Math.random() * 10);
		account.AccountName = String.valueOf(Math.random());
		account.CloudType = (int) (Math.random() * 10);
		account.UserId = String.valueOf(Math.random());
		return account;
	}

	// Static functions
	private static ContentValues buildContentValuesFromFolderModel(FolderModel fm, AccountModel account) {
		// Returns empty values when either argument is null. Folder rows take cloud_type and
		// user_id from the account rather than from fm, and no _id is put, which is why callers
		// read the new id from the insert URI. fm.id, path and upperId are not stored.
		ContentValues cv = new ContentValues();
		if (null != fm && null != account) {
			cv.put("cloud_id", fm.cloud_id);
			cv.put("cloud_type", account.CloudType);
			cv.put("name", fm.name);
			cv.put("user_id", account.UserId);
			cv.put("lastmodifytime", fm.lastmodifytime);
			cv.put("createtime", fm.createtime);
			cv.put("cover_cloud_id", fm.cover_cloud_id);
			// hasfile carries the type bits (1 image, 2 video, 4 music) that the update and
			// first-fetch cases compare.
			cv.put("hasfile", fm.hasFile);
		}
		return cv;
	}

	/**
	 * Maps a file model to row values, with folderid as the only link to a folder and no account
	 * columns; a null model gives empty values. fm.id and folder_cloud_id are not stored, so a
	 * file's cloud folder can only be found through its folder row.
	 */
	private static ContentValues buildContentValuesFromFileModel(FileModel fm) {
		ContentValues cv = new ContentValues();
		if (null != fm) {
			cv.put("cloud_id", fm.cloud_id);
			cv.put("name", fm.name);
			// This key is the only link from a file row to its folder; the account-removal and
			// cloud-info cases depend on it.
			cv.put("folderid", fm.folderId);
			cv.put("mimetype", fm.mimetype);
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
		}
		return cv;
	}
}
