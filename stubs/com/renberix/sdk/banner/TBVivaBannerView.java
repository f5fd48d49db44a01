// Stand-in for the ToBid mediation SDK's banner view: loads through the project's Mimo banner
// adapter (MiBannerAdAdapter), asking for ad_key_width x ad_key_height as adSize "<w>x<h>", and
// holds the adapter's banner, centred, once loaded. With auto animation it fades in and out.
package com.renberix.sdk.banner;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renberix.mimo.MiBannerAdAdapter;
import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.models.AdInfo;

import java.util.HashMap;
import java.util.Map;

public class TBVivaBannerView extends FrameLayout {
    private final Activity activity;
    private final MiBannerAdAdapter adapter = new MiBannerAdAdapter();
    private TBVivaBannerListener adListener;

    public TBVivaBannerView(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setAdListener(TBVivaBannerListener listener) {
        adListener = listener;
    }

    public void setAutoAnimation(boolean autoAnimation) {
        setLayoutTransition(autoAnimation ? new LayoutTransition() : null);
    }

    public void loadAd(TBVivaBannerRequest request) {
        adapter.bindAd(request.placementId, new TBVivaBannerListener() {
            @Override
            public void onAdAutoRefreshFail(TBVivaError error, String placementId) {
                if (adListener != null) adListener.onAdAutoRefreshFail(error, placementId);
            }

            @Override
            public void onAdAutoRefreshed(AdInfo adInfo) {
                if (adListener != null) adListener.onAdAutoRefreshed(adInfo);
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {
                if (adListener != null) adListener.onAdClicked(adInfo);
            }

            @Override
            public void onAdClosed(AdInfo adInfo) {
                removeAllViews();
                if (adListener != null) adListener.onAdClosed(adInfo);
            }

            @Override
            public void onAdLoadError(TBVivaError error, String placementId) {
                if (adListener != null) adListener.onAdLoadError(error, placementId);
            }

            @Override
            public void onAdLoadSuccess(String placementId) {
                // The banner is taken in first, so it is in place when the app hears of the load.
                removeAllViews();
                View banner = adapter.getBannerView();
                if (banner != null) {
                    if (banner.getParent() != null)
                        ((ViewGroup) banner.getParent()).removeView(banner);
                    addView(banner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
                }
                if (adListener != null) adListener.onAdLoadSuccess(placementId);
            }

            @Override
            public void onAdShown(AdInfo adInfo) {
                if (adListener != null) adListener.onAdShown(adInfo);
            }
        });
        Map<String, Object> localExtra = new HashMap<>();
        if (request.localExtra != null)
            localExtra.putAll(request.localExtra);
        localExtra.put("placementId", request.placementId);
        localExtra.put("adSize", localExtra.get("ad_key_width") + "x" + localExtra.get("ad_key_height"));
        adapter.loadAd(activity, new HashMap<>(), localExtra);
    }

    public void destroy() {
        adapter.destroyAd();
        removeAllViews();
    }
}
