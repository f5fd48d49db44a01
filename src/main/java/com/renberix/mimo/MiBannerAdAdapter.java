/*
 * Loads and serves a banner from the network's SDK for the host banner framework. loadAd checks
 * that the context is an Activity, parses the requested size, creates a fresh MMAdBanner loader
 * and FrameLayout container, and requests an ad. The loader callback stores the first returned
 * MMBannerAd and reports success or failure. getBannerView then shows that ad into the container
 * and forwards show, render-failure, click and dismiss events. isReady and getChannelObject both
 * reflect whether an ad is held, and destroyAd releases it.
 */
package com.renberix.mimo;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.egrows.sdk.sdk.logger.SGVivaLog;
import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.base.TBVivaAdapterError;
import com.renberix.sdk.base.TBVivaBidUtil;
import com.renberix.sdk.custom.TBVivaCustomBannerAdapter;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner;
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd;

import java.util.List;
import java.util.Map;

public class MiBannerAdAdapter extends TBVivaCustomBannerAdapter {

    /**
     * Holds the ad delivered by the last successful load; whether it is non-null is exactly what
     * isReady reports.
     */
    private MMBannerAd bannerAd;
    private MMAdBanner bannerLoader;
    /**
     * Passed to the SDK in the load config and returned by getBannerView. A new container replaces
     * it on every load that passes the size check, so a view obtained earlier is not the one the
     * next ad renders into.
     */
    private ViewGroup bannerContainer;


    @Override
    public void loadAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra) {
        if (context == null) {
            callLoadFail(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "context is null"));
            return;
        }
        // The config needs an Activity for setBannerActivity, so a plain Context is rejected
        // before any field is touched.
        if (!(context instanceof Activity)) {
            callLoadFail(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "context is not activity "));
            return;
        }
        try {
            int width = 0;
            int height = 0;
            // adSize is given as "<width>x<height>"
            try {
                // "320x50" gives location 3, width 320 and height 50. A null adSize, or one
                // without "x" (indexOf returns -1 and substring(0, -1) throws), is only printed
                // here. The sizes then stay 0, and the load fails below.
                String adSize = (String) localExtra.get("adSize");
                int location = adSize.indexOf("x");
                width = TBVivaBidUtil.parseInt(adSize.substring(0, location));
                height = TBVivaBidUtil.parseInt(adSize.substring(location + 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            String placementId = (String) localExtra.get("placementId");
            SGVivaLog.i(getClass().getSimpleName() + " loadAd:" + placementId + ":" + width + ":" + height);
            // Both dimensions must be positive. Zero or negative results take the else branch and
            // fail the load without creating a loader or container.
            if (width > 0 && height > 0) {
                // Destroying and dropping the previous ad makes isReady false until this load
                // delivers a new one.
                if (bannerAd != null) {
                    bannerAd.destroy();
                }
                bannerAd = null;
                bannerLoader = new MMAdBanner(context, placementId);
                bannerLoader.onCreate();

                bannerContainer = new FrameLayout(context);
                bannerContainer.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // imageWidth and imageHeight are fixed at 640 by 320, while the view size comes
                // from the parsed adSize.
                MMAdConfig adConfig = new MMAdConfig();
                adConfig.supportDeeplink = true;
                adConfig.imageWidth = 640;
                adConfig.imageHeight = 320;
                adConfig.viewWidth = width;
                adConfig.viewHeight = height;
                adConfig.setBannerContainer(bannerContainer);
                adConfig.setBannerActivity((Activity) context);
                bannerLoader.load(adConfig, new MMAdBanner.BannerAdListener() {
                    @Override
                    public void onBannerAdLoadError(MMAdError error) {
                        SGVivaLog.i(MiBannerAdAdapter.this.getClass().getSimpleName() + " onBannerAdLoadError:" + error.toString());
                        // The network's error code, external code and message are passed to the
                        // host unchanged.
                        callLoadFail(new TBVivaAdapterError(error.errorCode, error.externalErrorCode, error.errorMessage));
                    }

                    @Override
                    public void onBannerAdLoaded(List<MMBannerAd> list) {
                        SGVivaLog.i(MiBannerAdAdapter.this.getClass().getSimpleName() + " onBannerAdLoaded()");
                        // Only the first ad in the list is kept; a null or empty list counts as a
                        // load failure.
                        if (list != null && list.size() > 0) {
                            bannerAd = list.get(0);
                            callLoadSuccess();
                        } else {
                            callLoadFail(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "list is null"));
                        }
                    }

                });

            } else {
                callLoadFail(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "loadAd with  adSize is error"));
            }


        } catch (Throwable e) {
            // Any other throwable in the flow becomes a load failure carrying its message.
            // Examples are a null localExtra, a non-String placementId or an SDK exception.
            callLoadFail(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), e.getMessage()));
        }
    }

    @Override
    public View getBannerView() {
        // show is called, and a new listener registered, on every getBannerView call while an ad
        // is held. Without an ad nothing is shown, and the method returns the container from the
        // last accepted load, or null before any such load.
        if (bannerAd != null) {
            bannerAd.show(new MMBannerAd.AdBannerActionListener() {
                @Override
                public void onAdShow() {
                    SGVivaLog.i(MiBannerAdAdapter.this.getClass().getSimpleName() + " onAdShow()");
                    callBannerAdShow();
                }

                @Override
                public void onAdRenderFail(int code, String errorMessage) {
                    SGVivaLog.i(MiBannerAdAdapter.this.getClass().getSimpleName() + " onAdRenderFail()");
                    callBannerAdShowError(new TBVivaAdapterError(code, errorMessage));
                }

                @Override
                public void onAdClicked() {
                    SGVivaLog.i(MiBannerAdAdapter.this.getClass().getSimpleName() + " onAdClicked()");
                    callBannerAdClick();
                }

                @Override
                public void onAdDismissed() {
                    SGVivaLog.i(MiBannerAdAdapter.this.getClass().getSimpleName() + " onAdDismissed()");
                    callBannerAdClosed();
                }

            });

        }
        return bannerContainer;
    }


    @Override
    public void destroyAd() {
        // Only the ad is destroyed; the container is left as it is. Both references are cleared,
        // so isReady turns false.
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        if (bannerLoader != null) {
            bannerLoader = null;
        }
    }

    @Override
    public Object getChannelObject() {
        // Exposes the raw MMBannerAd, or null when none is loaded.
        return bannerAd;
    }

    @Override
    public boolean isReady() {
        return bannerAd != null;
    }


}
