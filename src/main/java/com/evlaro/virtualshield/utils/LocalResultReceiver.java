/*
 * Wraps ResultReceiver so that a result is passed to whatever Receiver is currently set, on the
 * Handler given at construction.
 */
package com.evlaro.virtualshield.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A ResultReceiver that hands each result to its Receiver on the Handler's thread.
 */
public class LocalResultReceiver extends ResultReceiver {

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    /**
     * Null until setReceiver is called; results arriving while it is null are dropped, and
     * setReceiver(null) detaches a receiver.
     */
    private Receiver mReceiver;

    public LocalResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
