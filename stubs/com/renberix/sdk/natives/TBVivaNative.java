// Stand-in for the ToBid mediation SDK's native ad loader: hands the request to the project's
// Mimo native adapter (MiNativeAdAdapter) and gives out the ads it loaded.
package com.renberix.sdk.natives;

import android.content.Context;

import com.renberix.mimo.MiNativeAdAdapter;
import com.renberix.sdk.TBVivaError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TBVivaNative {
    private final Context context;
    private final TBVivaNativeRequest request;
    private final MiNativeAdAdapter adapter = new MiNativeAdAdapter();

    public TBVivaNative(Context context, TBVivaNativeRequest request) {
        this.context = context;
        this.request = request;
    }

    public void loadAd(NativeAdLoadListener listener) {
        adapter.bindAd(request.placementId, listener);
        Map<String, Object> extra = new HashMap<>();
        if (request.localExtra != null)
            extra.putAll(request.localExtra);
        extra.put("placementId", request.placementId);
        extra.put("adCount", request.adCount);
        adapter.loadAd(context, extra, extra);
    }

    public List<TBVivaNativeData> getNativeADDataList() {
        return adapter.getNativeAdDataList();
    }

    public interface NativeAdLoadListener {
        void onError(TBVivaError error, String placementId);

        void onFeedAdLoad(String placementId);
    }
}
