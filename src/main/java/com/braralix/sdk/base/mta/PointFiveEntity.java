/*
 * Reports latitude and longitude as decimal strings: null when privacy settings disable location,
 * otherwise read from the entity's device context or, lacking one, from the shared client
 * metadata.
 */
package com.braralix.sdk.base.mta;

import android.location.Location;

import com.egrows.sdk.sdk.common.ClientMetadata;
import com.egrows.sdk.sdk.common.mta.DeviceContext;
import com.braralix.sdk.base.PrivacyConfig;

public class PointFiveEntity extends PointEntitySGViva {

    @Override
    public String getLat() {
        // Errors while reading the privacy setting are swallowed, so coordinates are still
        // reported.
        try {
            if (PrivacyConfig.getInstance().isLocationDisabled()) {
                return null;
            }
        } catch (Throwable ignored) {
        }
        Location location;
        final DeviceContext dc = getDeviceContext();
        // A set device context takes precedence over the shared client metadata.
        if (dc == null) {
            location = ClientMetadata.getInstance().getLocation();
        } else {
            location = dc.getLocation();
        }

        // With no location known, the string "0" is returned, unlike the null used when location
        // is disabled.
        return location == null ? "0" : String.valueOf(location.getLatitude());
    }

    @Override
    public String getLng() {
        try {
            if (PrivacyConfig.getInstance().isLocationDisabled()) {
                return null;
            }
        } catch (Throwable ignored) {
        }
        Location location;
        final DeviceContext dc = getDeviceContext();
        if (dc == null) {
            location = ClientMetadata.getInstance().getLocation();
        } else {
            location = dc.getLocation();
        }
        return location == null ? "0" : String.valueOf(location.getLongitude());
    }
}
