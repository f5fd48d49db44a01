// Stand-in for the Mimo ad SDK's reward video loader: asks the ad service for a reward ad for the
// placement and answers on the main looper with it, null without fill, or an error.
package com.xiaomi.ad.mediation.rewardvideoad;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.MimoAdService;

public class MMAdRewardVideo {
    private final String placementId;

    public MMAdRewardVideo(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, RewardVideoAdListener listener) {
        MimoAdService.Answer answer = MimoAdService.request("reward", placementId);
        MimoAdService.post(() -> {
            if (answer.errorCode != 0) {
                listener.onRewardVideoAdLoadError(new MMAdError(answer.errorCode));
            } else {
                listener.onRewardVideoAdLoaded(answer.fill ? new MMRewardVideoAd(answer.reward, answer.playErrorCode) : null);
            }
        });
    }

    public interface RewardVideoAdListener {
        void onRewardVideoAdLoaded(MMRewardVideoAd ad);

        void onRewardVideoAdLoadError(MMAdError error);
    }
}
