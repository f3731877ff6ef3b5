package com.evlaro.virtualshield.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.evlaro.virtualshield.MainActivity;
import com.evlaro.virtualshield.R;
import com.evlaro.virtualshield.com.BaseBluetoothSPP;
import com.evlaro.virtualshield.com.MQTTBluetoothSPP;
import com.evlaro.virtualshield.com.MQTTMessage;
import com.evlaro.virtualshield.model.AccelerometerShield;
import com.evlaro.virtualshield.model.InternetShield;
import com.evlaro.virtualshield.model.LocationShield;
import com.evlaro.virtualshield.model.Shield;

import java.io.IOException;
import java.util.HashMap;

public class VirtualShieldService extends Service implements BaseBluetoothSPP.ConnectionResult.Callback,
        MQTTMessage.Callback {

    private static final String LOG_TAG = "VirtualShieldService";

    /**
     * Codes passed to sendResult for the UI receiver; 1 to 4 equal the DEVICE_* values in
     * Flags.ResultCode.
     */
    public static class ResultCode {
        public static final int DEVICE_CONNECTED = 1;
        public static final int DEVICE_DISCONNECTED = 2;
        public static final int DEVICE_CONNECTION_FAILED = 3;
        public static final int DEVICE_CONNECTION_TIMEOUT = 4;

        public static final int SHIELD_VALUES = 5;
    }

     /*
      * Service connection unique binder
      */
    private LocalBinder mBinder = new LocalBinder();

    /*
     * Binder class
     */
    public class LocalBinder extends Binder {
        /**
         * Returns this service instance directly, so it is only usable by clients bound from the
         * same process.
         */
        public VirtualShieldService getService() {
            return VirtualShieldService.this;
        }
    }

    /*
     * Bluetooth connection and running shields
     */
    private MQTTBluetoothSPP mBluetoothSPP;
    /**
     * Keyed by shield topic; filled in onConnected and emptied when the connection is lost.
     */
    private HashMap<String, Shield> mRunningShields;

    /*
     * Result receiver to send callback back to user interface
     */
    private ResultReceiver mUIResultReceiver;

    /*
     * Bluetooth device connection response
     */
    @Override
    public void onConnectionTimeout() {
        sendResult(ResultCode.DEVICE_CONNECTION_TIMEOUT, null);
    }

    @Override
    public void onConnectionFailed() {
        sendResult(ResultCode.DEVICE_CONNECTION_FAILED, null);
    }

    @Override
    public void onConnectionLost() {
        // Stop all running shields
        for (Shield s : mRunningShields.values())
            s.stop();
        // After clearing, PUBLISH messages for these topics find no shield and are ignored until
        // the next onConnected.
        mRunningShields.clear();

        // Stop foreground task
        stopForeground(true);
        sendResult(ResultCode.DEVICE_DISCONNECTED, null);
    }

    @Override
    public void onConnected() {
        Log.i(LOG_TAG, "Arduino is connected");

        startForeground(100, buildForegroundNotification());      // Notification Id hard-coded

        // Create running shield for each shield that is switched on
        for (int i = 0; i < Shield.COUNT; i++) {
            if (Shield.getState(this, i) == Shield.State.ENABLED) {
                // Ids 0 to 2 match the cases in getShield, so s is never null here. A later shield
                // with the same topic replaces the earlier one in the map.
                Shield s = getShield(i);
                s.start();

                mRunningShields.put(s.getTopic(), s);
            }
        }
        sendResult(ResultCode.DEVICE_CONNECTED, null);
    }

    @Override
    public void onReceivePUBLISH(MQTTMessage message) {
        if (message != null) {
            // Expects a "topic_name" entry in the variable header; messages whose topic has no
            // running shield are dropped.
            String topic = message.variableHeader.get("topic_name").toString();
            Log.d(LOG_TAG, "Received message with topic: " + topic);

            // Give received message to running shield corresponding to that topic
            Shield shield = mRunningShields.get(topic);
            if (shield != null)
                shield.processMessage(message);
        }
    }

    /*
     * Lifecycle callbacks
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called by startService(Intent)
        Log.i(LOG_TAG, "onStartCommand");
        // The connection and map are used by the callbacks, getState and onDestroy, so the service
        // must be started, not only bound, before those run. The first start command makes both,
        // and later ones keep them.
        if (mBluetoothSPP == null) {
            mBluetoothSPP = new MQTTBluetoothSPP(this, this);
            mRunningShields = new HashMap<>(Shield.COUNT);
        }

        // If the process is killed, the system recreates the service and calls this again,
        // possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Called by a component willing to bind service
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // When unbound, forget the result receiver...
        Log.i(LOG_TAG, "onUnbind");

        // Results sent while unbound are dropped until setResultReceiver is called again.
        mUIResultReceiver = null;

        // Return true so onRebind is called on the next bind
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(LOG_TAG, "onRebind");

        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy");

        // If bluetooth still connected, disconnect
        if (mBluetoothSPP.getState() == BaseBluetoothSPP.STATE_CONNECTED)
            mBluetoothSPP.disconnect();

        super.onDestroy();
    }

    private Notification buildForegroundNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_shield_notification)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.notification_connected))
                        .setContentIntent(pendingIntent);

        return builder.build();
    }

    /*
     * Communication with UI
     */
    public void sendResult(int resultCode, Bundle data) {
        // Without a registered receiver the result is silently discarded.
        if (mUIResultReceiver != null)
            mUIResultReceiver.send(resultCode, data);
    }

    public int getState() {
        return mBluetoothSPP.getState();
    }

    /*
     * Retrieve special running shield
     */
    public Shield getRunningShield(String topic) {
        return mRunningShields.get(topic);
    }

    /*
     * Retrieve special shield without concern about its state
     */
    public Shield getShield(int shieldId) {
        // Returns null for any id other than 0, 1 or 2.
        Shield shield = null;

        switch(shieldId) {
            case Shield._ID.INTERNET: shield = new InternetShield(this); break;
            case Shield._ID.LOCATION: shield = new LocationShield(this); break;
            case Shield._ID.ACCELEROMETER: shield = new AccelerometerShield(this); break;
        }

        return shield;
    }

    /*
     * Retrieve an array of all shield
     */
    public Shield[] getShields() {
        // Builds fresh instances on every call, in the same id order as getShield.
        return new Shield[] {
            new InternetShield(this),
            new LocationShield(this),
            new AccelerometerShield(this)
        };
    }

    /*
     * Transfer data from UI to bluetooth SPP
     */
    public void setResultReceiver(ResultReceiver resultReceiver) {
        this.mUIResultReceiver = resultReceiver;
    }

    public void connect(BluetoothDevice device) {
        mBluetoothSPP.connect(device);
    }

    public void disconnect() {
        mBluetoothSPP.disconnect();
    }

    public void sendToDevice(byte[] command) {
        try {
            mBluetoothSPP.write(command);
        } catch (IOException e) {
            // Write failures are only logged, and the caller gets no indication.
            Log.e(LOG_TAG, "sendToDevice()", e);
        }
    }

    /*
     * Show Toast
     */
    public void showToast(final int resId) {
        // Shields call this from other threads too (OkHttp's), and a toast shows from the main one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VirtualShieldService.this, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
