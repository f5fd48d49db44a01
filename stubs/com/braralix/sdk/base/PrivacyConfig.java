// Stand-in for the analytics SDK's privacy settings: whether the app lets it read the location.
package com.braralix.sdk.base;

public class PrivacyConfig {
    private static final PrivacyConfig INSTANCE = new PrivacyConfig();
    private volatile boolean locationDisabled;

    public static PrivacyConfig getInstance() {
        return INSTANCE;
    }

    public boolean isLocationDisabled() {
        return locationDisabled;
    }

    public void setLocationDisabled(boolean disabled) {
        locationDisabled = disabled;
    }
}
