/*
 * Cordova plugin that gathers device, install and attribution details, keeps a persistent 16-byte
 * device id, and queues analytics records (daily Active, DeviceInfo, SessionEnd, ad events and
 * custom events) through one shared AnalyticsDataStorage. pluginInitialize collects device info,
 * restores the previous session and the cached bootstrap data, then waits for an OAID. When no
 * attribution is stored it also waits for an attribution query, and only then reports and starts
 * the per-minute checkpoint timer. Session state lives in default SharedPreferences under start,
 * end and pause keys, which onPause, onResume, the timer thread and the next launch all read and
 * rewrite. Network requests run on the Cordova thread pool, execute routes JavaScript actions, and
 * static Report* methods let native ad code queue ad events once a plugin has initialized.
 */
package com.evrivio.sdanalytics;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.webkit.WebView;

import com.tendcloud.tenddata.TalkingDataSDK;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import prefs.PrefsWriter;

/**
 * Static fields are shared by every instance in the process, while the device-info map, bootstrap
 * data and checkpoint timer belong to each instance.
 */
public class CordovaAnalytics extends CordovaPlugin {

    private static final String TAG = "CordovaAnalytics";
    /**
     * Attribution data SharedPreference key.
     */
    private static final String ATTRIBUTION_KEY = "xd.lobby.attribution";
    /**
     * Attribution valid time. 90 days in seconds.
     */
    private static final long ATTRIB_EXPIRE_TIME = 90 * 24 * 60 * 60;
    /** Bootstrap data SharedPreference key. */
    public static final String BOOTSTRAP_DATA_KEY = "xd.lobby.bootstrapdata";
    /** App first-launch time SharedPreference key (epoch seconds). */
    public static final String FIRST_LAUNCH_TIME_PREF_KEY = "xd.lobby.firstlaunchtime";
    /** File name of the id stored on external storage. */
    private static final String ID_FILE_NAME = ".sdadtracid";
    /** SharedPreference key for the day of year of the last "Active" record. */
    private static final String LAST_ACTIVE_RECORD_PREF_KEY = "xd.lobby.lastreport";
    /** App launch-count SharedPreference key (starts at 1 after first launch). */
    private static final String LAUNCH_COUNT_PREF_KEY = "xd.lobby.launchcount";
    /** SharedPreference key for tracking pause/background durations. */
    private static final String PAUSE_TIME_PREF_KEY = "xd.lobby.pausetime";
    /** File name of the id stored in the app's private files. */
    private static final String PRIVATE_ID_FILE_NAME = "lobbyuuid";
    /** SharedPreference key of the stored id. */
    private static final String PRIVATE_ID_PREF_KEY = "xd.lobby.uuid";
    /** SharedPreference key for the latest session start time in millis. */
    private static final String SESSION_CACHE_START_PREF_KEY = "xd.lobby.sessionstart";
    /** SharedPreference key for the latest session end time in millis. */
    private static final String SESSION_CACHE_END_PREF_KEY = "xd.lobby.sessionend";
    /** Minimum session duration before a periodic session report (30 min in ms). */
    private static final long MIN_SESSION_DURATION_MS = 30L * 60 * 1000;
    /** Background duration after which the session is considered ended (5 min in ms). */
    private static final long OFFLINE_THRESHOLD_MS = 5L * 60 * 1000;
    /** Periodic session reports only apply while the app age (seconds) is below this (3 days). */
    private static final long MIN_FIRST_LAUNCH_AGE_SECONDS = 3L * 24 * 60 * 60;
    /** Interval (ms) between SessionEnd checkpoint writes during an active session. */
    private static final long CHECKPOINT_INTERVAL_MS = 60_000;
    /**
     * Set in pluginInitialize from the context and used by hasPermission and the package-manager
     * lookups, so it must be set before getDeviceInfo runs.
     */
    private String m_android_package_name;
    /**
     * Read from manifest meta-data in pluginInitialize and defaulting to empty strings, but
     * m_contentRealm stays null if the meta-data lookup fails before it is read.
     */
    private  String m_channelName;
    private  String m_siteName;
    private  String m_contentRealm;

    /**
     * Hex id taken from the "uuid" entry of m_deviceInfo; it is also passed to s_dataStorage.init
     * and returned as "udid" by getInfo.
     */
    private  String m_device_uuid;
    /**
     * String fields sent as the DeviceInfo record and returned by getInfo; getDeviceInfo fills it,
     * and later steps add oaid, signature fingerprints and ATTR_ attribution keys.
     */
    private Map<String,String> m_deviceInfo;
    /**
     * Pairs parsed from the ssaci header of a bootstrap response, plus the raw header and the
     * request and response times; it stays null until such a header arrives.
     */
    private Map<String, String> m_ServerAssistedClientInfo;
    /**
     * Loaded from the cached preference at startup and replaced whenever a fresh bootstrap body
     * parses as JSON.
     */
    private  JSONObject m_BootstrapData;// The bootstrap data received from the server
    /** App launch count including current launch (1 on first run). */
    private int m_launchCount;
    /**
     * Shared by all plugin instances and by the static ad reporters; it is created once in
     * pluginInitialize, so the static methods need an initialized plugin first.
     */
    private static AnalyticsDataStorage s_dataStorage;
    /**
     * Used to indicate whether it has been waited for the value or not.
     * The wait ends once the oaid is found or 3 seconds after start.
     */
    private static boolean s_oaid_waited = false;
    /**
     * Cached oaid
     */
    private static String s_oaid = null;
    /**
     * Time when the plugin was first initialized
     */
    private static long s_startTime = 0;
    /**
     * Send tracking io request only after the SDK is initialized
     */
    private static long s_trackingio_init_time = 0;
    /**
     * Single pending action for tryGetTrackingIOAttribution, run and cleared by
     * notifyTrackingIOInitialized; a second pending query replaces the first.
     */
    private static Runnable s_trackingio_init_cb;
    /**
     * The valid name of the bootstrap script
     */
    private static String s_bootstrapName;
    /**
     * The valid address of bootstrap script
     */
    private static String s_bootstrapServer;
    /**
     * Timer state created by startCheckpointTimer and cleared by stopCheckpointTimer; all three
     * fields are read and written under the plugin's monitor, and the runnable's identity tells a
     * live timer from a stopped one.
     */
    private Handler m_checkpointHandler;
    private Runnable m_checkpointRunnable;
    private HandlerThread m_checkpointThread;

    /**
     * Queues at most one Active record per day of year. The stored day starts at -1, so the first
     * call always records; a call on day 46 after a stored 45 records and stores 46, and further
     * calls on day 46 do nothing.
     */
    private void RecordActive() {
        Context context = this.cordova.getActivity().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int lastDayOfYearReported = prefs.getInt(LAST_ACTIVE_RECORD_PREF_KEY, -1);
        Calendar cal = Calendar.getInstance();
        int currentDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        if (lastDayOfYearReported != currentDayOfYear) {
            s_dataStorage.QueueRecord(context, "Active");
            prefs.edit().putInt(LAST_ACTIVE_RECORD_PREF_KEY, currentDayOfYear).apply();
        }
    }

    /**
     * Queues the whole device-info map as one DeviceInfo record with urgency 1, the same level
     * used for SessionEnd and for rewarded-video impressions.
     */
    private void ReportDeviceInfo(Context context, Map<String, String> deviceInfo) {
        s_dataStorage.QueueRecord(context, "DeviceInfo", deviceInfo, 1);
    }

    /**
     * Reports a SessionEnd event for a previously persisted session.
     *
     * <p>Nothing is reported unless both times are positive and the data storage exists.
     * Times are sent in epoch seconds. reportType: "startup" | "foreground" | "background" |
     * "periodic" | "cross_midnight".
     */
    private void ReportLastSessionIfPresent(Context context,
                                             long startTimeMs,
                                             long endTimeMs,
                                             String reportType) {
        // Zero marks a key that was cleared or never written, so a session whose end checkpoint
        // never ran is dropped rather than reported.
        if (startTimeMs <= 0 || endTimeMs <= 0 || s_dataStorage == null) return;
        java.util.HashMap<String, String> sessionData = new java.util.HashMap<>();
        // Integer division truncates, so a time of 1234567 ms is sent as "1234".
        sessionData.put("startTime", String.valueOf(startTimeMs / 1000));
        sessionData.put("endTime", String.valueOf(endTimeMs / 1000));
        sessionData.put("type", reportType);
        s_dataStorage.QueueRecord(context, "SessionEnd", sessionData, 1);
    }

