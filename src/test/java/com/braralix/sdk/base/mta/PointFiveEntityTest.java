/*
 * Robolectric test of where PointFiveEntity gets its latitude and longitude. It checks the
 * ClientMetadata snapshot taken at refresh, then a DeviceContext once one is set, and finally the
 * case where PrivacyConfig disables location.
 */
package com.braralix.sdk.base.mta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.braralix.sdk.base.PrivacyConfig;
import com.egrows.sdk.sdk.common.ClientMetadata;
import com.egrows.sdk.sdk.common.mta.DeviceContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PointFiveEntity's latitude and longitude from the last known location. */
@RunWith(RobolectricTestRunner.class)
public class PointFiveEntityTest {
    /**
     * Sets the last known fix for one provider on Robolectric's LocationManager shadow.
     */
    private static void fix(Context context, String provider, double lat, double lng, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, location);
    }

    /**
     * PrivacyConfig is one shared instance, so the disable set in the test is undone here for
     * later tests.
     */
    @After
    public void enableLocation() {
        PrivacyConfig.getInstance().setLocationDisabled(false);
    }

    @Test
    public void reportsTheFixOfTheDeviceContextOrElseOfClientMetadata() {
        Application app = RuntimeEnvironment.getApplication();
        ClientMetadata.getInstance().refresh(app);
        PointFiveEntity point = new PointFiveEntity();
        // With no fix at all, both getters return the string "0".
        assertEquals("0", point.getLat());
        assertEquals("0", point.getLng());

        // The refresh takes in the network fix. The GPS fix is set after the refresh, so the point
        // still reports 31.25 and 121.5.
        fix(app, LocationManager.NETWORK_PROVIDER, 31.25, 121.5, 1000);
        ClientMetadata.getInstance().refresh(app);
        fix(app, LocationManager.GPS_PROVIDER, 39.75, 116.25, 2000);
        assertEquals("31.25", point.getLat());
        assertEquals("121.5", point.getLng());

        // A DeviceContext built after both fixes are set makes the point report the GPS values,
        // 39.75 and 116.25.
        point.setDeviceContext(new DeviceContext(app));
        assertEquals("39.75", point.getLat());
        assertEquals("116.25", point.getLng());

        // With location disabled, both getters return null rather than "0".
        PrivacyConfig.getInstance().setLocationDisabled(true);
        assertNull(point.getLat());
        assertNull(point.getLng());
    }
}
