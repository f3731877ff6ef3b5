/*
 * Reads the device accelerometer and publishes its latest x, y and z readings on a timer. onStart
 * registers this object as a sensor listener, and onSensorChanged overwrites the three stored
 * values on each event. onLoop, called by the SensorShield loop every delay, sends those values to
 * the device as an MQTT publish and reports them to the service for display. onStop unregisters
 * the listener.
 */
package com.evlaro.virtualshield.model;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;

import com.evlaro.virtualshield.com.MQTT;
import com.evlaro.virtualshield.service.VirtualShieldService;

import java.io.IOException;

public class AccelerometerShield extends SensorShield implements SensorEventListener {
    private static final String LOG_TAG = "AccelerometerShield";

    // Sensor manager
    private SensorManager mSensorManager;
    private Sensor mSensor;

    // Sensor data
    private float lastX;
    private float lastY;
    private float lastZ;

    public AccelerometerShield(VirtualShieldService s) {
        super(s, Shield._ID.ACCELEROMETER);
    }

    // --- LIFECYCLE --- //
    @Override
    protected void onLoad() {
        super.onLoad();

        // Runs during the Shield constructor. These fields have no initializers, so nothing resets
        // them once the subclass constructor continues.
        mSensorManager = (SensorManager) mService.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // super.onStart has already posted the first loop tick, which runs one delay later.
        // Readings that arrive before it keep overwriting the stored values, and only the latest
        // set is published.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        Log.i(LOG_TAG, "Starting task...");
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected final void onLoop() {
        try {
            // Each value is 0 until the first sensor event, since the float fields start at zero.
            float sensorValues[] = new float[3];
            sensorValues[0] = lastX;
            sensorValues[1] = lastY;
            sensorValues[2] = lastZ;
            // The topic is the shield ID as text, "2" for this shield.
            mService.sendToDevice(MQTT.publish(getTopic(), MQTT.encodePayload(sensorValues)));

            Log.i(LOG_TAG, "PUBLISH accelerometer values x: " + lastX);
            Log.i(LOG_TAG, "PUBLISH accelerometer values y: " + lastY);
            Log.i(LOG_TAG, "PUBLISH accelerometer values z: " + lastZ);

            Bundle bundle = new Bundle();
            bundle.putInt("shield_id", getID());
            bundle.putString("shield_values", getLastValues());
            mService.sendResult(VirtualShieldService.ResultCode.SHIELD_VALUES, bundle);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to PUBLISH topic: " + getTopic(), e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    // --- END LIFECYCLE --- //

    // --- GETTERS / SETTERS --- //
    @Override
    public String getLastValues() {
        return "x: " + lastX + "\n" + "y: " + lastY + "\n" + "z: " + lastZ;
    }

    @Override
    public String getTopic() {
        return String.valueOf(getID());
    }
    // --- END GETTERS / SETTERS --- //

    // --- CALLBACK --- //
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Only accelerometer events are taken. DATA_X, DATA_Y and DATA_Z pick the three axes from
        // the event's values array.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            lastX = sensorEvent.values[SensorManager.DATA_X];
            lastY = sensorEvent.values[SensorManager.DATA_Y];
            lastZ = sensorEvent.values[SensorManager.DATA_Z];
        }
    }
    // --- END CALLBACK --- //

}
