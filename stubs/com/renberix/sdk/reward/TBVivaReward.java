// Stand-in for the ToBid mediation SDK's rewarded video: loads and shows through the project's
// Mimo reward adapter (MiRewardAdAdapter); isReady asks the adapter. Like the SDK, it tells the
// adapter of every activity's create and destroy, so the adapter can see its ad activity end.
package com.renberix.sdk.reward;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.renberix.mimo.MiRewardAdAdapter;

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
        adapter.bindAd(request.placementId, request.userId, listener);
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
