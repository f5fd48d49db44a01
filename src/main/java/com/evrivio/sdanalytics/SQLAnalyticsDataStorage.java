package com.evrivio.sdanalytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of the events table that AnalyticsDataStorage writes and the sender reads.
 * Rows are addressed by the table's implicit rowid.
 */
class SQLAnalyticsDataStorage extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "analytics.db";
    private static final int DATABASE_VERSION = 1;

    public SQLAnalyticsDataStorage(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (time INTEGER, deviceID TEXT, channelName TEXT, siteName TEXT, subAppID TEXT, accountID TEXT, eventID TEXT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
