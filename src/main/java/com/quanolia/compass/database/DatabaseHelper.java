/*
 * SQLite helper for the "main.sqlite" database at schema version 1, which holds one routes table
 * whose points are stored as text. Creation uses IF NOT EXISTS, while an upgrade drops the table
 * and recreates it, so every stored route is deleted when the version rises.
 */
package com.quanolia.compass.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context c) {
        super(c, "main.sqlite", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS routes " +
                "(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "start_time INTEGER, " +
                "end_time INTEGER, " +
                "distance REAL, " +
                "route_points TEXT, " +
                "max_speed REAL " +
                "); ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS routes");
        onCreate(db);
    }
}
