// Stand-in for the ToBid mediation SDK's rewarded video: loads and shows through the project's
// Mimo reward adapter (MiRewardAdAdapter); isReady asks the adapter. Like the SDK, it loads the
// placement's next ad once one is closed or fails to play, and tells the adapter of every
// activity's create and destroy, so the adapter can see its ad activity end.
package com.renberix.sdk.reward;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.renberix.mimo.MiRewardAdAdapter;
import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.models.AdInfo;

import java.util.HashMap;
import java.util.Map;

public class TBVivaReward {
    private final Activity activity;
    private final TBVivaRewardRequest request;
    private final MiRewardAdAdapter adapter = new MiRewardAdAdapter();

    public TBVivaReward(Activity activity, TBVivaRewardRequest request) {
        this.activity = activity;
        this.request = request;
        adapter.bindAd(request.placementId, request.userId, null);
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                adapter.onCreate(a);
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                adapter.onDestroy(a);
            }
        });
    }

    public void setRewardedAdListener(TBVivaRewardListener listener) {
        adapter.bindAd(request.placementId, request.userId, new TBVivaRewardListener() {
            @Override
            public void onVideoAdClicked(AdInfo adInfo) {
                listener.onVideoAdClicked(adInfo);
            }

            @Override
            public void onVideoAdClosed(AdInfo adInfo) {
                // Like the SDK, the next ad of the placement is loaded as soon as one is closed.
                loadAd();
                listener.onVideoAdClosed(adInfo);
            }

            @Override
            public void onVideoAdLoadError(TBVivaError error, String placementId) {
                listener.onVideoAdLoadError(error, placementId);
            }

            @Override
            public void onVideoAdLoadSuccess(String placementId) {
                listener.onVideoAdLoadSuccess(placementId);
            }

            @Override
            public void onVideoAdPlayEnd(AdInfo adInfo) {
                listener.onVideoAdPlayEnd(adInfo);
            }

            @Override
            public void onVideoAdPlayError(TBVivaError error, String placementId) {
                loadAd();
                listener.onVideoAdPlayError(error, placementId);
            }

            @Override
            public void onVideoAdPlayStart(AdInfo adInfo) {
                listener.onVideoAdPlayStart(adInfo);
            }

            @Override
            public void onVideoRewarded(AdInfo adInfo, TBVivaRewardInfo rewardInfo) {
                listener.onVideoRewarded(adInfo, rewardInfo);
            }
        });
    }

    public void loadAd() {
        adapter.loadAd(activity, new HashMap<>(), extra());
    }

    public boolean isReady() {
        return adapter.isReady();
    }

    public void show(Activity activity, HashMap<String, String> options) {
        adapter.showAd(activity, options == null ? new HashMap<>() : options, extra());
    }

    private Map<String, Object> extra() {
        Map<String, Object> extra = new HashMap<>();
        if (request.options != null)
            extra.putAll(request.options);
        extra.put("placementId", request.placementId);
        return extra;
    }
}
