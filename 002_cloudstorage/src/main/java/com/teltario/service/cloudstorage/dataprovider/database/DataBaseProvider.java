/*
 * Serves the helper's tables and views to other components through a ContentProvider. onCreate
 * fetches the shared helper, creates one read latch and one write latch, and starts a background
 * looper. It then posts two messages that open read access first and write access second. getType
 * and query block on the read latch; delete, insert, bulkInsert and update block on the write
 * latch. URIs are matched to codes that pick a view or table. Queries can read the joined views,
 * while writes reach only the four base tables.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class DataBaseProvider  extends ContentProvider {
	public static final String TAG = "DataBaseProvider";
    /**
     * Message codes handled by performBackgroundTask; both are posted once, in this order, from
     * initialize.
     */
    private static final int BACKGROUND_TASK_INITIALIZE = 0;
    private static final int BACKGROUND_TASK_OPEN_WRITE_ACCESS = 1;

    
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private DataBaseHelper mDbHelper;
    
    private static final int FILE = 1001;
	private static final int FILE_ID = 1002;
	private static final int FOLDER = 1003;
	private static final int FOLDER_ID = 1004;
	private static final int FILES_UNDER_FOLDER = 1005;
	private static final int INTERNAL_FILES = 1006;
    private static final int TEMP_FILE = 1007;
    private static final int TEMP_FOLDER = 1008;
    private static final int FILE_IMAGE = 1009;
    private static final int FILE_VIDEO = 1010;
    private static final int FILE_MUSIC = 1011;
    
    /**
     * A "#" segment matches digits only, so a path such as file/abc falls to NO_MATCH.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    static
    {
    	sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider.testcase", "file", FILE);
    	sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider.testcase", "file_image", FILE_IMAGE);
    	sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider.testcase", "file_video", FILE_VIDEO);
    	sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider.testcase", "file_music", FILE_MUSIC);
    	sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider.testcase", "file/#", FILE_ID);
    	sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider.testcase", "folder", FOLDER);
    	sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider.testcase", "folder/#", FOLDER_ID);
    	sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider.testcase", "filesunderfolder/#", FILES_UNDER_FOLDER);
    	sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider.testcase", "fileinternal", INTERNAL_FILES);
    	sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider.testcase", "tmpfile", TEMP_FILE);
    	sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider.testcase", "tmpfolder", TEMP_FOLDER);
    }
    
    /**
     * Volatile because the background thread sets these to null while binder threads read them;
     * null means access is already open.
     */
    private volatile CountDownLatch mReadAccessLatch;
    private volatile CountDownLatch mWriteAccessLatch;
    
    /**
     * A runtime failure during setup is logged and reported as false instead of escaping.
     */
    public boolean onCreate() {
        try {
            return initialize();
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot start provider", e);
            return false;
        }
    }
    
    @SuppressLint("HandlerLeak")
	private boolean initialize() {
    	// Sets a StrictMode policy for the thread running onCreate; it detects every kind of
    	// violation and only logs it.
    	StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());
    	
        // Protected so a subclass can supply a different helper instead of the shared one.
        mDbHelper = getDatabaseHelper(getContext());
        // Each latch starts at one, so a single countDown releases every waiter at once.
        mReadAccessLatch = new CountDownLatch(1);
        mWriteAccessLatch = new CountDownLatch(1);
        mBackgroundThread = new HandlerThread(
                "DataProvider", Process.THREAD_PRIORITY_BACKGROUND);
        mBackgroundThread.start();
        // Messages run one at a time on the background looper, in the order they were sent.
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
            	performBackgroundTask(msg.what, msg.obj);
            }
        };

        // Release read access, then write access, on the background thread
        scheduleBackgroundTask(BACKGROUND_TASK_INITIALIZE);
        scheduleBackgroundTask(BACKGROUND_TASK_OPEN_WRITE_ACCESS);

        return true;
    }
    
    protected DataBaseHelper getDatabaseHelper(Context context) {
		return DataBaseHelper.getInstance(context);
    }
    
	protected void scheduleBackgroundTask(int task) {
        mBackgroundHandler.sendEmptyMessage(task);
    }
    
    protected void scheduleBackgroundTask(int task, Object arg) {
        mBackgroundHandler.sendMessage(mBackgroundHandler.obtainMessage(task, arg));
    }
    
    /**
     * A waiter that read the field before it was set to null still holds the latch, and its await
     * returns at once because the count is zero. Unknown task codes fall through and do nothing.
     */
    protected void performBackgroundTask(int task, Object arg) {
        switch (task) {
            case BACKGROUND_TASK_INITIALIZE:
            	mReadAccessLatch.countDown();
            	mReadAccessLatch = null;
                break;
            case BACKGROUND_TASK_OPEN_WRITE_ACCESS:
            	mWriteAccessLatch.countDown();
            	mWriteAccessLatch = null;
                break;
        }
    }

    /**
     * An interrupt does not end the wait; the flag is restored and the loop calls await again
     * until the latch opens.
     */
    private void waitForAccess(CountDownLatch latch) {
        if (latch == null) {
            return;
        }

        while (true) {
            try {
                latch.await();
                return;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
	@Override
	public String getType(Uri uri) {
        waitForAccess(mReadAccessLatch);
        
		// Collection URIs map to dir types and single-row URIs to item types; anything unmatched
		// throws.
		switch (sUriMatcher.match(uri))
		{		
			case FILE:
			case TEMP_FILE:
			case FILES_UNDER_FOLDER:
			case FILE_IMAGE:
			case FILE_VIDEO:
			case FILE_MUSIC:
			case INTERNAL_FILES:				
				return "vnd.android.cursor.dir/vnd.dataprovider.file";
			case FOLDER:
			case TEMP_FOLDER:
				return "vnd.android.cursor.dir/vnd.dataprovider.folder";
			case FILE_ID:
				return "vnd.android.cursor.item/vnd.dataprovider.file";
			case FOLDER_ID:
				return "vnd.android.cursor.item/vnd.dataprovider.folder";
			default:
				throw new IllegalArgumentException("UnSupported Uri " + uri );
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The wait comes before matching, so even an unsupported URI blocks until write access
        // opens. FILE_ID and the view URIs are not accepted here.
        waitForAccess(mWriteAccessLatch);
        
        String tableName = "";
    	
		switch (sUriMatcher.match(uri))
		{
			case FILE:
				tableName = "file";
				break;
			case FOLDER:
				tableName = "folder";
				break;
			case TEMP_FILE:
				tableName = "tmp_file";
				break;
			case TEMP_FOLDER:
				tableName = "tmp_folder";	
				break;
			default:
				throw new UnsupportedOperationException("Not yet implemented");		
		}
		
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	try
    	{
    		// Any exception is logged and rethrown as an SQLException.
    		int result = db.delete(tableName, selection, selectionArgs);   
        	return result;
    	}
    	catch(Exception ex)
    	{
    		Log.e(TAG, "Failed to delete from " + uri, ex);
    		throw new SQLException("Failed to delete from " + uri);
    	}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
        // Here the wait sits inside each supported case, so an unsupported URI throws without
        // blocking.
        String tableName = "";
    	
		switch (sUriMatcher.match(uri))
		{		
			case FILE:
		        waitForAccess(mWriteAccessLatch);
				tableName = "file";
				break;
			case FOLDER:
		        waitForAccess(mWriteAccessLatch);
				tableName = "folder";
				break;
			case TEMP_FILE:
		        waitForAccess(mWriteAccessLatch);
				tableName = "tmp_file";
				break;
			case TEMP_FOLDER:
		        waitForAccess(mWriteAccessLatch);
				tableName = "tmp_folder";	
				break;
			default:
				throw new UnsupportedOperationException("Not yet implemented");
		}
		
		// Copying means the caller's object is never modified; a null argument becomes an empty
		// set of values.
		ContentValues initvalues;
		if (values != null) {
			initvalues = new ContentValues(values);
		} else {
			initvalues = new ContentValues();
		}
		
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	try
    	{
    		// The returned URI is the given one with the new row id appended; for example, row 42
    		// in file gives .../file/42. A non-positive id or any exception ends in an
    		// SQLException with no cause attached.
    		long rowId = db.insert(tableName, null, initvalues);
            if (rowId > 0) {
                Uri noteUri = ContentUris.withAppendedId(uri, rowId);
                return noteUri;
            }
    	}
    	catch(Exception ex)
    	{
    	}
    	
    	throw new SQLException("Failed to insert row into " + uri);
	}
	
	/**
	 * All rows go in within one transaction. Null entries are skipped, but the return value is
	 * still values.length: five entries with two nulls return 5 after at most three inserts.
	 */
	public int bulkInsert(Uri uri, ContentValues[] values) {		
        String tableName = "";
    	
		switch (sUriMatcher.match(uri))
		{		
			case FILE:
		        waitForAccess(mWriteAccessLatch);
				tableName = "file";
				break;
			case FOLDER:
		        waitForAccess(mWriteAccessLatch);
				tableName = "folder";
				break;
			case TEMP_FILE:
		        waitForAccess(mWriteAccessLatch);
				tableName = "tmp_file";
				break;
			case TEMP_FOLDER:
		        waitForAccess(mWriteAccessLatch);
				tableName = "tmp_folder";	
				break;
			default:
				throw new UnsupportedOperationException("Not yet implemented");
		}
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
        	final int count = values.length;
			for (int i = 0; i < count; i++) {
				if (values[i] != null) {
					// SQLiteDatabase.insert reports a failed row by returning -1 rather than
					// throwing, so the loop keeps going and the transaction is still marked
					// successful.
					db.insert(tableName, null, values[i]);
				}
			}
			db.setTransactionSuccessful();
        }
        finally
        {
        	try
        	{
        		// Exceptions from ending the transaction are logged and rethrown as an
        		// SQLException.
        		db.endTransaction();
        	}
    		catch(Exception ex)
    		{
    			Log.e(TAG, "Failed to commit bulk insert into " + uri, ex);
    			throw new SQLException("Failed to commit bulk insert into " + uri);
    			
    		}
        }
		return values.length;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
        // Queries only need read access, which opens before write access on the background looper.
        waitForAccess(mReadAccessLatch);
        
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri))
        {        	
            case FILE:
		    	qb.setTables("view_file");
		    	break;
            case FILE_ID:
            	qb.setTables("view_file");
            	// The numeric last path segment is bound as an argument rather than pasted into
            	// the SQL.
            	qb.appendWhere("_id=?");
            	selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] { uri.getLastPathSegment() });
                break;
            case FOLDER:
		    	qb.setTables("folder");
		    	break;
            case FOLDER_ID:
            	qb.setTables("folder");
            	qb.appendWhere("_id=?");
            	selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] { uri.getLastPathSegment() });
                break;
            case FILES_UNDER_FOLDER:
            	qb.setTables("view_file");
            	// folder_id is the alias from view_file. Because of the left join, a folder with
            	// no files returns one row whose file columns are null.
            	qb.appendWhere("folder_id=?");
            	selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] { uri.getLastPathSegment() });
                break;
            case INTERNAL_FILES:
            	// Reads the raw file table without the joined folder columns.
            	qb.setTables("file");
		    	break;
            case TEMP_FILE:
		    	qb.setTables("tmp_file");
		    	break;
            case TEMP_FOLDER:
		    	qb.setTables("tmp_folder");
        		break;
            case FILE_IMAGE:
            	qb.setTables("view_files_image");
            	break;
            case FILE_VIDEO:
            	qb.setTables("view_files_video");
            	break;
            case FILE_MUSIC:
            	qb.setTables("view_files_music");
            	break;
            default:
                // An unmatched URI gives null here, whereas getType throws for the same input.
                return null;
        }
        
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        
        // Cursor observers hear about changes only when notifyChange is called for this URI or one
        // related to it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
        String tableName = "";
    	
		switch (sUriMatcher.match(uri))
		{		
			case FILE:
		        waitForAccess(mWriteAccessLatch);
				tableName = "file";
				break;
			case FOLDER:
		        waitForAccess(mWriteAccessLatch);
				tableName = "folder";
				break;
			case TEMP_FILE:
		        waitForAccess(mWriteAccessLatch);
				tableName = "tmp_file";
				break;
			case TEMP_FOLDER:
		        waitForAccess(mWriteAccessLatch);
				tableName = "tmp_folder";	
				break;
			default:
				throw new UnsupportedOperationException("Not yet implemented");					
		}
		
		ContentValues initvalues;
		if (values != null) {
			initvalues = new ContentValues(values);
		} else {
			initvalues = new ContentValues();
		}
		
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	try
    	{
    		// Any exception is logged and rethrown as an SQLException.
    		int res = db.update(tableName, initvalues, selection, selectionArgs);
        	return res;
    	}
    	catch(Exception ex)
    	{
    		Log.e(TAG, "Failed to update " + uri, ex);
    		throw new SQLException("Failed to update " + uri);
    	}
	}
	
	/**
	 * The insert, update and delete methods in this class do not call this, so callers that want
	 * registered cursors refreshed must call it themselves.
	 */
	public void notifyChange(Uri uri)
	{
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
