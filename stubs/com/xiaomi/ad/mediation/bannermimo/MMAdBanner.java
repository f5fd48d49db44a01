// Stand-in for the Mimo ad SDK's banner loader: asks the ad service for a banner for the placement
// and answers on the main looper with it (rendered later into the config's container), an empty
// list without fill, or an error.
package com.xiaomi.ad.mediation.bannermimo;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.MimoAdService;

import java.util.ArrayList;
import java.util.List;

public class MMAdBanner {
    private final Context context;
    private final String placementId;

    public MMAdBanner(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, BannerAdListener listener) {
        MimoAdService.Answer answer = MimoAdService.request("banner", placementId);
        MimoAdService.post(() -> {
            if (answer.errorCode != 0) {
                listener.onBannerAdLoadError(new MMAdError(answer.errorCode));
                return;
            }
            List<MMBannerAd> ads = new ArrayList<>();
            if (answer.fill) {
                ads.add(new MMBannerAd(context, config.getBannerContainer(), config.viewWidth, config.viewHeight));
            }
            listener.onBannerAdLoaded(ads);
        });
    }

    public interface BannerAdListener {
        void onBannerAdLoadError(MMAdError error);

        void onBannerAdLoaded(List<MMBannerAd> list);
    }
}
