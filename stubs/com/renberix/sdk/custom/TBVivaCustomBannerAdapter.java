// Stand-in for the ToBid mediation SDK's base of a custom banner adapter: turns the adapter's
// call… results into TBVivaBannerListener calls for the placement it serves.
package com.renberix.sdk.custom;

import android.content.Context;
import android.view.View;

import com.renberix.sdk.TBVivaAd;
import com.renberix.sdk.banner.TBVivaBannerListener;
import com.renberix.sdk.base.TBVivaAdapterError;
import com.renberix.sdk.models.AdInfo;

import java.util.Map;

public abstract class TBVivaCustomBannerAdapter {
    private String tbPlacementId;
    private TBVivaBannerListener tbListener;

    /** Called by TBVivaBannerView: the placement served and where its events go. */
    public void bindAd(String placementId, TBVivaBannerListener listener) {
        tbPlacementId = placementId;
        tbListener = listener;
    }

    public abstract void loadAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra);

    public abstract View getBannerView();

    public abstract void destroyAd();

    public abstract Object getChannelObject();

    public abstract boolean isReady();

    private AdInfo adInfo() {
        return new AdInfo(tbPlacementId, TBVivaAd.MIMO_NETWORK_ID, TBVivaAd.MIMO_NETWORK_NAME, tbPlacementId);
    }

    protected void callLoadSuccess() {
        if (tbListener != null) tbListener.onAdLoadSuccess(tbPlacementId);
    }

    protected void callLoadFail(TBVivaAdapterError error) {
        if (tbListener != null) tbListener.onAdLoadError(error.toError(), tbPlacementId);
    }

    protected void callBannerAdShow() {
        if (tbListener != null) tbListener.onAdShown(adInfo());
    }

    protected void callBannerAdShowError(TBVivaAdapterError error) {
        // A banner that fails to render has no ad to show: reported as a failed load.
        if (tbListener != null) tbListener.onAdLoadError(error.toError(), tbPlacementId);
    }

    protected void callBannerAdClick() {
        if (tbListener != null) tbListener.onAdClicked(adInfo());
    }

    protected void callBannerAdClosed() {
        if (tbListener != null) tbListener.onAdClosed(adInfo());
    }
}
