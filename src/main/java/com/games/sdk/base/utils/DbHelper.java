/*
 * Owns the SDK's single SQLite database. init stores the application and builds the one helper.
 * getInstance builds it lazily from that stored context and returns null when no context was ever
 * stored. The instance methods are synchronized on the helper, so inserts, updates, deletes and
 * query calls from different threads run one at a time. The platform helper creates the tables in
 * onCreate the first time a database is opened.
 */
package com.games.sdk.base.utils;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: mdata_events (events waiting to be sent) and scenes (scene starts and ends).
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "sdk_data.db";
    /**
     * Raising this number makes the platform call onUpgrade on the next open.
     */
    private static final int DB_VERSION = 1;
    /**
     * The shared helper, which stays null until init or getInstance has a context to build it
     * from.
     */
    private static DbHelper instance;
    private static Context context;

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Each call replaces the stored context, but the helper is built only on the first call.
     */
    public static synchronized void init(Application application) {
        context = application;
        if (instance == null) {
            instance = new DbHelper(application);
        }
    }

    public static synchronized DbHelper getInstance() {
        // This lazy path rebuilds the helper when only the context was set; with no context it
        // returns null.
        if (instance == null && context != null) {
            instance = new DbHelper(context);
        }
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static SQLiteDatabase getDatabase() {
        // This requires that init ran first; otherwise getInstance returns null and this call
        // throws.
        return getInstance().getWritableDatabase();
    }

    /**
     * Keeps the screen size the reports send in step with the device's orientation.
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        // This does nothing before init. After a rotation the display metrics are already updated,
        // so the stored width and height swap.
        if (context != null) {
            AppConfig.getInstance().screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            AppConfig.getInstance().screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade run this again without dropping tables that already hold
        // data.
        db.execSQL("CREATE TABLE IF NOT EXISTS mdata_events (eventid INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " eventtype INTEGER, eventname TEXT, eventcontent TEXT, createtime INTEGER, ext1 TEXT, ext2 TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS scenes (sceneid INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " scenename TEXT, duration INTEGER, reporttype INTEGER, createtime INTEGER,"
                + " startflag INTEGER, reportflag INTEGER, ext1 TEXT, ext2 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade only creates tables that are missing; rows and columns that already exist
        // stay as they were.
        onCreate(db);
    }

    public synchronized long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    public synchronized boolean update(String table, ContentValues values, String where) {
        // With no arguments, the where clause must carry its values literally instead of using ?
        // placeholders.
        return update(table, values, where, null);
    }

    public synchronized boolean update(String table, ContentValues values, String where, String[] whereArgs) {
        // Returns true only when at least one row changed, so a where clause that matches nothing
        // gives false.
        return getWritableDatabase().update(table, values, where, whereArgs) > 0;
    }

    public synchronized int delete(String table, String where, String[] whereArgs) {
        return getWritableDatabase().delete(table, where, whereArgs);
    }

    public synchronized Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                     String orderBy, String limit) {
        // Without grouping or a having clause.
        return query(table, columns, selection, selectionArgs, null, null, orderBy, limit);
    }

    public synchronized Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                     String groupBy, String having, String orderBy, String limit) {
        // The caller owns the returned cursor and must close it. The lock is held only while the
        // query is made, not while the cursor is read.
        return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }
}
