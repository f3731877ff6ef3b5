/*
 * A service with no behavior of its own; onBind returns null, so components cannot bind to it.
 */
package com.evlaro.virtualshield.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class ShieldService extends Service {
    public ShieldService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
