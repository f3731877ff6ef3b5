/*
 * Stand-in for Google Play services location, whose client only talks to the Google Play services
 * app on a phone. It hands on to Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
