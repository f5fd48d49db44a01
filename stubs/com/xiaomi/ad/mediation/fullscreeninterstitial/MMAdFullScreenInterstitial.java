// Stand-in for the Mimo ad SDK's full-screen interstitial loader: asks the ad service for an
// interstitial for the placement and answers on the main looper with it, null without fill, or an
// error.
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.MimoAdService;

public class MMAdFullScreenInterstitial {
    private final String placementId;

    public MMAdFullScreenInterstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, FullScreenInterstitialAdListener listener) {
        MimoAdService.Answer answer = MimoAdService.request("interstitial", placementId);
        MimoAdService.post(() -> {
            if (answer.errorCode != 0) {
                listener.onFullScreenInterstitialAdLoadError(new MMAdError(answer.errorCode));
            } else {
                listener.onFullScreenInterstitialAdLoaded(answer.fill ? new MMFullScreenInterstitialAd() : null);
            }
        });
    }

    public interface FullScreenInterstitialAdListener {
        void onFullScreenInterstitialAdLoadError(MMAdError error);

        void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd ad);
    }
}
