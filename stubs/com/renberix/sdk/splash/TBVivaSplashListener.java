// Stand-in for the ToBid mediation SDK's splash listener.
package com.renberix.sdk.splash;

import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.models.AdInfo;

public interface TBVivaSplashListener {
    void onSplashAdSuccessPresent(AdInfo adInfo);

    void onSplashAdFailToPresent(TBVivaError error, String placementId);

    void onSplashAdClicked(AdInfo adInfo);

    void onSplashClosed(AdInfo adInfo, TBVivaSplashEye splashEye);

    void onSplashAdFailToLoad(TBVivaError error, String placementId);

    void onSplashAdSuccessLoad(String placementId);
}
