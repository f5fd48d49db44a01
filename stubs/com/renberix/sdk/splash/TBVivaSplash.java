// Stand-in for the ToBid mediation SDK's splash: loads through the project's Mimo splash
// adapter (MiSplashAdAdapter) into the given container and shows it as soon as it has loaded.
package com.renberix.sdk.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.renberix.mimo.MiSplashAdAdapter;
import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.models.AdInfo;

import java.util.HashMap;
import java.util.Map;

public class TBVivaSplash {
    private final Activity activity;
    private final TBVivaSplashRequest request;
    private final MiSplashAdAdapter adapter = new MiSplashAdAdapter();
    private ViewGroup container;

    public TBVivaSplash(Activity activity, TBVivaSplashRequest request, TBVivaSplashListener listener) {
        this.activity = activity;
        this.request = request;
        adapter.bindAd(request.placementId, new TBVivaSplashListener() {
            @Override
            public void onSplashAdSuccessPresent(AdInfo adInfo) {
                listener.onSplashAdSuccessPresent(adInfo);
            }

            @Override
            public void onSplashAdFailToPresent(TBVivaError error, String placementId) {
                listener.onSplashAdFailToPresent(error, placementId);
            }

            @Override
            public void onSplashAdClicked(AdInfo adInfo) {
                listener.onSplashAdClicked(adInfo);
            }

            @Override
            public void onSplashClosed(AdInfo adInfo, TBVivaSplashEye splashEye) {
                listener.onSplashClosed(adInfo, splashEye);
            }

            @Override
            public void onSplashAdFailToLoad(TBVivaError error, String placementId) {
                listener.onSplashAdFailToLoad(error, placementId);
            }

            @Override
            public void onSplashAdSuccessLoad(String placementId) {
                listener.onSplashAdSuccessLoad(placementId);
                adapter.showAd(TBVivaSplash.this.activity, container, extra());
            }
        });
    }

    public void loadAdAndShow(ViewGroup container) {
        this.container = container;
        adapter.loadAd(activity, container, new HashMap<>(), extra());
    }

    public void destroy() {
        adapter.destroyAd();
    }

    private Map<String, Object> extra() {
        Map<String, Object> extra = new HashMap<>();
        if (request.options != null)
            extra.putAll(request.options);
        extra.put("placementId", request.placementId);
        return extra;
    }
}
