/*
 * Carries MQTT packets over a Bluetooth serial link and turns link events and received packets
 * into callbacks. connect opens the link through the base class and starts a 30-second timer. When
 * the handler sees the link open it writes a CONNECT packet, and a later CONNACK cancels the timer
 * and reports onConnected. Received bytes are copied in onReceive and posted to the handler, which
 * decodes them and passes PUBLISH messages to mqttCallback. Link failure, link loss, timeout and
 * disconnect each cancel or end the same shared timer, and link failure, loss and timeout are
 * reported through connCallback.
 */
package com.evlaro.virtualshield.com;

import android.bluetooth.BluetoothDevice;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class MQTTBluetoothSPP
        extends BaseBluetoothSPP {

    /**
     * Timeout for CONNECT/CONNACK handshake process
     */
    private static final int CONNECTION_TIMEOUT = 30 * 1000;

    private static final String TAG = "MQTTBluetoothSPP";

    protected MQTTMessage.Callback mqttCallback;

    protected BaseBluetoothSPP.ConnectionResult.Callback connCallback;

    /**
     * Armed by connect and cancelled on CONNACK, link failure, link loss or disconnect; if it runs
     * out first it stops the link and reports a timeout.
     */
    private CountDownTimer mConnectionTimeoutTimer;

    /**
     *
     * @param mqttCallback Callbacks for specific MQTT messages (e.g PUBLISH)
     * @param connCallback Callbacks for connection status (connected, connection lost, connection failed)
     */
    public MQTTBluetoothSPP(MQTTMessage.Callback mqttCallback, ConnectionResult.Callback connCallback) {
        this.mqttCallback = mqttCallback;
        this.connCallback = connCallback;

        // Ticks every second but only onFinish acts; 30 * 1000 ms gives the handshake 30 seconds.
        mConnectionTimeoutTimer = new CountDownTimer(CONNECTION_TIMEOUT, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                Log.i(TAG, "Connection timed out");
                // The link is stopped before the callback runs, so the callback sees it already
                // torn down.
                MQTTBluetoothSPP.this.stop();
                connCallback.onConnectionTimeout();
            }
        };
    }

    @Override
    protected void onReceive(InputStream stream, byte[] buffer) throws IOException {
        // wait until stream contains more than 2 bytes
        int availableBytes = stream.available();
        // Two or fewer queued bytes are left in the stream and nothing is posted on this call.
        if (availableBytes > 2) {
            int bytes = stream.read(buffer, 0, availableBytes);
            // The copy is posted instead of buffer itself, so the next read cannot overwrite bytes
            // the handler has not decoded yet; arg1 carries the count read.
            byte[] clone = buffer.clone();

            // send MQTT message to handler
            mHandler.obtainMessage(MQTTMessage.MESSAGE_CODE, bytes, -1, clone)
                    .sendToTarget();
        }
    }

    @Override
    protected UUID getUUID() {
        // This is the standard Bluetooth Serial Port Profile service UUID.
        return UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }

    @Override
    protected Handler getHandler() {
        return new MQTTMessageHandler();
    }

    @Override
    public synchronized void connect(BluetoothDevice device) {
        super.connect(device);

        // Started after super.connect returns, so the 30 seconds run until a CONNACK, a link
        // failure, a link loss or a disconnect cancels them.
        mConnectionTimeoutTimer.start();
    }

    /**
     * Best effort: a failed DISCONNECT write is only logged, and the link is torn down either way.
     */
    public synchronized void disconnect() {
        // send DISCONNECT message
        try {
            OutputStream os = this.getOutputStream();
            os.write(MQTT.disconnect());
            os.flush();
        } catch (IOException e) {
            Log.e(TAG, "Failed to send DISCONNECT message", e);
        }

        // The link is stopped even if DISCONNECT could not be sent, and a pending handshake with it.
        mConnectionTimeoutTimer.cancel();
        super.stop();
    }

    private class MQTTMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // connection state change
            if (msg.what == MESSAGE_STATE_CHANGE) {

                // Other link states are ignored.
                switch(msg.arg1) {
                    // connection failed
                    case LINK_FAILED:
                        mConnectionTimeoutTimer.cancel();
                        MQTTBluetoothSPP.this.connCallback.onConnectionFailed();
                        break;
                    // connected, start MQTT handshake
                    case LINK_OPEN:
                        try {
                            // CONNECT is sent only once the link reports open; if the write fails,
                            // the timer keeps running and will report a timeout.
                            write(MQTT.connect());
                        } catch (IOException e) {
                            Log.e(TAG, "Failed to send CONNECT message", e);
                        }
                        break;
                    // connection lost
                    case LINK_ENDED:
                        mConnectionTimeoutTimer.cancel();
                        MQTTBluetoothSPP.this.connCallback.onConnectionLost();
                        break;
                }
            } else if(msg.what == MQTTMessage.MESSAGE_CODE) {
                // decode MQTT message
                byte[] encodedBytes = (byte[])msg.obj;
                // Decodes the copied bytes; only CONNACK and PUBLISH lead to action, and every
                // other type is dropped.
                MQTTMessage mqttMsg = MQTT.decode(encodedBytes);
                int type = mqttMsg.type;

                switch (type) {
                    case MQTTMessage.CONNACK:
                        Log.i(TAG, "Received CONNACK");

                        // cancel timeout callback
                        mConnectionTimeoutTimer.cancel();

                        MQTTBluetoothSPP.this.connCallback.onConnected();
                        break;
                    case MQTTMessage.PUBLISH:
                        // Hands the whole decoded message to the receiver, with topic and payload
                        // still inside it.
                        MQTTBluetoothSPP.this.mqttCallback.onReceivePUBLISH(mqttMsg);
                        break;
                }
            }
        }
    }

}
