/*
 * Unit tests of MQTT's packet code. They build CONNECT, DISCONNECT and PUBLISH packets, decode
 * packets back into MQTTMessage fields, and check the little-endian value parsers and the payload
 * encoder used for the board's data.
 */
package com.evlaro.virtualshield.com;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MQTTTest {

    @Test
    public void connectAsksForMqtt311WithACleanSession() {
        byte[] packet = MQTT.connect();

        assertEquals(0x10, packet[0]);
        // A short CONNECT fits its remaining length in one byte, so byte 1 counts everything after
        // the two-byte fixed header. Bytes 2 and 3 hold the length of "MQTT".
        assertEquals(packet.length - 2, packet[1]);
        assertEquals("MQTT", new String(packet, 4, 4, StandardCharsets.US_ASCII));
        // Protocol level 4 is MQTT 3.1.1, and connect flags 0x02 set only clean session.
        assertEquals(4, packet[8]);
        assertEquals(0x02, packet[9]);
        assertArrayEquals(new byte[] {(byte) 0xE0, 0}, MQTT.disconnect());
    }

    @Test
    public void remainingLengthsOver127TakeMoreBytesAndDecodeBack() throws Exception {
        byte[] packet = MQTT.publish("is", new byte[20000]);
        // 20004 is 2 + 2 for "is" + 20000, written 7 bits at a time, low bits first: 36 | 0x80 =
        // 0xA4, 28 | 0x80 = 0x9C, then 1, since 36 + 28*128 + 16384 = 20004.
        assertArrayEquals(new byte[] {0x30, (byte) 0xA4, (byte) 0x9C, 0x01}, Arrays.copyOf(packet, 4));

        MQTTMessage message = MQTT.decode(packet);
        assertEquals(20004, message.remainingLength);
        assertEquals(20000, message.payload.length);
    }

    @Test
    public void decodeReadsOnlyTheMessageOfALongerBuffer() throws Exception {
        byte[] buffer = new byte[64];
        // The 0x7F filler after the packet would show up in the payload if decode read past the
        // remaining length.
        Arrays.fill(buffer, (byte) 0x7F);
        byte[] packet = MQTT.publish("is", new byte[] {1, 2, 3});
        System.arraycopy(packet, 0, buffer, 0, packet.length);

        MQTTMessage message = MQTT.decode(buffer);
        assertEquals(MQTTMessage.PUBLISH, message.type);
        assertEquals(0, message.QoS);
        assertEquals("is", message.variableHeader.get("topic_name"));
        assertArrayEquals(new byte[] {1, 2, 3}, message.payload);
    }

    @Test
    public void decodeReadsTheFlagsAndMessageIdOfAQos1Publish() {
        // 0x3B is PUBLISH (3) with DUP, QoS 1 and retain set. After the topic "is" comes message
        // id 0x1234 and then one payload byte; the last two bytes lie past the remaining length of
        // 7.
        byte[] packet = {0x3B, 7, 0, 2, 'i', 's', 0x12, 0x34, 9, 0, 0};

        MQTTMessage message = MQTT.decode(packet);
        assertTrue(message.DUP);
        assertEquals(1, message.QoS);
        assertTrue(message.retain);
        assertEquals(0x1234, message.variableHeader.get("message_id"));
        assertArrayEquals(new byte[] {9}, message.payload);

        MQTTMessage connack = MQTT.decode(new byte[] {0x20, 2, 0, 0, 0x30});
        assertEquals(MQTTMessage.CONNACK, connack.type);
        assertFalse(connack.retain);
    }

    @Test
    public void valuesAreTheBoardsLittleEndianOfEachWidth() {
        // 0xFFFE read as 16 bits is -2, and 0xFFFE1DC0 is -123456 in 4 bytes. 21.5f has the bits
        // 0x41AC0000 and -1f has 0xBF800000.
        assertEquals(-2, MQTT.parseInt(new byte[] {(byte) 0xFE, (byte) 0xFF}));
        assertEquals(70000, MQTT.parseInt(new byte[] {0x70, 0x11, 0x01, 0x00}));
        assertEquals(-123456L, MQTT.parseLong(new byte[] {(byte) 0xC0, 0x1D, (byte) 0xFE, (byte) 0xFF}));
        assertEquals(21.5f, MQTT.parseFloat(new byte[] {0, 0, (byte) 0xAC, 0x41}), 0f);
        assertEquals("Oslo", MQTT.parseString("Oslo".getBytes(StandardCharsets.UTF_8)));
        assertArrayEquals(new byte[] {0, 0, (byte) 0xAC, 0x41, 0, 0, (byte) 0x80, (byte) 0xBF},
                MQTT.encodePayload(new float[] {21.5f, -1f}));
    }
}
