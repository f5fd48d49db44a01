package com.zenledor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin natif Android pour accéder aux capteurs via WebView.
 * Utilise les APIs natives Android SensorManager.
 */
public class ZenleDorPlugin extends CordovaPlugin implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private Sensor gyroscopeSensor;
    private Sensor rotationVectorSensor;

    private boolean isAccelerometerRecording = false;
    private boolean isCompassRecording = false;
    private boolean isGyroscopeRecording = false;
    private boolean isDeviceMotionRecording = false;

    private CallbackContext accelerometerCallback;
    private CallbackContext compassCallback;
    private CallbackContext gyroscopeCallback;
    private CallbackContext deviceMotionCallback;

    // Buffers réutilisables (évite les allocations à chaque événement)
    private float[] rotationMatrix = new float[9];
    private float[] orientation = new float[3];

    private static final String TAG = "ZenleDor";

    private long lastCompassUpdateTime = 0;
    /**
     * At most one compass result per 200 ms, i.e. 5 per second.
     */
    private static final long COMPASS_UPDATE_INTERVAL_MS = 200; // 5 Hz throttle

    /** Compteur de références du rotationVectorSensor (compass + deviceMotion) */
    private int rotationVectorRefCount = 0;

    // Délais SensorManager par capteur
    private int accelerometerDelay = SensorManager.SENSOR_DELAY_NORMAL;
    private int gyroscopeDelay = SensorManager.SENSOR_DELAY_NORMAL;
    private int deviceMotionDelay = SensorManager.SENSOR_DELAY_NORMAL;

    /**
     * Enregistre le listener rotationVectorSensor si le compteur passe de 0 à 1.
     */
    private void ensureRotationVectorRunning() {
        // Registers only on the 0 to 1 transition, so compass and device motion share one
        // registration. The count does not move when the sensor is absent. The rate is always
        // SENSOR_DELAY_UI, whichever start call comes first.
        if (rotationVectorSensor != null && (++rotationVectorRefCount == 1)) {
            sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Traite un événement de l'accéléromètre.
     */
    private void handleAccelerometerEvent(SensorEvent sensorEvent) {
        // The field is read once, so the null check and the send use the same reference even if a
        // stop clears the field meanwhile.
        CallbackContext callback = this.accelerometerCallback;
        if (!isAccelerometerRecording || callback == null) return;

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("x", sensorEvent.values[0]);
            jsonObj.put("y", sensorEvent.values[1]);
            jsonObj.put("z", sensorEvent.values[2]);

            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObj);
            // Keeping the callback lets the same JavaScript success handler receive every later
            // reading.
            result.setKeepCallback(true);
            callback.sendPluginResult(result);
        } catch (JSONException e) {
            LOG.e(TAG, "Error creating accelerometer JSON: " + e.getMessage());
        }
    }

    /**
     * Traite un événement du gyroscope.
     */
    private void handleGyroscopeEvent(SensorEvent sensorEvent) {
        CallbackContext callback = this.gyroscopeCallback;
        // Events are dropped unless recording is on and a callback is set. Both are cleared
        // together by stop and reset.
        if (!isGyroscopeRecording || callback == null || sensorEvent.values == null) return;

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("x", sensorEvent.values[0]);
            jsonObj.put("y", sensorEvent.values[1]);
            jsonObj.put("z", sensorEvent.values[2]);

            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObj);
            result.setKeepCallback(true);
            callback.sendPluginResult(result);
        } catch (JSONException e) {
            LOG.e(TAG, "Error creating gyroscope JSON: " + e.getMessage());
        }
    }

    /**
     * Traite un événement de rotation vectorielle (compass + deviceMotion).
     */
    private void handleRotationVectorEvent(SensorEvent sensorEvent) {
        if (sensorEvent.values == null) return;

        // Calcul partagé avec les buffers réutilisables
        SensorManager.getRotationMatrixFromVector(rotationMatrix, sensorEvent.values);
        SensorManager.getOrientation(rotationMatrix, orientation);

        // getOrientation gives azimuth in radians within [-π, π]. In degrees it is shifted into
        // [0, 360), so -90° becomes 270°.
        float azimuth = (float) Math.toDegrees(orientation[0]);
        if (azimuth < 0) azimuth += 360.0f;

        // Throttling compass à 5 Hz
        long now = System.currentTimeMillis();
        // The timestamp advances on every qualifying event even when the compass is off. Starting
        // at 0 makes the first event fire. Example: events at 1000, 1150 and 1210 ms fire at 1000
        // and 1210 only.
        boolean shouldFireCompass = (now - lastCompassUpdateTime) >= COMPASS_UPDATE_INTERVAL_MS;
        if (shouldFireCompass) lastCompassUpdateTime = now;

        // Traiter compass
        if (isCompassRecording && compassCallback != null && shouldFireCompass) {
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("direction", azimuth);
                // Accuracy is always reported as "high". onAccuracyChanged does not affect it.
                jsonObj.put("accuracy", "high");

                PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObj);
                result.setKeepCallback(true);
                compassCallback.sendPluginResult(result);
            } catch (JSONException e) {
                LOG.e(TAG, "Error creating compass JSON: " + e.getMessage());
            }
        }

        // Traiter deviceMotion
        if (isDeviceMotionRecording && deviceMotionCallback != null) {
            // Convertir l'azimut en alpha
            double alpha = Math.PI - orientation[0];
            if (alpha < 0) alpha += (float) (2 * Math.PI);

            double beta = orientation[1];

            float gamma = orientation[2];
            // Roll from getOrientation spans [-π, π] and is clamped to [-90°, 90°], so 120° is
            // reported as 90°.
            if (gamma > Math.PI / 2) gamma = (float) (Math.PI / 2);
            else if (gamma < -Math.PI / 2) gamma = (float) (-Math.PI / 2);

            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("alpha", Math.toDegrees(alpha));
                // Pitch is sent with its sign inverted.
                jsonObj.put("beta", -Math.toDegrees(beta));
                jsonObj.put("gamma", Math.toDegrees(gamma));

                PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObj);
                result.setKeepCallback(true);
                deviceMotionCallback.sendPluginResult(result);
            } catch (JSONException e) {
                LOG.e(TAG, "Error creating device motion JSON: " + e.getMessage());
            }
        }
    }

    /**
     * Récupère les capteurs nécessaires (accéléromètre, gyroscope, rotation vectorielle).
     */
    private void initSensors() {
        // Only sensors still null are looked up. A sensor missing on the device is queried again
        // on every execute.
        if (accelerometerSensor == null) {
            // TYPE_LINEAR_ACCELERATION excludes gravity, so a device at rest reports values near
            // zero.
            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        }
        if (gyroscopeSensor == null) {
            gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }
        if (rotationVectorSensor == null) {
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
    }

    /**
     * Traduit un intervalle en constante SensorManager.
     */
    private int mapIntervalToDelay(String interval) {
        // A null interval falls back to SENSOR_DELAY_NORMAL, the same as "normal" and unknown
        // values.
        if (interval == null) return SensorManager.SENSOR_DELAY_NORMAL;
        switch (interval) {
            case "game":
                return SensorManager.SENSOR_DELAY_GAME;
            case "ui":
                return SensorManager.SENSOR_DELAY_UI;
            case "normal":
            default:
                return SensorManager.SENSOR_DELAY_NORMAL;
        }
    }

    /**
     * Libère le rotationVectorSensor si le compteur retombe à 0.
     */
    private void releaseRotationVector() {
        // Unregisters as soon as the count reaches zero or below, and clamps it back to 0. A stop
        // without a matching start therefore cannot leave the count negative.
        if (rotationVectorSensor != null && (--rotationVectorRefCount <= 0)) {
            rotationVectorRefCount = 0;
            sensorManager.unregisterListener(this, rotationVectorSensor);
        }
    }

    /**
     * Réinitialise tous les callbacks et arrête tous les capteurs en cours.
     */
    private void resetAll(CallbackContext callbackContext) {
        // Flags and callbacks are cleared before unregistering, so an event that arrives meanwhile
        // is dropped by the handler checks.
        isAccelerometerRecording = false;
        isCompassRecording = false;
        isGyroscopeRecording = false;
        isDeviceMotionRecording = false;
        accelerometerCallback = null;
        compassCallback = null;
        gyroscopeCallback = null;
        deviceMotionCallback = null;

        // Without a SensorManager nothing was ever registered. Only the flags and callbacks need
        // clearing.
        if (sensorManager == null) {
            if (callbackContext != null) callbackContext.success();
            return;
        }
        if (accelerometerSensor != null) {
            sensorManager.unregisterListener(this, accelerometerSensor);
        }
        if (gyroscopeSensor != null) {
            sensorManager.unregisterListener(this, gyroscopeSensor);
        }
        // The count is only raised while rotationVectorSensor is non-null, so a positive count
        // also means the sensor exists and is registered.
        if (rotationVectorRefCount > 0) {
            sensorManager.unregisterListener(this, rotationVectorSensor);
            rotationVectorRefCount = 0;
        }

        if (callbackContext != null) callbackContext.success();
    }

    /**
     * Démarre la lecture des données de l'accéléromètre.
     * @param args Paramètres de l'action (intervalle optionnel).
     * @param callbackContext Callback pour retourner les données.
     */
    private void startAccelerometer(JSONArray args, CallbackContext callbackContext) {
        if (accelerometerSensor == null) {
            callbackContext.error("Accelerometer not available on this device");
            return;
        }

        // Intervalle optionnel
        String interval = args.optString(0, "normal");
        // A missing argument reads as "normal". Any unrecognised string also maps to
        // SENSOR_DELAY_NORMAL.
        accelerometerDelay = mapIntervalToDelay(interval);

        isAccelerometerRecording = true;
        accelerometerCallback = callbackContext;
        // The listener is shared by all sensors, and onSensorChanged tells events apart by sensor
        // type.
        sensorManager.registerListener(this, accelerometerSensor, accelerometerDelay);

        // The first result on the kept callback is the string "started". Data objects follow on
        // the same handler.
        PluginResult result = new PluginResult(PluginResult.Status.OK, "started");
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Démarre la lecture des données de la boussole.
     * @param callbackContext Callback pour retourner les données.
     */
    private void startCompass(CallbackContext callbackContext) {
        if (rotationVectorSensor == null) {
            // The compass needs the rotation vector sensor. Without it, the error goes out and no
            // reference is taken.
            callbackContext.error("Compass not available on this device");
            return;
        }

        // A second start without a stop takes no second reference.
        if (!isCompassRecording) ensureRotationVectorRunning();
        isCompassRecording = true;
        compassCallback = callbackContext;

        PluginResult result = new PluginResult(PluginResult.Status.OK, "started");
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Démarre la lecture des données de l'écoute des mouvements de l'appareil.
     * @param args Paramètres de l'action (intervalle optionnel).
     * @param callbackContext Callback pour retourner les données.
     */
    private void startDeviceMotionListening(JSONArray args, CallbackContext callbackContext) {
        if (rotationVectorSensor == null) {
            callbackContext.error("DeviceMotion not available on this device");
            return;
        }

        // Intervalle optionnel
        String interval = args.optString(0, "normal");
        deviceMotionDelay = mapIntervalToDelay(interval);

        if (!isDeviceMotionRecording) ensureRotationVectorRunning();
        isDeviceMotionRecording = true;
        deviceMotionCallback = callbackContext;

        PluginResult result = new PluginResult(PluginResult.Status.OK, "started");
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Démarre la lecture des données du gyroscope.
     * @param args Paramètres de l'action (intervalle optionnel).
     * @param callbackContext Callback pour retourner les données.
     */
    private void startGyroscope(JSONArray args, CallbackContext callbackContext) {
        if (gyroscopeSensor == null) {
            callbackContext.error("Gyroscope not available on this device");
            return;
        }

        // Intervalle optionnel
        String interval = args.optString(0, "normal");
        gyroscopeDelay = mapIntervalToDelay(interval);

        isGyroscopeRecording = true;
        gyroscopeCallback = callbackContext;
        sensorManager.registerListener(this, gyroscopeSensor, gyroscopeDelay);

        PluginResult result = new PluginResult(PluginResult.Status.OK, "started");
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Arrête la lecture des données de l'accéléromètre.
     * @param callbackContext Callback pour retourner le rapport de succès.
     */
    private void stopAccelerometer(CallbackContext callbackContext) {
        // The flag is cleared before unregistering, so an event already queued is ignored by the
        // handler.
        isAccelerometerRecording = false;
        accelerometerCallback = null;
        if (accelerometerSensor != null) {
            sensorManager.unregisterListener(this, accelerometerSensor);
        }
        callbackContext.success();
    }

    /**
     * Arrête la lecture des données de la boussole.
     * @param callbackContext Callback pour retourner le rapport de succès.
     */
    private void stopCompass(CallbackContext callbackContext) {
        // Clears compass state and releases the compass's reference, if it holds one. The sensor
        // stays registered while device motion still holds a reference.
        boolean wasRecording = isCompassRecording;
        isCompassRecording = false;
        compassCallback = null;
        if (wasRecording) releaseRotationVector();
        callbackContext.success();
    }

    /**
     * Arrête la lecture des données de l'écoute des mouvements de l'appareil.
     * @param callbackContext Callback pour retourner le rapport de succès.
     */
    private void stopDeviceMotionListening(CallbackContext callbackContext) {
        // Releases device motion's reference, if it holds one. The rotation vector keeps running
        // if the compass is still active.
        boolean wasRecording = isDeviceMotionRecording;
        isDeviceMotionRecording = false;
        deviceMotionCallback = null;
        if (wasRecording) releaseRotationVector();
        callbackContext.success();
    }

    /**
     * Arrête la lecture des données du gyroscope.
     * @param callbackContext Callback pour retourner le rapport de succès.
     */
    private void stopGyroscope(CallbackContext callbackContext) {
        isGyroscopeRecording = false;
        gyroscopeCallback = null;
        if (gyroscopeSensor != null) {
            sensorManager.unregisterListener(this, gyroscopeSensor);
        }
        callbackContext.success();
    }

    /**
     * Méthode d'exécution principale du plugin.
     * @param action L'action passée depuis le code JavaScript.
     * @param args Les arguments de l'action.
     * @param callbackContext Le contexte pour renvoyer les résultats.
     * @return true si l'action est valide, sinon false.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        LOG.d(TAG, "Action: " + action);

        // The SensorManager is fetched lazily on the first action, since resetAll may run before
        // any action.
        if (sensorManager == null) {
            sensorManager = (SensorManager) cordova.getActivity().getSystemService(Context.SENSOR_SERVICE);
        }

        if (sensorManager == null) {
            callbackContext.error("SensorManager not available");
            // Returns true because the action was handled and the error went through the callback.
            // False would make Cordova report an unknown action.
            return true;
        }

        initSensors();

        switch (action) {
            case "startAccelerometer":
                this.startAccelerometer(args, callbackContext);
                return true;

            case "stopAccelerometer":
                this.stopAccelerometer(callbackContext);
                return true;

            case "startCompass":
                this.startCompass(callbackContext);
                return true;

            case "stopCompass":
                this.stopCompass(callbackContext);
                return true;

            case "startGyroscope":
                this.startGyroscope(args, callbackContext);
                return true;

            case "stopGyroscope":
                this.stopGyroscope(callbackContext);
                return true;

            case "startDeviceMotionListening":
                this.startDeviceMotionListening(args, callbackContext);
                return true;

            case "stopDeviceMotionListening":
                this.stopDeviceMotionListening(callbackContext);
                return true;
        }
        // Unknown actions return false, so Cordova reports an invalid action to JavaScript.
        return false;
    }

    /**
     * Réinitialisation complète du plugin.
     */
    @Override
    public void onReset() {
        // Runs on WebView reset so callbacks from the previous page stop receiving data and all
        // listeners are released.
        resetAll(null);
    }

    /**
     * Gestion de la destruction du plugin avec nettoyage des ressources.
     */
    @Override
    public void onDestroy() {
        // Same cleanup as onReset. No callback is passed, so nothing is reported.
        resetAll(null);
    }

    /**
     * Méthode appelée lors du changement de précision d'un capteur.
     * @param sensor Le capteur concerné.
     * @param accuracy La nouvelle précision du capteur.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Non utilisé
    }

    /**
     * Méthode principale du traitement des données reçues des capteurs.
     * @param sensorEvent L'événement capteur contenant les données.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent == null) return;

        // One listener serves all three sensors. Types other than these three are ignored.
        switch (sensorEvent.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE:
                this.handleGyroscopeEvent(sensorEvent);
                return;

            case Sensor.TYPE_LINEAR_ACCELERATION:
                this.handleAccelerometerEvent(sensorEvent);
                return;

            case Sensor.TYPE_ROTATION_VECTOR:
                this.handleRotationVectorEvent(sensorEvent);
                return;
        }
    }
}
