/*
 * Loads a Mimo splash ad into the caller's container and shows it through TBViva's splash adapter
 * callbacks. loadAd checks that the context is an Activity and the container is not null,
 * configures MMAdConfig with the activity, container and a timeout of 5000, and starts an
 * asynchronous request. The load listener keeps the first returned ad and sets adLoaded. showAd
 * runs only when isReady holds, forwards show, click, dismiss and error events, and then clears
 * adLoaded so one load backs one show. destroyAd marks the cached ad destroyed and drops both
 * references.
 */
package com.renberix.mimo;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.egrows.sdk.sdk.logger.SGVivaLog;
import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.base.TBVivaAdapterError;
import com.renberix.sdk.custom.TBVivaCustomSplashAdapter;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.splashad.MMAdSplash;
import com.xiaomi.ad.mediation.splashad.MMSplashAd;

import java.util.List;
import java.util.Map;

/**
 * Bridges Mimo splash ads to TBViva. cachedSplashAd is the first ad splashLoader returned.
 */
public class MiSplashAdAdapter extends TBVivaCustomSplashAdapter {
    /**
     * Created anew by each loadAd; isReady requires it and getChannelObject returns it.
     */
    private MMAdSplash splashLoader;
    /**
     * Set only when the load callback gets a non-empty list; cleared by loadAd, every show attempt
     * and destroyAd.
     */
    private boolean adLoaded;
    private MMSplashAd cachedSplashAd;

    @Override
    public void loadAd(Context context, ViewGroup viewGroup, Map<String, Object> serverExtra, Map<String, Object> localExtra) {
        try {
            adLoaded = false;
            // Cleared before the request so that the null check in the load callback can only see
            // an ad from this load.
            cachedSplashAd = null;
            if (context == null) {
                callLoadFail(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "context is null "));
                return;
            }
            if (!(context instanceof Activity)) {
                callLoadFail(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "context is not activity "));
                return;
            }
            // The container is required because setSplashContainer below hands it to the SDK to
            // draw the splash into.
            if (viewGroup == null) {
                callLoadFail(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "activity or viewGroup is null"));
                return;
            }
            String placementId = (String) localExtra.get("placementId");
            SGVivaLog.i(getClass().getSimpleName() + " loadAd:" + placementId);
            splashLoader = new MMAdSplash(context, placementId);
            /**
             * 需要在load之前调用
             */
            splashLoader.onCreate();
            MMAdConfig adConfig = new MMAdConfig();
            adConfig.supportDeeplink = true;//是否支持deeplink
            adConfig.viewWidth = MiAdapterProxy.screenWidthAsIntDips(context);
            adConfig.viewHeight = MiAdapterProxy.screenHeightAsIntDips(context);
            // ********** 开屏广告专用配置项 **************//
            adConfig.splashAdTimeOut = 5000;// 开屏广告超时时间
            adConfig.setSplashActivity((Activity) context);
            adConfig.setSplashContainer(viewGroup);
            //异步请求回调
            splashLoader.load(adConfig, new MMAdSplash.SplashAdLoadListener() {
                @Override
                public void onSplashAdLoaded(List<MMSplashAd> splashAds) {
                    // Only the first ad in the list is kept and any others are ignored; a null or
                    // empty list leaves cachedSplashAd null from the reset, which the next check
                    // turns into a load failure.
                    if (splashAds != null && !splashAds.isEmpty()) {
                        cachedSplashAd = splashAds.get(0);//广告填充回调
                        adLoaded = true;
                    }
                    if (cachedSplashAd == null) {
                        callLoadFail(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "mCachedAd is null"));
                        return;
                    }
                    SGVivaLog.i(MiSplashAdAdapter.this.getClass().getSimpleName() + " onSplashAdLoaded");
                    callLoadSuccess();
                }

                @Override
                public void onSplashAdLoadError(MMAdError error) {
                    SGVivaLog.i(MiSplashAdAdapter.this.getClass().getSimpleName() + " onError: " + error.toString());
                    callLoadFail(new TBVivaAdapterError(error.errorCode, error.externalErrorCode, error.errorMessage));
                }
            });
        } catch (Exception e) {
            callLoadFail(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), e.getMessage()));
        }
    }

    @Override
    public void showAd(Activity activity, ViewGroup viewGroup, Map<String, Object> extra) {
        try {
            // isReady also rejects an ad already marked destroyed, so an ad released by destroyAd
            // cannot be shown again.
            if (isReady()) {
                cachedSplashAd.showAd(new MMSplashAd.SplashAdInteractionListener() {
                    @Override
                    public void onAdDismissed() {
                        SGVivaLog.i(MiSplashAdAdapter.this.getClass().getSimpleName() + " onAdDismissed");
                        callSplashAdClosed();
                    }

                    @Override
                    public void onAdShow() {
                        SGVivaLog.i(MiSplashAdAdapter.this.getClass().getSimpleName() + " onAdShow");
                        callSplashAdShow();
                    }

                    @Override
                    public void onError(MMAdError error) {
                        SGVivaLog.e(MiSplashAdAdapter.this.getClass().getSimpleName() + " onError: " + error.toString());
                        callSplashAdShowError(new TBVivaAdapterError(error.errorCode, error.externalErrorCode, error.errorMessage));
                    }

                    @Override
                    public void onAdClicked() {
                        SGVivaLog.i(MiSplashAdAdapter.this.getClass().getSimpleName() + " onAdClicked");
                        callSplashAdClick();
                    }

                });
            } else {
                callSplashAdShowError(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "mAdSplash is null"));
            }
            // Cleared after every attempt, so a second showAd without a new load fails even though
            // cachedSplashAd is still held.
            adLoaded = false;
        } catch (Exception e) {
            callSplashAdShowError(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), e.getMessage()));
        }
    }

    @Override
    public boolean isReady() {
        // All four conditions must hold; for example, after one show adLoaded is false and this
        // returns false even though the ad is neither null nor destroyed.
        return adLoaded && splashLoader != null && cachedSplashAd != null && !cachedSplashAd.isDestroyed();
    }

    @Override
    public void destroyAd() {
        if (splashLoader != null) {
            // The loader is only dropped here; no release method is called on it.
            splashLoader = null;
            adLoaded = false;
        }
        if (cachedSplashAd != null) {
            // Marking the object destroyed means any other holder of the same MMSplashAd sees
            // isDestroyed true and fails isReady.
            cachedSplashAd.setDestroyed(true);
            cachedSplashAd = null;
        }
    }

    @Override
    public Object getChannelObject() {
        // Returns the loader, not the cached ad, so callers get null after destroyAd.
        return splashLoader;
    }
}
