/*
 * Stand-in for Google Play services location, whose client only talks to the Google Play services
 * app on a phone. It hands on to Android's own LocationManager.
 */
package com.google.android.gms.common;

/**
 * Why a GoogleApiClient could not connect.
 */
public class ConnectionResult {
    private final String mErrorMessage;

    /**
     * Takes only a message, unlike Play services' ConnectionResult, which is built from a status
     * code read back by getErrorCode.
     */
    public ConnectionResult(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
