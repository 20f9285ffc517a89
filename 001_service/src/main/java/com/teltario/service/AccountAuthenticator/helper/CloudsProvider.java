/*
 * Serves a SQLite catalogue of cloud services and stored auth tokens through a ContentProvider,
 * with the URI's match code choosing the handler. The available, exclude and action_filterout
 * paths return filtered MatrixCursors, while the raw_sql and authToken paths pass a table name or
 * whole SQL text to the database. Catalogue rows are loaded once into in-memory lists, guarded by
 * the instance monitor, and filtered on each call by installed package versions and a locale taken
 * from system properties. The static instance from getInstance lets the token helpers send their
 * SQL back through insert, delete and query on the authToken URI. onLowMemory empties the caches,
 * so the next query reloads them.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CloudsProvider  extends ContentProvider {
	/**
	 * Keys and command values of the parameter map that AccessAuthTokenDB.doInBackground reads;
	 * the COMMAND_* value chooses which block method runs.
	 */
	public static String KEY_COMMAND="command";
	public static String COMMAND_QUERY="query";
	public static String COMMAND_INSERT="insert";
	public static String COMMAND_DELETE="delete";	
	public static String KEY_AUTHTOKEN="authToken";
	public static String KEY_AUTHTOKENTYPE="authTokenType";
	public static String KEY_ACCOUNTNAME="accountName";
	
	public static String KEY_ACCOUNTTYPE="accountType";
	private static final String TAG = "CloudsProvider";
	private static final String DB_NAME = "clouds.db";
	/**
	 * Match codes that uriMatcher returns; a URI with no match yields -1 and reaches the default
	 * branch of each switch, which throws IllegalArgumentException.
	 */
	private static final int CLOUDS_AVAILABLE = 0;
	private static final int CLOUDS_EXCLUDE = 1;
	private static final int ACTION_FILTEROUT = 2;
	private static final int RAW_SQL=3;
	private static final int AUTHTOKEN=4;
	private static final String AUTHORITY = "com.teltario.service.account.clouds";
	private static final String PATH_AVAILABLE = "available";
	private static final String PATH_EXCLUDE = "exclude";
	private static final String PATH_AUTHTOKEN = "authToken";
	private static final String PATH_ACTION_FILTEROUT = "action_filterout";
	private static final String PATH_RAWSQL = "raw_sql";
	private static final String LOCALE_WW = "ww";
	private static final String LOCALE_CN = "cn";
	private static final String LOCALE_JP = "jp";
	private static final String LOCALE_ATT = "att";
	private static final String LOCALE_RU = "ru";

	private final String DROPBOX_ACCOUNT_TYPE = "com.dropbox.android.account";
	private final String HOMECLOUD_TOKEN_TYPE = "com.teltario.asusservice.aae";
	protected static UriMatcher uriMatcher = new UriMatcher(-1);
	
	/**
	 * Built once in the static block; the token helpers pass it so that query, insert and delete
	 * take their AUTHTOKEN branch.
	 */
	private static Uri  mUriAuthtoken;
	
	static {
		uriMatcher.addURI(AUTHORITY, PATH_AVAILABLE, CLOUDS_AVAILABLE);
		uriMatcher.addURI(AUTHORITY, PATH_EXCLUDE, CLOUDS_EXCLUDE);
		uriMatcher.addURI(AUTHORITY, PATH_ACTION_FILTEROUT, ACTION_FILTEROUT);
		uriMatcher.addURI(AUTHORITY, PATH_RAWSQL+"/*", RAW_SQL);
		uriMatcher.addURI(AUTHORITY, PATH_AUTHTOKEN, AUTHTOKEN);
		mUriAuthtoken=Uri.parse("content://"+AUTHORITY+"/"+PATH_AUTHTOKEN);
	}

	private DatabaseHelper mOpenHelper;
	/**
	 * Keyed by caller name; each list holds rows before the version check, so installing or
	 * upgrading a package changes later results without a reload.
	 */
	private HashMap<String, List<CloudObj>> mCachedAvailableClouds = new HashMap<String, List<CloudObj>>();
	/**
	 * Loaded only while empty; if the database returns no rows it stays empty and the query runs
	 * again on the next call.
	 */
	private List<CloudObj> mCachedExcludeClouds = new ArrayList<CloudObj>();
	private List<CloudObj> mCachedFilteroutActions = new ArrayList<CloudObj>();

	private Context mContext;
	
	public class CloudObj {
		String name;
		String account_type;
		String authtoken_type;
		String packageName;
		String version;
		String intent;
		String action;
	}

	/**
	 * Copies each known column the cursor has; getColumnIndex returns -1 for an absent column,
	 * leaving that field null. The filter-out query has no account_type column, so that field
	 * stays null there.
	 */
	private CloudObj getCloudFromCursor(Cursor cursor) {
		CloudObj obj = new CloudObj();
		int columnIndex = cursor.getColumnIndex("name");
		if (columnIndex != -1)
			obj.name = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndex("account_type");
		if (columnIndex != -1)
			obj.account_type = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndex("authtoken_type");
		if (columnIndex != -1)
			obj.authtoken_type = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndex("package");
		if (columnIndex != -1)
			obj.packageName = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndex("version");
		if (columnIndex != -1)
			obj.version = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndex("intent");
		if (columnIndex != -1)
			obj.intent = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndex("action");
		if (columnIndex != -1)
			obj.action = cursor.getString(columnIndex);

		return obj;
	}

	// Quotes a value as an SQL string literal; null becomes 'null'.
	private static String sqlQuote(String value) {
		// sqlEscapeString doubles inner single quotes and wraps the value, so O'Neil becomes
		// 'O''Neil'; a null value becomes the text 'null', not SQL NULL.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	private static CloudsProvider mThis;

	/**
	 * The first call sets mContext before onCreate, so onCreate uses the given context instead of
	 * getContext(); later calls return the same object and ignore their argument.
	 */
	public static CloudsProvider getInstance(Context context) {
		if (mThis == null) {

			mThis = new CloudsProvider();
			mThis.mContext = context;
			mThis.onCreate();
		}
		return mThis;
	}

	@Override
	protected void finalize() {
		onLowMemory();
	}

	@Override
	public boolean onCreate() {
		if (mContext == null) {
			mContext = getContext();
		}

		mOpenHelper = new DatabaseHelper(mContext, DB_NAME);
		return true;
	}

	@Override
	public void onLowMemory() {
		synchronized (this) {
			for (String key : mCachedAvailableClouds.keySet()) {
				mCachedAvailableClouds.get(key).clear();
			}
			mCachedAvailableClouds.clear();
			mCachedExcludeClouds.clear();
			mCachedFilteroutActions.clear();
		}
	}

	@Override
	public String getType(Uri uri) {
		// Only the available path has a MIME type; every other URI throws, including the ones
		// query accepts.
		switch (uriMatcher.match(uri)) {
		case CLOUDS_AVAILABLE:
			return "vnd.android.cursor.dir/" + DB_NAME;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {	
		switch (uriMatcher.match(uri)) {
		case CLOUDS_AVAILABLE:
			return getAvailableClouds(projection);
		case CLOUDS_EXCLUDE:
			return getExcludeClouds();
		case ACTION_FILTEROUT:
			return getFilteroutActions();
		case RAW_SQL:
			// The selection is run as a complete SQL statement with no bound arguments;
			// projection, selectionArgs and sortOrder are ignored on this path and the AUTHTOKEN
			// path.
			return getForceEnabledClouds(selection);	
		case AUTHTOKEN:
			return  mOpenHelper.getReadableDatabase().rawQuery(selection,null);
		default:
			throw new IllegalArgumentException("unknown uri: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tableName = uri.getLastPathSegment();

		switch (uriMatcher.match(uri)) {
		case AUTHTOKEN:
			// The authToken path expects a rawsql value holding a full statement, as
			// insertTokenBlock builds; without that key, toString throws NullPointerException.
			String rawsql=values.get("rawsql").toString();
			 mOpenHelper.getWritableDatabase().execSQL(rawsql);					
			 break;
		case RAW_SQL:
			mOpenHelper.getWritableDatabase().insert(tableName,
					null, values);
			break;
		default:
			throw new IllegalArgumentException("unknown uri: " + uri);
		}
		// Both branches return the URI that was passed in, not a URI for the new row.
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String tableName = uri.getLastPathSegment();
		// Stays 0 on the AUTHTOKEN branch, because execSQL reports no row count.
		int count = 0;

		switch (uriMatcher.match(uri)) {
		case RAW_SQL:
			count = mOpenHelper.getWritableDatabase().delete(tableName,
					selection, selectionArgs);
			break;
		case AUTHTOKEN:
			mOpenHelper.getWritableDatabase().execSQL(selection);	
			break;
		default:
			throw new IllegalArgumentException("unknown uri: " + uri);
		}

		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String tableName = uri.getLastPathSegment();
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case RAW_SQL:
			count = mOpenHelper.getWritableDatabase().update(tableName, values,
					selection, selectionArgs);
			if (count > 0) {
				// Observers are notified only when an update changes at least one row; insert and
				// delete never notify.
				mContext.getContentResolver().notifyChange(uri, null);
			}
			break;
		default:
			throw new IllegalArgumentException("unknown uri: " + uri);
		}
		return count;
	}

	private synchronized Cursor getAvailableClouds(String[] project) {
		String callerName = "all";
		// The first projection entry names the caller instead of choosing columns; the returned
		// columns are fixed.
		if (project != null && project.length > 0) {
			callerName = project[0];
		}

		if (!mCachedAvailableClouds.containsKey(callerName)) {
			String locale = getLocaleBySKU();
			Log.d(TAG, "getAvailableClouds locale:" + locale);

			// caller_app_ids and locale_ids are bit masks, and a row is kept when it shares a bit
			// with the caller's id. For example, mask 5 (binary 101) with id 4 gives 4, which is
			// non-zero, so the row is kept.
			String caller_condition = " caller_app_ids & (select id from caller_app where name="
					+ sqlQuote(callerName) + ") != 0";
			String locale_condition = " locale_ids & (select id from locale where zone='"
					+ locale + "') != 0";
			String sql = "select [name],[account_type],[authtoken_type],[package],[version],[caller_app_ids],[locale_ids]  from clouds inner join [relation] on clouds.[id]=relation.[cloud_id] where "
					+ caller_condition + " AND " + locale_condition;
			List<CloudObj> clouds = new ArrayList<CloudObj>();
			Cursor cursor = null;
			try {
				cursor = mOpenHelper.getReadableDatabase()
						.rawQuery(sql, null);
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						CloudObj cloud = getCloudFromCursor(cursor);
						clouds.add(cloud);
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

			mCachedAvailableClouds.put(callerName, clouds);
		}

		MatrixCursor matrixcursor = new MatrixCursor(new String[] { "name",
				"account_type", "authtoken_type" });
		
		// Checked after the cache is filled, so on that device the cache still loads even though
		// the result is empty.
		Boolean isATT_pf450cl = isPF450CL_ATT();
 		if (isATT_pf450cl)
 		{
 			return matrixcursor;   // return empty cursor for ATT.
 		}
		// Keeps a row when its package is installed with a newer version, or when its package or
		// version column is empty; DROPBOX_ACCOUNT_TYPE rows are kept even if their package is
		// missing.
		for (CloudObj cloud : mCachedAvailableClouds.get(callerName)) {
			Boolean validAccount = isValidAccount(cloud.packageName,
					cloud.version);
			Boolean toBeAdded = validAccount;

			if ("com.dropbox.android.account".equals(cloud.account_type)) {
				toBeAdded = true;
			}

			if (toBeAdded) {
				matrixcursor.addRow(new Object[] { cloud.name,
						cloud.account_type, cloud.authtoken_type });
			}
		}

		return matrixcursor;
	}

	private synchronized Cursor getExcludeClouds() {
		// Read before the cache check because the jp rule below needs it on every call.
		String locale = getLocaleBySKU();
		if (mCachedExcludeClouds.isEmpty()) 
		{	
			// The opposite of getAvailableClouds: rows whose locale mask lacks the current
			// locale's bit, with no caller condition.
			String locale_condition = " locale_ids & (select id from locale where zone='"
					+ locale + "') == 0";
			String sql = "select [name],[account_type],[authtoken_type],[package],[version],[locale_ids]  from clouds inner join [relation] on clouds.[id]=relation.[cloud_id] where "
					+ locale_condition;
			Cursor cursor = null;
			try {
				cursor = mOpenHelper.getReadableDatabase().rawQuery(sql,
						null);
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						CloudObj cloud = getCloudFromCursor(cursor);
						mCachedExcludeClouds.add(cloud);
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		MatrixCursor matrixcursor = new MatrixCursor(new String[] { "name",
				"account_type" });
		for (CloudObj cloud : mCachedExcludeClouds) {
			Boolean validAccount = isValidAccount(cloud.packageName,
					cloud.version);
			Boolean toBeAdded = validAccount;
			if (DROPBOX_ACCOUNT_TYPE.equals(cloud.account_type)) {
				toBeAdded = false;
			}

			if (HOMECLOUD_TOKEN_TYPE.equals(cloud.authtoken_type)
					&& LOCALE_JP.equals(locale)) {// jp not support homecloud
													// aggregation.
				toBeAdded = false;
			}
			if (toBeAdded) {
				matrixcursor.addRow(new Object[] { cloud.name,
						cloud.account_type });
			}
		}
		return matrixcursor;
	}
	
	
	private Cursor getForceEnabledClouds(String sql) {
			
		return  mOpenHelper.getReadableDatabase().rawQuery(sql,
				null);
		 
	}		

	/**
	 * True when either value is empty, so such rows are never dropped; false when the package is
	 * not installed; otherwise the result of expectVersion on the installed versionName.
	 */
	private boolean isValidAccount(String packageName, String expectedVersion) {
		if ((!TextUtils.isEmpty(packageName))
				&& (!TextUtils.isEmpty(expectedVersion))) {
			PackageManager pm = mContext.getPackageManager();
			try {
				PackageInfo packInfo = pm.getPackageInfo(packageName, 0);
				String packVersion = packInfo.versionName;
				return expectVersion(packVersion, expectedVersion);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	private synchronized Cursor getFilteroutActions() {
		String locale = getLocaleBySKU();
		Boolean isPf450_ATT = isPF450CL_ATT();
		
		if (mCachedFilteroutActions.isEmpty()) {
			// No caller or locale condition here; the jp and att rules are applied to each row
			// below.
			String sql = " select [intent],[package],[authtoken_type],[version],[name] from actions join clouds on actions.cloud_id = clouds.id  ";
					
			Cursor cursor = null;
			try {
				cursor = mOpenHelper.getReadableDatabase().rawQuery(sql,
						null);
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						CloudObj cloud = getCloudFromCursor(cursor);
						mCachedFilteroutActions.add(cloud);
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		MatrixCursor matrixcursor = new MatrixCursor(new String[] { "intent",
				"name" });
		for (CloudObj cloud : mCachedFilteroutActions) {
			Boolean toBeAdded = false;
			// The opposite sense of the other lists: an action is reported when its cloud's
			// package is missing or not newer than the expected version.
			toBeAdded = !isValidAccount(cloud.packageName, cloud.version);

			if ((HOMECLOUD_TOKEN_TYPE.equals(cloud.authtoken_type))
					&& (locale.equals(LOCALE_JP) || isPf450_ATT)) {
				// jp /ATT not support homecloud aggregation.
				toBeAdded = true;
			}
	
			if (toBeAdded) {
				matrixcursor.addRow(new Object[] { cloud.intent, cloud.name });
			}
		}
		return matrixcursor;
	}

	// true only when the actual version is newer than the expected one.
	private Boolean expectVersion(String actualV, String expectV) {
		int v0[] = getSubVersions(actualV);
		int v1[] = getSubVersions(expectV);
		if (v0 == null || v1 == null || v1.length > v0.length)
			return false;

		for (int i = 0; i < v1.length; i++) {
			if (v0[i] != v1[i]) {
				return (v0[i] > v1[i]) ? true : false;
			}
		}
		return false;
	}

	/**
	 * Splits on dots and counts any non-integer part as 0, so "2.1b.3" gives [2, 0, 3]; null or
	 * empty input gives null.
	 */
	private int[] getSubVersions(String version) {
		int subversion[] = null;
		if (!TextUtils.isEmpty(version)) {
			String codes[] = version.split("\\.");
			if (codes != null) {
				int len = codes.length;
				subversion = new int[len];
				for (int i = 0; i < len; i++) {
					int subcode = 0;
					try {
						subcode = Integer.parseInt(codes[i]);

					} catch (NumberFormatException e) {

					}
					subversion[i] = subcode;
				}
			}
		}
		return subversion;
	}

	/**
	 * Product names starting with the listed prefixes, or a cn oem region, give cn; one exact
	 * product name gives jp; everything else gives ww.
	 */
	private String getLocaleBySKU() {
		String sku = AsusSystemProperties.get("ro.product.name");
		sku =sku.toLowerCase();
		String locale = LOCALE_WW;
		if (sku != null) {
			if (sku.startsWith("cn")||sku.startsWith("iqy")||sku.startsWith("cucc")||sku.startsWith("cmcc")||sku.startsWith("ctcc")) {
				locale = LOCALE_CN;
			} else if (isCN()){
				locale = LOCALE_CN;
			} else if (sku.equals("k015_jp_kdi")) {
				locale = LOCALE_JP;
			}
		}
		
		// Checked last so that att overrides cn and jp.
		if (isPF450CL_ATT())
 			locale = LOCALE_ATT;
		
		return locale;
	}

	 private Boolean isCN()
	 {
		 String sku_oem_region = AsusSystemProperties.get("ro.build.asus.oem.region");	 	
		
		 if (null!=sku_oem_region)return sku_oem_region.toLowerCase().startsWith("cn");
		 else return false;
	 }
	 
	 private Boolean isPF450CL_ATT()
	 {
	   	String product = AsusSystemProperties.get("ro.build.product").toLowerCase();  
	    String sku_att = AsusSystemProperties.get("ro.build.asus.sku").toLowerCase();   
	    Boolean isATT_pf450cl = product.equals("pf450cl") && sku_att.equals("att");
	    return  isATT_pf450cl;
	 }
	
	
	public static class AuthTokenItem {
		public AuthTokenItem() {
		}

		public String account_name;
		public String account_type;
		public String authtoken;
	}

	
	
	/**
	 * Runs the lookup on the calling thread through a new AccessAuthTokenDB, without executing it
	 * as a task.
	 */
	public AuthTokenItem getPrivateToken(String accountName,
			String accountType,String authTokenType) {
		return new AccessAuthTokenDB().getPrivateTokenBlock(accountName, accountType, authTokenType); 
	}

	/**
	 * Unlike the other two helpers, this one runs asynchronously: execute hands the map to
	 * doInBackground, which calls logoutBlock on a background thread.
	 */
	public void logout(String accountType,String authTokenType) {
		HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_COMMAND,COMMAND_DELETE);
        params.put(KEY_ACCOUNTTYPE,accountType);
        params.put(KEY_AUTHTOKENTYPE,authTokenType);
		new AccessAuthTokenDB().execute(params);
	}

	public void insertToken(Account account, String authtoken_type,
			String authToken) {
		new AccessAuthTokenDB().insertTokenBlock(account, authtoken_type, authToken); 			
	}

	/**
	 * Each block method builds one SQL statement and routes it through mThis on the authToken URI,
	 * doing nothing while mThis is null. doInBackground dispatches on the command key and returns
	 * null.
	 */
	public class AccessAuthTokenDB  extends AsyncTask<HashMap<String, String>, String, String> {

		@Override
		protected String doInBackground(HashMap<String, String>... params) {
			HashMap<String, String> values = params[0];
            String command=values.get(KEY_COMMAND);
            String authToken=values.get(KEY_AUTHTOKEN); 
            String accountName=values.get(KEY_ACCOUNTNAME);  
            String accountType=values.get(KEY_ACCOUNTTYPE);
            String authTokenType=values.get(KEY_AUTHTOKENTYPE);
             
            // The query result is discarded on this path; a map without a command makes equals
            // throw NullPointerException.
            if(command.equals(COMMAND_QUERY))
            {
            	 getPrivateToken(accountName,accountType,authTokenType);   
            }
            else if(command.equals(COMMAND_INSERT))
            {
            	Account account=new Account(accountName, accountType);
            	
            	insertTokenBlock(account ,authTokenType,authToken);
            }
            else if(command.equals(COMMAND_DELETE))
            {
            	logoutBlock(accountType,authTokenType);
            }
            
			return null;
		}
		
		public void logoutBlock(String accountType,String authTokenType)
		{
			// Deletes the tokens of every cloud with this account type; authTokenType is not part
			// of the statement.
			String   where= "delete from authtokens where cloud_id in (select id from clouds where account_type=" + sqlQuote(accountType)+ ")"; 
  		  
			if (mThis != null)
				mThis.delete(mUriAuthtoken, where, null);
		}
		
		public void insertTokenBlock(Account account, String authtoken_type,
				String authToken) {
			
			// "insert or replace" overwrites a row that conflicts on a unique key of authtokens
			// instead of failing; if no cloud matches both types, the subselect gives NULL for
			// cloud_id.
			String insert="insert  or replace into authtokens(cloud_id,account_name,authtoken) "
					+"values((select id from clouds where "
					+"   account_type="+sqlQuote(account.type)+" "
					+" AND authtoken_type="+sqlQuote(authtoken_type)+"),"+sqlQuote(account.name)+","+sqlQuote(authToken)+")";
		 

			 ContentValues values = new ContentValues();
			  values.put("rawsql", insert);
			  	if (mThis != null) {
				mThis.insert( mUriAuthtoken,values );
			}
		}

		public AuthTokenItem getPrivateTokenBlock(String accountName,
				String accountType, String authTokenType) {
			AuthTokenItem item = new AuthTokenItem();
			// An empty name or token type leaves its condition out, which widens the match to any
			// account of that type.
			String nameCondition = "";            
		       
			if (!TextUtils.isEmpty(accountName)) {
				nameCondition = " AND	[account_name]=" + sqlQuote(accountName);
			}

			String authtokenCondition ="";
			if (!TextUtils.isEmpty(authTokenType)) {
				authtokenCondition= " AND clouds.authtoken_type=" + sqlQuote(authTokenType);
			}
			 
			String sql="select [authtoken],[account_name], [account_type],[authtoken_type]"
					+ " from [authtokens]  join [clouds]  on authtokens.cloud_id=clouds.id"
					+ " where "
					+ " account_type="+sqlQuote(accountType)+" "+nameCondition+authtokenCondition;

				if (mThis != null) {
					Cursor cursor =  mThis.query(mUriAuthtoken,null, sql, null,null);
					if(cursor!=null && cursor.getCount()>0){
						// Only the first row is read, and with no ORDER BY the order of several
						// matches is not fixed.
						cursor.moveToNext();
						item.account_name = cursor.getString(cursor.getColumnIndex("account_name"));
						item.account_type = cursor.getString(cursor.getColumnIndex("account_type"));
						item.authtoken = cursor.getString(cursor.getColumnIndex("authtoken"));				
					}
					cursor.close();
				}
			 
			return item;
		}
	}

}
