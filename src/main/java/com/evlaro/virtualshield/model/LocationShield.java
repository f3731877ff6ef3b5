/*
 * Tracks the device location through Google Play services and publishes latitude and longitude on
 * a timer. onStart connects a GoogleApiClient. Once connected, onConnected requests fused location
 * updates and reads the last known location, and each onLocationChanged reads it again into
 * lastLat and lastLng. The SensorShield loop calls onLoop every delay to publish both values to
 * the device over MQTT as floats and to report them to the service. onStop removes the updates,
 * unregisters the callbacks and disconnects the client.
 */
package com.evlaro.virtualshield.model;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.evlaro.virtualshield.com.MQTT;
import com.evlaro.virtualshield.service.VirtualShieldService;

import java.io.IOException;

public class LocationShield extends SensorShield implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    private static final String LOG_TAG = "LocationShield";

    // Google's Google API Client
    private GoogleApiClient mGoogleApiClient;

    // Location data
    private double lastLat;
    private double lastLng;

    public LocationShield(VirtualShieldService s) {
        super(s, Shield._ID.LOCATION);
    }

    // --- LIFECYCLE --- //
    @Override
    protected void onLoad() {
        super.onLoad();
        // The client is built once at load and reused across starts, since onStop disconnects it
        // but keeps the object.
        buildGoogleApiClient();

        // Set default value
        lastLat = 0;
        // Coordinates start at 0, 0 and are published as such until a location is first read.
        lastLng = 0;
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mService)
            .addApi(LocationServices.API)
            .build();
    }

    protected LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // Updates are requested one second sooner than the publish delay: the default 10000 ms
        // gives 9000 ms, and a delay under one second gives 0. The 5000 ms fastest interval caps
        // how often they arrive.
        locationRequest.setInterval(Math.max(getDelayMillis() - 1000, 0));
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    @Override
    public void onLoop() {
        // Publish sensor data
        try {
            // Fetch sensor data
            float values[] = new float[2];
            // The doubles are narrowed to float for the payload, so the published coordinates
            // carry float precision.
            values[0] = (float) lastLat;
            values[1] = (float) lastLng;

            // Publish sensor data
            mService.sendToDevice(MQTT.publish(getTopic(), MQTT.encodePayload(values)));

            Log.d(LOG_TAG, "Latitude: " + values[0]);
            Log.d(LOG_TAG, "Longitude: " + values[1]);

            Bundle bundle = new Bundle();
            bundle.putInt("shield_id", getID());
            bundle.putString("shield_values", getLastValues());
            mService.sendResult(VirtualShieldService.ResultCode.SHIELD_VALUES, bundle);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to PUBLISH topic: " + getTopic(), e);
        }
    }
    // --- END LIFECYCLE --- //
    
    // --- GETTERS / SETTERS --- //
    @Override
    public String getLastValues() {
        // Casts to float so the summary shows the same values onLoop publishes.
        return "Latitude: " + (float) lastLat + "\nLongitude: " + (float) lastLng;
    }
 
    @Override
    public String getTopic() {
        // ID 1 gives the topic "1", the LOCATION entry of Shield.TOPIC.
        return String.valueOf(getID());
    }
    // --- END GETTERS / SETTERS --- //

    // --- LIFECYCLE --- //
    @Override
    protected void onStart() {
        Log.i(LOG_TAG, "Starting Shield...");

        // The loop is posted before connecting, and its first tick comes one delay later. If no
        // location has arrived by then, it publishes the current coordinates, which are 0, 0 at
        // first.
        super.onStart();
        mGoogleApiClient.registerConnectionCallbacks(this);
        mGoogleApiClient.registerConnectionFailedListener(this);
        // connect returns before the connection is made; onConnected or onConnectionFailed reports
        // the outcome later.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Updates were requested only if the client connected.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.unregisterConnectionCallbacks(this);
        mGoogleApiClient.unregisterConnectionFailedListener(this);
        mGoogleApiClient.disconnect();
    }
    // --- END LIFECYCLE --- //

    // --- CALLBACKS --- //
    private void readLocation() {
        // getLastLocation can return null when no location is known. In that case the previous
        // coordinates are kept.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (lastLocation != null) {
            lastLat = lastLocation.getLatitude();
            lastLng = lastLocation.getLongitude();
        }
    }

    // GoogleApiClient callbacks
    @Override
    public void onConnected(Bundle bundle) {
        // Updates can be requested only once the client is connected. createLocationRequest reads
        // the delay at this point, so a delay changed while the shield is started takes effect on
        // the next connection.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, createLocationRequest(), this);

        // Read last known location
        readLocation();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(LOG_TAG, "Location onConnectionSuspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(LOG_TAG, "Location onConnectionFailed: " + connectionResult.getErrorMessage());
    }

    // Location change callback
    @Override
    public void onLocationChanged(Location location) {
        // Takes its coordinates from the client's last known location, not from the location
        // argument.
        Log.d(LOG_TAG, "Location changed...");

        // Read last known location
        readLocation();
    }
    // --- END CALLBACKS --- //
}
