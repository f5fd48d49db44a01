// Stand-in for the ToBid mediation SDK's banner request; localExtra carries the wanted size in
// dp as ad_key_width/ad_key_height.
package com.renberix.sdk.banner;

import java.util.Map;

public class TBVivaBannerRequest {
    final String placementId;
    final String userId;
    final Map<String, Object> localExtra;

    public TBVivaBannerRequest(String placementId, String userId, Map<String, Object> localExtra) {
        this.placementId = placementId;
        this.userId = userId;
        this.localExtra = localExtra;
    }
}
