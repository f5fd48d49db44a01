// Stand-in for the ToBid mediation SDK's base of a custom native adapter: tells TBVivaNative's
// listener how a load went and gives the ads their AdInfo. The native type (0 self-render feed, 1 template) comes from TBVivaAd's setting for the placement, 0 by default.
package com.renberix.sdk.custom;

import android.content.Context;

import com.renberix.sdk.TBVivaAd;
import com.renberix.sdk.base.TBVivaAdapterError;
import com.renberix.sdk.base.TBVivaLogUtil;
import com.renberix.sdk.models.AdInfo;
import com.renberix.sdk.natives.TBVivaNative;
import com.renberix.sdk.natives.TBVivaNativeData;

import java.util.List;
import java.util.Map;

public abstract class TBVivaCustomNativeAdapter {
    private String tbPlacementId;
    private TBVivaNative.NativeAdLoadListener tbListener;

    /** Called by TBVivaNative: the placement served and where its load result goes. */
    public void bindAd(String placementId, TBVivaNative.NativeAdLoadListener listener) {
        tbPlacementId = placementId;
        tbListener = listener;
    }

    public abstract void loadAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra);

    public abstract boolean isReady();

    public abstract void destroyAd();

    public abstract List<TBVivaNativeData> getNativeAdDataList();

    public Object getChannelObject() {
        return null;
    }

    protected int getNativeAdType() {
        Integer type = TBVivaAd.sharedAds().nativeAdTypes.get(tbPlacementId);
        return type == null ? 0 : type;
    }

    protected void callLoadSuccess(List<TBVivaNativeData> list) {
        if (tbListener != null) tbListener.onFeedAdLoad(tbPlacementId);
    }

    protected void callLoadFail(TBVivaAdapterError error) {
        if (tbListener != null) tbListener.onError(error.toError(), tbPlacementId);
    }

    public AdInfo getAdInFo(TBVivaNativeData data) {
        return new AdInfo(tbPlacementId, getChannelId(), TBVivaAd.MIMO_NETWORK_NAME, tbPlacementId);
    }

    public void callNativeAdShow(TBVivaNativeData data) {
        TBVivaLogUtil.d(TBVivaLogUtil.TAG, "native ad shown: " + tbPlacementId);
    }

    public void callNativeAdClick(TBVivaNativeData data) {
        TBVivaLogUtil.d(TBVivaLogUtil.TAG, "native ad clicked: " + tbPlacementId);
    }

    public void callNativeAdShowError(TBVivaNativeData data, TBVivaAdapterError error) {
        TBVivaLogUtil.e(TBVivaLogUtil.TAG, "native ad show error: " + tbPlacementId + " " + error);
    }

    public int getChannelId() {
        return TBVivaAd.MIMO_NETWORK_ID;
    }
}
