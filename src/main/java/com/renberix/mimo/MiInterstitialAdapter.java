/*
 * Adapts the network's full-screen interstitial to the host interstitial framework. loadAd checks
 * for an Activity, builds an MMAdConfig sized to the screen in dips, and requests an ad; the load
 * callback stores the ad and raises adLoaded. showAd attaches an interaction listener that maps
 * SDK events to the host's video callbacks, shows the ad, and then clears adLoaded, so each loaded
 * ad supports a single show. isReady needs both the flag and the stored ad, and destroyAd releases
 * the ad and resets both.
 */
package com.renberix.mimo;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.egrows.sdk.sdk.logger.SGVivaLog;
import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.base.TBVivaAdapterError;
import com.renberix.sdk.custom.TBVivaCustomInterstitialAdapter;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;

import java.util.HashMap;
import java.util.Map;

public class MiInterstitialAdapter extends TBVivaCustomInterstitialAdapter {


    /**
     * Holds the most recently loaded ad. It survives a show and is released only by the next
     * successful load or by destroyAd.
     */
    private MMFullScreenInterstitialAd interstitialAd;
    /**
     * Set true by a successful load callback. It is cleared by loadAd, by destroyAd, and by any
     * showAd call that does not throw before its end.
     */
    private boolean adLoaded = false;

