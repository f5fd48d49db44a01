/*
 * Registers the network with the host framework. initializeADN starts MiMoNewSdk with the appId
 * from the config map and reports the outcome through callInitSuccess or callInitFail.
 * notifyPrivacyStatusChange forwards the host's personalized-ad switch to the SDK, and the fixed
 * version getters describe the adapter to the host. The two screen helpers convert the display
 * size to density-independent pixels, and the interstitial adapter uses them to size its ad.
 */
package com.renberix.mimo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.egrows.sdk.sdk.logger.SGVivaLog;
import com.renberix.sdk.TBVivaAd;
import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.custom.TBVivaCustomAdapterProxy;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

import java.util.Map;

public class MiAdapterProxy extends TBVivaCustomAdapterProxy {


    /**
     * Divides the pixel height by the display density and adds 0.5 before the int cast, which
     * rounds to the nearest dip. For example, 2340 px at density 3.0 gives 780.5, which truncates
     * to 780, and 1000 px at density 2.625 gives 381.45, which truncates to 381.
     */
    public static int screenHeightAsIntDips(final Context context) {
        return (int) (context.getResources().getDisplayMetrics().heightPixels / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Uses the same rounding as the height helper, applied to the pixel width.
     */
    public static int screenWidthAsIntDips(final Context context) {
        return (int) (context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public int getAdapterSdkVersion() {
        return 39000;
    }

    @Override
    public int baseOnToBidCustomAdapterVersion() {
        return 2;
    }

    @Override
    public String getNetworkSdkVersion() {
        return "2.7.0";
    }

    @Override
    public void initializeADN(Context context, Map<String, Object> configInfo) {
        try {
            // A missing appId yields null, which is passed on to the SDK. A non-String value
            // throws ClassCastException, which the outer catch reports as ERROR_AD_ADAPTER_LOAD.
            String appID = (String) configInfo.get("appId");
            // appKey is filled with the application's visible label. "unknown" remains only if the
            // package lookup, the label lookup or the String cast fails, and that failure is
            // swallowed so init still goes ahead.
            String appKey = "unknown";
            try {
                final PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                appKey = (String) packageManager.getApplicationLabel(applicationInfo);
            } catch (Throwable ignored) {

            }

            SGVivaLog.i(getClass().getSimpleName() + " initializeADN:" + appID);
            // The host learns of success or failure only from the listener callbacks, not from
            // this call returning. Only an exception thrown by this call itself reaches the catch
            // below.
            MiMoNewSdk.init(context, appID, appKey,
                    new MIMOAdSdkConfig.Builder().setDebug(true).build(),
                    new IMediationConfigInitListener() {
                        @Override
                        public void onSuccess() {
                            SGVivaLog.i(getClass().getName() + " mediation config init success");
                            callInitSuccess();

                        }

                        @Override
                        public void onFailed(int errCode) {
                            SGVivaLog.i(getClass().getName() + " mediation config init failed");
                            callInitFail(errCode, "mimo init fail");
                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
            callInitFail(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), e.getMessage());
        }
    }

    @Override
    public void notifyPrivacyStatusChange() {
        try {
            // Reads the host's current personalization setting each time the host signals a
            // privacy change. Errors are only printed and are not reported to the host.
            MiMoNewSdk.setPersonalizedAdEnabled(TBVivaAd.sharedAds().isPersonalizedAdvertisingOn());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
