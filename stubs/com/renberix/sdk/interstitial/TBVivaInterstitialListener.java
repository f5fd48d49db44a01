// Stand-in for the ToBid mediation SDK's interstitial listener.
package com.renberix.sdk.interstitial;

import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.models.AdInfo;

public interface TBVivaInterstitialListener {
    void onInterstitialAdClicked(AdInfo adInfo);

    void onInterstitialAdClosed(AdInfo adInfo);

    void onInterstitialAdLoadError(TBVivaError error, String placementId);

    void onInterstitialAdLoadSuccess(String placementId);

    void onInterstitialAdPlayEnd(AdInfo adInfo);

    void onInterstitialAdPlayError(TBVivaError error, String placementId);

    void onInterstitialAdPlayStart(AdInfo adInfo);
}
