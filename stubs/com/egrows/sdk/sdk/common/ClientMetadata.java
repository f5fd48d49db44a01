// Stand-in for the analytics SDK's shared client data: a snapshot of the client taken by refresh,
// whose location is the device's last known location at that time (see DeviceContext); none
// before the first refresh.
package com.egrows.sdk.sdk.common;

import android.content.Context;
import android.location.Location;

import com.egrows.sdk.sdk.common.mta.DeviceContext;

public class ClientMetadata {
    private static final ClientMetadata INSTANCE = new ClientMetadata();
    private volatile Location location;

    public static ClientMetadata getInstance() {
        return INSTANCE;
    }

    /** Takes the client's data anew. */
    public void refresh(Context context) {
        location = new DeviceContext(context).getLocation();
    }

    public Location getLocation() {
        return location;
    }
}
