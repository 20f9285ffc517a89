/*
 * Creates and rebuilds the SQLite schema that holds the transfer cache and the per-provider task
 * records. onCreate builds one cache table plus a task or resume table and a task-group table for
 * each of eight providers, 17 tables in all, each created only if absent. onUpgrade and
 * onDowngrade do no migration: they call deleteAllFileInCacheDB on the shared cache, drop every
 * table named by getTableList, then rerun onCreate. getTableList and onCreate must therefore name
 * the same tables, or a table survives a rebuild with its old columns. isExistTable lets onCreate
 * tell whether the cache table is already present.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG="SQLiteOpenHelper";
	private static final boolean DBG = MgrLog.DBG;
	
	/**
	 * Creates a new <code>DBHelper</code> instance.
	 *
	 */
	public DBHelper(Context context) {
		// The helper compares the stored schema version with 10 and calls onCreate for a new file,
		// onUpgrade for a lower version and onDowngrade for a higher one. Changing this number is
		// how a schema change reaches devices, and it discards every stored task.
		super(context, "download_db_9", null, 10);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = null;
		//====================[begin] DownloadAndUploadCache table ====================
		boolean isExist =isExistTable(db,"download_and_upload_cache_table");
		Log.d(TAG, "onCreate isExist:"+isExist);
		if(!isExist)
			DownloadAndUploadCache.getCacheInstance().deleteAllFileInCacheDB();
		// SQLite gives "long integer" INTEGER affinity because the declared type contains INT, and
		// "boolean" gets NUMERIC affinity. Values are stored as plain numbers, not as distinct
		// long or boolean types.
		sql = "Create table if not exists "
				+ "download_and_upload_cache_table"
				+ "("
				+ "_id integer primary key autoincrement,"		
				+ "url_src text," 
				+ "file_path text,"
				+ "file_size long integer," 
				+ "request_counter integer,"
				+ "last_modify_date text,"
				+ "storage_type integer,"
				+ "_index text,"
				+ "success boolean,"
				+ "file_name text," 
				+ "dest_path text,"
				+ "file_md5 text );"; 
		db.execSQL(sql);
		//====================[end] DownloadAndUploadCache table ====================
		
		//====================[begin] skydrive task table ====================
		sql = "Create table if not exists "
				+ "skydrive_task_table"
				+ "("
				+ "_id integer primary key autoincrement,"
				+ "task_uuid" + " text,"
				+ "task_state" + " integer,"
				+ "task_type" + " integer,"
				+ "task_directory" + " integer,"
				+ "task_file_scr_path" + " text,"
				+ "task_file_tmp_path" + " text,"
				+ "task_file_parent_path" + " text,"
				+ "task_file_dst_path" + " text,"
				+ "task_file_size" + " long integer,"
				+ "task_file_name" + " text,"
				+ "task_file_id" + " text,"
				+ "task_group_uuid" + " text,"
				+ "task_msg_id" + " text,"
				+ "task_progress" + " long integer"
				+ " );";
		db.execSQL(sql);
		// Every provider's group table uses these same seven columns. No foreign key ties a task's
		// task_group_uuid to group_uuid; any link between rows is kept only by the code that
		// writes them.
		sql = "Create table if not exists "
				+ "skydrive_task_group_table"
				+ "("
				+ "_id integer primary key autoincrement,"
				+ "group_uuid" + " text,"
				+ "group_token" + " text,"
				+ "group_file_size" + " long integer,"
				+ "group_app_name" + " text,"
				+ "group_app_type" + " integer,"
				+ "group_net_type" + " integer,"
				+ "group_account_name" + " text"
				+ " );";
		db.execSQL(sql);
		//====================[end] skydrive task table ====================
		
		//====================[begin] dropbox resume table ====================
		sql = "Create table if not exists "
				+ "dropbox_resume_table"
				+ "("
				+ "_id integer primary key autoincrement,"
				+ "task_id" + " text,"
				+ "task_state" + " integer,"
				+ "task_type" + " integer,"
				+ "directory" + " integer,"
				+ "file_scr_path" + " text,"
				+ "file_tmp_path" + " text,"
				+ "file_parent_path" + " text,"
				+ "file_dst_path" + " text,"
				+ "file_size" + " long integer,"
				+ "file_name" + " text,"
				+ "file_id" + " text,"
				+ "task_group_uuid" + " text,"
				+ "task_msg_id" + " text,"
				+ "task_progress" + " long integer,"
				+ "task_uploadid" + " text,"
				+ "task_offset" + " long integer"
				+ ");";
		db.execSQL(sql);
		sql = "Create table if not exists "
				+ "dropbox_task_group_table"
				+ "("
				+ "_id integer primary key autoincrement,"
				+ "group_uuid" + " text,"
				+ "group_token" + " text,"
				+ "group_file_size" + " long integer,"
				+ "group_app_name" + " text,"
				+ "group_app_type" + " integer,"
				+ "group_net_type" + " integer,"
				+ "group_account_name" + " text"
				+ " );";
		db.execSQL(sql);
		//====================[end] dropbox resume table ====================
		
		//====================[begin] asuswebstorage task table ====================
		sql = "Create table if not exists "
				+ "asuswebstorage_task_table"
				+ "("
				+ "_id integer primary key autoincrement,"
				+ "task_id" + " text,"
				+ "task_state" + " integer,"
				+ "task_type" + " integer,"
				+ "task_directory" + " integer,"
				+ "task_file_scr_path" + " text,"
				+ "task_file_tmp_path" + " text,"
				+ "task_file_parent_path" + " text,"
				+ "task_file_dst_path" + " text,"
				+ "task_file_size" + " long integer,"
				+ "task_file_name" + " text,"
				+ "task_file_id" + " text,"
				+ "task_group_uuid" + " text,"
				+ "task_msg_id" + " text,"
				+ "task_progress" + " long integer,"
				+ "task_attribute" + " text,"
				+ "file_check_sum" + " text,"
				+ "translation_id" + " text"
				+ " );";
		db.execSQL(sql);
		sql = "Create table if not exists "
				+ "asuswebstorage_task_group_table"
				+ "("
				+ "_id integer primary key autoincrement,"
				+ "group_uuid" + " text,"
				+ "group_token" + " text,"
				+ "group_file_size" + " long integer,"
				+ "group_app_name" + " text,"
				+ "group_app_type" + " integer,"
				+ "group_net_type" + " integer,"
				+ "group_account_name" + " text"
				+ " );";
		db.execSQL(sql);
		//====================[end] asuswebstorage task table ====================
		
		//====================[begin] HomeCloud task table ====================
		sql = "Create table if not exists "
				+ "homecloud_task_table"
				+ "("
				+ "_id integer primary key autoincrement,"
				+ "task_id" + " text,"
				+ "task_state" + " integer,"
				+ "task_type" + " integer,"
				+ "task_directory" + " integer,"
				+ "task_file_scr_path" + " text,"
				+ "task_file_tmp_path" + " text,"
				+ "task_file_parent_path" + " text,"
				+ "task_file_dst_path" + " text,"
				+ "task_file_size" + " long integer,"
				+ "task_file_name" + " text,"
				+ "task_file_id" + " text,"
				+ "task_group_uuid" + " text,"
				+ "task_msg_id" + " text,"
				+ "task_progress" + " long integer,"
				+ "task_attribute" + " text,"
				+ "task_device_id" + " text,"
				+ "file_check_sum" + " text,"
				+ "translation_id" + " text"
				+ " );";
		db.execSQL(sql);
		sql = "Create table if not exists "
				+ "homecloud_task_group_table"
				+ "("
				+ "_id integer primary key autoincrement,"
				+ "group_uuid" + " text,"
				+ "group_token" + " text,"
				+ "group_file_size" + " long integer,"
				+ "group_app_name" + " text,"
				+ "group_app_type" + " integer,"
				+ "group_net_type" + " integer,"
				+ "group_account_name" + " text"
				+ " );";
		db.execSQL(sql);
		//====================[end] HomeCloud task table ====================
		
		//====================[begin] google resume table ====================
		sql = "Create table if not exists "
				+ "googledrive_resume_table"
				+ "("
				+ "_id integer primary key autoincrement,"
				+ "task_id" + " text,"
				+ "task_state" + " integer,"
				+ "task_type" + " integer,"
				+ "directory" + " integer,"
				+ "file_scr_path" + " text,"
				+ "file_tmp_path" + " text,"
				+ "file_parent_path" + " text,"
				+ "file_dst_path" + " text,"
				+ "file_size" + " long integer,"
				+ "file_name" + " text,"
				+ "file_id" + " text,"
				+ "task_group_uuid" + " text,"
				+ "task_msg_id" + " text,"
				+ "task_progress" + " long integer,"
				+ "task_upload_url" + " text"
				+ " );";
		db.execSQL(sql);
		// Named google_task_group_table, without the googledrive_ prefix of its resume table.
		// getTableList uses the same name, so both must change together.
		sql = "Create table if not exists "
				+ "google_task_group_table"
				+ "("
				+ "_id integer primary key autoincrement,"
				+ "group_uuid" + " text,"
				+ "group_token" + " text,"
				+ "group_file_size" + " long integer,"
				+ "group_app_name" + " text,"
				+ "group_app_type" + " integer,"
				+ "group_net_type" + " integer,"
				+ "group_account_name" + " text"
				+ " );";
		db.execSQL(sql);
		//====================[end] google resume table ====================
		
		//====================[begin] baidu pcs resume table ====================
		sql = "Create table if not exists "
				+ "baidupcs_resume_table"
				+ "("
				+ "_id integer primary key autoincrement,"
				+ "task_id" + " text,"
				+ "task_state" + " integer,"
				+ "task_type" + " integer,"
				+ "directory" + " integer,"
				+ "file_scr_path" + " text,"
				+ "file_tmp_path" + " text,"
				+ "file_parent_path" + " text,"
				+ "file_dst_path" + " text,"
				+ "file_size" + " long integer,"
				+ "file_name" + " text,"
				+ "file_id" + " text,"
				+ "task_group_uuid" + " text,"
				+ "task_msg_id" + " text,"
				+ "task_progress" + " long integer,"
				+ "task_upload_url" + " text,"
				+ "file_md5" + " text"
				+ " );";
		db.execSQL(sql);
		sql = "Create table if not exists "
				+ "baidupcs_task_group_table"
				+ "("
				+ "_id integer primary key autoincrement,"
				+ "group_uuid" + " text,"
				+ "group_token" + " text,"
				+ "group_file_size" + " long integer,"
				+ "group_app_name" + " text,"
				+ "group_app_type" + " integer,"
				+ "group_net_type" + " integer,"
				+ "group_account_name" + " text"
				+ " );";
		db.execSQL(sql);
		//====================[end] baidu pcs resume table ====================
		
		//====================[begin] aucloud resume table ====================
		sql = "Create table if not exists "
				+ "aucloud_resume_table"
				+ "("
				+ "_id integer primary key autoincrement,"
				+ "task_id" + " text,"
				+ "task_state" + " integer,"
				+ "task_type" + " integer,"
				+ "directory" + " integer,"
				+ "file_scr_path" + " text,"
				+ "file_tmp_path" + " text,"
				+ "file_parent_path" + " text,"
				+ "file_dst_path" + " text,"
				+ "file_size" + " long integer,"
				+ "file_name" + " text,"
				+ "file_id" + " text,"
				+ "task_group_uuid" + " text,"
				+ "task_msg_id" + " text,"
				+ "task_progress" + " long integer,"
				+ "task_upload_url" + " text"
				+ " );";
		db.execSQL(sql);
		sql = "Create table if not exists "
				+ "aucloud_task_group_table"
				+ "("
				+ "_id integer primary key autoincrement,"
				+ "group_uuid" + " text,"
				+ "group_token" + " text,"
				+ "group_file_size" + " long integer,"
				+ "group_app_name" + " text,"
				+ "group_app_type" + " integer,"
				+ "group_net_type" + " integer,"
				+ "group_account_name" + " text"
				+ " );";
		db.execSQL(sql);
		//====================[end] aucloud resume table ====================
		
		//====================[begin] yandex resume table ====================
		sql = "Create table if not exists "
				+ "yandex_resume_table"
				+ "("
				+ "_id integer primary key autoincrement,"
				+ "task_id" + " text,"
				+ "task_state" + " integer,"
				+ "task_type" + " integer,"
				+ "directory" + " integer,"
				+ "file_scr_path" + " text,"
				+ "file_tmp_path" + " text,"
				+ "file_parent_path" + " text,"
				+ "file_dst_path" + " text,"
				+ "file_size" + " long integer,"
				+ "file_name" + " text,"
				+ "file_id" + " text,"
				+ "task_group_uuid" + " text,"
				+ "task_msg_id" + " text,"
				+ "task_progress" + " long integer,"
				+ "task_upload_url" + " text"
				+ " );";
		db.execSQL(sql);
		sql = "Create table if not exists "
				+ "yandex_task_group_table"
				+ "("
				+ "_id integer primary key autoincrement,"
				+ "group_uuid" + " text,"
				+ "group_token" + " text,"
				+ "group_file_size" + " long integer,"
				+ "group_app_name" + " text,"
				+ "group_app_type" + " integer,"
				+ "group_net_type" + " integer,"
				+ "group_account_name" + " text"
				+ " );";
		db.execSQL(sql);
		//====================[end] yandex resume table ====================		
	}
	/**
	 * Counts entries in sqlite_master whose type is table and whose name equals the trimmed
	 * argument; SQLite compares that name without regard to case. Null returns false, and any
	 * exception is logged and also returns false, so a failed query looks the same as a missing
	 * table. The cursor is closed in finally on every path.
	 */
	public boolean isExistTable(SQLiteDatabase db, String tableName){
		Log.d(TAG, "tabbleIsExist tableName:"+tableName);
		if(tableName == null){
			return false;
		}
		Cursor cur = null;
		boolean bRet = false;
		try{
			String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =? ";
			// The name is bound as a parameter rather than pasted into the SQL text, and
			// surrounding spaces are removed first.
			cur = db.rawQuery(sql, new String[] { tableName.trim() });
			if (cur.moveToNext()){
				int iCount  = cur.getInt(0);
				if (iCount > 0){
				    bRet = true;
				}
			}
		}catch (Exception e){
			Log.e(TAG, "tabbleIsExist Exception:"+e.toString());
		}finally{
			if (cur != null){
				cur.close();
			}
		}
		return bRet;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (DBG)
			Log.d(TAG, "onUpgrade oldVersion:"+oldVersion+" newVersion:"+newVersion);
		dropAllTable(db);
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (DBG)
			Log.d(TAG, "onDowngrade oldVersion:"+oldVersion+" newVersion:"+newVersion);
		dropAllTable(db);
		onCreate(db);
	}
	
	private void dropAllTable(SQLiteDatabase db) {
		// The cache is cleared through deleteAllFileInCacheDB before its table is dropped.
		DownloadAndUploadCache.getCacheInstance().deleteAllFileInCacheDB();
		ArrayList<String> mTableList = getTableList();
		if (DBG)
			Log.d(TAG, "dropAllTable mTableList.size():"+mTableList.size());
		for(int i=0;i<mTableList.size();i++) {
			String tableName = mTableList.get(i);
			if (DBG)
				Log.d(TAG, "dropAllTable tableName:"+tableName);
			// "IF EXISTS" lets a name in the list that was never created pass without error, so
			// rebuilding works from any earlier schema.
			String mysql = " DROP TABLE IF EXISTS "
					+ tableName;
			db.execSQL(mysql);
		}
	}
	
	private ArrayList<String> getTableList() {
		// Must list every table onCreate creates; it currently holds 17 names. A missing entry is
		// not dropped, and because creation uses "if not exists" that table keeps its old columns
		// after a rebuild. No table references another, so the drop order does not matter.
		ArrayList<String> mTableList = new ArrayList<String>();
		//====================[begin] DownloadAndUploadCache table ====================
		mTableList.add("download_and_upload_cache_table");
		//====================[end] DownloadAndUploadCache table ====================
		
		//====================[begin] skydrive task table ====================
		mTableList.add("skydrive_task_group_table");
		mTableList.add("skydrive_task_table");
		//====================[end] skydrive task table ====================
		
		//====================[begin] dropbox task table ====================
		mTableList.add("dropbox_resume_table");
		mTableList.add("dropbox_task_group_table");
		//====================[end] dropbox task table ====================
		
		//====================[begin] asuswebstorage task table ====================
		mTableList.add("asuswebstorage_task_table");
		mTableList.add("asuswebstorage_task_group_table");
		//====================[end] asuswebstorage task table ====================
		
		//====================[begin] HomeCloud task table ====================
		mTableList.add("homecloud_task_table");
		mTableList.add("homecloud_task_group_table");
		//====================[end] HomeCloud task table ====================
		
		//====================[begin] google drive resume table ====================
		mTableList.add("googledrive_resume_table");
		mTableList.add("google_task_group_table");
		//====================[end] google drive resume table ====================
		
		//====================[begin] baidu pcs drive resume table ====================
		mTableList.add("baidupcs_resume_table");
		mTableList.add("baidupcs_task_group_table");
		//====================[end] baidu pcs drive resume table ====================
		
		//====================[begin] aucloud resume table ====================
		mTableList.add("aucloud_resume_table");
		mTableList.add("aucloud_task_group_table");
		//====================[end] aucloud resume table ====================
		
		//====================[begin] yandex table ====================
		mTableList.add("yandex_resume_table");
		mTableList.add("yandex_task_group_table");
		//====================[end] yandex table ====================		
		return mTableList;
	}
}
