/*
 * Stand-in for Google Play services location, whose client only talks to the Google Play services
 * app on a phone. It hands on to Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Updates come from the request's provider at its interval, never sooner than its fastest
 * interval; the last location is the newest fix of any provider.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    /**
     * Returns nothing in this stub, while the Google Play services method returns a PendingResult
     * holding the request's status.
     */
    public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                                       final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener updates = new android.location.LocationListener() {
            private long mLastDelivery = Long.MIN_VALUE;

            @Override
            public void onLocationChanged(Location location) {
                long now = SystemClock.elapsedRealtime();
                if (mLastDelivery == Long.MIN_VALUE || now - mLastDelivery >= request.mFastestInterval) {
                    mLastDelivery = now;
                    listener.onLocationChanged(location);
                }
            }
        };
        mListeners.put(listener, updates);
        // Updates always arrive on the main looper in this stub, while Google Play services
        // delivers them on the calling thread's looper.
        client.getLocationManager().requestLocationUpdates(request.getProvider(), request.mInterval, 0,
                updates, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("The client is not connected");
        }
        android.location.LocationListener updates = mListeners.remove(listener);
        if (updates != null) {
            client.getLocationManager().removeUpdates(updates);
        }
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = client.getLocationManager();
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
