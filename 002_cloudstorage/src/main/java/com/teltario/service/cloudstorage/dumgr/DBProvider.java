/*
 * Wraps one DBHelper and runs insert, query, update and delete against the database it opens.
 * Every call obtains the database from the helper and catches any exception, logging it and
 * returning a fallback of 0, -1 or null rather than throwing.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBProvider {
	private static final String TAG = "DBProvider.java";
	private DBHelper mCacheDbHelper;
	
	public DBProvider(Context context) {
		mCacheDbHelper = new DBHelper(context);
	}
	
	public long insert(String table, ContentValues values) {
		try {
			// Passing null makes the three-argument insert open the writable database itself. That
			// method catches its own failures and returns -1, and this catch returns 0.
			return insert(null, table, values);
		} catch(Exception e) {
			Log.e(TAG, "insert fail:"+e.toString());
			return 0;
		}
	}
	
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		try {
			SQLiteDatabase db = mCacheDbHelper.getReadableDatabase();
			// Returns null on any failure, so callers must check for null and close the returned
			// cursor themselves.
			return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		} catch (Exception e) {
			Log.e(TAG, "query fail:"+e.toString());
			return null;
		}
	}
	
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			SQLiteDatabase db = mCacheDbHelper.getWritableDatabase();
			// Returns 0 on failure, which looks the same as a where clause that matched no rows.
			return db.update(table, values, whereClause, whereArgs);
		} catch (Exception e) {
			Log.e(TAG, "update fail:"+e.toString());
			return 0;
		}
	}
	
	public int delete(String table, String whereClause, String[] whereArgs) {
		try {
			SQLiteDatabase db = mCacheDbHelper.getWritableDatabase();
			// As with update, 0 means either no rows matched or the delete failed.
			return db.delete(table, whereClause, whereArgs);
		} catch (Exception e) {
			Log.e(TAG, "delete fail:"+e.toString());
			return 0;
		}
	}
	
	public SQLiteDatabase getWritableDatabase() {
		try {
			return mCacheDbHelper.getWritableDatabase();
		} catch (Exception e) {
			Log.e(TAG, "getWritableDatabase error:" + e.toString());
			return null;
		}
	}
	
	public long insert(SQLiteDatabase db, String table, ContentValues values) {
		try {
			// A caller-supplied database, such as one inside its own transaction, is used as
			// given. If getWritableDatabase returns null, the insert throws inside this try and -1
			// is returned.
			if(db == null) {
				db = getWritableDatabase();
			}
			return db.insert(table, null, values);
		} catch (Exception e) {
			Log.e(TAG, "insert error:" + e.toString());
			return -1;
		}
	}

	public void close() {
		SQLiteDatabase db = null;
		try {
			// Closes the database instance the helper holds. A later call through the helper opens
			// it again.
			db = mCacheDbHelper.getWritableDatabase();
			db.close();
			db = null;
		} catch (Exception e) {
			Log.e(TAG, "jdoe close db connection!!!");
		}
		
	}
}
