// Stand-in for the Mimo ad SDK's entry point: init answers on the main looper, success with an app
// id and failure without one; it keeps the personalised-ads switch.
package com.xiaomi.ad.mediation.mimonew;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.ad.mediation.internal.MimoAdService;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;

public class MiMoNewSdk {
    /** The code init fails with when no app id is given. */
    public static final int ERROR_NO_APP_ID = -2;

    private static boolean personalizedAdEnabled = true;

    public static void init(Context context, String appId, String appKey, MIMOAdSdkConfig config, IMediationConfigInitListener listener) {
        if (config != null && config.debug) {
            Log.d(MimoAdService.TAG, "init " + appId + " " + appKey);
        }
        MimoAdService.post(() -> {
            if (TextUtils.isEmpty(appId)) {
                listener.onFailed(ERROR_NO_APP_ID);
            } else {
                listener.onSuccess();
            }
        });
    }

    public static void setPersonalizedAdEnabled(boolean enabled) {
        personalizedAdEnabled = enabled;
    }

    public static boolean isPersonalizedAdEnabled() {
        return personalizedAdEnabled;
    }
}
