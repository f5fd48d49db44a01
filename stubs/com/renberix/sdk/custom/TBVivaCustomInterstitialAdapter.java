// Stand-in for the ToBid mediation SDK's base of a custom interstitial adapter: turns the
// adapter's call… results into TBVivaInterstitialListener calls for the placement it serves.
package com.renberix.sdk.custom;

import android.app.Activity;
import android.content.Context;

import com.renberix.sdk.TBVivaAd;
import com.renberix.sdk.base.TBVivaAdapterError;
import com.renberix.sdk.interstitial.TBVivaInterstitialListener;
import com.renberix.sdk.models.AdInfo;

import java.util.HashMap;
import java.util.Map;

public abstract class TBVivaCustomInterstitialAdapter {
    private String tbPlacementId;
    private String tbUserId;
    private TBVivaInterstitialListener tbListener;

    /** Called by TBVivaInterstitial: the placement served and where its events go. */
    public void bindAd(String placementId, String userId, TBVivaInterstitialListener listener) {
        tbPlacementId = placementId;
        tbUserId = userId;
        tbListener = listener;
    }

    public abstract void loadAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra);

    public abstract void showAd(Activity activity, HashMap<String, String> options, Map<String, Object> extra);

    public abstract boolean isReady();

    public abstract void destroyAd();

    public abstract Object getChannelObject();

    protected String getUserId() {
        return tbUserId;
    }

    private AdInfo adInfo() {
        return new AdInfo(tbPlacementId, TBVivaAd.MIMO_NETWORK_ID, TBVivaAd.MIMO_NETWORK_NAME, tbPlacementId);
    }

    protected void callLoadSuccess() {
        if (tbListener != null) tbListener.onInterstitialAdLoadSuccess(tbPlacementId);
    }

    protected void callLoadFail(TBVivaAdapterError error) {
        if (tbListener != null) tbListener.onInterstitialAdLoadError(error.toError(), tbPlacementId);
    }

    protected void callVideoAdShow() {
        if (tbListener != null) tbListener.onInterstitialAdPlayStart(adInfo());
    }

    protected void callVideoAdPlayError(TBVivaAdapterError error) {
        if (tbListener != null) tbListener.onInterstitialAdPlayError(error.toError(), tbPlacementId);
    }

    protected void callVideoAdPlayComplete() {
        if (tbListener != null) tbListener.onInterstitialAdPlayEnd(adInfo());
    }

    protected void callVideoAdSkipped() {
    }

    protected void callVideoAdClosed() {
        if (tbListener != null) tbListener.onInterstitialAdClosed(adInfo());
    }

    protected void callVideoAdClick() {
        if (tbListener != null) tbListener.onInterstitialAdClicked(adInfo());
    }
}
