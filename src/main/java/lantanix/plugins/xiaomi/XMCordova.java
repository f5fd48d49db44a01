/*
 * Bridges Cordova JavaScript calls to the MiCommplatform game SDK for login, payment and exit.
 * execute routes each action name to a handler. Login results and errors are not returned on the
 * call's own callback; they are pushed as named events through the listener registered by
 * setEventListener, while purchase and exit answer their own callback. pluginInitialize reads the
 * game app id from manifest meta-data into a static field used by login events and purchases, and
 * hooks the back key to the SDK exit flow.
 */
package lantanix.plugins.xiaomi;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.activity.OnBackPressedCallback;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XMCordova extends CordovaPlugin {

	private static final String TAG = "XMCordova";
	private static final String SDK_NAME = "xiaomi";
	/**
	 * Static, so all plugin instances share it; it stays null when the package lookup in
	 * pluginInitialize fails.
	 */
	private static String mMiAppID;
	public static boolean miSplashEnd;
	private static boolean sInitSucceeded = true;

	private CallbackContext m_eventCallbackContext = null;

	private void Login(JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if (!sInitSucceeded) {
			// When sInitSucceeded is false the call fails at once with -401, and an onError event
			// follows one second later.
			callbackContext.error(-401);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					raiseJSError(-401, "login failed:sdk not yet initialized, wait for 1 second");
				}
			}, 1000);
			return;
		}
		// The optional first argument can carry userAgreementAccepted; only true forwards consent
		// to the SDK before login.
		JSONObject jsonObject = args.optJSONObject(0);
		if (jsonObject != null) {
			boolean agreed = jsonObject.optBoolean("userAgreementAccepted", false);
			if (agreed) {
				MiCommplatform.getInstance().onUserAgreed(this.cordova.getActivity());
			}
		}

		MiCommplatform.getInstance().miLogin(this.cordova.getActivity(), new OnLoginProcessListener() {
			@Override
			public void finishLoginProcess(int errcode, MiAccountInfo miAccountInfo) {
				// Code -12 and any other nonzero code both become onError with -401 and differ
				// only in message; 0 emits onLogin with sdkName, session, uid and appid.
				switch (errcode) {
					case -12:
						raiseJSError(-401, "MI_XIAOMI_PAYMENT_ERROR_CANCEL");
						break;
					case 0:
						String uid = miAccountInfo.getUid();
						String sessionId = miAccountInfo.getSessionId();
						Map<String, String> data = new HashMap<>(4);
						data.put("sdkName", SDK_NAME);
						data.put("session", sessionId);
						data.put("uid", uid);
						data.put("appid", getMiAppID());
						raiseJSEvent("onLogin", data);
						break;

					default:
						raiseJSError(-401, "MI_ERROR_LOGIN");
				}

			}
		});
	}

	private void exit(JSONArray args, final CallbackContext callbackContext) throws JSONException {
		MiCommplatform.getInstance().miAppExit(this.cordova.getActivity(), new OnExitListner() {
			@Override
			public void onExit(int code) {
				// Code 10001 finishes the activity on the UI thread; any other code reports
				// success, except when the call came from the back key with a null callback.
				if (10001 == code) {
					XMCordova.this.cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							XMCordova.this.cordova.getActivity().finish();
						}
					});
				} else {
					if (callbackContext != null) {
						callbackContext.success();
					}
				}
			}
		});
	}

	private void init(JSONArray args, CallbackContext callbackContext) throws JSONException {
		callbackContext.success();
	}

	private void raiseJSError(int errCode, String errMessage) {
		Map<String, String> params = new HashMap<>(2);
		params.put("errCode", Integer.toString(errCode));
		params.put("errMessage", errMessage);
		raiseJSEvent("onError", params);
	}

	private void raiseJSEvent(String event, Map<String, String> params) {
		// With no listener registered, the event is dropped.
		if (m_eventCallbackContext == null) {
			return;
		}
		// Events go out as a multipart result, e.g. raiseJSError(-401, "MI_ERROR_LOGIN") yields
		// the parts onError and {errCode: "-401", errMessage: "MI_ERROR_LOGIN"}.
		PluginResult result = new PluginResult(PluginResult.Status.OK, event);
		ArrayList<PluginResult> parts = new ArrayList<>(2);
		parts.add(result);
		if (params != null) {
			parts.add(new PluginResult(PluginResult.Status.OK, new JSONObject(params)));
		}
		result = new PluginResult(PluginResult.Status.OK, parts);
		result.setKeepCallback(true);
		m_eventCallbackContext.sendPluginResult(result);
	}

	private void completeTransaction(JSONArray args, CallbackContext callbackContext) throws JSONException {

	}

	private void purchase(JSONArray args, final CallbackContext callbackContext) throws JSONException {
		final String cpOrderId;
		Object param = args.get(0);
		MiBuyInfo miBuyInfo = new MiBuyInfo();

		if (param instanceof JSONObject) {
			JSONObject json = (JSONObject) param;
			// cpOrderId is required; a missing key throws JSONException out of execute.
			cpOrderId = json.getString("cpOrderId");

			if (json.has("cpUserInfo"))
				miBuyInfo.setCpUserInfo(json.getString("cpUserInfo"));
			// productCode takes precedence over amount, with count defaulting to 1; with neither
			// key, no product or amount is set.
			if (json.has("productCode")) {
				miBuyInfo.setProductCode(json.getString("productCode"));
				miBuyInfo.setCount(json.optInt("count", 1));
			} else if (json.has("amount"))
				miBuyInfo.setAmount(json.getInt("amount"));
		} else {
			// array form: index 1 is the order id, index 2 the amount
			JSONArray arg = args.getJSONArray(0);
			// Element 0 is read but its value is not used; the price at index 2 must parse as an
			// integer.
			arg.getString(0);
			cpOrderId = arg.getString(1);
			String price = arg.getString(2);
			miBuyInfo.setCpUserInfo(mMiAppID);
			miBuyInfo.setAmount(Integer.parseInt(price));
		}

		miBuyInfo.setCpOrderId(cpOrderId);
		MiCommplatform.getInstance().miUniPay(this.cordova.getActivity(), miBuyInfo,
				errorCode -> {
					// -18004 replies with a multipart error of -210 and a fixed message; any other
					// nonzero code replies with -220 followed by the SDK code.
					if (errorCode == -18004) {// "取消支付"
						if (callbackContext != null) {
							ArrayList<PluginResult> l = new ArrayList<>(2);
							l.add(new PluginResult(PluginResult.Status.ERROR, -210));
							l.add(new PluginResult(PluginResult.Status.ERROR, "支付取消"));
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, l));
						}
					} else if (errorCode == 0) {// 支付成功
						callbackContext.success("ok");
					} else {// 支付失败errorCode
						if (callbackContext != null) {
							ArrayList<PluginResult> l = new ArrayList<>(2);
							l.add(new PluginResult(PluginResult.Status.ERROR, -220));
							l.add(new PluginResult(PluginResult.Status.ERROR, errorCode));
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, l));
						}
					}
				});
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("setEventListener")) {
			// This callback is never answered here, so it stays open for raiseJSEvent.
			m_eventCallbackContext = callbackContext;
			return true;
		}
		if (action.equals("setRoleData")) {
			// setRoleData is accepted without any reply.
			return true;
		}
		if (action.equals("exit")) {
			exit(args, callbackContext);
			return true;
		}
		if (action.equals("login")) {
			Login(args, callbackContext);
			return true;
		}
		if (action.equals("purchase")) {
			purchase(args, callbackContext);
			return true;
		}
		if (action.equals("init")) {
			init(args, callbackContext);
			return true;
		}
		if (action.equals("completeTransaction")) {
			completeTransaction(args, callbackContext);
			return true;
		}
		// Unknown actions return false, which Cordova reports as an invalid action.
		return false;
	}

	@Override
	public void onReset() {
		super.onReset();
		// Clearing the listener on reset stops events from reaching a callback from a page that
		// has been reloaded.
		if (m_eventCallbackContext != null) {
			m_eventCallbackContext = null;
		}
	}


	@Override
	protected void pluginInitialize() {
		PackageManager packageManager = cordova.getContext().getPackageManager();
		PackageInfo applicationInfo;
		try {
			applicationInfo = packageManager.getPackageInfo(cordova.getContext().getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		String gameAppId = applicationInfo.applicationInfo.metaData.getString("miGameAppId");
		// The first three characters of the meta-data value are dropped before it is stored.
		mMiAppID = gameAppId.substring(3);
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The back callback is registered on the UI thread with the activity as lifecycle
				// owner, and each back press starts the SDK exit flow with no JavaScript callback.
				XMCordova.this.cordova.getActivity().getOnBackPressedDispatcher().addCallback(XMCordova.this.cordova.getActivity(), new OnBackPressedCallback(true) {
					@Override
					public void handleOnBackPressed() {
						try {
							exit(null, null);
						} catch (JSONException ignored) {
						}
					}
				});
			}
		});


	}

	static String getMiAppID() {
		return mMiAppID;
	}
}
