// Stand-in for the ToBid mediation SDK's base of a custom rewarded-video adapter: turns the
// adapter's call… results into TBVivaRewardListener calls for the placement it serves.
package com.renberix.sdk.custom;

import android.app.Activity;
import android.content.Context;

import com.renberix.sdk.TBVivaAd;
import com.renberix.sdk.base.TBVivaAdapterError;
import com.renberix.sdk.models.AdInfo;
import com.renberix.sdk.reward.TBVivaRewardInfo;
import com.renberix.sdk.reward.TBVivaRewardListener;

import java.util.HashMap;
import java.util.Map;

public abstract class TBVivaCustomRewardAdapter {
    private String tbPlacementId;
    private String tbUserId;
    private TBVivaRewardListener tbListener;
    private boolean tbShowing;

    /** Called by TBVivaReward: the placement served and where its events go. */
    public void bindAd(String placementId, String userId, TBVivaRewardListener listener) {
        tbPlacementId = placementId;
        tbUserId = userId;
        tbListener = listener;
    }

    public abstract void loadAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra);

    public abstract void showAd(Activity activity, HashMap<String, String> options, Map<String, Object> extra);

    public abstract void onCreate(Activity activity);

    public abstract void onDestroy(Activity activity);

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
        if (tbListener != null) tbListener.onVideoAdLoadSuccess(tbPlacementId);
    }

    protected void callLoadFail(TBVivaAdapterError error) {
        if (tbListener != null) tbListener.onVideoAdLoadError(error.toError(), tbPlacementId);
    }

    protected void callVideoAdShow() {
        tbShowing = true;
        if (tbListener != null) tbListener.onVideoAdPlayStart(adInfo());
    }

    protected void callVideoAdPlayError(TBVivaAdapterError error) {
        if (tbListener != null) tbListener.onVideoAdPlayError(error.toError(), tbPlacementId);
    }

    protected void callVideoAdPlayComplete() {
        if (tbListener != null) tbListener.onVideoAdPlayEnd(adInfo());
    }

    protected void callVideoAdSkipped() {
    }

    protected void callVideoAdReward(boolean rewarded) {
        if (tbListener != null) tbListener.onVideoRewarded(adInfo(), new TBVivaRewardInfo(rewarded));
    }

    protected void callVideoAdClosed() {
        // The close of one show is reported once, though the adapter may report it twice
        // (the ad's close and its activity's end).
        if (!tbShowing) return;
        tbShowing = false;
        if (tbListener != null) tbListener.onVideoAdClosed(adInfo());
    }

    protected void callVideoAdClick() {
        if (tbListener != null) tbListener.onVideoAdClicked(adInfo());
    }
}