    @Override
    public void loadAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra) {
        try {
            // Cleared first so isReady is false during a reload. interstitialAd keeps the previous
            // ad until a new one arrives, which releases it.
            adLoaded = false;
            // A null or non-Activity context fails the load at once. adLoaded has already been
            // cleared, so the previous ad can no longer be shown.
            if (context == null) {
                callLoadFail(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(),
                        "context is null "));

            } else {
                if (!(context instanceof Activity)) {
                    callLoadFail(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(),
                            "context is not activity "));
                } else {

                    String placementId = (String) localExtra.get("placementId");
                    SGVivaLog.i(getClass().getSimpleName() + " loadAd:" + placementId);
                    // A new loader is created for every load and is not kept in a field; only the
                    // ad it delivers is stored.
                    MMAdFullScreenInterstitial fullScreenInterstitialAd = new MMAdFullScreenInterstitial(context, placementId);
                    fullScreenInterstitialAd.onCreate();
                    MMAdConfig adConfig = new MMAdConfig();

                    adConfig.supportDeeplink = true;
                    // Both image and view sizes use the full screen in dips from MiAdapterProxy.
                    // For example, a 1080 by 2340 px screen at density 3.0 gives a width of 360
                    // and a height of 780.
                    adConfig.imageHeight = MiAdapterProxy.screenHeightAsIntDips(context);
                    adConfig.imageWidth = MiAdapterProxy.screenWidthAsIntDips(context);
                    adConfig.viewWidth = MiAdapterProxy.screenWidthAsIntDips(context);
                    adConfig.viewHeight = MiAdapterProxy.screenHeightAsIntDips(context);
                    // userId is set only when the host supplies a non-empty value; otherwise the
                    // config keeps its default.
                    if (!TextUtils.isEmpty(getUserId())) {
                        adConfig.userId = getUserId();
                    }
                    adConfig.setInsertActivity((Activity) context);
                    fullScreenInterstitialAd.load(adConfig, new MMAdFullScreenInterstitial.FullScreenInterstitialAdListener() {
                        @Override
                        public void onFullScreenInterstitialAdLoadError(MMAdError error) {
                            SGVivaLog.i(MiInterstitialAdapter.this.getClass().getSimpleName() + " onFullScreenInterstitialAdLoadError:" + error.toString());
                            // A failure leaves adLoaded false and any older interstitialAd
                            // untouched, so isReady stays false.
                            callLoadFail(new TBVivaAdapterError(error.errorCode, error.externalErrorCode, error.errorMessage));
                        }

                        @Override
                        public void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd ad) {
                            SGVivaLog.i(MiInterstitialAdapter.this.getClass().getSimpleName() + " onFullScreenInterstitialAdLoaded()");
                            if (ad != null) {
                                // The flag and the ad are set before callLoadSuccess, so isReady
                                // is already true when the framework reacts. A previous ad is
                                // released before it is replaced.
                                adLoaded = true;
                                if (interstitialAd != null) {
                                    interstitialAd.onDestroy();
                                }
                                interstitialAd = ad;
                                callLoadSuccess();
                            } else {
                                // A null ad is reported through an MMAdError built from the fixed
                                // code -100, whose code and message are passed to the host.
                                MMAdError error = new MMAdError(-100);
                                callLoadFail(new TBVivaAdapterError(error.errorCode, error.errorMessage));
                            }

                        }
                    });
                }
            }
        } catch (Throwable e) {
            // Catches exceptions such as a null localExtra or a non-String placementId. adLoaded
            // stays false, because it was cleared first.
            callLoadFail(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "catch mimo loadAd error " + e.getMessage()));
        }
    }

    @Override
    public void showAd(final Activity activity, HashMap<String, String> extraPrams, Map<String, Object> occasionPrams) {
        try {
            // Both conditions are required. After a show, adLoaded is false while interstitialAd
            // is still set, so a second show without a new load goes to the error branch.
            if (interstitialAd != null && adLoaded) {
                // The listener is attached before showAd so that events raised while showing reach
                // the host. Render failures are reported to the host as play errors.
                interstitialAd.setInteractionListener(new MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener() {
                    @Override
                    public void onAdRenderFail(MMFullScreenInterstitialAd mmAd, int code, String errorMessage) {
                        SGVivaLog.i(MiInterstitialAdapter.this.getClass().getSimpleName() + " onAdError:" + code + ":" + errorMessage);
                        callVideoAdPlayError(new TBVivaAdapterError(code, errorMessage));
                    }

                    @Override
                    public void onAdShown(MMFullScreenInterstitialAd mmAd) {
                        SGVivaLog.i(MiInterstitialAdapter.this.getClass().getSimpleName() + " onAdShown()");
                        callVideoAdShow();
                    }

                    @Override
                    public void onAdVideoSkipped(MMFullScreenInterstitialAd mmAd) {
                        SGVivaLog.i(MiInterstitialAdapter.this.getClass().getSimpleName() + " onAdVideoSkipped()");
                        callVideoAdSkipped();
                    }

                    @Override
                    public void onAdVideoComplete(MMFullScreenInterstitialAd mmAd) {
                        SGVivaLog.i(MiInterstitialAdapter.this.getClass().getSimpleName() + " onAdVideoComplete()");
                        callVideoAdPlayComplete();
                    }

                    @Override
                    public void onAdClicked(MMFullScreenInterstitialAd mmAd) {
                        SGVivaLog.i(MiInterstitialAdapter.this.getClass().getSimpleName() + " onAdClicked()");
                        callVideoAdClick();

                    }

                    @Override
                    public void onAdClosed(MMFullScreenInterstitialAd mmAd) {
                        SGVivaLog.i(MiInterstitialAdapter.this.getClass().getSimpleName() + " onAdClosed()");
                        callVideoAdClosed();

                    }
                });
                interstitialAd.showAd(activity);
            } else {
                callVideoAdPlayError(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "成功加载广告后再进行广告展示!"));
            }
            // Runs after both branches, so a shown ad and a rejected show both leave isReady
            // false. If setInteractionListener or showAd throws, this line is skipped and the flag
            // keeps its value.
            adLoaded = false;


        } catch (Throwable e) {
            // Exceptions thrown while showing are reported as play errors, not load errors.
            callVideoAdPlayError(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "catch mimo presentVideoAd error " + e.getMessage()));
        }


    }

    @Override
    public void destroyAd() {
        // Releases the held ad through onDestroy and clears both fields. When no ad is held,
        // adLoaded is left as it is.
        if (interstitialAd != null) {
            interstitialAd.onDestroy();
            interstitialAd = null;
            adLoaded = false;
        }
    }

    @Override
    public Object getChannelObject() {
        // Returns the stored ad even after it has been shown, until a new load replaces it or
        // destroyAd clears it.
        return interstitialAd;
    }

    @Override
    public boolean isReady() {
        return adLoaded && interstitialAd != null;
    }
}
