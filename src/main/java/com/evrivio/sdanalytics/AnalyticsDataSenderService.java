/*
 * Uploads queued analytics events from the SQLite events table to a server chosen from stored
 * bootstrap data. A lazily created singleton owns one HandlerThread. startUpload calls
 * scheduleUpload, which posts a single shared runnable to that thread, so uploads run one at a
 * time off the caller's thread. Each run reads every stored row, packs the longest prefix whose
 * gzipped JSON fits in 32 KB, posts it, and deletes those rows only when the server answers
 * SUCCESS. The instance monitor guards mScheduledUploadUptime and mIsUploading, which
 * scheduleUpload reads to merge or skip requests.
 */
package com.evrivio.sdanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsDataSenderService {
    private final Context mAppContext;
    private final HandlerThread mWorkerThread;
    private final Handler mWorkerHandler;
    /**
     * Uptime in ms at which the pending post is due, or 0 when none is pending; the runnable
     * resets it when it starts.
     */
    private long mScheduledUploadUptime = 0;
    /**
     * True while the runnable runs; scheduleUpload skips immediate requests while it is set.
     */
    private boolean mIsUploading = false;
    /**
     * Cached from preferences on first use; while no first-launch time is stored it stays 0 and is
     * read again on the next run.
     */
    private static long s_firstLaunchTime = 0;
    private static String s_bundleID = null;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile AnalyticsDataSenderService sInstance = null;
    public static AnalyticsDataSenderService getInstance(final Context context) {
        if (null == sInstance) {
            synchronized (AnalyticsDataSenderService.class) {
                if (null == sInstance) {
                    sInstance = new AnalyticsDataSenderService(context);
                }
            }
        }
        return sInstance;
    }

    private AnalyticsDataSenderService(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold on to whatever
        // context the caller passed.
        mAppContext = context.getApplicationContext();
        mWorkerThread = new HandlerThread("AnalyticsUploadThread");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    private final Runnable mUploadRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the schedule before uploading lets a delayed request made during this
            // upload post a fresh run instead of being absorbed by one that has already started.
            synchronized (AnalyticsDataSenderService.this) {
                mScheduledUploadUptime = 0;
                mIsUploading = true;
            }
            try {
                handleActionUpload();
            } finally {
                synchronized (AnalyticsDataSenderService.this) {
                    mIsUploading = false;
                }
            }
        }
    };

    /**
     * Handles one batch per call. Rows beyond the 32 KB prefix stay in the table, and nothing here
     * schedules another run for them.
     */
    private void handleActionUpload() {
        SQLAnalyticsDataStorage dbHelper = null;
        SQLiteDatabase database = null;

        try {
            dbHelper = new SQLAnalyticsDataStorage(mAppContext);
            database = dbHelper.getWritableDatabase();
            // With no selection or ordering, the events list and the rowids list are filled in the
            // same cursor order, so their prefixes match.
            Cursor cursor = database.query("events", new String[]{"rowid","time", "deviceID", "channelName", "siteName", "accountID","subAppID","eventID","data"}
                    , null, null, null, null, null);

            int rowidIndex = cursor.getColumnIndexOrThrow("rowid");
            int deviceIDIndex = cursor.getColumnIndexOrThrow("deviceID");
            int timeIndex = cursor.getColumnIndexOrThrow("time");
            int channelNameIndex = cursor.getColumnIndexOrThrow("channelName");
            int siteNameIndex = cursor.getColumnIndexOrThrow("siteName");
            int accountIDIndex = cursor.getColumnIndexOrThrow("accountID");
            int subAppIDIndex = cursor.getColumnIndexOrThrow("subAppID");
            int eventIDIndex = cursor.getColumnIndexOrThrow("eventID");
            int dataIndex = cursor.getColumnIndexOrThrow("data");

            ArrayList<String> rowids = new ArrayList<String>();
            ArrayList<JSONArray> events = new ArrayList<>();
            // Device, channel and site come from the first row where each is non-null and are sent
            // once for the whole batch, so values in later rows are not sent.
            String deviceID = null, channelName = null, siteName = null;

            int eventsCount = 0;
            while(cursor.moveToNext()) {
                // Each event is a positional array of time, account, subApp (empty for null) and
                // event ID, followed by the data string only when one is stored.
                JSONArray event = new JSONArray();
                long rowid = cursor.getLong(rowidIndex);
                long time = cursor.getLong(timeIndex);
                String subAppID = cursor.getString(subAppIDIndex);
                if (subAppID == null) {
                    subAppID = "";
                }
                String eventID = cursor.getString(eventIDIndex);
                String data = cursor.getString(dataIndex);
                if(deviceID == null) deviceID = cursor.getString(deviceIDIndex);
                if(channelName == null) channelName = cursor.getString(channelNameIndex);
                if(siteName == null) siteName = cursor.getString(siteNameIndex);
                String accountID = cursor.getString(accountIDIndex);

                event.put(time);
                event.put(accountID);
                event.put(subAppID);
                event.put(eventID);
                if (data != null) {
                    event.put(data);
                }
                events.add(event);
                rowids.add(String.valueOf(rowid));
                ++eventsCount;
            }
            cursor.close();

            // An empty table returns here, and the finally block still closes the database.
            if (eventsCount <= 0) {
                return;
            }

            //Build JSON
            JSONObject jsonObject = new JSONObject();
            byte[] result = null;
            int realCount = 0;
            if (0 == s_firstLaunchTime) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
                s_firstLaunchTime = prefs.getLong(CordovaAnalytics.FIRST_LAUNCH_TIME_PREF_KEY, 0);
            }
            if (s_bundleID == null) {
                s_bundleID = mAppContext.getPackageName();
            }
            try {
                long ts = System.currentTimeMillis() / 1000;
                jsonObject.put("v", 1);
                jsonObject.put("os", "android");
                jsonObject.put("uuid", deviceID);
                // String concatenation turns a null part into the text "null"; for example,
                // channel "a" with no site gives "a,null".
                jsonObject.put("channel", channelName + "," + siteName);
                jsonObject.put("t", ts);
                if (s_firstLaunchTime > 0) {

                    jsonObject.put("t1", s_firstLaunchTime);
                }
                if (s_bundleID != null && !s_bundleID.isEmpty()) {
                    jsonObject.put("bundle", s_bundleID);
                }
                // Binary search for the largest batch whose gzipped size fits in 32 KB
                int low = 1;
                int high = eventsCount;
                ByteArrayOutputStream bos = new ByteArrayOutputStream(32*1024);
                // Finds the largest prefix that fits. Example with 10 events where 6 fit: mid 5
                // fits so low is 6, mid 8 fails so high is 7, mid 6 fits so low is 7, mid 7 fails
                // so high is 6, and the loop ends. Fitting mids only increase, so result always
                // holds the bytes for realCount events.
                while (low <= high) {
                    int mid = (low + high) / 2;
                    bos.reset();
                    // Putting the key again replaces the previous trial's array in the same
                    // object.
                    jsonObject.put("events", new JSONArray(events.subList(0, mid)));
                    String fullRequest = jsonObject.toString();
                    // The anonymous subclass sets the inherited deflater to best compression in
                    // its initializer, before any data is written.
                    GZIPOutputStream gzipOutput = new GZIPOutputStream(bos) {
                        {
                            this.def.setLevel(Deflater.BEST_COMPRESSION);
                        }
                    };
                    // Android's default charset is UTF-8, which matches the Content-Type header
                    // sent later.
                    gzipOutput.write(fullRequest.getBytes());
                    gzipOutput.close();
                    if (bos.size() <= 32 * 1024) {
                        realCount = mid;
                        low = mid + 1;
                        result = bos.toByteArray();
                    } else {
                        high = mid - 1;
                    }
                }
            } catch (JSONException ignored) {

            } catch (IOException ignored) {

            }
            ArrayList<String> rowidsToDelete = new ArrayList<String>();
            // A failed send deletes nothing, so those rows are retried on a later run. realCount
            // is 0 when a single event already gzips over 32 KB or building the JSON threw, and
            // then the first row is deleted unsent so it cannot stall the queue.
            if (realCount > 0) {
                if (sendToServer(result, deviceID)) {
                    rowidsToDelete.addAll(rowids.subList(0, realCount));
                }
            } else {
                rowidsToDelete.add(rowids.get(0));
            }

            if (rowidsToDelete != null && rowidsToDelete.isEmpty() == false) {
                String whereClause = "rowid IN (" + String.join(",", rowidsToDelete) + ")";
                boolean deleted = false;
                // Retries every 1 ms while another connection holds the database lock; any other
                // exception leaves the loop and is logged below.
                while (!deleted) {
                    try {
                        database.delete("events", whereClause, null);
                        deleted = true;
                    } catch (SQLiteDatabaseLockedException e) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
        } catch (Exception exception) {
            Log.e("AnalyticsDataSender", "Upload failed", exception);
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e2) {
                }
            }
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * For delayed requests the earliest time wins. A pending upload due in 300 s is replaced by a
     * new one due in 0.1 s, and a later request is ignored. A delay of 0 or less cancels the
     * pending upload and posts at once, unless an upload is running; then the pending upload stays.
     */
    private synchronized void scheduleUpload(int delayMs) {
        if (delayMs > 0) {
            long uptime = SystemClock.uptimeMillis() + delayMs;
            if (mScheduledUploadUptime > 0) {
                if (uptime >= mScheduledUploadUptime) {
                    return;
                }
                mWorkerHandler.removeCallbacks(mUploadRunnable);
                mScheduledUploadUptime = 0;
            }
            if (mScheduledUploadUptime == 0) {
                mScheduledUploadUptime = uptime;
                if (!mWorkerHandler.postAtTime(mUploadRunnable, uptime)) {
                    Log.w("AnalyticsDataSender", "postAtTime upload failed");
                }
            }
        } else if (!mIsUploading) {
            mWorkerHandler.removeCallbacks(mUploadRunnable);
            mScheduledUploadUptime = 0;
            mWorkerHandler.post(mUploadRunnable);
        }
    }

    /**
     * Picks an entry from the Analytics-Servers array in the stored bootstrap JSON by hash modulo
     * length, so the same key maps to the same server while the list is unchanged. For example,
     * hash 7 with 3 servers gives index 1. Returns null when there is no bootstrap data, no array,
     * an empty array or invalid JSON.
     */
    private String selectServer(String key)
    {
        String retServer = null;
        int hashCode = Math.abs(key.hashCode());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        String bootstrapData = prefs.getString(CordovaAnalytics.BOOTSTRAP_DATA_KEY, null);
        if (bootstrapData != null) {
            try {
                JSONObject jsonObj = new JSONObject(bootstrapData);
                if (jsonObj.has("Analytics-Servers")) {
                    JSONArray serverArr = jsonObj.getJSONArray("Analytics-Servers");
                    int size = serverArr.length();
                    if (size > 0) {
                        retServer = serverArr.getString(hashCode % size);
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        return retServer;
    }

    /**
     * Returns false when no server is known, which keeps the batch queued.
     */
    private boolean sendToServer(byte[] requestJSON, String deviceID)  {
        boolean success = false;
        String serverName = selectServer(deviceID);
        if (serverName != null) {
            success = sendToServerInternal(serverName, requestJSON);
        }
        return success;
    }

    /**
     * Posts the gzipped bytes and reports success only for HTTP 200 with a body exactly equal to
     * SUCCESS; any other status or body, or any exception, gives false.
     */
    private boolean sendToServerInternal(String serverName, byte[] requestJSON) {
        boolean success = false;
        HttpURLConnection httpConnection = null;
        try {
            URL url = new URL(serverName);
            httpConnection = (HttpURLConnection)url.openConnection();
            httpConnection.setDoOutput(true);
            httpConnection.addRequestProperty("Content-Encoding", "gzip");
            httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            httpConnection.setRequestMethod("POST");

            httpConnection.getOutputStream().write(requestJSON);
            httpConnection.getOutputStream().close();
            int responseCode = httpConnection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                InputStream input = new BufferedInputStream(httpConnection.getInputStream());
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] bytesCopied = new byte[1024];
                int bytesRead = input.read(bytesCopied);
                while (bytesRead >= 0) {
                    output.write(bytesCopied, 0, bytesRead);
                    bytesRead = input.read(bytesCopied);
                }
                String responseString = output.toString();

                output.close();
                input.close();

                if (responseString.equals("SUCCESS")) {
                    success = true;
                }
            }
        } catch (Exception e) {

        } finally {
            if (httpConnection != null) httpConnection.disconnect();
        }
        return success;
    }

    /**
     * Null contexts are ignored; the first non-null call creates the singleton and starts its
     * worker thread.
     */
    public static void startUpload(Context context, int delayMs) {
        if (context != null) {
            AnalyticsDataSenderService.getInstance(context).scheduleUpload(delayMs);
        }
    }
}
