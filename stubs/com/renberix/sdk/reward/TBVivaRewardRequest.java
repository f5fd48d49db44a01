// Stand-in for the ToBid mediation SDK's rewarded-video request.
package com.renberix.sdk.reward;

import java.util.Map;

public class TBVivaRewardRequest {
    final String placementId;
    final String userId;
    final Map<String, Object> options;

    public TBVivaRewardRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
        this.userId = userId;
        this.options = options;
    }
}
