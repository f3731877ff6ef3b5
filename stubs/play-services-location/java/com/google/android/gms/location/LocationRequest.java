/*
 * Stand-in for Google Play services location, whose client only talks to the Google Play services
 * app on a phone. It hands on to Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.location.LocationManager;

/**
 * How often, and from which provider, location updates are wanted.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long mInterval;
    long mFastestInterval;
    private int mPriority;

    public void setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("Invalid interval: " + millis);
        }
        mInterval = millis;
    }

    public void setFastestInterval(long millis) {
        // Negative values are accepted in this stub, while Google Play services throws
        // IllegalArgumentException for them.
        mFastestInterval = millis;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    /**
     * High accuracy is the GPS; any other priority the network.
     */
    String getProvider() {
        return mPriority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }
}
