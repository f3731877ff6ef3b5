/*
 * Holds one decoded MQTT packet as a type code, fixed-header flags, remaining length, named
 * variable-header fields and raw payload bytes. The type constants 1 to 14 follow MQTT control
 * packet numbering. The nested key classes name the entries of variableHeader for each packet
 * type, and Callback is how received PUBLISH messages reach their consumer.
 */
package com.evlaro.virtualshield.com;

import java.util.HashMap;
import java.util.Map;

public class MQTTMessage {

    public static final int CONNECT     = 1;
    public static final int CONNACK     = 2;
    public static final int PUBLISH     = 3;
    public static final int PUBACK      = 4;
    public static final int PUBREC      = 5;
    public static final int PUBREL      = 6;
    public static final int PUBCOMP     = 7;
    public static final int SUBSCRIBE   = 8;
    public static final int SUBACK      = 9;
    public static final int UNSUBSCRIBE = 10;
    public static final int UNSUBACK    = 11;
    public static final int PINGREQ     = 12;
    public static final int PINGRESP    = 13;
    public static final int DISCONNECT  = 14;

    /**
     * Used as Message.what when raw received bytes are posted to the handler; 200 stays clear of
     * the packet types 1 to 14.
     */
    public static int MESSAGE_CODE = 200;

    public int type;
    public boolean DUP;
    public int QoS;
    public boolean retain;
    public int remainingLength;
    /**
     * Each message starts with an empty map; keys come from the header classes below, and values
     * are Object so text and numbers can share one map.
     */
    public Map<String, Object> variableHeader = new HashMap<>();
    public byte[] payload;

    /**
     * Header keys for PUBLISH message type
     */
    public static class PublishHeader {
        public static final String TOPIC_NAME = "topic_name";
        public static final String MESSAGE_ID = "message_id";
    }

    /**
     * Header keys for SUBSCRIBE message type
     */
    public static class SubscribeHeader {
        /**
         * This is the same key string as PublishHeader.MESSAGE_ID, so either constant reads the
         * same entry.
         */
        public static final String MESSAGE_ID = "message_id";
        public static final String TOPIC      = "topic";
    }

    /**
     * Options for CONNECT message type
     */
    public static class ConnectHeader {
        public static final String PROTOCOL_NAME    = "protocol_name";
        public static final String PROTOCOL_VERSION = "protocol_version";
        public static final String CLEAN_SESSION    = "clean_session";
        public static final String WILL             = "will";
        public static final String QOS              = "will_qos";
        public static final String RETAIN           = "will_retain";
        public static final String USERNAME         = "has_username";
        public static final String PASSWORD         = "has_password";
        public static final String KEEP_ALIVE       = "keep_alive";
    }

    public interface Callback {
        /**
         * Called on the handler's thread once for each decoded PUBLISH.
         */
        void onReceivePUBLISH(MQTTMessage mqttMessage);
    }

}
