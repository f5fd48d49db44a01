// Stand-in for the Mimo ad SDK's reward: whether the watched reward ad earned it.
package com.xiaomi.ad.mediation.rewardvideoad;

public class MMAdReward {
    public boolean isValid;

    MMAdReward(boolean isValid) {
        this.isValid = isValid;
    }
}
