/*
 * Base for shields that publish readings on a fixed delay. A Handler-driven runnable calls the
 * subclass onLoop and reposts itself after delay_millis while the service stays connected. onStart
 * posts the first run and onStop removes it. onLoad restores state and delay from preferences, and
 * onSave writes the delay back. The static helpers turn a delay into text for the settings
 * summary.
 */
package com.evlaro.virtualshield.model;

import android.content.SharedPreferences;
import android.os.Handler;

import com.evlaro.virtualshield.adapter.ShieldSettingListAdapter;
import com.evlaro.virtualshield.com.BaseBluetoothSPP;
import com.evlaro.virtualshield.service.VirtualShieldService;
import com.evlaro.virtualshield.utils.Flags;

public abstract class SensorShield extends Shield {
    /**
     * Used when no delay has been saved; 10000 ms shows as "10 seconds".
     */
    protected static final int DEFAULT_DELAY_MILLIS = 10000;

    private Handler mLoopingTaskHandler;
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // onLoop runs before the connection check, so a tick that finds the service
            // disconnected still publishes once.
            onLoop();

            // Check if runnable needs to be repeated
            if (mService.getState() == BaseBluetoothSPP.STATE_CONNECTED) {
                // Reschedules only while the service is connected; otherwise the loop ends after
                // this tick.
                mLoopingTaskHandler.postDelayed(mRunnable, getDelayMillis());
            }
        }
    };

    abstract protected void onLoop();

    public SensorShield(VirtualShieldService s, int id) {
        super(s, id);
    }

    public static String getDelayMillisString(long delayMillis) {
        String value;
        if (delayMillis >= 60000) {
            // Shows minutes plus the leftover whole seconds. 90000 gives "1 minute and 30
            // seconds", and 60000 gives "1 minute and 0 seconds".
            value = getMinuteString(delayMillis) + " and " + getSecondString(delayMillis % 60000 );
        } else if (delayMillis >= 1000) {
            // Sub-second parts are dropped, so 1500 gives "1 second".
            value = getSecondString(delayMillis);
        } else {
            value = String.valueOf(delayMillis) + " milliseconds";
        }

        return value; 
    }

    public static String getSecondString(long delayMillis) {
        String postfix = " second";
        // Plural unless exactly one whole second, so 0 gives "0 seconds".
        if (delayMillis / 1000 != 1) {
            postfix += "s";
        }

        return String.valueOf(delayMillis / 1000) + postfix;
    }

    public static String getMinuteString(long delayMillis) {
        String postfix = " minute";
        if (delayMillis / 60000 != 1) {
            postfix += "s";
        }

        return String.valueOf(delayMillis / 60000) + postfix;
    }


    // --- LIFECYCLE --- //
    @Override
    protected void onLoad() {
        // The no-argument Handler binds to the looper of the thread that constructs the shield,
        // and every loop tick then runs on that thread.
        mLoopingTaskHandler = new Handler();

        setState(mPref.getInt("state", State.DISABLED));
        setDelayMillis(mPref.getLong("delay_millis", DEFAULT_DELAY_MILLIS));
    }
    // --- END LIFECYCLE --- //

    // --- GETTER / SETTER --- //
    public long getDelayMillis() {
        // Returns -1 when no delay is stored, which makes isSet false.
        return mSettings.containsKey("delay_millis") ? (long) mSettings.get("delay_millis") : -1;
    }

    public void setDelayMillis(long delayMillis) {
        mSettings.put("delay_millis", delayMillis);
    }
    // --- END GETTER / SETTER --- //

    @Override
    public boolean isSet() {
        // A delay under 100 ms counts as not configured.
        return getDelayMillis() >= 100;
    }

    // --- LIFECYCLE --- //
    @Override
    protected void onStart() {
        // The first tick comes one full delay after start, not immediately.
        mLoopingTaskHandler.postDelayed(mRunnable, getDelayMillis());
    }

    @Override
    protected void onStop() {
        // Remove repeating task
        mLoopingTaskHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected SharedPreferences.Editor onSave(SharedPreferences.Editor pref) {
        pref.putLong("delay_millis", getDelayMillis());
        return pref;
    }
    // --- END LIFECYCLE --- //
    
    @Override
    public ShieldSettingListAdapter.Item[] getSettingSummary() {
        return new ShieldSettingListAdapter.Item[]{
            new ShieldSettingListAdapter.Item(Flags.SettingCode.STATE, getStateString()), 
            new ShieldSettingListAdapter.Item(Flags.SettingCode.DELAY_MILLIS, getDelayMillisString(getDelayMillis()))
        };
    }

}
