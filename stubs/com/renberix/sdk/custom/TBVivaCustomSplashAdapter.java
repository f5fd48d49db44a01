// Stand-in for the ToBid mediation SDK's base of a custom splash adapter: turns the adapter's
// call… results into TBVivaSplashListener calls for the placement it serves.
package com.renberix.sdk.custom;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.renberix.sdk.TBVivaAd;
import com.renberix.sdk.base.TBVivaAdapterError;
import com.renberix.sdk.models.AdInfo;
import com.renberix.sdk.splash.TBVivaSplashListener;

import java.util.Map;

public abstract class TBVivaCustomSplashAdapter {
    private String tbPlacementId;
    private TBVivaSplashListener tbListener;

    /** Called by TBVivaSplash: the placement served and where its events go. */
    public void bindAd(String placementId, TBVivaSplashListener listener) {
        tbPlacementId = placementId;
        tbListener = listener;
    }

    public abstract void loadAd(Context context, ViewGroup container, Map<String, Object> serverExtra, Map<String, Object> localExtra);

    public abstract void showAd(Activity activity, ViewGroup container, Map<String, Object> extra);

    public abstract boolean isReady();

    public abstract void destroyAd();

    public abstract Object getChannelObject();

    private AdInfo adInfo() {
        return new AdInfo(tbPlacementId, TBVivaAd.MIMO_NETWORK_ID, TBVivaAd.MIMO_NETWORK_NAME, tbPlacementId);
    }

    protected void callLoadSuccess() {
        if (tbListener != null) tbListener.onSplashAdSuccessLoad(tbPlacementId);
    }

    protected void callLoadFail(TBVivaAdapterError error) {
        if (tbListener != null) tbListener.onSplashAdFailToLoad(error.toError(), tbPlacementId);
    }

    protected void callSplashAdShow() {
        if (tbListener != null) tbListener.onSplashAdSuccessPresent(adInfo());
    }

    protected void callSplashAdShowError(TBVivaAdapterError error) {
        if (tbListener != null) tbListener.onSplashAdFailToPresent(error.toError(), tbPlacementId);
    }

    protected void callSplashAdClick() {
        if (tbListener != null) tbListener.onSplashAdClicked(adInfo());
    }

    protected void callSplashAdClosed() {
        if (tbListener != null) tbListener.onSplashClosed(adInfo(), null);
    }
}
