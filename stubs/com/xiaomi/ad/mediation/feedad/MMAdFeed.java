// Stand-in for the Mimo ad SDK's feed (self-rendered native) ad loader: asks the ad service for a
// feed ad for the placement and answers on the main looper with it, an empty list without fill, or
// an error.
package com.xiaomi.ad.mediation.feedad;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.MimoAdService;

import java.util.ArrayList;
import java.util.List;

public class MMAdFeed {
    private final String placementId;

    public MMAdFeed(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, FeedAdListener listener) {
        MimoAdService.Answer answer = MimoAdService.request("feed", placementId);
        MimoAdService.post(() -> {
            if (answer.errorCode != 0) {
                listener.onFeedAdLoadError(new MMAdError(answer.errorCode));
                return;
            }
            List<MMFeedAd> ads = new ArrayList<>();
            if (answer.fill) {
                ads.add(new MMFeedAd(placementId, config.imageWidth, config.imageHeight, answer));
            }
            listener.onFeedAdLoaded(ads);
        });
    }

    public interface FeedAdListener {
        void onFeedAdLoaded(List<MMFeedAd> list);

        void onFeedAdLoadError(MMAdError error);
    }
}
