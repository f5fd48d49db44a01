// Stand-in for the ToBid mediation SDK's splash request.
package com.renberix.sdk.splash;

import java.util.Map;

public class TBVivaSplashRequest {
    final String placementId;
    final String userId;
    final Map<String, Object> options;

    public TBVivaSplashRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
        this.userId = userId;
        this.options = options;
    }
}
