// Stand-in for the ToBid mediation SDK's AdInfo: which placement, network and network placement
// served an ad, with its eCPM (in cents, as a string) and currency. Without bidding the stand-in
// knows no price, so the eCPM is "0".
package com.renberix.sdk.models;

public class AdInfo {
    private final String placementId;
    private final int networkId;
    private final String networkName;
    private final String networkPlacementId;

    public AdInfo(String placementId, int networkId, String networkName, String networkPlacementId) {
        this.placementId = placementId;
        this.networkId = networkId;
        this.networkName = networkName;
        this.networkPlacementId = networkPlacementId;
    }

    public int getNetworkId() {
        return networkId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkPlacementId() {
        return networkPlacementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String geteCPM() {
        return "0";
    }

    public String getCurrency() {
        return "CNY";
    }
}