    /**
     * Runs cb once an OAID is known or the wait has given up. On API 29 and up it polls
     * TalkingDataSDK.getOAID every 100 ms until it returns a non-empty value or more than 3000 ms
     * have passed since s_startTime; with s_startTime at T, a poll at T+3001 stops waiting without
     * an oaid. Older APIs run cb at once.
     */
    private void WaitForOAID(Runnable cb)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            s_oaid_waited = true;
            cb.run();
            return;
        }
        // s_oaid_waited and s_oaid are static while m_deviceInfo is per instance, so a later
        // instance skips polling but still copies the cached value into its own map.
        if (s_oaid_waited) {
            if (s_oaid != null && !m_deviceInfo.containsKey("oaid")) {
                m_deviceInfo.put("oaid", s_oaid);
            }
            cb.run();
            return;
        }
        String oaid = TalkingDataSDK.getOAID(cordova.getContext());
        if (oaid != null && !oaid.isEmpty()) {
            s_oaid = oaid;
            m_deviceInfo.put("oaid", oaid);
            s_oaid_waited = true;
            cb.run();
            return;
        }
        if (System.currentTimeMillis() > (s_startTime + 3000)) {
            s_oaid_waited = true;
            cb.run();
            return;
        }
        // new Handler() binds to the calling thread's looper, so the first call must come from a
        // thread that has one; each retry re-enters with the same cb.
        new Handler().postDelayed(()->{WaitForOAID(cb);}, 100);
    }

    /**
     * MD5 of the UTF-8 bytes gives exactly 16 bytes, the size every id store expects; the result
     * is null only when MD5 is unavailable.
     */
    private byte[] hashString(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return digest.digest(string.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the bytes, used for the signature
     * fingerprints.
     */
    private String md5Hex(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        return byte2Hex(md.digest(data));
    }

    /**
     * Adding 0x100 forces three hex digits and substring(1) keeps the last two, so byte 0x0A gives
     * "10a" and then "0a". Each byte yields exactly two lowercase characters, so a 16-byte id
     * becomes 32 characters.
     */
    private String byte2Hex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();
        for (byte aByte : bytes) {
            int bt = aByte & 0xFF;
            buffer.append(Integer.toString(bt + 0x100, 16).substring(1));
        }
        return buffer.toString();
    }

    /**
     * Fallback 16-byte id. getInstanceStrong is tried only on API 26 and up, and if it throws a
     * default SecureRandom is used instead; context is not read.
     */
    private byte[] GenerateRandomID(Context context) {
        byte [] newKey = new byte[16];
        SecureRandom random = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                random = SecureRandom.getInstanceStrong();
            } catch (NoSuchAlgorithmException ignored) {
            }
        }
        if (random == null) {
            random = new SecureRandom();
        }
        random.nextBytes(newKey);

        return newKey;

    }

    /**
     * pluginInitialize calls TalkingDataSDK.startA before getDeviceInfo reaches this call.
     */
    private String GetDeviceIDFromTD(Context context)
    {
        return TalkingDataSDK.getDeviceId(context);
    }

    /**
     * Hashes the TalkingData device id to 16 bytes so it fits the same stores as a random id; a
     * random id is used only when hashing returns null. deviceInfoCache is not read.
     */
    private byte[] GenerateDeviceID(Context context, Map<String, String> deviceInfoCache) {

        // We always try to use the ID provided by TD
        byte[] hash = hashString(GetDeviceIDFromTD(context));
        if (hash == null)
            return GenerateRandomID(context);
        return hash;
    }

    /**
     * Adds IMEI, android_id, MCC and MNC, and the carrier and SIM country codes to cache. A source
     * that throws or returns nothing is left out, and getDeviceInfo calls this only below API 29.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void GetIMEI(Map<String, String> cache) {
        TelephonyManager tm = (TelephonyManager) this.cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        try {
            // Below API 26 getDeviceId is the only call. From 26, getImei is tried first, then
            // getMeid, and an all-zero MEID counts as absent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                imei = tm.getDeviceId();
            } else
            {
                imei = tm.getImei();
                if (imei == null)
                {
                    imei = tm.getMeid();
                    if ("000000000000000".equals(imei))
                        imei = null;
                }
            }
        } catch (SecurityException ex) {
            imei = null;
        }
        String android_id = null;
        try {
            android_id = Settings.Secure.getString(this.cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {

        }
        String mcc = null;
        String mnc = null;
        String net = null;
        try {
            // The SIM operator is used only when the SIM is ready, otherwise the registered
            // network operator. The first three characters become MCC and the rest MNC, so "31026"
            // gives MCC "310" and MNC "26"; a string of three or fewer characters yields neither.
            if (TelephonyManager.SIM_STATE_READY == tm.getSimState()) {
                net = tm.getSimOperator();
            }
            if (null == net) {
                net = tm.getNetworkOperator();
            }
            if (null != net && net.length() > 3) {
                mcc = net.substring(0, 3);
                mnc = net.substring(3);
            }
        } catch (Exception e) {

        }

        String carrierCountryCode = null;
        // On API 30 and up each active modem is checked in turn and the first non-empty network
        // country wins; older APIs use the single-modem call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int modems = tm.getActiveModemCount();
            for (int i = 0; i < modems; i++) {
                String countryCode = tm.getNetworkCountryIso(i);
                if (countryCode != null&&!countryCode.isEmpty()) {
                    carrierCountryCode = countryCode;
                    break;
                }
            }
        }
        else
        {
            carrierCountryCode = tm.getNetworkCountryIso();
        }
        // Country codes are stored uppercase, so "us" becomes "US", and empty values are skipped.
        if (null !=carrierCountryCode&&!carrierCountryCode.isEmpty()) {
            cache.put("CarrierCountryCode", carrierCountryCode.toUpperCase());
        }
        String simCC = tm.getSimCountryIso();
        if (null !=simCC&&!simCC.isEmpty()) {
            cache.put("SimCountryCode", simCC.toUpperCase());
        }
        if (null != imei) {
            cache.put("imei", imei);
        }
        if (null != android_id) {
            cache.put("android_id", android_id);
        }
        // MNC is written only together with MCC because both come from the same split.
        if (null != mcc) {
            cache.put("MCC", mcc);
            cache.put("MNC", mnc);
        }
    }

    /**
     * Get the file where the uuid is stored on external storage.
     * @return The file or null if external storage is not available.
     */
    private File GetUUIDStorageFile()
    {
        // The file sits in a fixed subfolder of the shared external storage root, unlike the copy
        // under getFilesDir.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        }
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"tencent"+File.separator+ID_FILE_NAME;
        return new File(path);
    }

    /**
     * Returns the first 16 bytes only when a single read call delivers all 16. A missing,
     * unreadable or short file, an IOException or an all-zero buffer gives null, and bytes past
     * the sixteenth are ignored.
     */
    private byte[] tryReadIDFromFile(File fl)
    {
        byte [] id = null;
        if (fl != null && fl.exists() && fl.canRead()) {
            try {
                FileInputStream fin = new FileInputStream(fl);
                byte[] tmpId = new byte[16];
                int readed = fin.read(tmpId, 0, 16);
                fin.close();
                if (16 == readed) {
                    id = tmpId;
                }
            } catch (IOException e) {

            }
        }

        if (null != id && Arrays.equals(id, new byte[16])) {
            id = null;
        }

        return id;
    }

    /**
     * Creates parent folders as needed and writes only when createNewFile succeeds, so an existing
     * file is never overwritten, even one that tryReadIDFromFile rejected. A null file or an
     * IOException means nothing is written.
     */
    private void tryWriteIDToFile(byte[] id, File fl) {
        if (fl != null) {
            try {
                String path = fl.getParent();
                File dp = new File(path);
                if (!dp.exists()) {
                    dp.mkdirs();
                }
                if (dp.exists() && fl.createNewFile()) {
                    FileOutputStream fout = new FileOutputStream(fl);
                    fout.write(id);
                    fout.close();
                }
            } catch (IOException e) {

            }
        }
    }

    /**
     * Reads the id from all three stores and takes the first one present, in the order private
     * file, preference, external file; it generates an id only when all three are missing. Every
     * store that was missing then receives the chosen id, so with only the preference present, its
     * id is written to both files. The result is the 32-character hex of the 16 bytes.
     */
    private String getUniqueID(CordovaInterface cordova, Map<String, String> deviceInfoCache){
        Context context = cordova.getActivity().getApplicationContext();
        File flExternal = GetUUIDStorageFile();
        String internalPath = context.getFilesDir().getAbsolutePath()+File.separator+PRIVATE_ID_FILE_NAME;
        File interalFl = new File(internalPath);
        byte [] internalId = tryReadIDFromFile(interalFl);
        byte [] externalId = tryReadIDFromFile(flExternal);
        byte [] prefId = tryReadIDFromPref(context, PRIVATE_ID_PREF_KEY);
        //The order of ids to be used, first private file, then preference, and finally external storage
        byte[] id = internalId != null?internalId:(prefId!=null?prefId:externalId);
        if (id == null)
        {
            id = GenerateDeviceID(context, deviceInfoCache);
        }
        if (internalId == null )
            tryWriteIDToFile(id, interalFl);
        if (prefId == null)
            tryWriteIDToPref(context,id,PRIVATE_ID_PREF_KEY);
        if (externalId == null)
            tryWriteIDToFile(id, flExternal);

        return byte2Hex(id);
    }

    /**
     * Decodes the Base64 preference value and accepts it only if it is exactly 16 bytes; a missing
     * value or a decode error gives null.
     */
    private byte[] tryReadIDFromPref(Context context, String prefKey) {
        byte[] id = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String b64 = prefs.getString(PRIVATE_ID_PREF_KEY, null);
            if (b64 != null) {
                id = Base64.decode(b64, Base64.DEFAULT);
                if (id.length != 16) {
                    return null;
                }
            }
        } catch (Exception ex) {

        }
        return id;
    }

    /**
     * Uses commit, which writes synchronously, unlike the apply calls elsewhere. Base64.DEFAULT
     * ends the text with a newline, which the decoder in tryReadIDFromPref accepts.
     */
    private void tryWriteIDToPref(Context context, byte[] id, String pref_key) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(pref_key,Base64.encodeToString(id,Base64.DEFAULT));
                edit.commit();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Asks the package manager about m_android_package_name, so pluginInitialize must have set
     * that name first; returns true only for PERMISSION_GRANTED.
     */
    boolean hasPermission(String permissionName)
    {
        PackageManager pm = this.cordova.getActivity().getApplicationContext().getPackageManager();
        int permission = pm.checkPermission(permissionName, this.m_android_package_name);
        return permission == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Six uppercase hex pairs joined by colons; getMac uppercases the address before matching.
     */
    private final static Pattern macPattern = Pattern.compile("^([0-9A-F]{2}:){5}([0-9A-F]{2})$");

    /**
     * Prefers the hardware address of the wlan0 interface, writing each byte as two uppercase hex
     * digits plus a colon and then dropping the last colon, so six bytes become
     * "1A:2B:3C:4D:5E:6F". If that gives nothing, it asks WifiManager, but only when
     * ACCESS_WIFI_STATE is granted and Wi-Fi is on. The result must not be all zeros, must not
     * start with 02:00:00: and must match macPattern, otherwise null is returned.
     */
    String getMac(Context context) {
        String mac = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                String name = networkInterface.getName();
                if (name.equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = null;
                    try
                    {
                        macBytes = networkInterface.getHardwareAddress();
                    }
                    catch (SocketException ignorable)
                    {

                    }
                    if (null != macBytes && 0 != macBytes.length) {
                        StringBuilder macBuffer = new StringBuilder();
                        for (byte mcBt : macBytes) {
                            macBuffer.append(String.format("%02X:", mcBt));
                        }
                        if (macBuffer.length() > 0) {
                            macBuffer.deleteCharAt(macBuffer.length() - 1);
                        }
                        mac = macBuffer.toString();
                        break;
                    }
                } else {
                    continue;  // to check next network interface
                }
            }
        } catch (Exception ignorables) {

        }
        // Fall back to the wifi connection info
        if (null == mac || mac.isEmpty()) {
            try {
                if (hasPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wm.isWifiEnabled()) {
                        WifiInfo thisWifi = wm.getConnectionInfo();
                        if (null != thisWifi) {
                            String wifimac = thisWifi.getMacAddress();
                            if (null != wifimac) {
                                mac = wifimac;
                            }
                        }
                    }
                }
            } catch (Exception ignore) {

            }
        }
        if (null != mac) {
            String upperMac = mac.toUpperCase();
            if (!upperMac.equals("00:00:00:00:00:00") &&
                    // 02:00:00:... is a placeholder address, not a real one
                    !upperMac.startsWith("02:00:00:")) {
                Matcher mtch = macPattern.matcher(upperMac);
                if (mtch.matches()) {
                    return upperMac;
                }
            }
        }
        return null;
    }

    /**
     * Values for the Network argument of the ad reporters.
     */
    public static String ADNetwork_Pangle = "pangle";
    public static String ADNetwork_Facebook = "facebook";
    public static String ADNetwork_Admob = "admob";
    public static String ADNetwork_Applovin = "applovin";
    public static String ADNetwork_Mintegral = "mintegral";
    public static String ADNetwork_GDT = "gdt";
    public static String ADNetwork_IronSource = "ironsource";
    public static String ADNetwork_UnityAds = "unity";
    public static String ADNetwork_Vungle = "vungle";
    public static String ADNetwork_KS = "ks";
    public static String ADNetwork_Klevin = "klevin";
    public static String ADNetwork_TopOn = "topOn";
    public static String ADNetwork_Sigmob = "sigmob";
    public static String ADNetwork_Adcolony = "adcolony";
    public static String ADNetwork_Inmobi = "inmobi";

    /**
     * Values for the Agg argument of the ad reporters.
     */
    public static String ADAggregator_Topon = "topon";
    public static String ADAggregator_IronSource = "ironsource";
    public static String ADAggregator_Gromore = "gromore";
    public static String ADAggregator_Mi = "mi";
    public static String ADAggregator_Huawei = "huawei";
    public static String ADAggregator_4399 = "4399";

    /**
     * Values for AdType; ReportADEvent compares AdType with ADType_RewardedVideo to choose the
     * urgency.
     */
    public static String ADType_Banner = "Banner";
    public static String ADType_RewardedVideo = "RewardedVideo";
    public static String ADType_Splash = "Splash";
    public static String ADType_Interstitial = "Interstitial";
    public static String ADType_Native = "Native";
    public static String ADType_NativeInterstitial = "NativeInterstitial";

    /**
     * ATTR_-prefixed attribution fields built by mergeToDeviceInfo; they are copied into every ad
     * event when present and stay null until attribution is known.
     */
    private static Map<String, String> s_attributionInfo;

    /**
     * Queues an ADClick with urgency 0; a null Network, Unit, Agg, AggUnit or Region is left out
     * of the record.
     */
    public static void ReportADClick(Context context,
                                     String AdType,
                                     String Network,
                                     String Unit,
                                     String Agg,
                                     String AggUnit,
                                     String Region) {
        ReportADEvent(context,
                "ADClick",
                AdType,
                Network,
                Unit,
                Agg,
                AggUnit,
                Region,
                null);

    }

    /**
     * Takes the same fields as ReportADClick but sends ADImpression, which ReportADEvent queues
     * with urgency 1 for rewarded video.
     */
    public static void ReportADImpression(Context context,
                                     String AdType,
                                     String Network,
                                     String Unit,
                                     String Agg,
                                     String AggUnit,
                                     String Region) {
        ReportADEvent(context,
                "ADImpression",
                AdType,
                Network,
                Unit,
                Agg,
                AggUnit,
                Region,
                null);
    }

    /**
     * Report AD impression. The SDK version and eCPM are currently not included
     * in the reported event.
     */
    public static void ReportADImpressionWithAccurateEcpm(Context context,
                                     String AdType,
                                     String Network,
                                     String Unit,
                                     String Agg,
                                     String AggUnit,
                                     String Region,
                                     String sdkVersion,
                                     double ecpm) {
        ReportADEvent(context,
                "ADImpression",
                AdType,
                Network,
                Unit,
                Agg,
                AggUnit,
                Region,
                null);
    }

    /**
     * Sends only type, aggregator and aggregatorUnit plus isCached "1" or "0"; network, unit and
     * region are passed as null and so omitted.
     */
    public static void ReportADCacheEfficiency(Context context,
                                          boolean success,
                                          String AdType,
                                          String Agg,
                                          String AggUnit) {
        Map<String,String> extraInfo = new ArrayMap<>(1);
        extraInfo.put("isCached", success?"1":"0");
        ReportADEvent(context,
                "ADCacheEfficiency",
                AdType,
                null,
                null,
                Agg,
                AggUnit,
                null,
                extraInfo);
    }

    /**
     * Adds isSuccess "1" or "0" and delay as a decimal string under the event name ADPlayResult,
     * so a success with delay 250 gives isSuccess "1" and delay "250".
     */
    public static void ReportADResult(Context context,
                                      String AdType,
                                      String Agg,
                                      String AggUnit,
                                      boolean success,
                                      long delay) {
        Map<String,String> extraInfo = new ArrayMap<>(2);
        extraInfo.put("isSuccess", success?"1":"0");
        extraInfo.put("delay", String.valueOf(delay));
        ReportADEvent(context,
                "ADPlayResult",
                AdType,
                null,
                null,
                Agg,
                AggUnit,
                null,
                extraInfo);
    }

    /**
     * Passes the caller's extraInfo through, and its keys can override any base or attribution
     * field.
     */
    public static void ReportADFilter(Context context,
                                      String AdType,
                                      String Network,
                                      String Unit,
                                      String Agg,
                                      String AggUnit,
                                      String Region,
                                      Map<String, String> extraInfo) {
        ReportADEvent(context,
                "ADFilter",
                AdType,
                Network,
                Unit,
                Agg,
                AggUnit,
                Region,
                extraInfo);
    }

    /**
     * Builds the record in three layers: base fields, then s_attributionInfo, then extraInfo, so
     * on a shared key the later layer wins. type is always put, even when AdType is null, and
     * s_dataStorage must already exist.
     */
    private static void ReportADEvent(Context context,
                                      String eventName,
                                      String AdType,
                                      String Network,
                                      String Unit,
                                      String Agg,
                                      String AggUnit,
                                      String Region,
                                      Map<String, String> extraInfo) {
        Map<String,String> event = new HashMap<>();
        event.put("type", AdType);
        if (null != Network)
            event.put("network", Network);
        if (null != Unit)
            event.put("unit", Unit);
        if (null != Agg)
            event.put("aggregator", Agg);
        if (null != AggUnit)
            event.put("aggregatorUnit", AggUnit);
        if (null != Region)
            event.put("region", Region);
        if (null != s_attributionInfo)
        {
            event.putAll(s_attributionInfo);
        }
        if (extraInfo != null) {
            event.putAll(extraInfo);
        }
        if (ADType_RewardedVideo.equals(AdType) && "ADImpression".equals(eventName))
        {
            // rewarded video impressions are queued with a higher urgency
            s_dataStorage.QueueRecord(context,
                    eventName,
                    event,
                    1);
        }
        else {
            s_dataStorage.QueueRecord(context,
                    eventName,
                    event, 0);
        }
    }

    /**
     * Records the initialization time only the first time, which fixes the base of the 2.5-second
     * delay in sendTrackingioQuery.
     */
    public static void notifyTrackingIOInitialized()
    {
        if (0 == s_trackingio_init_time) {
            s_trackingio_init_time = System.currentTimeMillis();
        }
        if (s_trackingio_init_cb != null)
        {
            // The slot is cleared before the task runs, so a nested or later notify cannot run the
            // same query twice.
            Runnable task = s_trackingio_init_cb;
            s_trackingio_init_cb = null;
            task.run();
        }
    }

    /**
     * Rebuilds s_attributionInfo from the attribution JSON. Every key except querytime and
     * clicktime is stored as "ATTR_"+key with its string value, and ATTR_time takes clicktime,
     * else querytime, else "0". For {"nonorganic":0,"querytime":100} the result is ATTR_nonorganic
     * "0" and ATTR_time "100", and these entries are also copied into m_deviceInfo.
     */
    private void mergeToDeviceInfo(JSONObject attrObject)
    {
        if (s_attributionInfo == null)
            s_attributionInfo = new HashMap<>(attrObject.length());
        else
            s_attributionInfo.clear();
        String queryTime = attrObject.optString("clicktime", null);
        if (queryTime == null)
            queryTime = attrObject.optString("querytime", "0");
        Iterator<String> it = attrObject.keys();
        while (it.hasNext())
        {
            String key = it.next();
            // skip this
            if (key.equals("querytime") || key.equals("clicktime"))
                continue;
            try {
                String attrKey = "ATTR_"+key;
                String value = attrObject.getString(key);
                s_attributionInfo.put(attrKey, value);
            } catch (JSONException ignored)
            {
            }
        }
        s_attributionInfo.put("ATTR_time", queryTime);
        m_deviceInfo.putAll(s_attributionInfo);
    }

    /**
     * Copies a field under a new name only when it is present, storing its string form, and
     * returns whether it copied.
     */
    private boolean optJsonString(JSONObject from, String namefrom, JSONObject to, String nameto) throws JSONException
    {
        if (from.has(namefrom))
        {
            to.put(nameto, from.getString(namefrom));
            return true;
        }
        return false;
    }

    /**
     * Persists the attribution JSON as text under ATTRIBUTION_KEY; getStoredTrackingIOAttribInfo
     * reads it on later launches, so the query is not sent again.
     */
    private void saveAttributionResult(JSONObject result)
    {
        Context context = cordova.getContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(ATTRIBUTION_KEY, result.toString()).apply();
    }

    /**
     * Reads info.result. "organic" and the literal "null" store nonorganic 0, while "non_organic"
     * stores 1 plus the click and campaign fields under shorter names (groupid to group, planid to
     * plan, creativeid to creative); both cases store querytime in epoch seconds. Any other
     * result, or a parse error before a put, leaves saveObj empty and nothing is saved.
     */
    private void parseTrackingIOResult(String responseText)
    {
        JSONObject saveObj = new JSONObject();
        try {
            JSONObject rootJson = new JSONObject(responseText);
            JSONObject infoJson = rootJson.getJSONObject("info");
            String result = infoJson.getString("result");
            switch (result)
            {
                case "organic":
                case "null":
                    saveObj.put("nonorganic", 0);
                    saveObj.put("querytime", new Date().getTime()/1000);
                    break;
                case "non_organic":
                    saveObj.put("nonorganic", 1);
                    saveObj.put("querytime", new Date().getTime()/1000);
                    optJsonString(infoJson, "clicktime", saveObj, "clicktime");
                    optJsonString(infoJson, "channel", saveObj, "channel");
                    optJsonString(infoJson, "spreadname", saveObj, "spreadname");
                    optJsonString(infoJson, "groupid", saveObj, "group");
                    optJsonString(infoJson, "planid", saveObj, "plan");
                    optJsonString(infoJson, "creativeid", saveObj, "creative");
                    break;
            }
        }
        catch (JSONException ignored)
        {

        }
        if (saveObj.length() > 0)
        {
            // This runs on a thread-pool thread, so saving and merging into the shared maps is
            // moved to the UI thread.
            cordova.getActivity().runOnUiThread(()->{
                saveAttributionResult(saveObj);
                mergeToDeviceInfo(saveObj);
            });
        }
    }

    /**
     * Blocking GET, so callers run it off the main thread. Only an HTTP 200 body is read and
     * parsed; other codes and IOExceptions are ignored, and the finally block always disconnects.
     */
    private void sendTrackingIOAttributionQuery(String url)
    {
        HttpURLConnection urlConnection = null;
        try {
            URL urlQuery = new URL(url);
            urlConnection = (HttpURLConnection) urlQuery.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            int code = urlConnection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == code){
                // read response
                InputStream stream = new BufferedInputStream(urlConnection.getInputStream());
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length = 0;
                while ((length = stream.read(buffer)) >= 0) {
                    result.write(buffer,0, length);
                }
                // ByteArrayOutputStream.toString decodes the body with the platform default
                // charset.
                String text = result.toString();
                result.close();
                stream.close();
                parseTrackingIOResult(text);
            }
        }
        catch (IOException ignored)
        {

        }
        finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Returns true only when a stored attribution string parses as JSON, after merging it;
     * pluginInitialize then reports at once instead of querying.
     */
    private boolean getStoredTrackingIOAttribInfo(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String attr = pref.getString(ATTRIBUTION_KEY, null);
        if (null == attr) {
            return false;
        }
        try {
            JSONObject attrObj = new JSONObject(attr);
            // The stored attribution is used regardless of its age
            mergeToDeviceInfo(attrObj);
            return true;
        } catch (JSONException ignored) {

        }
        return false;
    }

    /**
     * Delays the query until 2500 ms after notifyTrackingIOInitialized first ran. With init at T
     * and the call at T+1000 the wait is 1500 ms; once T+2500 has passed the delay is negative and
     * the post runs as soon as possible. The handler uses the calling thread's looper, the request
     * runs on the thread pool, and cb runs back on the UI thread.
     */
    private void sendTrackingioQuery(Runnable cb, String url)
    {
        long curTime = System.currentTimeMillis();
        long toWait = s_trackingio_init_time + 2500 - curTime;
        new Handler().postDelayed(()-> cordova.getThreadPool().submit(()->{
            sendTrackingIOAttributionQuery(url);
            // Back to the UI thread
            cordova.getActivity().runOnUiThread(cb);
        }), toWait);
    }

    /**
     * Builds the query from the trackingio_app_key preference and one device identifier, and runs
     * cb at once when either is missing. Below API 29 it sends imei, or else the uppercased
     * android_id under the imei parameter; from 29 it sends the uppercased oaid that WaitForOAID
     * may have added. If initialization has not been notified yet, the query waits in
     * s_trackingio_init_cb.
     */
    private void tryGetTrackingIOAttribution(Runnable cb)
    {
        String appKey = webView.getPreferences().getString("trackingio_app_key", null);
        // Don't query attribution if key is not set
        if (null == appKey) {
            cb.run();
            return;
        }
        String queryUrl = "https://uri6.com/tkio/attributionquery?appkey="+appKey+"&os=android";
        boolean bExec = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (m_deviceInfo.containsKey("imei"))
                queryUrl += "&imei=" + m_deviceInfo.get("imei");
            else if (m_deviceInfo.containsKey("android_id"))
                queryUrl += "&imei=" + m_deviceInfo.get("android_id").toUpperCase();
            else
                bExec = false;
        }
        else
        {
            if (m_deviceInfo.containsKey("oaid"))
                queryUrl += "&oaid="+m_deviceInfo.get("oaid").toUpperCase();
            else
                bExec = false;
        }
        if (!bExec)
        {
            cb.run();
            return;
        }
        if (0 == s_trackingio_init_time)
        {
            String finalQueryUrl = queryUrl;
            s_trackingio_init_cb = () -> {
                sendTrackingioQuery(cb, finalQueryUrl);
            };
        }
        else {
            sendTrackingioQuery(cb, queryUrl);
        }
    }

    /**
     * Stores the release string and the numeric API level as text, for example "29".
     */
    private void getDeviceOSInfo(Map<String, String> cache) {
        cache.put("os_release", Build.VERSION.RELEASE);
        cache.put("os_api", Integer.toString(Build.VERSION.SDK_INT));
    }

    /**
     * Caches model name of the device.
     * @param cache - The cache to store the key, value.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void getDeviceModelInfo(Map<String, String> cache) {
        String manufacturer = Build.MANUFACTURER;
        if (!manufacturer.isEmpty()) {
            cache.put("manufacturer", manufacturer);
        }

        String model = Build.MODEL;
        if (!model.isEmpty()) {
            cache.put("model", model);
        }

        // The serial comes from Build.SERIAL below API 26, from getSerial on API 26 to 28 only
        // with READ_PHONE_STATE, and not at all from 29; the value Build.UNKNOWN is dropped.
        String serialNumber = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            serialNumber = Build.SERIAL;
        }
        else
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                boolean hasPermission = this.hasPermission(Manifest.permission.READ_PHONE_STATE);
                if (hasPermission) {
                    try {
                        serialNumber = Build.getSerial();
                    } catch (SecurityException ex) {
                        // Don't have the permission, ignore serial number.
                        serialNumber = null;
                    }
                }
            }
        }
        if (serialNumber != null && !serialNumber.equals(Build.UNKNOWN)) {
            cache.put("hw_serial", serialNumber);
        }

        // The width and height are those that Display.getSize reports for the activity's default
        // display, stored as decimal strings.
        Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        cache.put("displayWidth", Integer.toString(width));
        cache.put("displayHeight", Integer.toString(height));
    }

    /**
     * The WebView version comes from getCurrentWebViewPackage on API 26 and up, and by reflection
     * on the hidden WebViewFactory below that; any failure leaves WebviewVer out. installFrom is
     * added only for a non-empty installer name.
     */
    private void getSoftwareEnv(Map<String, String> cache) {
        try {
            PackageInfo wv;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                wv = WebView.getCurrentWebViewPackage();
            }
            else {
                Class<?> c = Class.forName("android.webkit.WebViewFactory");
                Method m = c.getMethod("getLoadedPackageInfo");
                wv = (PackageInfo) m.invoke(null);
            }
            cache.put("WebviewVer", wv.versionName);
        } catch (Exception ignore) {

        }

        String pkgStore = getInstallerPackageName();
        if (pkgStore != null)
            cache.put("installFrom", pkgStore);
    }

    private void getUserPref(Map<String, String> cache)
    {
        // Uses the first locale of the current configuration; a locale without a country gives an
        // empty string and adds nothing.
        Locale prim = this.cordova.getContext().getResources().getConfiguration().getLocales().get(0);
        String country = prim.getCountry();
        // Only two-letter country codes are stored.
        if (country != null && country.length() == 2) {
            cache.put("countryCode", country.toUpperCase());
        }
    }

    /**
     * Reaches the advertising-id client by reflection, so the plugin runs without that library;
     * any failure, including a missing class, is logged and adds nothing. aaidLimited is "1" or
     * "0" and is stored only with a non-empty id.
     */
    private void getAAID(Map<String, String> cache) {
        try {
            Class<?> cls = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method method = cls.getMethod("getAdvertisingIdInfo", Context.class);
            Object infoObject = method.invoke(null,
                    this.cordova.getActivity().getApplicationContext());
            Class<?> infoCls = infoObject.getClass();
            Method getIdMethod = infoCls.getMethod("getId");
            Method getLimitMethod = infoCls.getMethod("isLimitAdTrackingEnabled");
            String aaid = (String)getIdMethod.invoke(infoObject);
            Boolean aaidLimited = (Boolean) getLimitMethod.invoke(infoObject);
            if (aaid != null && aaid.length() > 0){
                cache.put("aaid", aaid);
                cache.put("aaidLimited", aaidLimited?"1":"0");
            }
        } catch (Exception ignore) {
            Log.d(TAG, "google env not present,no aaid collected");
        }
    }

    /**
     * Cache various device info, imei, etc.
     */
    private Map<String, String> getDeviceInfo(CordovaInterface cordova) {
        // IMEI data is collected first on APIs below 29, then the uuid, model, OS, software,
        // locale and advertising id follow, each writing its own keys into one new map.
        Map<String, String> cache = new HashMap<String, String>();

        // collect the imei
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            GetIMEI(cache);
        }
        String uuid = getUniqueID(cordova, cache);
        cache.put("uuid", uuid);

        // Get model info for the device
        getDeviceModelInfo(cache);

        // Get the os info
        getDeviceOSInfo(cache);

        // Get webview and installer info
        getSoftwareEnv(cache);

        getUserPref(cache);

        getAAID(cache);
        return cache;
    }

    /**
     * Stores up to three MD5 hex fingerprints: sign from the bytes ACRAApplication.getInfoStr
     * returns, sign2 from the first legacy package signature, and sign3 on API 28 and up from the
     * first signing certificate. sign2 is kept only when it differs from sign, and sign3 only when
     * it differs from sign2, so three equal values store sign alone. Any source that fails is
     * skipped.
     */
    private void checkSignatures()
    {
        String sign = null;
        String sign2 = null;
        String sign3 = null;
        Context context = cordova.getActivity().getApplicationContext();
        try {
            byte[] signbytes = ACRAApplication.getInfoStr();
            if (null != signbytes) {
                sign = md5Hex(signbytes);
            }
        }
        catch (NoSuchAlgorithmException ignored)
        {

        }
        try
        {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(m_android_package_name, PackageManager.GET_SIGNATURES);
            Signature[] ss = pkg.signatures;
            if (ss.length > 0) {
                sign2 = md5Hex(ss[0].toByteArray());
            }
        }
        catch (Exception ignored)
        {

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        try
        {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(m_android_package_name, PackageManager.GET_SIGNING_CERTIFICATES);
            Signature[] ss = pkg.signingInfo.getApkContentsSigners();
            if (ss.length > 0) {
                sign3 = md5Hex(ss[0].toByteArray());
            }
        }
        catch (Exception ignored)
        {

        }
        if (null != sign) {
            m_deviceInfo.put("sign", sign);
        }
        if (null != sign2 && !sign2.equals(sign))
        {
            m_deviceInfo.put("sign2", sign2);
        }
        if (null != sign3 && !sign3.equals(sign2))
        {
            m_deviceInfo.put("sign3", sign3);
        }
    }

    /**
     * Returns null for an error, a null name or an empty installer name, so callers need only a
     * null check.
     */
    private String getInstallerPackageName()
    {
        String pkg = null;
        try{
            pkg = cordova.getContext().getPackageManager().getInstallerPackageName(cordova.getContext().getPackageName());
        }catch(Exception e){

        }
        if (pkg != null && pkg.isEmpty())
            pkg = null;
        return pkg;

    }


    /**
     * Get the public fields of this app's ApplicationInfo.
     * @param ja     Contains any input parameters if needed.
     * @param cb - The callback to interface with the JavaScript.
     */
    private void getInfoEx(JSONArray ja, CallbackContext cb)
    {
        // Answers with a two-element array: the ApplicationInfo class name, then an object holding
        // every public field read by reflection, static ones included. Fields that fail to read or
        // cannot be put are skipped.
        JSONArray result = new JSONArray();
        JSONObject obj = new JSONObject();
        Context context = cordova.getContext();
        ApplicationInfo targetStruct = context.getApplicationInfo();
        result.put(targetStruct.getClass().getName());
        for (Field field:targetStruct.getClass().getFields())
        {
            if (field.isEnumConstant())
            {
                continue;
            }
            try
            {
                Object value = field.get(targetStruct);
                obj.put(field.getName(), value);
            }
            catch (IllegalAccessException ex)
            {

            }
            catch (JSONException ex)
            {
                // skipped
            }
        }
        result.put(obj);
        cb.success(result);
    }

    /**
     * Get the info to identify this device and this build of the app.
     * @param ja   Contains any input parameters if needed.
     * @param cb - The callback to interface with the JavaScript.
     * @throws JSONException
     */
    private void getInfo(JSONArray ja, CallbackContext cb) throws JSONException {
        // Waits for the OAID so that the oaid key is already in m_deviceInfo before the map is
        // copied into the answer.
        WaitForOAID(()-> {
                try {
                    getInfo_after_oaid(ja, cb);
                } catch (JSONException ignored) {

                }
        });
    }

    private void getInfo_after_oaid(JSONArray ja, CallbackContext cb) throws JSONException
    {
        // The return object contains the cached device info, the app identity,
        // the app meta data and the cordova preferences
        JSONObject obj = new JSONObject();
        JSONObject metaObj = new JSONObject();
        JSONObject preferenceObject = new JSONObject();
        for (Map.Entry<String, String> entry : m_deviceInfo.entrySet()) {
            obj.put(entry.getKey(), entry.getValue());
        }

        // These puts come after the device-info copy, so they replace any device keys with the
        // same names.
        obj.put("udid", this.m_device_uuid);
        obj.put("channelName", this.m_channelName);
        obj.put("siteName", this.m_siteName);
        obj.put("contentRealm", this.m_contentRealm);
        obj.put("os","android");

        try {
            Context context = this.cordova.getActivity().getApplicationContext();
            //bundle info
            ApplicationInfo pinfo = context.getPackageManager().getApplicationInfo(m_android_package_name , PackageManager.GET_META_DATA);
            Bundle bundle = pinfo.metaData;

            //get all str key in bundle
            JSONArray keys = ja.getJSONArray(0);
            for (int i = 0; i < keys.length(); i++) {
                String keyName = keys.getString(i);
                if( bundle.containsKey(keyName) ) {
                    obj.put(keyName, bundle.get(keyName).toString());
                }
            }
            //put all meta data
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                try {
                    metaObj.put(key, value);
                } catch(Exception ignored) {
                    // skipped
                }
            }
        } catch (Exception ignored) {
            // skipped
        }

        // Cordova config preferences are returned whole under "preference".
        for(Map.Entry<String, String> item : webView.getPreferences().getAll().entrySet()) {
            preferenceObject.put(item.getKey(), item.getValue());
        }

        obj.put("metadata", metaObj);
        obj.put("preference", preferenceObject);
        if(this.m_BootstrapData != null) {
            obj.put("bootstrapData",this.m_BootstrapData);
        }

        // ssaci appears only after a bootstrap response carried that header.
        if (this.m_ServerAssistedClientInfo != null) {
            obj.put("ssaci", new JSONObject(this.m_ServerAssistedClientInfo));
        }

        cb.success(obj);
    }

    /**
     * The header is parsed as a URL query by putting it behind a dummy URL, so "a=1&b=2" yields a
     * "1" and b "2"; these are stored with the raw header and the times in seconds with three
     * decimals, so 1234567 ms becomes "1234.567". A body that parses as JSON replaces
     * m_BootstrapData and is cached, and the first cached save also flushes the record queue.
     * Invalid JSON changes neither.
     */
    private void parseBootstrapData(String response_header, String data, long requesting_time, long returning_time)
    {
        if (response_header != null && !response_header.isEmpty()) {
            Uri payload = Uri.parse("https://localhost/?"+response_header);
            m_ServerAssistedClientInfo = new HashMap<String, String>();
            m_ServerAssistedClientInfo.put("_rawdata", response_header);
            m_ServerAssistedClientInfo.put("requestTime", String.format(Locale.US, "%.3f",requesting_time/1000.0));
            m_ServerAssistedClientInfo.put("returnTime", String.format(Locale.US, "%.3f",returning_time/1000.0));
            for (String key: payload.getQueryParameterNames()) {
                m_ServerAssistedClientInfo.put(key, payload.getQueryParameter(key));
            }
        }
        if (data != null) {
            try {
                m_BootstrapData = new JSONObject(data);
                // Save to the shared preferences
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.cordova.getContext());
                boolean bHadBootstrapSaved = preferences.contains(BOOTSTRAP_DATA_KEY);
                preferences.edit().putString(BOOTSTRAP_DATA_KEY, data).apply();
                if (!bHadBootstrapSaved)
                    s_dataStorage.FlushRecordQueue(this.cordova.getContext());
            }
            catch (JSONException ignored){
            }
        }
    }

    /**
     * Fetches the bootstrap JSON with a blocking GET, so it runs on the thread pool, and fetches
     * nothing without a non-empty name and a server. Any HTTP response runs callback, but only a
     * 200 body is parsed. An IOException retries after 3 seconds with countdown one lower while
     * countdown exceeds 1, so countdown 5 allows five attempts, and after the last failure
     * callback does not run.
     */
    private void waitForBoostrapData(Runnable callback, int countdown)
    {
        if (s_bootstrapName == null || s_bootstrapServer == null || s_bootstrapName.isEmpty())
        {
            callback.run();
            return;
        }
        // The random UUID parameter makes each request URL unique, so a cache along the way cannot
        // answer with an old copy.
        String url = "https://"+s_bootstrapServer+"/bootstrap/"+s_bootstrapName+".json?random="+UUID.randomUUID().toString();
        HttpURLConnection urlConnection = null;
        try {
            // Mark the requesting time.
            long requestTime = System.currentTimeMillis();
            URL urlQuery = new URL(url);
            urlConnection = (HttpURLConnection) urlQuery.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            int code = urlConnection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == code){
                // read response
                // Mark the receiving time.
                long responseTime = System.currentTimeMillis();
                InputStream stream = new BufferedInputStream(urlConnection.getInputStream());
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length = 0;
                while ((length = stream.read(buffer)) >= 0) {
                    result.write(buffer,0, length);
                }
                String payload = result.toString();
                // the "ssaci" header carries the server assisted client info
                String ssaciHeader = urlConnection.getHeaderField("ssaci");
                result.close();
                stream.close();
                parseBootstrapData(ssaciHeader, payload, requestTime, responseTime);
            }
            callback.run();
        }
        catch (IOException ignored)
        {
            if (countdown > 1)
            {
                // The retry waits on a main-looper handler, then goes back to the thread pool for
                // the blocking request.
                new Handler(Looper.getMainLooper()).postDelayed(()-> cordova.getThreadPool().submit(()->{
                    waitForBoostrapData(callback, countdown - 1);
                }), 3000);
            }
        }
        finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Answers 1 or 0. getPackageInfo throws for an unknown package, which is caught and logged,
     * leaving 0.
     */
    void isPackageInstalled(JSONArray ja, CallbackContext cb) throws JSONException {
        String package_name = ja.getString(0);
        boolean isInstalled = false;
        try {
            PackageManager pm = this.cordova.getContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo(package_name, 0);
            isInstalled = info != null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        cb.success(isInstalled?1:0);
    }

    /**
     * Decodes a Base64 certificate chain, lets the X.509 factory split it, and answers with each
     * certificate re-encoded as Base64 of its DER bytes. A bad argument or an unparsable chain is
     * logged, and the callback still gets OK with whatever array was built so far.
     */
    private void certParse(JSONArray ja, CallbackContext callbackContext)
    {
        JSONArray ret = new JSONArray();
        try {
            String b64CertChain = ja.getString(0);
            byte[] rawCertChain = Base64.decode(b64CertChain,0);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> certs = certificateFactory.generateCertificates(new ByteArrayInputStream(rawCertChain));
            for (final Certificate cert : certs)
            {
                System.out.println(cert);
                ret.put(Base64.encodeToString(cert.getEncoded(), 0));
            }
        } catch (JSONException |CertificateException ignore) {
            ignore.printStackTrace();
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, ret);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Starts a dedicated HandlerThread whose runnable fires every 60 s. Each run either ends the
     * session after five minutes in the background, or writes now as the session end and, when a
     * day boundary or a 30-minute session in the app's first three days is reached, reports the
     * span and starts the next session at now. With a start of 10:00, a run at 10:30 and a first
     * launch one day earlier, it sends periodic 10:00 to 10:30 and restarts at 10:30.
     */
    private synchronized void startCheckpointTimer(Context context) {
        m_checkpointThread = new HandlerThread("CheckpointTimer");
        m_checkpointThread.start();
        m_checkpointHandler = new Handler(m_checkpointThread.getLooper());
        m_checkpointRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs under the plugin's lock, as do stopCheckpointTimer and startCheckpointTimer,
                // so onResume cannot stop or replace this timer midway. A run that waited while
                // its timer was stopped does nothing.
                synchronized (CordovaAnalytics.this) {
                    if (m_checkpointRunnable != this) return;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                long now = System.currentTimeMillis();

                // If app has been backgrounded long enough, stop checkpointing
                long pauseTime = prefs.getLong(PAUSE_TIME_PREF_KEY, 0);
                // onPause sets pauseTime and onResume resets it to 0, so a nonzero value at least
                // 5 minutes old means the app has stayed in the background that long.
                if (pauseTime > 0 && (now - pauseTime) >= OFFLINE_THRESHOLD_MS) {
                    long startTime = prefs.getLong(SESSION_CACHE_START_PREF_KEY, 0);
                    long endTime = prefs.getLong(SESSION_CACHE_END_PREF_KEY, 0);
                    ReportLastSessionIfPresent(context, startTime, endTime, "background");
                    // The pause time stays, so onResume sees the long absence and starts a new
                    // session and timer.
                    prefs.edit().remove(SESSION_CACHE_START_PREF_KEY)
                                .remove(SESSION_CACHE_END_PREF_KEY).apply();
                    stopCheckpointTimer();
                    return;
                }

                // Write current time as session end (checkpoint)
                prefs.edit().putLong(SESSION_CACHE_END_PREF_KEY, now).apply();

                // Check for session boundary events and reset start time
                long sessionStart = prefs.getLong(SESSION_CACHE_START_PREF_KEY, 0);
                // With no stored start, the timer begins a session at now instead of reporting.
                if (sessionStart == 0) {
                    prefs.edit().putLong(SESSION_CACHE_START_PREF_KEY, now).apply();
                } else if (s_dataStorage != null) {
                    long nowSeconds = now / 1000;
                    Calendar calStart = Calendar.getInstance();
                    calStart.setTimeInMillis(sessionStart);
                    Calendar calNow = Calendar.getInstance();
                    calNow.setTimeInMillis(now);

                    String reportType = null;

                    // Both day of year and year are compared, so 23:59 to 00:00 the next day
                    // counts, including across a new year.
                    boolean crossesDay = calStart.get(Calendar.DAY_OF_YEAR) != calNow.get(Calendar.DAY_OF_YEAR)
                            || calStart.get(Calendar.YEAR) != calNow.get(Calendar.YEAR);

                    if (crossesDay) {
                        reportType = "cross_midnight";
                    } else {
                        // Periodic reports need a known first-launch time. With a first launch two
                        // days old and a 45-minute session the span is reported, while from day
                        // four only midnight crossings report.
                        long firstLaunchTime = prefs.getLong(FIRST_LAUNCH_TIME_PREF_KEY, 0);
                        if (firstLaunchTime > 0
                                && (nowSeconds - firstLaunchTime) < MIN_FIRST_LAUNCH_AGE_SECONDS
                                && (now - sessionStart) >= MIN_SESSION_DURATION_MS) {
                            reportType = "periodic";
                        }
                    }

                    if (reportType != null) {
                        ReportLastSessionIfPresent(context, sessionStart, now, reportType);
                        // End is reset to 0, so if the app is killed before the next checkpoint,
                        // the next launch skips a startup report for a span already sent.
                        prefs.edit()
                                .putLong(SESSION_CACHE_END_PREF_KEY, 0)
                                .putLong(SESSION_CACHE_START_PREF_KEY, now)
                                .apply();
                    }
                }

                // Reschedule
                if (m_checkpointHandler != null) {
                    // The runnable reposts itself to keep the 60 s cadence; after
                    // stopCheckpointTimer the handler is null and nothing is posted.
                    m_checkpointHandler.postDelayed(this, CHECKPOINT_INTERVAL_MS);
                }
                }
            }
        };
        m_checkpointHandler.postDelayed(m_checkpointRunnable, CHECKPOINT_INTERVAL_MS);
    }

    /**
     * Removes pending runs, lets the thread finish messages already due with quitSafely, and nulls
     * all three fields; a run already waiting on the lock then sees a different
     * m_checkpointRunnable and returns. Calling it again with nothing running does nothing.
     */
    private synchronized void stopCheckpointTimer() {
        if (m_checkpointHandler != null && m_checkpointRunnable != null) {
            m_checkpointHandler.removeCallbacks(m_checkpointRunnable);
        }
        if (m_checkpointThread != null) {
            m_checkpointThread.quitSafely();
        }
        m_checkpointHandler = null;
        m_checkpointRunnable = null;
        m_checkpointThread = null;
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                cordova.getActivity().getApplicationContext());
        // Stores the time that the timer and onResume measure the background duration against,
        // then records the day's activity and flushes queued records.
        prefs.edit().putLong(PAUSE_TIME_PREF_KEY, System.currentTimeMillis()).apply();
        if (s_dataStorage != null) {
            RecordActive();
            s_dataStorage.FlushRecordQueue(cordova.getContext());
        }
    }

    /**
     * Time in the background of 5 min or more closes the previous session as "foreground", unless
     * the timer closed it already, and starts a new session and timer. A shorter absence only
     * clears the pause time, and the same session continues.
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if (s_dataStorage != null) {
            RecordActive();
            Context context = cordova.getActivity().getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            long pauseTime = prefs.getLong(PAUSE_TIME_PREF_KEY, 0);
            // A missing pause time counts as zero background time. If the timer already reported
            // the session and removed the keys, the reads below return 0 and
            // ReportLastSessionIfPresent sends nothing.
            long background_duration = pauseTime > 0 ? (System.currentTimeMillis() - pauseTime) : 0;

            if (background_duration >= OFFLINE_THRESHOLD_MS) {
                // Stop the checkpoint timer of the previous session
                stopCheckpointTimer();

                long startTime = prefs.getLong(SESSION_CACHE_START_PREF_KEY, 0);
                long endTime = prefs.getLong(SESSION_CACHE_END_PREF_KEY, 0);
                ReportLastSessionIfPresent(context, startTime, endTime, "foreground");
                prefs.edit()
                        .putLong(SESSION_CACHE_START_PREF_KEY, System.currentTimeMillis())
                        .putLong(SESSION_CACHE_END_PREF_KEY, 0)
                        .putLong(PAUSE_TIME_PREF_KEY, 0)
                        .apply();
                // Start a new checkpoint timer for the new session
                startCheckpointTimer(context);
                return;
            }
            // A short absence keeps the running timer and the session start; only the pause marker
            // is cleared.
            prefs.edit().putLong(PAUSE_TIME_PREF_KEY, 0).apply();
        }
    }

    /**
     * The timer of a destroyed plugin stops, so it writes no more session keys. The next
     * pluginInitialize reports the session and starts a new timer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopCheckpointTimer();
    }

    /**
     * Order matters here: the package name is set before getDeviceInfo because hasPermission uses
     * it, TalkingData starts before its device id and OAID are read, the previous session is read
     * before its keys are cleared, and s_dataStorage.init receives the uuid before WaitForOAID
     * queues any record.
     */
    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        // s_startTime is set once per process, so the 3-second OAID wait and the first-launch time
        // both use the first plugin's start.
        if (0 == s_startTime)
        {
            s_startTime = System.currentTimeMillis();
        }
        Context context = cordova.getActivity().getApplicationContext();

        // initialize the TalkingData SDK
        TalkingDataSDK.startA(cordova.getContext());

        if (s_dataStorage == null) {
            s_dataStorage = new AnalyticsDataStorage();
        }
        this.m_channelName = "";
        this.m_siteName = "";
        this.m_android_package_name = context.getPackageName();
        try {
            //bundle info
            ApplicationInfo pinfo = context.getPackageManager().getApplicationInfo(m_android_package_name , PackageManager.GET_META_DATA);
            Bundle bundle = pinfo.metaData;
            this.m_channelName = bundle.getString("LobbyChannelName", "");
            this.m_siteName = bundle.getString("LobbySiteName", "");
            this.m_contentRealm = bundle.getString("LobbyContentRealm", "");
            s_bootstrapServer = bundle.getString("SD_BOOTSTRAP_SERVER", null);
            s_bootstrapName = ACRAApplication.getBootstrapName();
        } catch (Exception ignored) {

        }
        // Check first launch and set first launch time if needed
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
        // The stored count starts at 0, so the first launch stores 1. firstLaunchTime, in epoch
        // seconds, is also written when it is missing on a later launch.
        m_launchCount = prefs.getInt(LAUNCH_COUNT_PREF_KEY, 0);
        boolean isFirstLaunch = (m_launchCount == 0);
        m_launchCount++;
        prefs.edit().putInt(LAUNCH_COUNT_PREF_KEY, m_launchCount).apply();
        long firstLaunchTime = prefs.getLong(FIRST_LAUNCH_TIME_PREF_KEY, 0);
        if (isFirstLaunch || firstLaunchTime == 0) {
            firstLaunchTime = s_startTime / 1000;
            prefs.edit().putLong(FIRST_LAUNCH_TIME_PREF_KEY, firstLaunchTime).apply();
        }
        m_deviceInfo = getDeviceInfo(this.cordova);
        m_deviceInfo.put("os", "android");
        m_deviceInfo.put("bundleID", m_android_package_name);
        m_deviceInfo.put("launchCount", String.valueOf(m_launchCount));
        m_deviceInfo.put("firstLaunchTime", String.valueOf(firstLaunchTime));
        m_device_uuid = m_deviceInfo.get("uuid");
        checkSignatures();

        // Read previous session data (cached from last session's end)
        long lastSessionStart = prefs.getLong(SESSION_CACHE_START_PREF_KEY, 0);
        long lastSessionEnd   = prefs.getLong(SESSION_CACHE_END_PREF_KEY,   0);
        prefs.edit().remove(SESSION_CACHE_START_PREF_KEY)
                    .remove(SESSION_CACHE_END_PREF_KEY)
                    .remove(PAUSE_TIME_PREF_KEY).apply();

        // Start new session: cache current time as session start
        prefs.edit().putLong(SESSION_CACHE_START_PREF_KEY, System.currentTimeMillis()).apply();

        // The cached bootstrap JSON is available at once, and waitForBoostrapData may replace it
        // later.
        if (m_BootstrapData == null) {
            String bcache = prefs.getString(BOOTSTRAP_DATA_KEY, null);
            if (bcache != null) {
                try {
                    m_BootstrapData = new JSONObject(bcache);
                }catch (JSONException ignored) {
                }
            }
        }
        // Final phase of init
        s_dataStorage.init(this.cordova.getActivity(), m_device_uuid, "", this.m_channelName, this.m_siteName);
        // Stored attribution is merged now, so it is already in m_deviceInfo when DeviceInfo is
        // reported.
        boolean hasAttributionInfo = getStoredTrackingIOAttribInfo(cordova.getContext());

        // Both branches send the same reports in the same order. Without stored attribution they
        // wait for the query, which may in turn wait for notifyTrackingIOInitialized.
        WaitForOAID(()-> {
            if (hasAttributionInfo) {
                ReportDeviceInfo(context, this.m_deviceInfo);
                RecordActive();
                ReportLastSessionIfPresent(context, lastSessionStart, lastSessionEnd, "startup");
                startCheckpointTimer(context);
            } else {
                tryGetTrackingIOAttribution(() -> {
                    ReportDeviceInfo(context, this.m_deviceInfo);
                    RecordActive();
                    ReportLastSessionIfPresent(context, lastSessionStart, lastSessionEnd, "startup");
                    startCheckpointTimer(context);
                });
            }
        });
        // Fetched on the thread pool with up to five attempts and a no-op callback.
        cordova.getThreadPool().submit(()->waitForBoostrapData(()->{}, 5));
    }

    /**
     * Trigger the uninstall package API of the the system.
     * @param ja   Contains any input parameters if needed.
     * @param cb - The callback to interface with the JavaScript.
     */
    private void uninstallPackage(JSONArray ja, CallbackContext cb)
    {
        // Opens the system uninstall screen for this app's own package; ja and cb are not used.
        String pkgName = cordova.getContext().getPackageName();
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + pkgName));
        cordova.getContext().startActivity(intent);
    }

    /**
     * Args are [subAppId]. The id is passed to s_dataStorage before AppStart is queued, and is
     * also saved through PrefsWriter under "AppID".
     */
    private void onSubAppStart(JSONArray ja, CallbackContext cb) throws JSONException {
        String subAppId = ja.getString(0);
        s_dataStorage.setSubAppID(subAppId);
        s_dataStorage.QueueRecord(this.cordova.getActivity().getApplicationContext(), "AppStart");
        PrefsWriter.saveString(this.cordova.getActivity().getApplicationContext(), "AppID", subAppId);
        cb.success();
    }

    /**
     * Args are [{accountId}]. A missing accountId throws JSONException out of execute before
     * anything is stored.
     */
    private void onLogin(JSONArray ja, CallbackContext cb) throws JSONException {
        JSONObject args = ja.getJSONObject(0);
        String account_id = args.getString("accountId");

        s_dataStorage.setAccountID(account_id);
        s_dataStorage.QueueRecord(this.cordova.getActivity().getApplicationContext(), "Logon");

        cb.success();
    }

    /**
     * Args are [name, data object, optional urgency]. Each data value is stored as its string
     * form, and an urgency of 0 or below, or none, uses the queue overload without urgency.
     */
    private void onPublicEvent(JSONArray ja, CallbackContext cb) throws JSONException {
        String eventName = ja.getString(0);
        JSONObject eventData = ja.getJSONObject(1);
        int urgencyLevel = ja.optInt(2, 0);

        Map<String, String> _eventData = new HashMap<String, String>();

        for (
                Iterator<String> it = eventData.keys();
                it.hasNext();
        ) {
            String k = it.next();
            _eventData.put(k, eventData.getString(k));
        }
        if (urgencyLevel > 0)
            s_dataStorage.QueueRecord(this.cordova.getActivity().getApplicationContext(), eventName, _eventData, urgencyLevel);
        else
            s_dataStorage.QueueRecord(this.cordova.getActivity().getApplicationContext(), eventName, _eventData);
        cb.success();
    }

    /**
     * Execute a plugin command.
     * @param action - The name of the function to execute.
     * @param args - The parameters for the command.
     * @param callbackContext - The callback to interface with the JavaScript.
     * @return {boolean} - true for the handled actions, false for "cert", "getInfoEx" and unknown actions.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // getInfo and isPackageInstalled return before RecordActive, so only the other actions,
        // unknown ones included, count toward the daily Active record.
        if (action.equals("getInfo")) {
            this.getInfo(args, callbackContext);
            return true;
        }
        else if (action.equals("isPackageInstalled")) {
            this.isPackageInstalled(args, callbackContext);
            return true;
        }

        this.RecordActive();
        if (action.equals("onSubAppStart"))
        {
            this.onSubAppStart(args, callbackContext);
            return true;
        }
        if (action.equals("onLogin"))
        {
            this.onLogin(args, callbackContext);
            return true;
        }
        if (action.equals("onPublicEvent"))
        {
            this.onPublicEvent(args, callbackContext);
            return true;
        }
        if (action.equals("uninstall"))
        {
            this.uninstallPackage(args, callbackContext);
            return true;
        }
        if (action.equals("cert"))
        {
            this.certParse(args, callbackContext);
        }
        else if(action.equals("getInfoEx")){
            this.getInfoEx(args, callbackContext);
        }

        return false;
    }
}
