/*
 * Builds the CONNECT, DISCONNECT and QoS 0 PUBLISH packets the app writes, reads one packet back
 * into an MQTTMessage, and converts payload values. Packet framing is big-endian, as MQTT
 * requires, while payload numbers use the board's little-endian order. Every builder ends in
 * packet, which adds the fixed header with its variable-length remaining length.
 */
package com.evlaro.virtualshield.com;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * MQTT 3.1.1 packets that the app sends to the board and reads from it, and the codec of the
 * values in their payloads. The board is little-endian.
 */
public class MQTT {

    private static final String PROTOCOL_NAME = "MQTT";
    private static final int PROTOCOL_LEVEL = 4;
    private static final int CLEAN_SESSION = 0x02;
    private static final int KEEP_ALIVE_SECONDS = 60;
    private static final String CLIENT_ID = "VirtualShield";

    /**
     * CONNECT with a clean session, a keep-alive and the client id.
     */
    public static byte[] connect() {
        // The body is 25 bytes: 2 + 4 for the protocol name, 1 level, 1 flags, 2 keep-alive, 2 +
        // 13 for the client id, so the remaining length fits in one byte.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeString(body, PROTOCOL_NAME);
        body.write(PROTOCOL_LEVEL);
        body.write(CLEAN_SESSION);
        // Keep-alive goes high byte first: 60 gives 0x00 0x3C.
        body.write(KEEP_ALIVE_SECONDS >> 8);
        body.write(KEEP_ALIVE_SECONDS & 0xFF);
        writeString(body, CLIENT_ID);
        return packet(MQTTMessage.CONNECT << 4, body.toByteArray());
    }

    public static byte[] disconnect() {
        return packet(MQTTMessage.DISCONNECT << 4, new byte[0]);
    }

    /**
     * PUBLISH at QoS 0, so it has no message id.
     */
    public static byte[] publish(String topic, byte[] payload) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeString(body, topic);
        // The payload gets no length prefix; its size follows from the remaining length minus the
        // topic's bytes.
        body.write(payload);
        return packet(MQTTMessage.PUBLISH << 4, body.toByteArray());
    }

    /**
     * Reads the packet at the start of bytes; what follows its remaining length is left out.
     */
    public static MQTTMessage decode(byte[] bytes) {
        MQTTMessage message = new MQTTMessage();
        // The first byte holds the type in its top four bits, DUP in bit 3, QoS in bits 1 and 2,
        // and retain in bit 0.
        int header = bytes[0] & 0xFF;
        message.type = header >> 4;
        message.DUP = (header & 0x08) != 0;
        message.QoS = (header >> 1) & 0x03;
        message.retain = (header & 0x01) != 0;

        int index = 1;
        int multiplier = 1;
        int digit;
        // The remaining length has 7 bits per byte, low group first, with bit 7 set when another
        // byte follows: 0xC8 0x01 gives 0x48 + 1 × 128 = 200.
        do {
            digit = bytes[index++] & 0xFF;
            message.remainingLength += (digit & 0x7F) * multiplier;
            multiplier *= 128;
        } while ((digit & 0x80) != 0);
        // end points just past this packet, so any bytes after it in the array are left out of the
        // payload.
        int end = index + message.remainingLength;

        if (message.type == MQTTMessage.PUBLISH) {
            // The topic's length prefix is big-endian, unlike the payload values.
            int topicLength = readShort(bytes, index);
            index += 2;
            message.variableHeader.put(MQTTMessage.PublishHeader.TOPIC_NAME,
                    new String(bytes, index, topicLength, StandardCharsets.UTF_8));
            index += topicLength;
            // Only QoS 1 and 2 carry a two-byte message id after the topic.
            if (message.QoS > 0) {
                message.variableHeader.put(MQTTMessage.PublishHeader.MESSAGE_ID, readShort(bytes, index));
                index += 2;
            }
        }
        // For types other than PUBLISH, the whole variable part lands in payload.
        message.payload = Arrays.copyOfRange(bytes, index, end);
        return message;
    }

    /**
     * Each value as 4 bytes IEEE-754, little-endian.
     */
    public static byte[] encodePayload(float[] values) {
        // Example: {1.0f} gives 00 00 80 3F, the bits 0x3F800000 with the low byte first.
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            buffer.putFloat(value);
        }
        return buffer.array();
    }

    /**
     * The board's int: 2 or 4 bytes.
     */
    public static int parseInt(byte[] bytes) {
        // Two bytes are sign-extended from 16 bits, so FE FF gives -2.
        return (int) littleEndian(bytes);
    }

    public static long parseLong(byte[] bytes) {
        return littleEndian(bytes);
    }

    public static float parseFloat(byte[] bytes) {
        // The four bytes are taken as raw IEEE-754 bits, the reverse of encodePayload.
        return Float.intBitsToFloat((int) littleEndian(bytes));
    }

    public static String parseString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The signed little-endian value of the bytes given, sign-extended from their width.
     */
    private static long littleEndian(byte[] bytes) {
        long value = 0;
        // Walks from the last byte down, so bytes[0] ends up lowest.
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        int unusedBits = 64 - 8 * bytes.length;
        // Shifting left then arithmetically right copies the top bit of the given width: for FE
        // FF, 0xFFFE moves up 48 bits and back down as -2. With eight bytes the shift is 0 and
        // nothing changes.
        return (value << unusedBits) >> unusedBits;
    }

    private static int readShort(byte[] bytes, int index) {
        return ((bytes[index] & 0xFF) << 8) | (bytes[index + 1] & 0xFF);
    }

    private static void writeString(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // A two-byte big-endian byte count, then the UTF-8 bytes: "MQTT" gives 00 04 followed by 4
        // bytes.
        out.write(bytes.length >> 8);
        out.write(bytes.length & 0xFF);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * The fixed header (its first byte, then the remaining length, 7 bits a byte) and the body.
     */
    private static byte[] packet(int firstByte, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(firstByte);
        int length = body.length;
        do {
            // Seven bits go per byte, low group first, with 0x80 marking that more follow: 200
            // gives 0xC8 then 0x01.
            int digit = length % 128;
            length /= 128;
            out.write(length > 0 ? digit | 0x80 : digit);
        } while (length > 0);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
}
