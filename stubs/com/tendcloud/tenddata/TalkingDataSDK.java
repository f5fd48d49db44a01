// Stand-in for the TalkingData analytics SDK: keeps the config, app id and channel it is given, and
// makes a device id and an advertising id (OAID) once per install, kept in the app's private
// preferences so they stay the same across launches.
package com.tendcloud.tenddata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class TalkingDataSDK {
    private static final String PREFS = "tdsdk";
    static TalkingDataSDKConfig s_config;
    static String s_appId;
    static String s_channel;
    static boolean s_started;

    public static void setConfig(TalkingDataSDKConfig config) {
        s_config = config;
    }

    public static void initSDK(Context context, String appId, String channel, Object custom) {
        s_appId = appId;
        s_channel = channel;
    }

    public static void startA(Context context) {
        s_started = true;
    }

    public static String getDeviceId(Context context) {
        return keptId(context, "deviceId");
    }

    public static String getOAID(Context context) {
        return keptId(context, "oaid");
    }

    private static synchronized String keptId(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }
}
