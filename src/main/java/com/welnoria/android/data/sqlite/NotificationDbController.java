/*
 * Wraps a one-table SQLite database: the helper creates the table on first open, insertData adds
 * one notification, and getAllData returns all rows as ContentValues, newest first.
 */
package com.welnoria.android.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The table of received push notifications.
 */
public class NotificationDbController {
    private static final String TABLE = "notification";
    private final SQLiteOpenHelper helper;

    public NotificationDbController(Context context) {
        // Uses the application context, so the helper never holds on to an activity.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "notification.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " topic TEXT, title TEXT, message TEXT, url TEXT, thumbnail TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public long insertData(String topic, String title, String message, String url, String thumbnail) {
        ContentValues values = new ContentValues();
        values.put("topic", topic);
        values.put("title", title);
        values.put("message", message);
        values.put("url", url);
        values.put("thumbnail", thumbnail);
        // Returns the new row's _id, or -1 when SQLite's insert fails; null arguments are stored
        // as NULL.
        return helper.getWritableDatabase().insert(TABLE, null, values);
    }

    /** Every stored row, newest first, each with its column names as keys. */
    public ArrayList<ContentValues> getAllData() {
        ArrayList<ContentValues> rows = new ArrayList<>();
        // Ordering by the AUTOINCREMENT _id descending reverses insertion order, so the latest
        // notification comes first.
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, null, null, null, null, null, "_id DESC")) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                // Copies every column, _id included, under its column name, so callers read title,
                // message and url by those keys.
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }
}
