/*
 * Opens an RFCOMM socket to a device on a background LinkThread, then loops handing incoming bytes
 * to the subclass's onReceive until the link ends. mState, mSocket, mOutputStream and mLinkThread
 * change only under this object's lock. connect and stop supersede a running thread by replacing
 * or clearing mLinkThread; that thread checks its identity at each step, closes what it opened and
 * exits silently. Only the current thread, or stop while connected, posts a state message.
 */
package com.evlaro.virtualshield.com;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.UUID;

/**
 * A Bluetooth serial port (SPP) link. The socket is opened and read off the main thread; the
 * subclass's Handler, made on the thread that builds the link, gets the state changes as
 * messages what=1 with arg1 -1 (failed to open), 1 (open) or 0 (ended), and reads the bytes in
 * onReceive.
 */
public abstract class BaseBluetoothSPP {
    private static final String TAG = "BaseBluetoothSPP";

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    protected static final int MESSAGE_STATE_CHANGE = 1;
    protected static final int LINK_FAILED = -1;
    protected static final int LINK_ENDED = 0;
    protected static final int LINK_OPEN = 1;

    /**
     * One buffer of this size is made per link and reused for every onReceive call.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Callbacks for the link's state, as the subclass reports them.
     */
    public static class ConnectionResult {
        public interface Callback {
            void onConnected();

            void onConnectionFailed();

            void onConnectionLost();

            void onConnectionTimeout();
        }
    }

    protected Handler mHandler;

    private int mState = STATE_NONE;
    private BluetoothSocket mSocket;
    private OutputStream mOutputStream;
    /**
     * The thread of the current link; a thread that is no longer it ends without reporting.
     */
    private volatile LinkThread mLinkThread;

    public BaseBluetoothSPP() {
        // Runs before the subclass constructor's own body, so the subclass's getHandler must not
        // rely on fields set there.
        mHandler = getHandler();
    }

    /**
     * Called again and again while connected, with the socket's stream and a buffer to read into.
     */
    protected abstract void onReceive(InputStream stream, byte[] buffer) throws IOException;

    protected abstract UUID getUUID();

    protected abstract Handler getHandler();

    public synchronized int getState() {
        return mState;
    }

    public synchronized OutputStream getOutputStream() {
        return mOutputStream;
    }

    public synchronized void connect(BluetoothDevice device) {
        // Ends any earlier link first; if that link was connected, LINK_ENDED is posted before the
        // new attempt starts.
        stop();
        mState = STATE_CONNECTING;
        mLinkThread = new LinkThread(device);
        mLinkThread.start();
    }

    /**
     * Ends the link; a connected link reports that it ended.
     */
    public synchronized void stop() {
        // Taken before the reset; a stop while still connecting posts nothing, and the connecting
        // thread later finds itself superseded and closes its own socket.
        boolean wasConnected = mState == STATE_CONNECTED;
        mLinkThread = null;
        mOutputStream = null;
        if (mSocket != null) {
            try {
                // Closing the socket makes a link thread blocked in read throw IOException, which
                // ends its loop.
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Failed to close the socket", e);
            }
            mSocket = null;
        }
        mState = STATE_NONE;
        if (wasConnected) {
            report(LINK_ENDED);
        }
    }

    /**
     * Throws "Not connected" both before the link opens and after it ends; the write itself runs
     * outside the lock, so a stop meanwhile makes it throw IOException.
     */
    public void write(byte[] bytes) throws IOException {
        OutputStream out = getOutputStream();
        if (out == null) {
            throw new IOException("Not connected");
        }
        out.write(bytes);
        out.flush();
    }

    private void report(int linkState) {
        // Posted rather than called, so state changes reach the handler's thread whichever thread
        // calls report; arg2 is not used.
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, linkState, -1).sendToTarget();
    }

    private class LinkThread extends Thread {
        private final BluetoothDevice mDevice;

        LinkThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            BluetoothSocket socket;
            PushbackInputStream in;
            try {
                // connect() blocks until the socket opens or fails, without the lock held, so stop
                // and connect are never held up by it.
                socket = mDevice.createRfcommSocketToServiceRecord(getUUID());
                socket.connect();
                in = new PushbackInputStream(socket.getInputStream());
                synchronized (BaseBluetoothSPP.this) {
                    // A stop or new connect during the blocking open leaves mLinkThread pointing
                    // elsewhere, so this socket is closed unreported.
                    if (mLinkThread != this) {
                        socket.close();
                        return;
                    }
                    mSocket = socket;
                    mOutputStream = socket.getOutputStream();
                    mState = STATE_CONNECTED;
                    report(LINK_OPEN);
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to open the link", e);
                synchronized (BaseBluetoothSPP.this) {
                    // A superseded thread's failure is dropped, so a stale attempt cannot reset
                    // the state of a newer one.
                    if (mLinkThread == this) {
                        mLinkThread = null;
                        mState = STATE_NONE;
                        report(LINK_FAILED);
                    }
                }
                return;
            }

            byte[] buffer = new byte[BUFFER_SIZE];
            try {
                // mLinkThread is volatile, so a stop on another thread ends this loop at the next
                // pass.
                while (mLinkThread == this) {
                    // Waits for the next byte, and puts it back for onReceive; -1: the board ended
                    // the link.
                    int next = in.read();
                    if (next < 0) {
                        break;
                    }
                    in.unread(next);
                    // Compared after onReceive to tell whether it consumed anything.
                    int before = in.available();
                    onReceive(in, buffer);
                    // Sleeping 10 ms keeps the loop from spinning while onReceive leaves a partial
                    // message unread.
                    if (in.available() == before) {
                        // onReceive waits for more bytes.
                        Thread.sleep(10);
                    }
                }
            } catch (IOException | InterruptedException e) {
                Log.i(TAG, "Link ended", e);
            }

            synchronized (BaseBluetoothSPP.this) {
                // When the board ended the link (read gave -1 or threw), stop resets the state and
                // posts LINK_ENDED; when stop ended it, mLinkThread is already null and nothing
                // more happens.
                if (mLinkThread == this) {
                    BaseBluetoothSPP.this.stop();
                }
            }
        }
    }
}
