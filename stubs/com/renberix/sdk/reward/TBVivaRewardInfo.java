// Stand-in for the ToBid mediation SDK's reward result: whether the reward was earned.
package com.renberix.sdk.reward;

public class TBVivaRewardInfo {
    private final boolean reward;

    public TBVivaRewardInfo(boolean reward) {
        this.reward = reward;
    }

    public boolean isReward() {
        return reward;
    }
}
