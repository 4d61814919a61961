/*
 * Keeps three SQLite tables in one database: apps waiting to be downloaded, finished download
 * tasks, and cached files keyed by URL. Every public static method goes through the single helper
 * that init creates, so init must run first. Each row travels as the ContentValues held by a
 * DownloadRecord, DownloadTaskRecord or FileCacheRecord. Lookups return the matching row with the
 * lowest _id, or null. Updates locate their row by the _id carried in those values.
 */
package com.prirara.sdk.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prirara.sdk.core.data.entity.DownloadRecord;
import com.prirara.sdk.core.data.entity.DownloadTaskRecord;
import com.prirara.sdk.core.data.entity.FileCacheRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载记录数据库：等待WLAN的下载、已完成的任务、文件缓存
 */

public class DownloadDatabase extends SQLiteOpenHelper {
    private static final String PENDING_DOWNLOAD = "pending_download";
    private static final String DOWNLOAD_TASK = "download_task";
    private static final String FILE_CACHE = "file_cache";
    /**
     * Null until init runs; each later init replaces it with a new helper.
     */
    private static DownloadDatabase instance;

    private DownloadDatabase(Context context) {
        // Version 1 of magic_download.db; onCreate builds the tables the first time the database
        // is opened.
        super(context, "magic_download.db", null, 1);
    }

    public static void init(Context context) {
        // The application context outlives any Activity, so the static helper does not keep one
        // alive.
        instance = new DownloadDatabase(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns shared by the pending and task tables; the string ends in a comma and space so
        // each table appends its own columns, e.g. the pending table adds createTime INTEGER.
        String app = "_id INTEGER PRIMARY KEY AUTOINCREMENT, appId TEXT, appName TEXT, downloadUrl TEXT,"
                + " packageName TEXT, description TEXT, iconUrl TEXT, ";
        db.execSQL("CREATE TABLE " + PENDING_DOWNLOAD + " (" + app + "createTime INTEGER)");
        db.execSQL("CREATE TABLE " + DOWNLOAD_TASK + " (" + app
                + "taskId INTEGER, filePath TEXT, versionName TEXT, completeTime INTEGER)");
        // file_cache has no appId column; its rows are found by url alone.
        db.execSQL("CREATE TABLE " + FILE_CACHE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, filePath TEXT, updateTime INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Copies every matching row, ordered by _id ascending, into ContentValues so the rows stay
     * usable after the cursor closes; a null selection returns the whole table, and no match gives
     * an empty list.
     */
    private static List<ContentValues> query(String table, String selection, String... args) {
        List<ContentValues> rows = new ArrayList<>();
        // try-with-resources closes the cursor even when reading a row throws.
        try (Cursor cursor = instance.getReadableDatabase().query(table, null, selection, args, null, null, "_id")) {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                rows.add(values);
            }
        }
        return rows;
    }

    private static ContentValues queryFirst(String table, String selection, String arg) {
        List<ContentValues> rows = query(table, selection, arg);
        // With duplicates, e.g. two rows for one appId, the row inserted first has the lowest
        // AUTOINCREMENT _id and wins.
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static void insert(String table, ContentValues values) {
        instance.getWritableDatabase().insert(table, null, values);
    }

    private static void update(String table, ContentValues values) {
        // The row is found by the _id inside the values themselves, so values written back must
        // still hold the _id read from the table; every column present in the values is rewritten.
        instance.getWritableDatabase().update(table, values, "_id=?", new String[]{values.getAsString("_id")});
    }

    public static DownloadRecord queryPendingDownload(String appId) {
        ContentValues values = queryFirst(PENDING_DOWNLOAD, "appId=?", appId);
        return values == null ? null : new DownloadRecord(values);
    }

    public static List<DownloadRecord> queryPendingDownloads() {
        List<DownloadRecord> records = new ArrayList<>();
        for (ContentValues values : query(PENDING_DOWNLOAD, null)) {
            records.add(new DownloadRecord(values));
        }
        return records;
    }

    public static void insertPendingDownload(DownloadRecord record) {
        // A new row gets its _id from AUTOINCREMENT; inserting an appId that already has a row
        // adds a second row, and lookups by appId then return the older one.
        insert(PENDING_DOWNLOAD, record.values);
    }

    public static void updatePendingDownload(DownloadRecord record) {
        update(PENDING_DOWNLOAD, record.values);
    }

    public static void deletePendingDownload(String appId) {
        // Removes every row with this appId, not just the first.
        instance.getWritableDatabase().delete(PENDING_DOWNLOAD, "appId=?", new String[]{appId});
    }

    public static DownloadTaskRecord queryDownloadTask(String appId) {
        ContentValues values = queryFirst(DOWNLOAD_TASK, "appId=?", appId);
        return values == null ? null : new DownloadTaskRecord(values);
    }

    public static void insertDownloadTask(DownloadTaskRecord record) {
        insert(DOWNLOAD_TASK, record.values);
    }

    public static void updateDownloadTask(DownloadTaskRecord record) {
        update(DOWNLOAD_TASK, record.values);
    }

    public static FileCacheRecord queryFileCache(String url) {
        // Cache rows are matched on the exact url string.
        ContentValues values = queryFirst(FILE_CACHE, "url=?", url);
        return values == null ? null : new FileCacheRecord(values);
    }

    public static void insertFileCache(FileCacheRecord record) {
        insert(FILE_CACHE, record.values);
    }

    public static void updateFileCache(FileCacheRecord record) {
        update(FILE_CACHE, record.values);
    }
}
