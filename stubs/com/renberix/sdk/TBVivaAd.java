// Stand-in for the ToBid (TBViva) mediation SDK's entry point: keeps the SDK settings and, on
// start, initialises its one network, Mimo, through the project's MiAdapterProxy. Plain: no
// waterfall, no bidding; every placement is served by the Mimo custom adapters.
package com.renberix.sdk;

import android.content.Context;

import com.renberix.mimo.MiAdapterProxy;
import com.renberix.sdk.base.TBVivaLogUtil;

import java.util.HashMap;
import java.util.Map;

public class TBVivaAd {
    /** Channel id and name of the Mimo network, as the mediation reports them in AdInfo. */
    public static final int MIMO_NETWORK_ID = 26;
    public static final String MIMO_NETWORK_NAME = "mimo";

    private static final TBVivaAd INSTANCE = new TBVivaAd();

    /** Setting: native ad type per placement (0 self-render feed, 1 template); 0 when unset. */
    public final Map<String, Integer> nativeAdTypes = new HashMap<>();

    private boolean debugEnable;
    private boolean personalizedAdvertisingOn = true;
    private final Map<String, String> customMap = new HashMap<>();
    private String wxOpenAppId;
    private String appId;
    private MiAdapterProxy proxy;

    public static TBVivaAd sharedAds() {
        return INSTANCE;
    }

    public boolean isPersonalizedAdvertisingOn() {
        return personalizedAdvertisingOn;
    }

    public void setDebugEnable(boolean debugEnable) {
        this.debugEnable = debugEnable;
    }

    public void initCustomMap(Map<String, String> map) {
        customMap.clear();
        if (map != null)
            customMap.putAll(map);
    }

    public void setWxOpenAppId(String wxOpenAppId) {
        this.wxOpenAppId = wxOpenAppId;
    }

    public void startWithAppId(Context context, String appId) {
        this.appId = appId;
        TBVivaLogUtil.d(TBVivaLogUtil.TAG, "startWithAppId " + appId + " debug=" + debugEnable + " custom=" + customMap);
        proxy = new MiAdapterProxy();
        proxy.notifyPrivacyStatusChange();
        Map<String, Object> configInfo = new HashMap<>();
        configInfo.put("appId", appId);
        proxy.initializeADN(context, configInfo);
    }
}
