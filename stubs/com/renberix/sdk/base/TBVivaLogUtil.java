// Stand-in for the ToBid mediation SDK's logger; writes through android.util.Log.
package com.renberix.sdk.base;

import android.util.Log;

public class TBVivaLogUtil {
    public static String TAG = "TBViva";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
