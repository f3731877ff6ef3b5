/*
 * Holds shared constants: intent and result bundle keys, preference keys, result codes sent
 * through a ResultReceiver, command codes for parsing values, and shield setting codes.
 * SettingCode links each integer setting code to a preference key and a display label through two
 * maps. Both maps are filled in static blocks, so a setting index looks up both its stored key and
 * its label.
 */
package com.evlaro.virtualshield.utils;

import java.util.HashMap;

public class Flags {
    /*
     * Parcel key
     */
    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";

    public static class ResultKey {
        public static final String SHIELD = "shield";
        public static final String SHIELD_VALUES = "shield_values";

        public static final String SHIELD_ID = "shield_id";
    }

    /*
     * Preference key
     */
    public static class PreferenceKey {
        public static final String LAST_DEVICE_NAME = "last_device_name";
        public static final String LAST_DEVICE_ADDRESS = "last_device_address";
    }

    /*
     * Result code for service and setting service communication:
     * android.os.ResultReceiver
     */
    public static class ResultCode {
        public static final int DEVICE_CONNECTED = 1;
        public static final int DEVICE_DISCONNECTED = 2;
        public static final int DEVICE_CONNECTION_FAILED = 3;
        public static final int DEVICE_CONNECTION_TIMEOUT = 4;

        /**
         * Codes continue at 6 after the device connection results, and 5 is not assigned in this
         * class.
         */
        public static final int SHIELD_ON = 6;
        public static final int SHIELD_OFF = 7;
        public static final int SHIELD_VALUES = 8;
    }

    /*
     * Command code for microcontroller bluetooth UART communication
     */
    public static class CommandCode {
        public static final int PARSE_INT = 1;
        public static final int PARSE_LONG = 2;
        public static final int PARSE_FLOAT = 3;
        public static final int PARSE_STRING = 4;
    }

    /*
     * Extra flags
     */
    public static final String EXTRA_SHIELD_POSITION = "shield_pos";

    /*
     * Shield setting code
     */
    public static class SettingCode {
        /**
         * Setting codes run from 0 to 5 and are the keys of PREF_KEY and LABEL below, so a new
         * code needs an entry in both maps.
         */
        public static final int STATE = 0;
        public static final int TOPIC = 1;
        public static final int DATA_TYPE = 2;
        public static final int DELAY_MILLIS = 3;
        public static final int TARGET_URL = 4;
        public static final int HTTP_METHOD = 5;

        public static final String KEY_STATE = "state";
        public static final String KEY_TOPIC = "topic";
        public static final String KEY_DATA_TYPE = "data_type";
        public static final String KEY_DELAY_MILLIS = "delay_millis";
        public static final String KEY_ENDPOINT_URL = "url";
        public static final String KEY_HTTP_METHOD = "http_method";

        /**
         * Maps a setting code to its preference key; for example, TARGET_URL (4) gives "url",
         * which is the value of KEY_ENDPOINT_URL.
         */
        public static final HashMap<Integer, String> PREF_KEY = new HashMap<>();

        static {
            // Static blocks run once when SettingCode is first loaded, so the maps are filled
            // before any lookup; an unknown code makes get return null.
            PREF_KEY.put(STATE, KEY_STATE);
            PREF_KEY.put(TOPIC, KEY_TOPIC);
            PREF_KEY.put(DATA_TYPE, KEY_DATA_TYPE);
            PREF_KEY.put(DELAY_MILLIS, KEY_DELAY_MILLIS);
            PREF_KEY.put(TARGET_URL, KEY_ENDPOINT_URL);
            PREF_KEY.put(HTTP_METHOD, KEY_HTTP_METHOD);
        }

        /**
         * Display text for each setting code, keyed by the same six codes as PREF_KEY.
         */
        public static final HashMap<Integer, String> LABEL = new HashMap<>();

        static {
            LABEL.put(STATE, "State");
            LABEL.put(TOPIC, "Topic");
            LABEL.put(DATA_TYPE, "Data Type");
            LABEL.put(DELAY_MILLIS, "Send Period");
            LABEL.put(TARGET_URL, "URL");
            LABEL.put(HTTP_METHOD, "HTTP Method");
        }
    }

}
