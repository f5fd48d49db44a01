/*
 * Cordova plugin answering three JavaScript actions: read combined state, write storage, and fetch
 * a URL over HTTP. Session values live in an in-memory map created in pluginInitialize, while
 * local values persist in a private SharedPreferences file; both are read and written with the
 * same key-with-null-means-delete convention. Reading state merges the two stores with the static
 * started-plugin name into one JSON reply. HTTP fetches run on Cordova's thread pool and answer
 * the callback with either the body text or a numeric status.
 */
package cordova.plugins.ads;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiPluginCoordinator extends CordovaPlugin {
    /**
     * SharedPreferences file name used by both the read and write paths for localStorage.
     */
    private static final String SHAREDPREF_NANE = "multi_ads_plugin_persistent_state";
    /**
     * Static, so it is shared by every instance in the process; the first caller of
     * trySetCurrentStartedPluginName claims it.
     */
    private static String sCurrentStartedPluginName = null;
    /**
     * Session values kept only in memory for this instance; null until pluginInitialize runs.
     */
    private Map<String, String> mSessionValues;

    /**
     * Runs synchronously on the caller's thread; fetchHttpFile calls it from a pool thread.
     */
    static void fetchFile(CallbackContext callbackContext, String urlStr, JSONObject opts) {
        doFetchHttpFile(callbackContext, urlStr, opts);
    }

    /**
     * Answers success with the UTF-8 body or error with an int code; 504 stays as the code when
     * the connection fails before any status is read.
     */
    private static void doFetchHttpFile(CallbackContext callbackContext, String urlStr, JSONObject opts) {
        String resultString = null;
        int errorCode = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) (new URL(urlStr)).openConnection();
            if (opts != null) {
                // Method defaults to GET when opts has no "method" key.
                urlConnection.setRequestMethod(opts.optString("method", "GET"));
                JSONObject jsHeaders = opts.optJSONObject("headers");
                if (jsHeaders != null) {
                    Iterator<String> headerKeys = jsHeaders.keys();
                    while (headerKeys.hasNext()) {
                        String nextKey = headerKeys.next();
                        // A header whose value getString rejects is skipped while the remaining
                        // headers are still set.
                        try {
                            urlConnection.setRequestProperty(nextKey, jsHeaders.getString(nextKey));
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }

            // Status is read before the body so errorCode holds the real status if reading the
            // body fails; for example a 404 makes getInputStream throw, so the callback gets
            // error(404).
            errorCode = urlConnection.getResponseCode();
            try (InputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Copies 1024-byte chunks until read returns -1 at end of stream.
                for (int length; (length = in.read(buffer)) != -1; ) {
                    result.write(buffer, 0, length);
                }
                resultString = result.toString(StandardCharsets.UTF_8.name());
            }
        } catch (IOException e) {
            e.getMessage();
        } finally {
            // Disconnect runs in finally so the connection is released on both success and
            // IOException.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        // A null body only occurs when an IOException was thrown, which is the sole way to reach
        // the error branch.
        if (resultString != null) {
            callbackContext.success(resultString);
        } else {
            callbackContext.error(errorCode);
        }
    }

    /**
     * Expects the URL at index 0 and an optional options object at index 1; a missing URL throws
     * JSONException out of execute.
     */
    private void fetchHttpFile(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        final String urlStr = args.getString(0);
        final JSONObject opts = args.optJSONObject(1);

        // The network call leaves the calling thread and the callback is answered later from the
        // pool thread.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                fetchFile(callbackContext, urlStr, opts);
            }
        });
    }

    /**
     * Claims the slot only if empty, then reports whether the caller owns it: first "a" gives
     * true, then "b" gives false, and "a" again gives true.
     */
    static boolean trySetCurrentStartedPluginName(String newPluginName) {
        if (sCurrentStartedPluginName == null) {
            sCurrentStartedPluginName = newPluginName;
        }
        return newPluginName.equals(sCurrentStartedPluginName);
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if ("getCurrentMultiPluginState".equals(action)) {
            return getCurrentMultiPluginState(callbackContext);
        } else if ("setCurrentMultiPluginStorage".equals(action)) {
            return setCurrentMultiPluginStorage(args, callbackContext);
        } else if ("httpFetch".equals(action)) {
            fetchHttpFile(args, callbackContext);
            return true;
        }

        return false;
    }

    /**
     * Replies with {localStorage: {...}, sessionStorage: {..., RunningPluginName}} and always
     * succeeds.
     */
    boolean getCurrentMultiPluginState(CallbackContext callbackContext) {
        SharedPreferences persistentState = cordova.getContext().getSharedPreferences(SHAREDPREF_NANE, Context.MODE_PRIVATE);

        JSONObject jsSessionStorage = new JSONObject(mSessionValues);
        JSONObject jsLocalStorage = new JSONObject(persistentState.getAll());

        JSONObject res = new JSONObject();
        try {
            // The name is added to the JSON copy only, not to mSessionValues; org.json drops a key
            // put with null, so it is absent when no plugin has started.
            jsSessionStorage.put("RunningPluginName", sCurrentStartedPluginName);
            res.put("localStorage", jsLocalStorage);
            res.put("sessionStorage", jsSessionStorage);
        } catch (JSONException e) {
        }

        callbackContext.success(res);
        return true;
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // Both storage actions dereference this map, so they depend on initialization having run
        // first.
        mSessionValues = new HashMap<>();
    }

    /**
     * Reads an object at index 0 with optional sessionStorage and localStorage maps; for example
     * {"sessionStorage":{"a":"1","b":null}} stores a as "1", removes b, and leaves other keys
     * untouched.
     */
    boolean setCurrentMultiPluginStorage(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        JSONObject jsData = args.getJSONObject(0);
        if (jsData.has("sessionStorage")) {
            JSONObject jsSessionStorage = jsData.getJSONObject("sessionStorage");
            Iterator<String> itKeys = jsSessionStorage.keys();
            while (itKeys.hasNext()) {
                String key = itKeys.next();
                if (jsSessionStorage.isNull(key)) {
                    mSessionValues.remove(key);
                } else {
                    String value = jsSessionStorage.getString(key);
                    mSessionValues.put(key, value);
                }
            }
        }

        if (jsData.has("localStorage")) {
            JSONObject jsLocalStorage = jsData.getJSONObject("localStorage");
            SharedPreferences persistentState = cordova.getContext()
                    .getSharedPreferences(SHAREDPREF_NANE, Context.MODE_PRIVATE);
            SharedPreferences.Editor persistentStateEditor = persistentState.edit();
            Iterator<String> itKeys = jsLocalStorage.keys();
            while (itKeys.hasNext()) {
                String key = itKeys.next();
                if (jsLocalStorage.isNull(key)) {
                    persistentStateEditor.remove(key);
                } else {
                    String value = jsLocalStorage.getString(key);
                    persistentStateEditor.putString(key, value);
                }
            }
            // All puts and removes in this batch are applied together, written to disk
            // asynchronously.
            persistentStateEditor.apply();
        }
        // Always true; malformed input leaves by a JSONException thrown out of execute instead.
        return true;
    }
}
