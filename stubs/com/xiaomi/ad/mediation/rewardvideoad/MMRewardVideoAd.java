// Stand-in for a loaded Mimo reward video: showAd opens the SDK's player screen
// (RewardVideoAdActivityNewPE), which reports it shown, then the video complete and the reward, and
// closed when the user closes it; an ad the service gave a play error reports that error instead.
package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.MimoAdService;

import com.miui.zeus.mimo.sdk.ad.reward.RewardVideoAdActivityNewPE;

public class MMRewardVideoAd {
    private final boolean rewardValid;
    private final int playErrorCode;
    private RewardVideoAdInteractionListener listener;
    private boolean destroyed;

    MMRewardVideoAd(boolean rewardValid, int playErrorCode) {
        this.rewardValid = rewardValid;
        this.playErrorCode = playErrorCode;
    }

    public void setInteractionListener(RewardVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        if (playErrorCode != 0) {
            MimoAdService.post(() -> {
                if (listener != null && !destroyed) {
                    listener.onAdError(MMRewardVideoAd.this, new MMAdError(playErrorCode));
                }
            });
            return;
        }
        RewardVideoAdActivityNewPE.play(activity, new RewardVideoAdActivityNewPE.Player() {
            @Override
            public void shown() {
                if (listener != null && !destroyed) {
                    listener.onAdShown(MMRewardVideoAd.this);
                }
            }

            @Override
            public void clicked() {
                if (listener != null && !destroyed) {
                    listener.onAdClicked(MMRewardVideoAd.this);
                }
            }

            @Override
            public void finished() {
                if (listener != null && !destroyed) {
                    listener.onAdVideoComplete(MMRewardVideoAd.this);
                    listener.onAdReward(MMRewardVideoAd.this, new MMAdReward(rewardValid));
                }
            }

            @Override
            public void closed() {
                if (listener != null && !destroyed) {
                    listener.onAdClosed(MMRewardVideoAd.this);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }

    public interface RewardVideoAdInteractionListener {
        void onAdShown(MMRewardVideoAd ad);

        void onAdError(MMRewardVideoAd ad, MMAdError error);

        void onAdVideoComplete(MMRewardVideoAd ad);

        void onAdVideoSkipped(MMRewardVideoAd ad);

        void onAdReward(MMRewardVideoAd ad, MMAdReward reward);

        void onAdClosed(MMRewardVideoAd ad);

        void onAdClicked(MMRewardVideoAd ad);
    }
}
