/*
 * Bridges the host native-ad framework to one of two NativeAdLoader implementations, chosen by
 * getNativeAdType. The adapter implements NativeAdLoader.NativeAdLoadListener and passes itself to
 * the loader's constructor. Its onNativeAdLoadSuccess and onNativeAdFailToLoad methods forward
 * results to the host. isReady, getNativeAdDataList and destroyAd delegate to the loader created
 * by the most recent load with type 0 or 1.
 */
package com.renberix.mimo;

import android.content.Context;

import com.egrows.sdk.sdk.logger.SGVivaLog;
import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.base.TBVivaAdapterError;
import com.renberix.sdk.custom.TBVivaCustomNativeAdapter;
import com.renberix.sdk.natives.TBVivaNativeData;

import java.util.List;
import java.util.Map;

public class MiNativeAdAdapter extends TBVivaCustomNativeAdapter implements NativeAdLoader.NativeAdLoadListener {

    /**
     * Replaced on each load with type 0 or 1, and null until the first such load.
     */
    private NativeAdLoader nativeAdLoader;

    @Override
    public void loadAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra) {
        try {
            String placementId = (String) localExtra.get("placementId");
            int nativeAdType = getNativeAdType();
            SGVivaLog.i(getClass().getSimpleName() + " loadAd:" + placementId + ":" + nativeAdType);
            // native ad type 0 and 1 use different loaders; any other type is unsupported
            if (nativeAdType == 0) {
                nativeAdLoader = new PrimaryNativeAdLoader(this, this);
            } else if (nativeAdType == 1) {
                nativeAdLoader = new SecondaryNativeAdLoader(this, this);
            } else {
                // An unsupported type returns before any load call, so a loader from an earlier
                // load stays in place and still answers isReady.
                callLoadFail(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "not support nativeAdType"));
                return;
            }
            // serverExtra goes straight to the loader; localExtra is used here only for
            // placementId.
            nativeAdLoader.load(context, placementId, serverExtra);
        } catch (Throwable e) {
            SGVivaLog.e("mimo load ", e);
            callLoadFail(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), e.getMessage()));
        }
    }

    @Override
    public boolean isReady() {
        // Any throwable from the loader is swallowed, and the adapter reports not ready.
        try {
            if (nativeAdLoader != null) {
                return nativeAdLoader.isReady();
            }
        } catch (Throwable ignored) {

        }
        return false;
    }

    @Override
    public void destroyAd() {
        if (nativeAdLoader != null) {
            nativeAdLoader.destroy();
        }
    }

    @Override
    public void onNativeAdLoadSuccess(List<TBVivaNativeData> nativeArrayList) {
        // Logs the list's size and passes the same list to the host unchanged.
        SGVivaLog.i(getClass().getSimpleName() + " onNativeAdLoadSuccess:" + nativeArrayList.size());
        callLoadSuccess(nativeArrayList);
    }

    @Override
    public void onNativeAdFailToLoad(TBVivaAdapterError adError) {
        SGVivaLog.i(getClass().getSimpleName() + " onNativeAdFailToLoad:" + adError.toString());
        callLoadFail(adError);
    }

    @Override
    public List<TBVivaNativeData> getNativeAdDataList() {
        if (nativeAdLoader != null) {
            return nativeAdLoader.getNativeAdList();
        }
        // Returns null when no loader exists, that is, before any load with type 0 or 1.
        return null;
    }
}
