// Stand-in for the ToBid mediation SDK's banner listener.
package com.renberix.sdk.banner;

import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.models.AdInfo;

public interface TBVivaBannerListener {
    void onAdAutoRefreshFail(TBVivaError error, String placementId);

    void onAdAutoRefreshed(AdInfo adInfo);

    void onAdClicked(AdInfo adInfo);

    void onAdClosed(AdInfo adInfo);

    void onAdLoadError(TBVivaError error, String placementId);

    void onAdLoadSuccess(String placementId);

    void onAdShown(AdInfo adInfo);
}
