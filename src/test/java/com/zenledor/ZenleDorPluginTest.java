/*
 * Tests the ZenleDorPlugin Cordova plugin, which streams readings from the accelerometer,
 * gyroscope and rotation-vector sensors to JavaScript callbacks. Each test starts a fresh
 * AppHarness app. The Device shadow records the rate of every sensor registration, and start adds
 * only the sensor types a test asks for. Tests call plugin actions through app.exec and wait for
 * the answers. They feed sensor events straight to the registered listeners and check the values
 * answered, the rate chosen and whether the plugin is still registered. Together these cover
 * stops, sharing one sensor between two features, throttling, reset and missing sensors.
 */
package com.zenledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashMap;
import java.util.Map;

import lantanix.app.AppHarness;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZenleDorPluginTest.Device.class)
public class ZenleDorPluginTest {
    /**
     * Name the plugin is registered under, used for exec and getPlugin.
     */
    private static final String SERVICE = "ZenleDorPlugin";

    /** Robolectric's sensor manager, which also keeps the rate each sensor type was last registered at. */
    @Implements(SensorManager.class)
    public static class Device extends ShadowSensorManager {
        /**
         * Static because the shadow instance is created by Robolectric; start clears it so one
         * test's rates do not leak into the next.
         */
        static final Map<Integer, Integer> rates = new HashMap<>();

