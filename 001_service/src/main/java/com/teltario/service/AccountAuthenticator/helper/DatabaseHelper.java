/*
 * Builds and maintains a local SQLite database that describes cloud services. createDataBase
 * creates six tables and fills five of them with fixed rows; authtokens starts empty.
 * SQLiteOpenHelper calls onCreate the first time the named database is opened. It calls onUpgrade
 * or onDowngrade when the stored version differs from DATABASE_VERSION, and both of those drop
 * every table through cleanDatabase and then recreate it. Rows written since creation, including
 * tokens, therefore do not survive a version change.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

public class DatabaseHelper extends SQLiteOpenHelper {
    private final String TAG = "ASUSAccount";
    /**
     * Any change to this value, up or down, triggers the drop-and-rebuild path on the next open.
     */
    private static final int DATABASE_VERSION = 20151225;

    public DatabaseHelper(Context context, String DBName) {
        super(context, DBName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Failures are only printed here, unlike the upgrade and downgrade paths, which
            // rethrow them as Error.
            createDataBase(db);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /* Warning, this just drop the old database */
        try {
            cleanDatabase(db);
            createDataBase(db);
        } catch (IOException e) {
            throw new Error("Error onUpgrade database");
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /* Warning, this just drop the old database */
        try {
            cleanDatabase(db);
            createDataBase(db);
        } catch (IOException e) {
            throw new Error("Error onDowngrade database");
        }
    }

    /**
     * Runs its statements in order on the given database. Each CREATE TABLE fails if the table
     * already exists, which is why the version-change paths drop everything first.
     */
    private void createDataBase(SQLiteDatabase db) throws IOException {
        /* clouds */
        String sql = "CREATE TABLE [clouds] ( [id] INT,"
                + "[name] TEXT, [account_type] TEXT, [authtoken_type] TEXT, [package] TEXT, [version] TEXT); ";
        db.execSQL(sql);
        sql = "INSERT INTO [clouds] VALUES(1,'googledrive','com.google','oauth2: https://www.googleapis.com/auth/drive','com.google.android.gsf.login','-1'),(2,'webstorage','com.teltario.account.asusservice','com.teltario.asusservice.aws',NULL,NULL),(3,'homecloud','com.teltario.account.asusservice','com.teltario.asusservice.aae',NULL,NULL),(4,'onedrive','com.teltario.account.skydriver','com.teltario.service.authentication.sd',NULL,NULL),(5,'dropbox','com.dropbox.android.account','',NULL,NULL),(6,'baidu','com.teltario.account.baidupcs','com.teltario.service.authentication.bd',NULL,NULL),(7,'aucloud','com.teltario.account.aucloud','com.teltario.service.authentication.auc',NULL,NULL),(8,'officalAWS','com.teltario.account.webstorage','','com.ecareme.asuswebstorage','2.1.3'),(9,'yandex','com.teltario.account.ydcloud','com.teltario.service.authentication.yd',NULL,NULL)";
        db.execSQL(sql);
        /* actions */
        sql = "CREATE TABLE [actions] ( [cloud_id] INT,  [intent] TEXT);";
        db.execSQL(sql);

        sql = "INSERT INTO [actions] VALUES(8,'com.ecareme.asuswebstorage.awsaccountsetting'),(2,'android.intent.action.START_AUTOUPLOADSETTING');";
        db.execSQL(sql);

        /* locale */
        sql = "CREATE TABLE [locale] (  [id] INT,   [zone] CHAR);";
        db.execSQL(sql);

        // Locale ids are distinct powers of two, so the locale_ids values in relation can be read
        // as their sums. For example, 31 = 1+2+4+8+16 covers every row, 29 = 16+8+4+1 leaves out
        // 2, and 15 covers the first four.
        sql = "INSERT INTO [locale] VALUES(1,'ww'),(2,'cn'),(4,'jp'),(8,'ru'),(16,'att')";
        db.execSQL(sql);

        /* relation */
        sql = "CREATE TABLE [relation] (  [cloud_id] INT,   "
                + "[locale_ids] INT,   [caller_app_ids] INT,   [comment] TEXT);";
        db.execSQL(sql);

        // caller_app_ids follows the same scheme with caller_app ids 1, 2 and 4, whose sum 7 is
        // also the id of the row named all, while 3 = 1+2. A zero in both columns, as for cloud
        // ids 3 and 8, contains none of the ids.
        sql = "INSERT INTO [relation] VALUES(1,31,7,'googledrive'),"
                + "(2,15,7,'webstorage'),(3,0,0,'homecloud'),(4,15,7,'onedrive'),"
                + "(5,29,7,'dropbox'),(6,2,7,'baidu'),(7,4,2,'aucloud'),(8,0,0,'officialAWS'),(9,15,3,'yandex')";
        db.execSQL(sql);
        /* caller_app */
        sql = "CREATE TABLE [caller_app] (  [id] INT,   [name] TEXT);";
        db.execSQL(sql);

        sql = "INSERT INTO [caller_app] VALUES(1,'filemanager'),"
                + "(2,'gallery'),(4,'music'),(7,'all')";
        db.execSQL(sql);

        /* authtokens */
        sql = "CREATE TABLE [authtokens] ( [cloud_id] INTEGER PRIMARY KEY "
                + ",   [account_name] TEXT NOT NULL,  [authtoken] TEXT);";
        db.execSQL(sql);
    }

    /*
     * table list: [clouds] 
     * [actions] 
     * [locale]
     * [relation]
     * [caller_app]
     * [authtokens]
     */
    private void cleanDatabase(SQLiteDatabase db) throws IOException {
        String cmd = null;

        cmd = "DROP TABLE IF EXISTS [clouds];";
        db.execSQL(cmd);

        cmd = "DROP TABLE IF EXISTS [actions];";
        db.execSQL(cmd);

        cmd = "DROP TABLE IF EXISTS [locale];";
        db.execSQL(cmd);

        cmd = "DROP TABLE IF EXISTS [relation];";
        db.execSQL(cmd);

        cmd = "DROP TABLE IF EXISTS [caller_app];";
        db.execSQL(cmd);

        cmd = "DROP TABLE IF EXISTS [authtokens];";
        db.execSQL(cmd);

    }

}
