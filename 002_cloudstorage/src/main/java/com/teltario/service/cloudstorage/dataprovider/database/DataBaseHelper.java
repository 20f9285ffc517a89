/*
 * Defines and maintains the SQLite schema for cloud storage data. The schema has a file table, a
 * folder table, four views that join folders to their files, and tmp_file and tmp_folder tables
 * with the same layout. getInstance hands out one shared helper on data.db. The package-private
 * constructor builds a helper with a null name, which SQLiteOpenHelper keeps in memory, and that
 * helper skips ANALYZE. Any version change, up or down, drops every view and table and rebuilds
 * them through onCreate. When onCreate has run ANALYZE, the next getWritableDatabase call closes
 * and reopens the connection once.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "DataBaseHelper";
	
	private static final String DATABASE_NAME = "data.db";
    /**
     * Changing this number makes SQLiteOpenHelper call onUpgrade or onDowngrade on the next open,
     * and both of those discard every row.
     */
    private static final int DATABASE_VERSION = 21;

    /**
     * Created lazily under the class lock in getInstance and kept for the life of the process.
     */
    private static DataBaseHelper sSingleton = null;

    /**
     * Set by onCreate after ANALYZE and cleared by the first getWritableDatabase call that sees
     * it.
     */
    private boolean mReopenDatabase = false;
    private final boolean mDatabaseOptimizationEnabled;
    
    private final Context mContext;

    /**
     * Only the context from the first call is kept; contexts passed later are ignored because the
     * existing instance is returned.
     */
    public static synchronized DataBaseHelper getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new DataBaseHelper(context, DATABASE_NAME, true);
        }
        return sSingleton;
    }

    /**
     * A null name gives an in-memory database, and optimization is off, so onCreate neither runs
     * ANALYZE nor asks for a reopen.
     */
    DataBaseHelper(Context context) {
        this(context, null, false);
    }

    private DataBaseHelper(final Context context, String name, boolean databaseOptimizationEnabled) {
        // A null CursorFactory means queries return the default cursor type.
        super(context, name, null, DATABASE_VERSION);
        mContext = context;
        mDatabaseOptimizationEnabled = databaseOptimizationEnabled;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	// folderid holds the _id of the owning folder row, and every view joins on it.
    	String fileTableColumns = 
				"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
				"cloud_id TEXT," +
				"name TEXT," +
				"mimetype INTEGER," +
				"mimetype_detail TEXT," +
				"url_expired_time INTEGER," +
				"folderid INTEGER REFERENCES [Folder]([_id])," +
				"thumbnail TEXT," +
				"thumbnail_uri TEXT," +
				"rawfile TEXT," +
				"rawfile_width INTEGER," +
				"rawfile_height INTEGER," +
				"rawfile_uri TEXT," +
				"linkuri TEXT," +
				"duration INTEGER," +
				"artist TEXT," +
				"track_name TEXT," +
				"album TEXT," +
				"size INTEGER," +
				"camera_make INTEGER," +
				"camera_model INTEGER," +
				"location_latitude INTEGER," +
				"location_longitude INTEGER," +
				"location_altitude INTEGER," +
				"lastmodifytime INTEGER," +
				"createtime INTEGER," +
				"verify TEXT," +
				"sync_status INTEGER," +
				"ext TEXT";
		
		String folderTableColumns = 
				"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
				"cloud_id TEXT," +
				"cloud_type INTEGER," +
				"name TEXT," +
				"user_id TEXT," +
				"path TEXT," +
				"hasfile INTEGER," +
				"upperid INTEGER," +
				"lastmodifytime INTEGER," +
				"createtime INTEGER," +
				"cover_cloud_id TEXT," +
				"ext TEXT";
		
		// The left join starts from folder, so a folder with no files still yields one row whose
		// file columns are null. Folder columns whose names repeat file columns (_id, cloud_id,
		// name, lastmodifytime, createtime) get folder_ aliases so the result has no duplicate
		// names.
		String viewSelect_general = "select " +
				"file.[_id], file.[cloud_id], file.[name], file.[mimetype], file.[mimetype_detail], " +
				"file.[thumbnail], file.[thumbnail_uri], file.[rawfile], file.[rawfile_width], file.[rawfile_height], " +
				"file.[rawfile_uri], file.[linkuri], file.[duration], file.[artist], file.[track_name], file.[album], " +
				"file.[size], file.[lastmodifytime], file.[createtime], file.[verify], file.[sync_status], file.[ext], " +
				"folder.[_id] as folder_id, folder.[cloud_id] as folder_cloud_id, folder.[cloud_type], " +
				"folder.[name] as folder_name, folder.[user_id], folder.[path], folder.[hasfile], " +
				"folder.[lastmodifytime] as folder_lastmodifytime, folder.[createtime] as folder_createtime, " +
				"folder.[cover_cloud_id] as folder_coverid" +
				" from folder left join file on folder.[_id]=file.[folderid]";

		
		// The where clause applies after the left join, so a folder with no files drops out here:
		// its null mimetype never equals 1. This view adds the camera and location columns and
		// leaves out duration, artist, track_name and album.
		String viewSelect_image = String.format("select " +
				"file.[_id], file.[cloud_id], file.[name], file.[mimetype], file.[mimetype_detail], " +
				"file.[thumbnail], file.[thumbnail_uri], file.[rawfile], file.[rawfile_width], file.[rawfile_height], " +
				"file.[rawfile_uri], file.[linkuri], file.[size], file.[camera_make], file.[camera_model], " +
				"file.[location_latitude], file.[location_longitude], file.[location_altitude], " +
				"file.[lastmodifytime], file.[createtime], file.[verify], file.[sync_status], file.[ext], " +
				"folder.[_id] as folder_id, folder.[cloud_id] as folder_cloud_id, folder.[cloud_type], " +
				"folder.[name] as folder_name, folder.[user_id], folder.[path], folder.[hasfile], " +
				"folder.[lastmodifytime] as folder_lastmodifytime, folder.[createtime] as folder_createtime, " +
				"folder.[cover_cloud_id] as folder_coverid" +
				" from folder left join file on folder.[_id]=file.[folderid]" +
				" where file.[mimetype]=%s", 1);
		
		// Same join filtered on mimetype 2. It drops rawfile_width and rawfile_height and keeps
		// the duration and audio tag columns.
		String viewSelect_video = String.format("select " +
				"file.[_id], file.[cloud_id], file.[name], file.[mimetype], file.[mimetype_detail], " +
				"file.[thumbnail], file.[thumbnail_uri], file.[rawfile], file.[rawfile_uri], file.[linkuri], " +
				"file.[duration], file.[artist], file.[track_name], file.[album], file.[size], " +
				"file.[lastmodifytime], file.[createtime], file.[verify], file.[sync_status], file.[ext], " +
				"folder.[_id] as folder_id, folder.[cloud_id] as folder_cloud_id, folder.[cloud_type], " +
				"folder.[name] as folder_name, folder.[user_id], folder.[path], folder.[hasfile], " +
				"folder.[lastmodifytime] as folder_lastmodifytime, folder.[createtime] as folder_createtime, " +
				"folder.[cover_cloud_id] as folder_coverid" +
				" from folder left join file on folder.[_id]=file.[folderid]" +
				" where file.[mimetype]=%s", 2);
		
		// Same columns as the video view, filtered on mimetype 4 instead.
		String viewSelect_music = String.format("select " +
				"file.[_id], file.[cloud_id], file.[name], file.[mimetype], file.[mimetype_detail], " +
				"file.[thumbnail], file.[thumbnail_uri], file.[rawfile], file.[rawfile_uri], file.[linkuri], " +
				"file.[duration], file.[artist], file.[track_name], file.[album], file.[size], " +
				"file.[lastmodifytime], file.[createtime], file.[verify], file.[sync_status], file.[ext], " +
				"folder.[_id] as folder_id, folder.[cloud_id] as folder_cloud_id, folder.[cloud_type], " +
				"folder.[name] as folder_name, folder.[user_id], folder.[path], folder.[hasfile], " +
				"folder.[lastmodifytime] as folder_lastmodifytime, folder.[createtime] as folder_createtime, " +
				"folder.[cover_cloud_id] as folder_coverid" +
				" from folder left join file on folder.[_id]=file.[folderid]" +
				" where file.[mimetype]=%s", 4);
		
    	// "if not exists" lets onCreate run against a database where some of these objects are
    	// still present without failing.
    	db.execSQL("CREATE TABLE if not exists file (" + fileTableColumns + ");");
    	db.execSQL("CREATE TABLE if not exists folder (" + folderTableColumns + ");");
    	
    	db.execSQL("CREATE VIEW if not exists view_file AS " + viewSelect_general);
    	db.execSQL("CREATE VIEW if not exists view_files_image AS " + viewSelect_image);
    	db.execSQL("CREATE VIEW if not exists view_files_video AS " + viewSelect_video);
    	db.execSQL("CREATE VIEW if not exists view_files_music AS " + viewSelect_music);
    	
    	
    	// tmp_file repeats every file column and adds two TEXT columns, ext1 and ext2. tmp_folder
    	// uses the folder layout unchanged.
    	String tmpFileTableColumns = fileTableColumns + "," + "ext1" + " TEXT," + "ext2" + " TEXT";
    	String tmpFolderTableColumns = folderTableColumns;
    	db.execSQL("CREATE TABLE if not exists tmp_file (" + tmpFileTableColumns + ");"); //tmp file table
    	db.execSQL("CREATE TABLE if not exists tmp_folder (" + tmpFolderTableColumns + ");"); //tmp folder table
    	
        // Only the instance from getInstance has this flag, so only the data.db helper runs
        // ANALYZE and later reopens.
        if (mDatabaseOptimizationEnabled) {
            db.execSQL("ANALYZE;");
            mReopenDatabase = true;
        }
        
        // Asks the sync framework to sync this provider's authority, passing a null account and
        // empty extras, once the schema is built.
        ContentResolver.requestSync(null, "com.teltario.service.cloudstorage.dataprovider.testcase", new Bundle());
    }
    
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Downgrade database from version " +
                oldVersion + " to " + newVersion + ".");

        db.execSQL("DROP VIEW if exists view_file");
        db.execSQL("DROP VIEW if exists view_files_image");
        db.execSQL("DROP VIEW if exists view_files_video");
        db.execSQL("DROP VIEW if exists view_files_music");
        
        db.execSQL("DROP TABLE if exists file");
        db.execSQL("DROP TABLE if exists folder");
        db.execSQL("DROP TABLE if exists tmp_file");
        db.execSQL("DROP TABLE if exists tmp_folder");
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrade database from version " +
                oldVersion + " to " + newVersion + ".");

        db.execSQL("DROP VIEW if exists view_file");
        db.execSQL("DROP VIEW if exists view_files_image");
        db.execSQL("DROP VIEW if exists view_files_video");
        db.execSQL("DROP VIEW if exists view_files_music");
        
        db.execSQL("DROP TABLE if exists file");
        db.execSQL("DROP TABLE if exists folder");
        db.execSQL("DROP TABLE if exists tmp_file");
        db.execSQL("DROP TABLE if exists tmp_folder");
        onCreate(db);
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        if (mReopenDatabase) {
            mReopenDatabase = false;

            // Reopen the database once after ANALYZE ran in onCreate
            close();
            db = super.getWritableDatabase();
        }

        return db;
    }

    /**
     * Empties file and folder only; tmp_file, tmp_folder and the schema stay as they are.
     */
    public void wipeData() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM file;");
        db.execSQL("DELETE FROM folder;");
    }
    
	/**
	 * Closes the open connection before removing the file. It always deletes data.db, whichever
	 * constructor built this helper.
	 */
	public void deleteDatabase() {
		close();
		mContext.deleteDatabase(DATABASE_NAME);
    }
}
