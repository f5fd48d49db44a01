// Stand-in for the analytics SDK's logger: writes to android.util.Log.
package com.egrows.sdk.sdk.logger;

import android.util.Log;

public class SGVivaLog {
    private static final String TAG = "SGViva";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
