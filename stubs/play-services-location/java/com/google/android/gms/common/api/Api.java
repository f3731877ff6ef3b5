/*
 * Stand-in for Google Play services location, whose client only talks to the Google Play services
 * app on a phone. It hands on to Android's own LocationManager.
 */
package com.google.android.gms.common.api;

/**
 * An API that a GoogleApiClient is built with.
 */
public class Api {
}
