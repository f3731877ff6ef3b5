/*
 * A Robolectric shadow that makes ResultReceiver.send run the framework's own code instead of a
 * shadowed shortcut, so results reach onReceiveResult through the receiver's Handler.
 */
package com.evlaro.virtualshield.host;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's own ResultReceiver shadow runs onReceiveResult at once on the sending thread; a
 * device posts it to the receiver's Handler, as this shadow lets Android's own send do again.
 * robolectric.properties names it.
 */
@Implements(ResultReceiver.class)
public class HandlerResultReceiverShadow {
    @RealObject
    private ResultReceiver realReceiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        // The reflector with @Direct calls the framework's original send, not this method again,
        // so there is no recursion.
        reflector(ResultReceiverReflector.class, realReceiver).send(resultCode, resultData);
    }

    @ForType(ResultReceiver.class)
    interface ResultReceiverReflector {
        @Direct
        void send(int resultCode, Bundle resultData);
    }
}
