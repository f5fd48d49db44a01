/*
 * Records analytics events into the SQLite events table that AnalyticsDataSenderService later
 * drains. Each row is stamped with the device, channel, site, sub-app and account values held in
 * this object. init must be called before any QueueRecord because it opens the writable database,
 * and setAccountID and setSubAppID affect only rows inserted after them. Each record also requests
 * a delayed upload, five minutes by default, and FlushRecordQueue asks for one after 100 ms. The
 * sender keeps only the earliest pending time, so frequent records do not push the upload back.
 */
package com.evrivio.sdanalytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import org.json.JSONObject;

class AnalyticsDataStorage {
    private String m_deviceID;
    public String m_appID;
    private String m_channelName;
    private String m_siteName;
    private SQLAnalyticsDataStorage m_dbHelper;
    private SQLiteDatabase m_db;
    private String m_subAppID;
    private String m_accountID;

    public void init(final Context context, final String deviceID, final String appID, final String channelName, final String siteName)
    {
        m_dbHelper = new SQLAnalyticsDataStorage(context);
        m_db = m_dbHelper.getWritableDatabase();
        m_deviceID = deviceID;
        m_appID = appID;
        m_channelName = channelName;
        m_siteName = siteName;
    }
    public void setAccountID(String accountID) {
        m_accountID = accountID;
    }

    public void setSubAppID(String subAppID) {
        m_subAppID = subAppID;
    }

    /**
     * Time is stored in whole seconds. A null map leaves the data column empty, and a delay of 0
     * or less stores the row without scheduling an upload.
     */
    public void QueueRecord(Context context, String eventID, Map<String, String> data, int delayAfterSeconds)
    {
        final long ts = System.currentTimeMillis()/1000;
        ContentValues values = new ContentValues();
        values.put("time", ts);
        values.put("deviceID", m_deviceID);
        values.put("channelName", m_channelName);
        values.put("siteName", m_siteName);
        values.put("subAppID", m_subAppID);
        values.put("accountID", m_accountID);
        values.put("eventID", eventID);
        if (data != null) {
            // The map becomes a flat JSON object stored as text, which the sender later adds as a
            // string inside the event array.
            JSONObject jsonObject = new JSONObject(data);
            values.put("data", jsonObject.toString());
        }
        m_db.insert("events", null, values);
        if (delayAfterSeconds > 0) {
            AnalyticsDataSenderService.startUpload(context, delayAfterSeconds * 1000);
        }
    }
    public void QueueRecord(Context context, String eventID) {
        QueueRecord(context, eventID, null);
    }
    public void QueueRecord(Context context, String eventID, Map<String, String> data) {
        final int DELAY_UPLOAD_SECONDS = 5 * 60;
        QueueRecord(context, eventID, data, DELAY_UPLOAD_SECONDS);
    }
    public void FlushRecordQueue(Context context) {
        final int DELAY_UPLOAD_MS = 100;
        AnalyticsDataSenderService.startUpload(context, DELAY_UPLOAD_MS);
    }

}
