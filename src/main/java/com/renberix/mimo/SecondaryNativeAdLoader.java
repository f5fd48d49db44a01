/*
 * Loads template ads for a placement through MMAdTemplate, which the SDK renders into a
 * FrameLayout built for each load call, and wraps each ad as a MiTemplateNativeAd that shares that
 * frame. The view width comes from the caller's extras or the screen. The template listener either
 * fills nativeAdList and reports success, or reports the SDK's error. isReady, getNativeAdList and
 * destroy all work on that one list.
 */
package com.renberix.mimo;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.egrows.sdk.sdk.logger.SGVivaLog;
import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.base.TBVivaAdapterError;
import com.renberix.sdk.custom.TBVivaCustomNativeAdapter;
import com.renberix.sdk.natives.TBVivaNativeData;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Native type 1: loads Mimo template ads, which the SDK draws into a FrameLayout made for the
 * request, each wrapped as MiTemplateNativeAd.
 */
public class SecondaryNativeAdLoader extends NativeAdLoader {
    private final TBVivaCustomNativeAdapter adapter;
    private final NativeAdLoadListener listener;
    /**
     * getNativeAdList returns this list object itself, so callers see later additions and the
     * clear in destroy.
     */
    private final List<TBVivaNativeData> nativeAdList = new ArrayList<>();

    public SecondaryNativeAdLoader(TBVivaCustomNativeAdapter adapter, NativeAdLoadListener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    public void load(Context context, String placementId, Map<String, Object> extra) {
        SGVivaLog.i(getClass().getSimpleName() + " load:" + placementId);
        MMAdTemplate adTemplate = new MMAdTemplate(context, placementId);
        adTemplate.onCreate();
        // The template ad is drawn into this frame, which MiTemplateNativeAd hands out as its
        // express view.
        FrameLayout expressView = new FrameLayout(context);
        // The frame fills its parent's width and wraps its content's height.
        expressView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.imageWidth = 640;
        adConfig.imageHeight = 320;
        // The caller's ad_key_width (dp) when it is above 0, else the screen's width.
        Object width = extra.get("ad_key_width");
        // Extras of {ad_key_width: 300} give a view 300 wide. A missing key, a 0 or negative
        // value, or a value that is not an Integer (a Long or a String, for example) falls back to
        // screenWidthAsIntDips.
        adConfig.viewWidth = width instanceof Integer && (Integer) width > 0 ? (Integer) width : MiAdapterProxy.screenWidthAsIntDips(context);
        // The container is set on the config before load, so the config the SDK receives already
        // names expressView as the place to draw.
        adConfig.setTemplateContainer(expressView);
        adTemplate.load(adConfig, new MMAdTemplate.TemplateAdListener() {
            @Override
            public void onTemplateAdLoaded(List<MMTemplateAd> list) {
                SGVivaLog.i(SecondaryNativeAdLoader.this.getClass().getSimpleName() + " onTemplateAdLoaded()");
                // A null or empty result is reported as a failure with the adapter load error code
                // instead of as an empty success.
                if (list == null || list.isEmpty()) {
                    listener.onNativeAdFailToLoad(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "list is null"));
                    return;
                }
                for (MMTemplateAd templateAd : list) {
                    // Every ad of one load gets the same expressView, so ads from a single load
                    // share one container.
                    nativeAdList.add(new MiTemplateNativeAd(templateAd, expressView, adapter));
                }
                listener.onNativeAdLoadSuccess(nativeAdList);
            }

            @Override
            public void onTemplateAdLoadError(MMAdError error) {
                SGVivaLog.i(SecondaryNativeAdLoader.this.getClass().getSimpleName() + " onTemplateAdLoadError:" + error.toString());
                // The adapter error carries the SDK's error code, its external code and its
                // message.
                listener.onNativeAdFailToLoad(new TBVivaAdapterError(error.errorCode, error.externalErrorCode, error.errorMessage));
            }
        });
    }

    @Override
    public boolean isReady() {
        // True while at least one wrapped ad is held.
        return !nativeAdList.isEmpty();
    }

    @Override
    public void destroy() {
        for (TBVivaNativeData nativeAd : nativeAdList) {
            // Each ad is destroyed before the list is cleared; after this, isReady is false.
            nativeAd.destroy();
        }
        nativeAdList.clear();
    }

    @Override
    public List<TBVivaNativeData> getNativeAdList() {
        return nativeAdList;
    }
}
