/*
 * Main screen: shows the last chosen device, starts and stops its connection through
 * VirtualShieldService, and lists the service's shields, opening ShieldActivity when one is
 * tapped. The service is started in onCreate and stopped in onDestroy. It is bound in onResume and
 * unbound in onPause, and mService and isServiceBound are set from the ServiceConnection.
 * Connection events come back through a LocalResultReceiver to onReceiveResult, which updates the
 * switch button and shows toasts. The device is picked in DeviceListActivity and saved to default
 * SharedPreferences, then reloaded in onCreate.
 */
package com.evlaro.virtualshield;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.evlaro.virtualshield.adapter.ShieldListAdapter;
import com.evlaro.virtualshield.com.BaseBluetoothSPP;
import com.evlaro.virtualshield.service.VirtualShieldService;
import com.evlaro.virtualshield.utils.AppearanceUtils;
import com.evlaro.virtualshield.utils.LocalResultReceiver;

public class MainFragment extends Fragment implements LocalResultReceiver.Receiver {
    private static final String LOG_TAG = "MainFragment";

    // Intent request code
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Request codes let onActivityResult tell the device picker's result apart from the
     * Bluetooth-enable prompt's.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * A null address means no device has been chosen, and the switch button will not try to
     * connect.
     */
    private String mDeviceAddress;
    private String mDeviceName;

    // Layout components
    private AppCompatButton mConnectionSwitcher;
    private ListView mShieldListView;
    private AppCompatTextView mDeviceNameTextView;
    private AppCompatTextView mDeviceAddressTextView;

    private AppearanceUtils appearanceUtils;

    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter;

    // Member object for the services
    private VirtualShieldService mService;

    // Flag that indicates whether the fragment has been bound to service
    private boolean isServiceBound;

