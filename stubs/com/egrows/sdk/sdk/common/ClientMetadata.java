// Stand-in for the analytics SDK's shared client data: once made with a context, its location is
// the device's last known location (see DeviceContext); before that it has none.
package com.egrows.sdk.sdk.common;

import android.content.Context;
import android.location.Location;

import com.egrows.sdk.sdk.common.mta.DeviceContext;

public class ClientMetadata {
    private static ClientMetadata instance;
    private final DeviceContext deviceContext;

    private ClientMetadata(DeviceContext deviceContext) {
        this.deviceContext = deviceContext;
    }

    public static synchronized ClientMetadata getInstance() {
        if (instance == null) {
            instance = new ClientMetadata(null);
        }
        return instance;
    }

    public static synchronized ClientMetadata getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.deviceContext == null || instance.deviceContext.getContext() != app) {
            instance = new ClientMetadata(new DeviceContext(app));
        }
        return instance;
    }

    public Location getLocation() {
        return deviceContext == null ? null : deviceContext.getLocation();
    }
}
