/*
 * Keeps the apps table in one SQLite database opened through a helper. Each operation works on
 * that single table whatever URI it is given. Every insert, update and delete notifies CONTENT_URI
 * once it is done. Every query cursor is registered on that URI, so a cursor held by a list is
 * told to reload after any write.
 */
package com.dortavik.apkmanager.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The table of installed apps, one row per package, that the list reads and the loaders and
 * DatabaseRefresher write. Every change notifies CONTENT_URI, which every query cursor watches.
 */
public class AppsContentProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.dortavik.apkmanager.apps/apps");
    private static final String TABLE = "apps";
    /**
     * Set in onCreate; the helper opens or creates the file only on the first getReadableDatabase
     * or getWritableDatabase call.
     */
    private SQLiteOpenHelper databaseHelper;

    @Override
    public boolean onCreate() {
        // Version 1; the helper's onCreate runs only when apps.db does not exist yet.
        databaseHelper = new SQLiteOpenHelper(getContext(), "apps.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT keeps _id values of deleted rows from being handed out again after
                // a full rescan.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT, "
                        + "display_name TEXT, apk_size INTEGER, version_name TEXT, type INTEGER)");
            }

            // With the version fixed at 1 and the file created at 1, this is not reached.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = databaseHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        // Without this the cursor's observers would not hear the notifyChange calls the writes
        // make.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that id is
        // appended as it is.
        long id = databaseHelper.getWritableDatabase().insert(TABLE, null, values);
        notifyChange();
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes all rows and returns their count.
        int count = databaseHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = databaseHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        notifyChange();
        return count;
    }

    /**
     * Called after every write, even one that changed zero rows.
     */
    private void notifyChange() {
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
    }
}
