/*
 * Shows one shield's on/off state, its latest values and its editable settings, all taken from a
 * bound VirtualShieldService. The fragment binds in onResume and unbinds in onPause. When the
 * connection arrives, it registers itself as the service's result receiver, looks up the shield
 * picked by the activity's "shield_pos" extra, and only then builds the settings list, so
 * mService, mShield and mListAdapter stay null before that. The switch button toggles the shield
 * and the first list row. A settings row opens a dialog whose OK button writes the setting to the
 * shield and refreshes that row. Value results from the service update the value text when the
 * shield ID matches.
 */
package com.evlaro.virtualshield;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.evlaro.virtualshield.adapter.ShieldSettingListAdapter;
import com.evlaro.virtualshield.com.BaseBluetoothSPP;
import com.evlaro.virtualshield.model.InternetShield;
import com.evlaro.virtualshield.model.SensorShield;
import com.evlaro.virtualshield.model.Shield;
import com.evlaro.virtualshield.service.VirtualShieldService;
import com.evlaro.virtualshield.utils.AppearanceUtils;
import com.evlaro.virtualshield.utils.Flags;
import com.evlaro.virtualshield.utils.LocalResultReceiver;
import com.evlaro.virtualshield.utils.Utils;

/**
 * Implements the receiver callback so the service can push results back through the Handler-backed
 * receiver created when the connection is made.
 */
public class ShieldFragment extends Fragment implements LocalResultReceiver.Receiver {
    private static final String LOG_TAG = "ShieldFragment";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; the switch listener checks
     * it for null before use.
     */
    private VirtualShieldService mService;

    private AppearanceUtils mAppearanceUtils;
    private AppCompatButton mShieldSwitcher;
    private ListView        mSettingListView;
    private ShieldSettingListAdapter mListAdapter;

    /**
     * Either the running shield for this topic or, failing that, the service's shield for the same
     * ID; it stays null until the first connection, which is why onPause checks it before saving.
     */
    private Shield mShield;

    private AppCompatTextView mCurrentValueTextView;
    private AppCompatTextView mTitleTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppearanceUtils = new AppearanceUtils(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bind to service
        Intent intent = new Intent(getActivity(), VirtualShieldService.class);
        // Binding goes through the application context, and onPause unbinds that same context with
        // the same connection object, so each resume is paired with one unbind.
        getActivity().getApplicationContext().bindService(intent,
                mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        // Shield is only available once the service has been connected
        if (mShield != null) {
            // Persists setting changes made through the dialogs before the service binding is
            // released.
            mShield.save();
        }
        getActivity().getApplicationContext().unbindService(mServiceConnection);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shield, container, false);

        mShieldSwitcher    = rootView.findViewById(R.id.shield_switch);
        mSettingListView   = rootView.findViewById(R.id.setting_list_view);
        mCurrentValueTextView = rootView.findViewById(R.id.value);
        mTitleTextView        = rootView.findViewById(R.id.title);

        mShieldSwitcher.setOnClickListener(mSwitchAction);

        return rootView;
    }