    // The action listener for the Shield List
    private final AdapterView.OnItemClickListener mShieldListViewItemAction	= new AdapterView.OnItemClickListener() {
        // The position indexes the list built from mService.getShields() in onServiceConnected,
        // and ShieldActivity receives it as "shield_pos".
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), ShieldActivity.class);
            intent.putExtra("shield_pos", position);
            startActivity(intent);
        }
    };

    private final View.OnClickListener connectionSwitcherAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks do nothing until the service is bound, and states other than idle and
            // connected are ignored.
            if (isServiceBound) {
                // If there is a cached device and the service is idle, connect to the device
                if (mDeviceAddress != null && mService.getState() == BaseBluetoothSPP.STATE_NONE) {
                    // Get the device MAC address
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
                    // Attempt to connect to the device
                    mService.connect(device);
                } else if (mService.getState() == BaseBluetoothSPP.STATE_CONNECTED) {
                    // Disconnect from the current connected device
                    mService.disconnect();
                }
            }
        }
    };

    @Override
    public void onStart() {
        Log.d(LOG_TAG, "Fragment onStart");
        super.onStart();

        // If Bluetooth is not enabled, ask the user to enable it
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The answer arrives in onActivityResult under REQUEST_ENABLE_BT, where a refusal
            // closes the activity.
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from other Activity
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // On cancel the previous device and its saved values are left as they were.
                if (resultCode == Activity.RESULT_OK) {
                    // Get the Device Name and Address
                    mDeviceName = data.getStringExtra("device_name");
                    mDeviceAddress = data.getStringExtra("device_address");

                    // Cache the address to load it later
                    SharedPreferences.Editor prefEditor =
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    // These keys must match the ones read back in onCreate.
                    prefEditor.putString("last_device_address", mDeviceAddress);
                    prefEditor.putString("last_device_name", mDeviceName);
                    // apply writes to disk in the background, while the fields above already hold
                    // the new values for onResume.
                    prefEditor.apply();
                }

                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode != Activity.RESULT_OK) {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(LOG_TAG, "Bluetooth is not enabled");

                    Toast.makeText(getActivity(), R.string.message_bluetooth_not_enabled, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "Fragment onCreate");

        super.onCreate(savedInstanceState);

        // This value is replaced by the saved address a few lines below, which stays null if
        // nothing was saved.
        mDeviceAddress = null;
        appearanceUtils = new AppearanceUtils(getActivity());

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), getString(R.string.message_error_bluetooth_not_available), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        // Start the service
        Intent intent = new Intent(getActivity(), VirtualShieldService.class);
        // Starting the service as well as binding it keeps it running after onPause unbinds. It
        // runs until onDestroy calls stopService.
        getActivity().getApplicationContext().startService(intent);

        // Get the last connected device
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Null when no device has been saved yet, which onResume shows as no device.
        mDeviceAddress = prefs.getString("last_device_address", null);
        mDeviceName = prefs.getString("last_device_name", null);
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "Fragment onResume");

        super.onResume();

        // Initialize receiver on this thread
        LocalResultReceiver resultReceiver = new LocalResultReceiver(new Handler());
        resultReceiver.setReceiver(this);

        // Bind the service
        Intent intent = new Intent(getActivity(), VirtualShieldService.class);
        intent.putExtra("result_receiver", resultReceiver);
        getActivity().getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // Show the last connected device if there is one
        if (mDeviceAddress == null) {
            // mDeviceName is overwritten with display text here, but it is not written back to
            // preferences.
            mDeviceName = getString(R.string.no_device);
            mDeviceNameTextView.setText(mDeviceName);
            mDeviceAddressTextView.setVisibility(View.GONE);
        } else {
            if (mDeviceName == null) {
                mDeviceName = getString(R.string.not_available);
            }
            mDeviceNameTextView.setText(mDeviceName);
            mDeviceAddressTextView.setVisibility(View.VISIBLE);
            mDeviceAddressTextView.setText(mDeviceAddress);
        }
    }

    @Override
    public void onPause() {
        Log.d(LOG_TAG, "Fragment onPause");

        // Unbind the service
        getActivity().getApplicationContext().unbindService(mServiceConnection);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "Fragment onDestroy");

        // Stop the service
        Intent intent = new Intent(getActivity(), VirtualShieldService.class);
        // A started service that is also bound is destroyed only when it is both stopped and
        // unbound. onPause has already unbound it by this point.
        getActivity().getApplicationContext().stopService(intent);

        super.onDestroy();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(LOG_TAG, "onServiceConnected");

            // This cast only works when the service runs in the same process and returns its
            // LocalBinder.
            VirtualShieldService.LocalBinder binder = (VirtualShieldService.LocalBinder) service;
            mService = binder.getService();
            isServiceBound = true;

            // Attach the result receiver
            LocalResultReceiver resultReceiver = new LocalResultReceiver(new Handler());
            resultReceiver.setReceiver(MainFragment.this);
            mService.setResultReceiver(resultReceiver);

            // Sets the button from the state at bind time. Later changes reach the button through
            // onReceiveResult.
            if (mService.getState() == BaseBluetoothSPP.STATE_CONNECTED) {
                appearanceUtils.setButtonOff(mConnectionSwitcher, R.string.label_stop);
            } else {
                appearanceUtils.setButtonOn(mConnectionSwitcher, R.string.label_start);
            }

            // A new adapter is built on every bind, so the list shows the service's current
            // shields after each resume.
            ShieldListAdapter shieldListAdapter =
                    new ShieldListAdapter(getActivity(), mService.getShields());

            // Attach the adapter
            mShieldListView.setAdapter(shieldListAdapter);
            mShieldListView.setOnItemClickListener(mShieldListViewItemAction);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOG_TAG, "onServiceDisconnected");
            // The system calls this only when the service is lost unexpectedly, not after
            // unbindService.
            mService = null;
            isServiceBound = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(LOG_TAG, "Fragment onCreateView");

        // Indicate has a menu option
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        mConnectionSwitcher = rootView.findViewById(R.id.board_connection_switcher);
        mDeviceNameTextView = rootView.findViewById(R.id.board_name);
        mDeviceAddressTextView = rootView.findViewById(R.id.board_address);
        mShieldListView = rootView.findViewById(R.id.list_shield);

        // The listener does nothing until the service is bound.
        mConnectionSwitcher.setOnClickListener(connectionSwitcherAction);

        return rootView;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Log.d(LOG_TAG, "Fragment onReceiveResult");

        switch (resultCode) {
            case VirtualShieldService.ResultCode.DEVICE_CONNECTED:
                Toast.makeText(getActivity(), R.string.notification_connected, Toast.LENGTH_SHORT).show();
                appearanceUtils.setButtonOff(mConnectionSwitcher, R.string.label_stop);
                break;
            case VirtualShieldService.ResultCode.DEVICE_DISCONNECTED:
                Toast.makeText(getActivity(), R.string.notify_disconnected, Toast.LENGTH_SHORT).show();
                appearanceUtils.setButtonOn(mConnectionSwitcher, R.string.label_start);
                break;
            case VirtualShieldService.ResultCode.DEVICE_CONNECTION_FAILED:
                Toast.makeText(getActivity(), R.string.error_connection_failed, Toast.LENGTH_SHORT).show();
                break;
            case VirtualShieldService.ResultCode.DEVICE_CONNECTION_TIMEOUT:
                Toast.makeText(getActivity(), R.string.error_connection_timeout, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_switcher_bluetooth:
                // If the service is bound and we are not already connected to another device
                if (isServiceBound && mService.getState() != BaseBluetoothSPP.STATE_CONNECTED) {
                    // Launch the DeviceListActivity to see devices and do scan
                    Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                }
                break;

            case R.id.action_feedback:
                String feedbackUrl = "https://docs.google.com/forms/d/" +
                        "FORM_ID_PLACEHOLDER/viewform";
                // ACTION_VIEW lets whichever app handles the URI open the feedback form.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(feedbackUrl));
                startActivity(intent);
                break;

            case R.id.action_about:
                Toast.makeText(getActivity(), R.string.about, Toast.LENGTH_LONG).show();
                break;

            default:
                // Items not handled here are passed to the superclass, and its answer is returned.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
