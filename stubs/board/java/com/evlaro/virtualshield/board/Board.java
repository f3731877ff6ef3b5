/*
 * Stand-in for the microcontroller board, a device: it plays the board's side of the Bluetooth
 * serial link over Robolectric's Bluetooth socket shadow, and talks MQTT 3.1.1 with its own
 * packet code. Used by the start and the tests.
 */
package com.evlaro.virtualshield.board;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

public class Board {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int CONNECT = 1;
    private static final int CONNACK = 2;
    private static final int PUBLISH = 3;
    private static final int DISCONNECT = 14;

    /**
     * A packet the app sent: its type, and for PUBLISH its topic and payload.
     */
    public static class Packet {
        public final int type;
        public final String topic;
        public final byte[] payload;

        Packet(int type, String topic, byte[] payload) {
            this.type = type;
            this.topic = topic;
            this.payload = payload;
        }

        public boolean isConnect() {
            return type == CONNECT;
        }

        public boolean isDisconnect() {
            return type == DISCONNECT;
        }

        /**
         * The payload as the board reads it: 4-byte little-endian floats.
         */
        public float[] floats() {
            ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
            float[] values = new float[payload.length / 4];
            for (int i = 0; i < values.length; i++) {
                values[i] = buffer.getFloat();
            }
            return values;
        }
    }

    public final BluetoothDevice device;
    private final BlockingQueue<Packet> mReceived = new LinkedBlockingQueue<>();
    private volatile boolean mSilent;
    private BluetoothSocket mSocket;

    public Board(BluetoothAdapter adapter, String address, String name) {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /**
     * Takes the socket that the app opens, and reads what the app sends to it.
     */
    public void start() throws IOException {
        mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        final InputStream fromApp = shadowOf(mSocket).getOutputStreamSink();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Packet packet = readPacket(fromApp);
                        mReceived.add(packet);
                        // Only CONNECT gets an answer here. A server following MQTT 3.1.1 must
                        // also answer PINGREQ with PINGRESP, SUBSCRIBE with SUBACK and a QoS 1
                        // PUBLISH with PUBACK, and this board sends none of them.
                        if (packet.isConnect() && !mSilent) {
                            send(new byte[] {CONNACK << 4, 2, 0, 0});
                        }
                    }
                } catch (IOException e) {
                    // The app's side of the pipe is gone.
                }
            }
        }, "board");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * When silent, the board answers no CONNECT.
     */
    public void setSilent(boolean silent) {
        mSilent = silent;
    }

    /**
     * Ends the link from the board's side.
     */
    public void end() throws IOException {
        shadowOf(mSocket).getInputStreamFeeder().close();
    }

    /**
     * The next packet the app sent, or null when none has come.
     */
    public Packet nextPacket() {
        return mReceived.poll();
    }

    /**
     * Publishes typed key-value pairs on "is": {count} then {type << 5 | key length} {key} {value
     * length} {value} for each pair. Values: Short and Integer as ints (2 or 4 bytes), Long as a
     * 4-byte long, Float, String.
     */
    public void publishPairs(Object... keysAndValues) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(keysAndValues.length / 2);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            byte[] key = ((String) keysAndValues[i]).getBytes(StandardCharsets.UTF_8);
            Object value = keysAndValues[i + 1];
            byte[] bytes;
            int type;
            if (value instanceof Short) {
                type = 1;
                bytes = littleEndian(2).putShort((Short) value).array();
            } else if (value instanceof Integer) {
                type = 1;
                bytes = littleEndian(4).putInt((Integer) value).array();
            } else if (value instanceof Long) {
                type = 2;
                bytes = littleEndian(4).putInt((int) (long) (Long) value).array();
            } else if (value instanceof Float) {
                type = 3;
                bytes = littleEndian(4).putFloat((Float) value).array();
            } else {
                type = 4;
                bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            }
            payload.write(type << 5 | key.length);
            payload.write(key);
            payload.write(bytes.length);
            payload.write(bytes);
        }
        publish("is", payload.toByteArray());
    }

    /**
     * Sends a PUBLISH at QoS 0, and waits until the app has read it.
     */
    public void publish(String topic, byte[] payload) throws IOException {
        byte[] name = topic.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(PUBLISH << 4);
        int length = 2 + name.length + payload.length;
        do {
            packet.write((length > 127 ? 0x80 : 0) | (length & 0x7F));
            length >>= 7;
        } while (length > 0);
        packet.write(name.length >> 8);
        packet.write(name.length & 0xFF);
        packet.write(name);
        packet.write(payload);
        send(packet.toByteArray());
        InputStream appSide = mSocket.getInputStream();
        long end = System.currentTimeMillis() + 5000;
        while (appSide.available() > 0 && System.currentTimeMillis() < end) {
            sleep();
        }
    }

    private synchronized void send(byte[] packet) throws IOException {
        OutputStream toApp = shadowOf(mSocket).getInputStreamFeeder();
        toApp.write(packet);
        toApp.flush();
    }

    private static ByteBuffer littleEndian(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Packet readPacket(InputStream in) throws IOException {
        int first = readByte(in);
        int length = 0;
        int shift = 0;
        int digit;
        do {
            digit = readByte(in);
            length |= (digit & 0x7F) << shift;
            shift += 7;
        } while ((digit & 0x80) != 0);
        byte[] body = new byte[length];
        for (int i = 0; i < length; i++) {
            body[i] = (byte) readByte(in);
        }
        int type = first >> 4;
        if (type != PUBLISH) {
            return new Packet(type, null, body);
        }
        int nameLength = (body[0] & 0xFF) << 8 | (body[1] & 0xFF);
        String topic = new String(body, 2, nameLength, StandardCharsets.UTF_8);
        // The message id of a QoS 1 or 2 PUBLISH is skipped and never acknowledged.
        int start = 2 + nameLength + ((first & 0x06) != 0 ? 2 : 0);
        byte[] payload = new byte[length - start];
        System.arraycopy(body, start, payload, 0, payload.length);
        return new Packet(type, topic, payload);
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("The app closed the link");
        }
        return b;
    }
}
