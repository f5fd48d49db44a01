// Stand-in for the ToBid mediation SDK's interstitial: loads and shows through the project's
// Mimo interstitial adapter (MiInterstitialAdapter); isReady asks the adapter.
package com.renberix.sdk.interstitial;

import android.app.Activity;

import com.renberix.mimo.MiInterstitialAdapter;

import java.util.HashMap;
import java.util.Map;

public class TBVivaInterstitial {
    private final Activity activity;
    private final TBVivaInterstitialRequest request;
    private final MiInterstitialAdapter adapter = new MiInterstitialAdapter();

    public TBVivaInterstitial(Activity activity, TBVivaInterstitialRequest request) {
        this.activity = activity;
        this.request = request;
        adapter.bindAd(request.placementId, request.userId, null);
    }

    public void setInterstitialAdListener(TBVivaInterstitialListener listener) {
        adapter.bindAd(request.placementId, request.userId, listener);
    }

    public boolean isReady() {
        return adapter.isReady();
    }

    public void loadAd() {
        adapter.loadAd(activity, new HashMap<>(), extra());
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