        @Implementation
        @Override
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
            // The rate is recorded before delegating, so Robolectric still tracks the listener
            // that hasListener and sendSensorEventToListeners rely on.
            rates.put(sensor.getType(), rate);
            return super.registerListener(listener, sensor, rate);
        }
    }

    private AppHarness app;
    private Device device;

    private void start(int... sensorTypes) throws Exception {
        app = AppHarness.start();
        // This cast-free extract returns Device because the class-level Config installs it as the
        // SensorManager shadow.
        device = Shadow.extract(app.activity.getSystemService(Context.SENSOR_SERVICE));
        Device.rates.clear();
        for (int type : sensorTypes) {
            // Only the listed types exist; a plugin action whose sensor was not added must answer
            // a not-available error.
            device.addSensor(ShadowSensor.newInstance(type));
        }
    }

    private Sensor sensor(int type) {
        // Throws if the type was not added in start.
        return device.getSensorList(type).get(0);
    }

    private boolean listening(int type) {
        // The plugin object is itself the SensorEventListener it registers, so it is the one
        // looked up.
        return device.hasListener((SensorEventListener) app.plugins.getPlugin(SERVICE), sensor(type));
    }

    private void send(int type, float... values) {
        // Delivered synchronously to every listener registered for that sensor; nothing is sent to
        // an unregistered plugin.
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor(type), values).build(), sensor(type));
    }

    private void assertXyz(JSONObject o, double x, double y, double z) throws Exception {
        // A small tolerance, since float readings reach JSON as doubles.
        assertEquals(x, o.getDouble("x"), 1e-6);
        assertEquals(y, o.getDouble("y"), 1e-6);
        assertEquals(z, o.getDouble("z"), 1e-6);
    }

    @Test
    public void accelerometerAndGyroscopeSendReadingsUntilStopped() throws Exception {
        start(Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE);
        // The argument is an interval word; game and ui choose SENSOR_DELAY_GAME and
        // SENSOR_DELAY_UI, as checked below.
        String acc = app.exec(SERVICE, "startAccelerometer", "[\"game\"]");
        String gyro = app.exec(SERVICE, "startGyroscope", "[\"ui\"]");
        AppHarness.Answer started = app.await(acc);
        assertEquals("started", started.value);
        // keep is true, so the callback stays open for the readings that follow.
        assertTrue(started.keep);
        assertEquals("started", app.await(gyro).value);
        assertEquals(SensorManager.SENSOR_DELAY_GAME, (int) Device.rates.get(Sensor.TYPE_LINEAR_ACCELERATION));
        assertEquals(SensorManager.SENSOR_DELAY_UI, (int) Device.rates.get(Sensor.TYPE_GYROSCOPE));

        send(Sensor.TYPE_LINEAR_ACCELERATION, 0.5f, -1f, 9.5f);
        send(Sensor.TYPE_GYROSCOPE, 0.25f, 2f, -3f);
        // Answer 2 is the first reading, since answer 1 was "started".
        assertXyz(app.await(acc, 2, 5).json(), 0.5, -1, 9.5);
        assertXyz(app.await(gyro, 2, 5).json(), 0.25, 2, -3);
        send(Sensor.TYPE_LINEAR_ACCELERATION, 1f, 2f, 3f);
        assertTrue(app.await(acc, 3, 5).keep);

        // Stop answers on its own callback; the accelerometer callback gets nothing more.
        assertTrue(app.await(app.exec(SERVICE, "stopAccelerometer", "[]")).ok);
        assertFalse(listening(Sensor.TYPE_LINEAR_ACCELERATION));
        send(Sensor.TYPE_LINEAR_ACCELERATION, 1f, 2f, 3f);
        // Three answers: "started" and the two readings; the event after the stop was not
        // delivered.
        assertEquals(3, app.answersOf(acc).size());
        // Stopping one sensor leaves the other registered.
        assertTrue(listening(Sensor.TYPE_GYROSCOPE));
        app.await(app.exec(SERVICE, "stopGyroscope", "[]"));
        assertFalse(listening(Sensor.TYPE_GYROSCOPE));

        // an unknown interval word (or none) is the normal rate
        app.exec(SERVICE, "startAccelerometer", "[\"fastest\"]");
        assertEquals(SensorManager.SENSOR_DELAY_NORMAL, (int) Device.rates.get(Sensor.TYPE_LINEAR_ACCELERATION));
    }

    @Test
    public void compassIsThrottledAndSharesTheRotationVectorWithDeviceMotion() throws Exception {
        // Only the rotation vector exists, and both the compass and device motion must run from
        // it.
        start(Sensor.TYPE_ROTATION_VECTOR);
        String compass = app.exec(SERVICE, "startCompass", "[]");
        String motion = app.exec(SERVICE, "startDeviceMotionListening", "[]");
        assertEquals("started", app.await(compass).value);
        assertEquals("started", app.await(motion).value);
        // Both starts register the same sensor; the last recorded rate is UI.
        assertEquals(SensorManager.SENSOR_DELAY_UI, (int) Device.rates.get(Sensor.TYPE_ROTATION_VECTOR));

        // turned 90 degrees about the vertical axis: azimuth -90, reported as 270
        long first = System.currentTimeMillis(); // the plugin's clock is the real one
        // Quaternion (0, 0, sin 45°, cos 45°), where sin and cos of 45° are equal, is a 90 degree
        // turn about the z axis.
        float half = (float) Math.sin(Math.PI / 4);
        send(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, half, half);
        JSONObject heading = app.await(compass, 2, 5).json();
        assertEquals(270, heading.getDouble("direction"), 1e-3);
        // The plugin reports this event's accuracy as high.
        assertEquals("high", heading.getString("accuracy"));
        JSONObject m = app.await(motion, 2, 5).json();
        assertEquals(270, m.getDouble("alpha"), 1e-3);
        // No tilt, so beta and gamma are zero.
        assertEquals(0, m.getDouble("beta"), 1e-3);
        assertEquals(0, m.getDouble("gamma"), 1e-3);

        // rolled 120 degrees: gamma is clamped to 90; no compass result within 200 ms
        send(Sensor.TYPE_ROTATION_VECTOR, 0f, (float) Math.sin(Math.PI / 3), 0f, 0.5f);
        // The throttle check below is only valid if this event came within 200 ms of the first
        // one; on a slow run it is skipped.
        boolean within = System.currentTimeMillis() - first < 200;
        m = app.await(motion, 3, 5).json();
        assertEquals(90, m.getDouble("gamma"), 1e-3);
        // Past 90 degrees of roll the orientation flips, so alpha reads 180 instead of 270.
        assertEquals(180, m.getDouble("alpha"), 1e-3);
        if (within) {
            // Two answers: "started" and the first heading; this event was throttled.
            assertEquals(2, app.answersOf(compass).size());
        }
        // Waits out the throttle window so the next event reaches the compass.
        Thread.sleep(200);
        send(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, 0f, 1f);
        // The identity quaternion gives direction 0.
        assertEquals(0, app.await(compass, 3, 5).json().getDouble("direction"), 1e-3);

        // stopping the compass keeps device motion running on the same registration
        app.await(app.exec(SERVICE, "stopCompass", "[]"));
        // The shared registration stays while device motion still uses it.
        assertTrue(listening(Sensor.TYPE_ROTATION_VECTOR));
        Thread.sleep(200);
        send(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, 0f, 1f);
        // Motion's fifth answer: started, 270, the roll, identity, and identity again after the
        // compass stopped.
        app.await(motion, 5, 5);
        // The compass stays at three answers: started and two headings.
        assertEquals(3, app.answersOf(compass).size());
        app.await(app.exec(SERVICE, "stopDeviceMotionListening", "[]"));
        // Only when both users have stopped is the listener unregistered.
        assertFalse(listening(Sensor.TYPE_ROTATION_VECTOR));
    }

    @Test
    public void missingSensorsAnswerErrorsResetStopsAllAndUnknownActionsAreRefused() throws Exception {
        // Only the accelerometer exists, so the other three starts fail.
        start(Sensor.TYPE_LINEAR_ACCELERATION);
        AppHarness.Answer gyro = app.await(app.exec(SERVICE, "startGyroscope", "[]"));
        assertFalse(gyro.ok);
        // The error answer's value is the message text.
        assertEquals("Gyroscope not available on this device", gyro.value);
        assertEquals("Compass not available on this device", app.await(app.exec(SERVICE, "startCompass", "[]")).value);
        assertEquals("DeviceMotion not available on this device",
                app.await(app.exec(SERVICE, "startDeviceMotionListening", "[]")).value);

        String acc = app.exec(SERVICE, "startAccelerometer", "[]");
        app.await(acc);
        // With no interval word the normal rate is used.
        assertEquals(SensorManager.SENSOR_DELAY_NORMAL, (int) Device.rates.get(Sensor.TYPE_LINEAR_ACCELERATION));
        app.plugins.onReset(); // as the web view does when a page starts loading
        assertFalse(listening(Sensor.TYPE_LINEAR_ACCELERATION));
        send(Sensor.TYPE_LINEAR_ACCELERATION, 1f, 2f, 3f);
        // Only the "started" answer: after the reset the event is not delivered.
        assertEquals(1, app.answersOf(acc).size());

        AppHarness.Answer unknown = app.await(app.exec(SERVICE, "startBarometer", "[]"));
        assertFalse(unknown.ok);
        // An unknown action is refused with the INVALID_ACTION status, compared by ordinal.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), unknown.status);
    }
}
