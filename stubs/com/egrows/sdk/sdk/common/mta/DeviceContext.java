// Stand-in for the analytics SDK's device context: the device's location is the newest last known
// location Android's LocationManager has from any provider (null without one or without
// permission).
package com.egrows.sdk.sdk.common.mta;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class DeviceContext {
    private final Context context;

    public DeviceContext(Context context) {
        this.context = context;
    }

    public Location getLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        return newest;
    }
}