    /**
     * Each tap flips the shield and sets the button to offer the opposite action. A disabled
     * shield gets the off-styled button with the disable label, and row 0 reads enabled.
     */
    View.OnClickListener mSwitchAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks do nothing until the service is bound, or unless it is idle.
            if (mService != null && mService.getState() == BaseBluetoothSPP.STATE_NONE) {
                // Any state other than DISABLED, including STARTED, takes the disable branch.
                if (mShield.getState() == Shield.State.DISABLED) {
                    // Change button state
                    mAppearanceUtils.setButtonOff(mShieldSwitcher, R.string.label_disable);

                    // Update list item
                    mListAdapter.updateItem(0, mService.getString(R.string.label_enabled));

                    // Enable shield
                    mShield.enable();
                } else {
                    // Change button state
                    mAppearanceUtils.setButtonOn(mShieldSwitcher, R.string.label_enable);

                    // update list item
                    mListAdapter.updateItem(0, mService.getString(R.string.label_disabled));

                    // Disable shield
                    mShield.disable();
                }
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(LOG_TAG, "Service bound");

            // Cast the IBinder and get the service instance
            VirtualShieldService.LocalBinder binder = (VirtualShieldService.LocalBinder) service;
            mService = binder.getService();

            // The Handler is created on the thread running this callback, the main thread for
            // service connections, so onReceiveResult runs there and may update views directly.
            LocalResultReceiver resultReceiver = new LocalResultReceiver(new Handler());
            resultReceiver.setReceiver(ShieldFragment.this);
            mService.setResultReceiver(resultReceiver);

            // Retrieve shield object
            int shieldId = getActivity().getIntent().getIntExtra("shield_pos", -1);
            // A shield already running for this topic takes precedence, so the screen shows the
            // live instance rather than a separate copy from getShield.
            mShield = mService.getRunningShield(Shield.TOPIC[shieldId]);
            if (mShield == null) {
                mShield = mService.getShield(shieldId);
            }

            getActivity().setTitle(mShield.getName() + " Shield");

            // DISABLED hides the value views, and ENABLED or a later state shows them. A negative
            // state leaves both views as they were inflated.
            if (mShield.getState() == Shield.State.DISABLED) {
                mAppearanceUtils.setButtonOn(mShieldSwitcher, R.string.label_enable);
                hideValues();
            } else if (mShield.getState() >= Shield.State.ENABLED) {
                mAppearanceUtils.setButtonOff(mShieldSwitcher, R.string.label_disable);
                showValues();
            }

            // The list and its click listener are set up only here, so settings rows do nothing
            // until the service has connected once.
            mListAdapter = new ShieldSettingListAdapter(getActivity(), mShield.getSettingSummary());
            mSettingListView.setAdapter(mListAdapter);
            mSettingListView.setOnItemClickListener(mSettingAction);
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared; mShield and the list stay in place, so
            // onPause can still save the shield.
            mService = null;
        }
    };

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Log.i(LOG_TAG, "onReceiveResult");
        // Only SHIELD_VALUES carries values. Every other code is ignored.
        switch (resultCode) {
            case VirtualShieldService.ResultCode.SHIELD_VALUES:
                // Check if the values are from this shield object
                if (mShield.getID() == resultData.getInt("shield_id")) {
                    mCurrentValueTextView.setText(resultData.getString("shield_values"));
                }
                break;
        }
    }

    /**
     * Used for a disabled shield, where there are no live values to show.
     */
    private void hideValues() {
        mTitleTextView.setVisibility(View.GONE);
        mCurrentValueTextView.setVisibility(View.GONE);
    }

    private void showValues() {
        mTitleTextView.setVisibility(View.VISIBLE);
        mCurrentValueTextView.setVisibility(View.VISIBLE);

        // A shield that has produced no values yet shows the not-available text instead of an
        // empty field.
        if (mShield.getLastValues() == null) {
            mCurrentValueTextView.setText(R.string.value_not_available);
        } else {
            mCurrentValueTextView.setText(mShield.getLastValues());
        }

        // The Internet shield is titled "last send", and every other shield "current value".
        if (mShield.getID() == Shield._ID.INTERNET) {
            mTitleTextView.setText(R.string.label_last_send);
        } else {
            mTitleTextView.setText(R.string.label_current_value);
        }
    }

    private final AdapterView.OnItemClickListener mSettingAction = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only allow to change settings in case Shield is not in running state
            if (mShield.getState() == Shield.State.STARTED) {
                Toast.makeText(getActivity(), R.string.error_change_setting, Toast.LENGTH_SHORT).show();
            } else {
                // The row position picks an adapter item whose _ID chooses the dialog; an item
                // with any other ID opens nothing.
                ShieldSettingListAdapter.Item settingItem = mListAdapter.getItem(position);

                switch (settingItem._ID) {
                    case Flags.SettingCode.DELAY_MILLIS:
                        // The casts require the shield to store delay_millis as a Long, url as a
                        // String and http_method as an Integer; another type throws
                        // ClassCastException, and a null numeric value fails on unboxing.
                        long lastValue   = (long) mShield.getSetting("delay_millis");
                        showDelayMillisDialog(mListAdapter, position, lastValue);
                        break;
                    case Flags.SettingCode.TARGET_URL:
                        String lastURL = (String) mShield.getSetting("url");
                        showURLDialog(mListAdapter, position, lastURL);
                        break;
                    case Flags.SettingCode.HTTP_METHOD:
                        int lastHTTPMethod = (int) mShield.getSetting("http_method");
                        showHTTPMethodDialog(mListAdapter, position, lastHTTPMethod);
                        break;
                }
            }
        }
    };

    /**
     * Shared cancel handler for all three dialogs; closing drops whatever was typed and leaves the
     * shield unchanged.
     */
    private DialogInterface.OnClickListener mDialogCancelAction = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    private void showURLDialog(final ShieldSettingListAdapter adapter, final int position, String oldValue) {
        View dialogLayout = View.inflate(getActivity(), R.layout.input_dialog_text, null);
        final AppCompatEditText valueInput = dialogLayout.findViewById(R.id.topic);
        AppCompatTextView messageTextView  = dialogLayout.findViewById(R.id.message);

        // Setup views
        messageTextView.setText(R.string.label_input_endpoint);
        valueInput.setText(oldValue);
        valueInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        // The URL field is capped at 225 characters and starts with the stored URL.
        valueInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(225)});

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogLayout);

        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is saved as typed, with no format check, and the row shows
                // Utils.getLabel of it rather than the raw string.
                String newValue = valueInput.getText().toString();

                // Save new setting
                mShield.setSetting("url", newValue);

                // Update the list item
                adapter.updateItem(position, Utils.getLabel(newValue));
            }
        });
        builder.setNegativeButton(R.string.label_cancel, mDialogCancelAction);
        builder.show();
    }

    private void showDelayMillisDialog(final ShieldSettingListAdapter adapter, final int position, long lastValue) {
        View dialogLayout = View.inflate(getActivity(), R.layout.input_dialog_text, null);
        final AppCompatEditText valueInput = dialogLayout.findViewById(R.id.topic);
        AppCompatTextView messageTextView  = dialogLayout.findViewById(R.id.message);

        // Setup views
        messageTextView.setText(R.string.label_input_sensor_delay);
        valueInput.setText(String.valueOf(lastValue));
        valueInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Eight characters cap the entered delay at 99999999 milliseconds.
        valueInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogLayout);

        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long newValue;
                try {
                    // The keyboard allows a sign and a decimal point, but Long.parseLong accepts
                    // only whole numbers, so "150.5" or an empty field reaches the catch and shows
                    // the error toast. Worked cases: "250" saves 250 and shows
                    // getDelayMillisString(250), while "99" or "-5" parses but fails the 100 ms
                    // minimum.
                    newValue = Long.parseLong(valueInput.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), R.string.error_delay_input, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reject values lower than 100ms
                if (newValue >= 100) {
                    // Save new setting
                    mShield.setSetting("delay_millis", newValue);

                    // Update the list item
                    adapter.updateItem(position, SensorShield.getDelayMillisString(newValue));
                } else {
                    Toast.makeText(getActivity(), R.string.error_delay_input, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(R.string.label_cancel, mDialogCancelAction);
        builder.show();
    }

    private void showHTTPMethodDialog(final ShieldSettingListAdapter adapter, final int position, int oldValue) {
        View dialogLayout = View.inflate(getActivity(), R.layout.input_dialog_choice, null);
        AppCompatTextView  messageTextView = dialogLayout.findViewById(R.id.message);
        final RadioGroup   radioGroup      = dialogLayout.findViewById(R.id.radio_group);

        // Radio Button preparation
        final AppCompatRadioButton buttonGET = new AppCompatRadioButton(getActivity());
        buttonGET.setText(R.string.label_http_method_get);
        // Each button's tag holds its method constant, which the OK handler reads back as the
        // stored setting value.
        buttonGET.setTag(InternetShield.HTTP_GET);

        final AppCompatRadioButton buttonPOST = new AppCompatRadioButton(getActivity());
        buttonPOST.setText(R.string.label_http_method_post);
        buttonPOST.setTag(InternetShield.HTTP_POST);
        // End Radio Button preparation

        // Setup view content
        messageTextView.setText(getString(R.string.dialog_message_http_method));

        // Both buttons are always added in the same order, GET first, then POST.
        radioGroup.addView(buttonGET);
        radioGroup.addView(buttonPOST);

        // Any value other than GET preselects POST.
        if (oldValue == InternetShield.HTTP_GET) {
            buttonGET.setChecked(true);
        } else {
            buttonPOST.setChecked(true);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogLayout);

        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checked button is found through the group by its view ID; one button is
                // always preselected, so a choice exists when OK is pressed.
                AppCompatRadioButton selectedButton = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                // The tag is unboxed to int and also used as an index into HTTP_LABEL, so each
                // method constant must be a valid position in that array.
                int selectedId = (int) selectedButton.getTag();

                // Save new setting
                mShield.setSetting("http_method", selectedId);

                // Update the list item
                adapter.updateItem(position, InternetShield.HTTP_LABEL[selectedId]);
            }
        });
        builder.setNegativeButton(R.string.label_cancel, mDialogCancelAction);
        builder.show();
    }
}
