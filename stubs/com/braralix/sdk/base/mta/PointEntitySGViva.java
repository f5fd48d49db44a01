// Stand-in for the analytics SDK's base of reported points: a point may carry the device context
// it was taken in, and reports the device's latitude and longitude (null without a fix).
package com.braralix.sdk.base.mta;

import android.location.Location;

import com.egrows.sdk.sdk.common.mta.DeviceContext;

public class PointEntitySGViva {
    private DeviceContext deviceContext;

    public void setDeviceContext(DeviceContext deviceContext) {
        this.deviceContext = deviceContext;
    }

    protected DeviceContext getDeviceContext() {
        return deviceContext;
    }

    public String getLat() {
        Location location = deviceContext == null ? null : deviceContext.getLocation();
        return location == null ? null : String.valueOf(location.getLatitude());
    }

    public String getLng() {
        Location location = deviceContext == null ? null : deviceContext.getLocation();
        return location == null ? null : String.valueOf(location.getLongitude());
    }
}
