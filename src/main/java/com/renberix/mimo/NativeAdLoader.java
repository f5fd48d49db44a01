/*
 * Declares the contract for native ad loaders: load starts a request for a placement with extra
 * parameters, isReady reports load state, getNativeAdList returns the loaded ads and destroy
 * releases them, with results reported through NativeAdLoadListener's success or failure method.
 */
package com.renberix.mimo;

import android.content.Context;

import com.renberix.sdk.base.TBVivaAdapterError;
import com.renberix.sdk.natives.TBVivaNativeData;

import java.util.List;
import java.util.Map;

public abstract class NativeAdLoader {

    /**
     * 直接启动加载
     */
    public abstract void load(Context context, String placementId, Map<String, Object> extra);

    /**
     * 广告加载状态
     */
    public abstract boolean isReady();

    public abstract void destroy();

    public abstract List<TBVivaNativeData> getNativeAdList();

    public interface NativeAdLoadListener {
        void onNativeAdLoadSuccess(List<TBVivaNativeData> nativeAds);

        void onNativeAdFailToLoad(TBVivaAdapterError error);
    }
}
