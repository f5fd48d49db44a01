// Stand-in for the ToBid mediation SDK's native ad request.
package com.renberix.sdk.natives;

import java.util.Map;

public class TBVivaNativeRequest {
    final String placementId;
    final String userId;
    final int adCount;
    final Map<String, Object> localExtra;

    public TBVivaNativeRequest(String placementId, String userId, int adCount, Map<String, Object> localExtra) {
        this.placementId = placementId;
        this.userId = userId;
        this.adCount = adCount;
        this.localExtra = localExtra;
    }
}
