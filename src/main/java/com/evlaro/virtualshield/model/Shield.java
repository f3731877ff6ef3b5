/*
 * Base type for each shield. It holds the shield's ID, display name, lifecycle state, settings map
 * and its own SharedPreferences file, with the name and preferences file taken from the static
 * tables by ID. The constructor opens the preferences and then calls the subclass onLoad. enable
 * and disable change the state and persist it. start and stop move between ENABLED and STARTED
 * only when allowed, calling onStart and onStop. save has the subclass write its settings through
 * onSave.
 */
package com.evlaro.virtualshield.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlaro.virtualshield.R;
import com.evlaro.virtualshield.adapter.ShieldSettingListAdapter;
import com.evlaro.virtualshield.com.BaseBluetoothSPP;
import com.evlaro.virtualshield.com.MQTTMessage;
import com.evlaro.virtualshield.service.VirtualShieldService;

import java.util.HashMap;

public abstract class Shield {
    /**
     * These tables are indexed by shield ID and must keep the order of _ID. INTERNET, which is 0,
     * maps to "internet_shield", "Internet" and "is".
     */
    public static final String[] PREF_NAME = {
        "internet_shield", 
        "location_shield", 
        "accelerometer_shield"
    };
    public static final String[] NAME = {
        "Internet", 
        "Location", 
        "Accelerometer" 
    };

    // NOTE: Be careful with TOPIC
    //       This variable holds the topic for corresponding shields.
    //       Sensor shield is identified by ID of the shield
    //       Internet shield is identified by ID of string: IS
    public static final String[] TOPIC ={
        "is",
        "1",
        "2",
    };

    /**
     * Matches the length of each table above.
     */
    public static final int COUNT = 3;

    // --- STATE --- //
    public static class State {
        public static final int DISABLED = 0;   // Shield is in disabled state
        public static final int ENABLED = 1;    // Shield is in enabled state
        public static final int STARTED = 2;    // Shield is in started state
    };
    /**
     * This class persists the state only in enable and disable. start and stop change just this
     * field, so STARTED is never written to preferences here.
     */
    private int mState;
 
    // --- SHIELD ID --- //
    public static class _ID {
        public static final int INTERNET = 0;
        public static final int LOCATION = 1;
        public static final int ACCELEROMETER = 2;
    };
    private int mID;
    private String mName;

    // --- MISCELLANEOUS --- //
    protected VirtualShieldService mService;
    protected SharedPreferences mPref;

    // --- SETTINGS --- //
    protected HashMap<String, Object> mSettings;

    /**
     * Reads a shield's saved state from its preferences file without constructing the shield.
     */
    public static int getState(Context c, int ID) {
        String prefName = PREF_NAME[ID]; 
        SharedPreferences pref = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return pref.getInt("state", State.DISABLED); 
    }

    public int getState() {
        return mState;
    }

    protected void setState(int state) {
        mState = state;
    }

    public String getStateString() {
        String stateString;
        // STARTED shows as enabled. Any other value, including DISABLED, shows as disabled.
        switch(mState) {
            case State.ENABLED :
            case State.STARTED :
            stateString = mService.getString(R.string.label_enabled);
            break;

            default :
            stateString = mService.getString(R.string.label_disabled);
            break;
        }
        return stateString;
    }

    /**
     * Values are stored as given. getHTTPMethod and getDelayMillis cast what they read, so a
     * value's type must match its key, for example a Long for "delay_millis".
     */
    public void setSetting(String key, Object value) {
        mSettings.put(key, value);
    }

    public Object getSetting(String key) {
        return mSettings.get(key);
    }

    public String getName() {
        return mName;
    }

    public int getID() {
        return mID;
    }

    public abstract String getTopic();

    /**
     * Default for this base class; InternetShield and SensorShield override it.
     */
    public boolean isSet() {
        return false;
    }

    abstract protected void onLoad();
    abstract protected SharedPreferences.Editor onSave(SharedPreferences.Editor pref);
    abstract protected void onStart();
    abstract protected void onStop(); 

    public void enable() {
        mState = State.ENABLED; 

        // Store state to SharedPreferences
        mPref.edit().putInt("state", State.ENABLED).apply();
    }

    public void disable() {
        mState = State.DISABLED;

        // Store state to SharedPreferences
        mPref.edit().putInt("state", State.DISABLED).apply();
    }

    public void start() {
        // Starts only from ENABLED while the service is connected; onStart runs while the state is
        // still ENABLED.
        if (mService.getState() == BaseBluetoothSPP.STATE_CONNECTED && getState()==Shield.State.ENABLED) {
            onStart();
            mState = State.STARTED;
        }
    }

    public void stop() {   
        // Only a STARTED shield is stopped, so repeated stop calls run onStop once.
        if (mState == State.STARTED) {
            onStop();
            mState = State.ENABLED;
        }
    }

    public void save() {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        onSave(mPref.edit()).apply();
    }

    public void processMessage(MQTTMessage msg) {
        // Do nothing
    }

    public abstract ShieldSettingListAdapter.Item[] getSettingSummary();

    public abstract String getLastValues();

    /* --- CONSTRUCTOR --- */
    public Shield(VirtualShieldService s, int id) {
        mService = s;
        mID = id;
        // The ID must be 0 to COUNT - 1, since it indexes NAME here and PREF_NAME below.
        mName = NAME[id];

        // Initialize settings
        mSettings = new HashMap<>();

        // The preferences and settings map exist before onLoad, which reads and fills them. onLoad
        // runs before the subclass field initializers, which would overwrite any field it assigns
        // that has an initializer.
        mPref = mService.getSharedPreferences(PREF_NAME[id], Context.MODE_PRIVATE);

        // Initialize setting
        onLoad();
    }
}
