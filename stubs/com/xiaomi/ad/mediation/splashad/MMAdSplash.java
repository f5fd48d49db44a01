// Stand-in for the Mimo ad SDK's splash loader: asks the ad service for a splash ad for the
// placement and answers on the main looper with it, an empty list without fill, or an error.
package com.xiaomi.ad.mediation.splashad;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.MimoAdService;

import java.util.ArrayList;
import java.util.List;

public class MMAdSplash {
    private final Context context;
    private final String placementId;

    public MMAdSplash(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, SplashAdLoadListener listener) {
        MimoAdService.Answer answer = MimoAdService.request("splash", placementId);
        MimoAdService.post(() -> {
            if (answer.errorCode != 0) {
                listener.onSplashAdLoadError(new MMAdError(answer.errorCode));
                return;
            }
            List<MMSplashAd> ads = new ArrayList<>();
            if (answer.fill) {
                ads.add(new MMSplashAd(context, config.getSplashContainer()));
            }
            listener.onSplashAdLoaded(ads);
        });
    }

    public interface SplashAdLoadListener {
        void onSplashAdLoaded(List<MMSplashAd> ads);

        void onSplashAdLoadError(MMAdError error);
    }
}
