/*
 * Fetches saved game data for a Cordova caller from another installed app, first through that
 * app's content provider and, when the query yields no cursor, through an explicit activity in the
 * same package. getGameData runs on Cordova's thread pool, turns the first cursor row into a JSON
 * object, and passes it with the cursor extras to checkResultAndCallback. The activity path parses
 * the "result" extra and reaches the same check. That check requires the echoed authRequest to
 * equal the token that was sent, and the RSA-decrypted authResponse to name the queried package,
 * before the JSON callback gets either data or an error object.
 */
package lantanix.gamestorage;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDGameStorageConsumer extends CordovaPlugin {
    private final String TAG = "SDGameStorageConsumer";

    /**
     * Selection with three placeholders, filled in this order by the selectionArgs array built in
     * getGameData: auth token, file, user id.
     */
    private final String QUERY_WHERE_PLACE_HOLDER = "auth=? AND file=? AND userid=?";

    /**
     * Negative error codes sent to JavaScript as errCode; they differ from the provider's raw
     * codes, which checkResultAndCallback and onActivityResult translate into these values.
     */
    private final int ERROR_CODE_UNKNOWN = -1;

    private final int ERROR_CODE_START_ACTIVITY_FAILED = -2;

    private final int ERROR_CODE_NO_DATA_RETURNED = -3;

    private final int ERROR_CODE_REQUEST_APP_AUTH_FAILED = -4;

    private final int ERROR_CODE_RESPONSE_APP_AUTH_FAILED = -5;
    private final int ERROR_CODE_DATA_BINDED_TO_OTHER_USERID = -6;


    /**
     * Lists the package of each content provider that answers the intent action
     * "lantanix.sdgamestorage"; a package exposing two matching providers appears twice, and no
     * match gives an empty array.
     */
    public String[] QueryAvailableProviders() {
        Context context = cordova.getContext();
        final PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent("lantanix.sdgamestorage");
        List<ResolveInfo> resolveInfos = pm.queryIntentContentProviders(intent, 0x0);
        Log.d(TAG, String.valueOf(resolveInfos.size()));
        List<String> ret = new ArrayList<String>();
        for (ResolveInfo resolveInfo : resolveInfos) {
            ret.add((resolveInfo.providerInfo.packageName));
        }
        return ret.toArray(new String[0]);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if ("getDataProviders".equals(action)) {
            String[] providers = QueryAvailableProviders();
            callbackContext.success(new JSONArray(providers));
            return true;
        } else if ("getData".equals(action)) {
            String packageName = args.getString(0);
            String file = args.getString(1);
            JSONArray projection = args.getJSONArray(2);
            String userId = args.getString(3);
            List<String> projectionAry = new ArrayList<String>();
            for (int i = 0; i < projection.length(); i++) {
                projectionAry.add(projection.getString(i));
            }
            getGameData(packageName, file, projectionAry.toArray(new String[0]), userId, callbackContext);
            return true;
        }
        return false;
    }

    private void callbackError(CallbackContext cb, int errCode) {
        callbackError(cb, errCode, null);
    }

    /**
     * Sends an error object of the form {"errCode": n, "errMsg": s}, leaving out errMsg when it is
     * null; if building the object fails, the callback is never invoked and only a log line
     * remains.
     */
    private void callbackError(CallbackContext cb, int errCode, String errMsg) {
        JSONObject error = new JSONObject();
        try {
            error.put("errCode", errCode);
            if (errMsg != null) {
                error.put("errMsg", errMsg);
            }
            cb.error(error);
        } catch (JSONException ex) {
            Log.e(TAG, "callback format json object error:" + ex.getMessage());
        }
    }

    /**
     * Final gate for both fetch paths. The bundle must carry an authRequest equal to the token
     * this app sent and an authResponse that verifyAuth accepts. Any failure, including an
     * exception from key parsing or decryption, ends with error -5 and the data is discarded. Only
     * after both checks does a null data object become an error and a non-null one a success.
     */
    private void checkResultAndCallback(CallbackContext cb, Bundle extras, JSONObject data, String authInfo,
            String packageName) {
        if (extras == null) {
            callbackError(cb, ERROR_CODE_RESPONSE_APP_AUTH_FAILED, "no auth info returned");
            return;
        }

        String authReq = extras.getString("authRequest");
        String authResp = extras.getString("authResponse");
        if (authReq == null || !authReq.equals(authInfo)) {
            callbackError(cb, ERROR_CODE_RESPONSE_APP_AUTH_FAILED, "returned request auth data not match");
            return;
        }

        try {
            if (!verifyAuth(authResp, packageName)) {
                callbackError(cb, ERROR_CODE_RESPONSE_APP_AUTH_FAILED, "response auth data not match");
                return;
            }
        } catch (Exception e) {
            callbackError(cb, ERROR_CODE_RESPONSE_APP_AUTH_FAILED, e.getMessage());
            return;
        }

        if (data == null) {
            // map the provider's error code to a plugin error code
            int errCode = extras.getInt("errCode");
            int errNo = ERROR_CODE_UNKNOWN;
            switch (errCode) {
            case Activity.RESULT_FIRST_USER:
                errNo = ERROR_CODE_NO_DATA_RETURNED;
                break;
            case Activity.RESULT_OK:
                errNo = ERROR_CODE_NO_DATA_RETURNED;
                break;
            case Activity.RESULT_CANCELED:
                errNo = ERROR_CODE_START_ACTIVITY_FAILED;
                break;
            case -2:
                errNo = ERROR_CODE_REQUEST_APP_AUTH_FAILED;
                break;
            case -3:
                errNo = ERROR_CODE_DATA_BINDED_TO_OTHER_USERID;
                break;
            }
            callbackError(cb, errNo);
        } else {
            cb.success(data);
        }
    }


    /**
     * Looks up a string resource of the host app by name; an unknown name gives identifier 0, and
     * getText then throws Resources.NotFoundException, which the callers' catch blocks turn into
     * an error callback.
     */
    private CharSequence getResString(String resName) {
        int id = this.cordova.getContext().getResources().getIdentifier(resName, "string",
                this.cordova.getContext().getPackageName());
        return this.cordova.getContext().getResources().getText(id);
    }


    /**
     * Fallback path: starts a fixed activity class inside the target package with the same token,
     * file, projection and user id the provider query used. The reply is handled in an anonymous
     * plugin registered through startActivityForResult with request code RESULT_FIRST_USER.
     */
    private void fetchDataUsingActivity(String packageName, String file, String[] projection, CallbackContext callbackContext,
            String authInfo, String userId) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, "lantanix.gamestorage.SDGameStorageActivator"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("auth", authInfo);
        intent.putExtra("file", file);
        intent.putExtra("projection", projection);
        intent.putExtra("userid", userId);

        cordova.startActivityForResult(new CordovaPlugin() {

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                super.onActivityResult(requestCode, resultCode, intent);
                int error = ERROR_CODE_UNKNOWN;
                // The do/while(false) block lets each failure report once and break, skipping the
                // later steps.
                do {
                    // Success needs result code RESULT_FIRST_USER and a reply intent; a code of 1
                    // with a null intent matches no case below and reports -1, as does an unlisted
                    // code such as 7.
                    if (Activity.RESULT_FIRST_USER != resultCode || intent == null) {
                        // map the activity's result code to a plugin error code
                        switch (resultCode) {
                        case Activity.RESULT_CANCELED:
                            error = ERROR_CODE_START_ACTIVITY_FAILED;
                            break;
                        case Activity.RESULT_OK:
                            error = ERROR_CODE_NO_DATA_RETURNED;
                            break;
                        case -2:
                            error = ERROR_CODE_REQUEST_APP_AUTH_FAILED;
                            break;
                        case -3:
                            error = ERROR_CODE_DATA_BINDED_TO_OTHER_USERID;
                            break;
                        }
                        forwardCallbackError(SDGameStorageConsumer.this, callbackContext, error,
                                "result code:" + resultCode);
                        break;
                    }

                    Bundle extras = intent.getExtras();
                    // All three keys are required here, whereas on the provider path
                    // checkResultAndCallback detects missing auth keys itself.
                    if (extras == null || !extras.containsKey("result") || !extras.containsKey("authRequest")
                            || !extras.containsKey("authResponse")) {
                        forwardCallbackError(SDGameStorageConsumer.this, callbackContext, ERROR_CODE_UNKNOWN,
                                "returned data (from activity) format error");
                        break;
                    }

                    try {
                        String result = extras.getString("result");
                        // A "result" string that is not a JSON object lands in the catch and
                        // reports -1; a valid one goes through the same authentication check as
                        // provider data.
                        JSONObject resultObj = new JSONObject(result);
                        forwardCheckResult(SDGameStorageConsumer.this, callbackContext, extras, resultObj, authInfo,
                                packageName);
                    } catch (JSONException e) {
                        forwardCallbackError(SDGameStorageConsumer.this, callbackContext, ERROR_CODE_UNKNOWN,
                                "cannot decode json data");
                        break;
                    }

                } while (false);
            }
        }, intent, android.app.Activity.RESULT_FIRST_USER);
    }

    public void getGameData(String packageName, String file, String[] projection, String userId, CallbackContext callbackContext) {
        String authority = "content://sdgamestorage." + packageName + "/gamedata";

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    String authInfo = getResString("sd_game_storage_request_auth_data").toString();
                    // only the first row is used
                    String[] selectionArgs = {authInfo, file, userId};
                    Uri baseUri = Uri.parse(authority);
                    Cursor managedCursor = cordova.getContext().getContentResolver().query(baseUri, projection,
                            QUERY_WHERE_PLACE_HOLDER, selectionArgs, null);
                    // A null cursor sends the request down the activity path with the same
                    // arguments.
                    if (managedCursor == null) {
                        fetchDataUsingActivity(packageName, file, projection, callbackContext, authInfo, userId);
                    } else {
                        // Extras are read before close because they carry the auth fields that
                        // checkResultAndCallback verifies.
                        Bundle extras = managedCursor.getExtras();
                        JSONObject ret = null;
                        if (managedCursor.getCount() > 0 && managedCursor.moveToFirst()) {
                            int columnCounter = managedCursor.getColumnCount();
                            ret = new JSONObject();
                            boolean bNonNullColumn = false;
                            for (int i = 0; i < columnCounter; i += 1) {
                                String colName = managedCursor.getColumnName(i);
                                // Null columns are left out of the JSON object; if every column of
                                // the first row is null, the row counts as no data, as does an
                                // empty cursor.
                                if (managedCursor.isNull(i))
                                 {
                                     continue;
                                }
                                bNonNullColumn = true;
                                ret.put(colName, managedCursor.getString(i));
                            }
                            if (!bNonNullColumn)
                            {
                                ret = null;
                            }
                        } else {
                            ret = null;
                        }
                        managedCursor.close();
                        checkResultAndCallback(callbackContext, extras, ret, authInfo, packageName);
                    }
                } catch (Exception e) {
                    callbackError(callbackContext, ERROR_CODE_UNKNOWN, e.getMessage());
                }
            }
        });
    }

    /**
     * Static relays that the anonymous activity-result plugin uses to reach the private methods of
     * the outer instance passed as self.
     */
    static void forwardCallbackError(SDGameStorageConsumer self, CallbackContext cb, int errCode, String errMsg) {
        self.callbackError(cb, errCode, errMsg);
    }

    static void forwardCheckResult(SDGameStorageConsumer self, CallbackContext cb, Bundle extras, JSONObject data,
            String authInfo, String packageName) {
        self.checkResultAndCallback(cb, extras, data, authInfo, packageName);
    }

    /**
     * Decodes the Base64 public key from the string resource sd_game_storage_response_pub_key and
     * decrypts the Base64 authResponse with RSA/ECB/PKCS1Padding. It parses the plaintext as JSON
     * and returns true only when its packageName equals the queried package. A malformed key,
     * ciphertext or JSON throws, and the caller reports that as an auth failure.
     */
    private Boolean verifyAuth(String authResp, String packageName)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException, JSONException {

        byte[] pubKeyBuf = android.util.Base64.decode(getResString("sd_game_storage_response_pub_key").toString(), android.util.Base64.DEFAULT);
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pubKeyBuf);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(pubKeySpec);
        String algo = keyFactory.getAlgorithm();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        byte[] plainBuf = cipher.doFinal(Base64.decode(authResp, Base64.DEFAULT));
        String plainTxt = new String(plainBuf);
        JSONObject authInfo = new JSONObject(plainTxt);
        // A plaintext without packageName throws JSONException instead of returning false.
        String rcvPackageName = authInfo.getString("packageName");
        if (!rcvPackageName.equals(packageName)) {
            return false;
        }

        return true;
    }

    @Override
    protected void pluginInitialize() {
        // Adds no setup beyond the base class.
        super.pluginInitialize();
    }
}
