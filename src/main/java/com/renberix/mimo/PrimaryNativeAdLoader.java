/*
 * Loads feed ads for a placement through MMAdFeed and wraps each one as a MimoNativeAd that the
 * app lays out itself. load starts the request. The feed listener either fills nativeAdList and
 * passes it to the NativeAdLoadListener, or reports the SDK's error. isReady, getNativeAdList and
 * destroy all work on that same list.
 */
package com.renberix.mimo;

import android.content.Context;

import com.egrows.sdk.sdk.logger.SGVivaLog;
import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.base.TBVivaAdapterError;
import com.renberix.sdk.custom.TBVivaCustomNativeAdapter;
import com.renberix.sdk.natives.TBVivaNativeData;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.feedad.MMAdFeed;
import com.xiaomi.ad.mediation.feedad.MMFeedAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Native type 0: loads Mimo feed ads, which the app renders itself, each wrapped as MimoNativeAd.
 */
public class PrimaryNativeAdLoader extends NativeAdLoader {
    private final TBVivaCustomNativeAdapter adapter;
    private final NativeAdLoadListener listener;
    /**
     * Shared by the load callback, isReady, getNativeAdList and destroy; getNativeAdList hands out
     * this list object itself, not a copy.
     */
    private final List<TBVivaNativeData> nativeAdList = new ArrayList<>();

    public PrimaryNativeAdLoader(TBVivaCustomNativeAdapter adapter, NativeAdLoadListener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    public void load(Context context, String placementId, Map<String, Object> extra) {
        SGVivaLog.i(getClass().getSimpleName() + " load:" + placementId);
        MMAdFeed adFeed = new MMAdFeed(context, placementId);
        adFeed.onCreate();
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        // Asks for images of 640 by 320, a 2:1 ratio.
        adConfig.imageWidth = 640;
        adConfig.imageHeight = 320;
        adFeed.load(adConfig, new MMAdFeed.FeedAdListener() {
            @Override
            public void onFeedAdLoaded(List<MMFeedAd> list) {
                SGVivaLog.i(PrimaryNativeAdLoader.this.getClass().getSimpleName() + " onFeedAdLoaded()");
                // A null or empty result is turned into a failure with the adapter load error
                // code, so the listener never receives an empty success list.
                if (list == null || list.isEmpty()) {
                    listener.onNativeAdFailToLoad(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "list is null"));
                    return;
                }
                for (MMFeedAd feedAd : list) {
                    // Each wrapper gets the adapter so the ad's later events can reach it.
                    nativeAdList.add(new MimoNativeAd(feedAd, adapter));
                }
                listener.onNativeAdLoadSuccess(nativeAdList);
            }

            @Override
            public void onFeedAdLoadError(MMAdError error) {
                SGVivaLog.i(PrimaryNativeAdLoader.this.getClass().getSimpleName() + " onFeedAdLoadError:" + error.toString());
                // Both the SDK's own code and its external code are kept in the adapter error.
                listener.onNativeAdFailToLoad(new TBVivaAdapterError(error.errorCode, error.externalErrorCode, error.errorMessage));
            }
        });
    }

    @Override
    public boolean isReady() {
        // Stays true while at least one wrapped ad is held; destroy empties the list and makes it
        // false.
        return !nativeAdList.isEmpty();
    }

    @Override
    public void destroy() {
        for (TBVivaNativeData nativeAd : nativeAdList) {
            // Each ad is destroyed before the list is cleared, so no wrapper is dropped without
            // being released.
            nativeAd.destroy();
        }
        nativeAdList.clear();
    }

    @Override
    public List<TBVivaNativeData> getNativeAdList() {
        return nativeAdList;
    }
}
