/*
 * Lets the user choose a Bluetooth device and hands the choice back to the hosting activity as its
 * result. Bonded devices are listed when the view is built, and the scan button starts discovery
 * that fills a second list with unbonded devices. One broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, adds each found device to that list and closes the progress
 * dialog when discovery ends. Tapping an entry in either list cancels discovery, puts the name and
 * address in the result intent and finishes the activity.
 */
package com.evlaro.virtualshield;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

public class DeviceListFragment extends Fragment {

    AppCompatButton mScanButton;
    ListView mNewDevicesListView;
    ListView mPairedListView;

    AppCompatTextView mNewDeviceTitleTextView;
    AppCompatTextView mPairedDeviceTitleTextView;

    private BluetoothAdapter mBluetoothAdapter;
    private DeviceListAdapter mNewDevicesAdapter;
    private DeviceListAdapter mPairedDevicesAdapter;

    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
        // Canceled is the default, so leaving without picking returns no device. sendInfo replaces
        // it with RESULT_OK and the chosen device.
        getActivity().setResult(Activity.RESULT_CANCELED);

        // The same receiver is registered for both actions, so onReceive has to branch on the
        // action, and the single unregisterReceiver call in onDestroy removes both.
        getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // onCreateView and doDiscovery call the adapter without a null check, so this screen
        // relies on the device having Bluetooth.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Both adapters start empty: the paired list is filled in onCreateView, and the new list
        // by the receiver during discovery.
        mPairedDevicesAdapter = new DeviceListAdapter(new ArrayList<DeviceItem>());
        mNewDevicesAdapter = new DeviceListAdapter(new ArrayList<DeviceItem>());

        progressDialog = new ProgressDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_device_list, container, false);

        mScanButton = rootView.findViewById(R.id.button_scan);
        mNewDevicesListView = rootView.findViewById(R.id.new_devices);
        mPairedListView = rootView.findViewById(R.id.paired_devices);

        mNewDeviceTitleTextView = rootView.findViewById(R.id.title_new_devices);
        mPairedDeviceTitleTextView = rootView.findViewById(R.id.title_paired_devices);

        // The bonded set is read once, when the view is built; pairing changes made later are not
        // shown until the view is built again.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            rootView.findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                mPairedDevicesAdapter.add(device.getName(), device.getAddress());
            }
        } else {
            // With no paired devices, the section title is reused to show the empty message
            // instead of an empty list.
            mPairedDeviceTitleTextView.setText(R.string.message_none_paired);
        }

        mNewDevicesListView.setAdapter(mNewDevicesAdapter);
        mPairedListView.setAdapter(mPairedDevicesAdapter);

        mScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDiscovery();
            }
        });

        mNewDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Discovery is cancelled before returning, because a running scan slows down the
                // connection the caller will make with this address.
                mBluetoothAdapter.cancelDiscovery();
                sendInfo((DeviceItem) mNewDevicesAdapter.getItem(position));
            }
        });

        mPairedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mBluetoothAdapter.cancelDiscovery();
                sendInfo((DeviceItem) mPairedDevicesAdapter.getItem(position));
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }

        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Shows an indeterminate dialog, empties the new-device list and starts a fresh scan. The
     * dialog closes only when ACTION_DISCOVERY_FINISHED arrives at the receiver.
     */
    private void doDiscovery() {
        progressDialog.setMessage(getString(R.string.message_scanning));
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        mNewDevicesAdapter.clear();

        // A scan that is already running is stopped first, so the cleared list is filled only by
        // the new scan.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        mBluetoothAdapter.startDiscovery();
    }

    /**
     * The extra keys "device_address" and "device_name" must match the keys that MainFragment
     * reads in onActivityResult.
     */
    private void sendInfo(DeviceItem deviceInfo) {
        Intent intent = new Intent();
        intent.putExtra("device_address", deviceInfo.address);
        intent.putExtra("device_name", deviceInfo.deviceName);

        // Set result and finish this activity
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Runs on each broadcast registered in onCreate. Found devices go into the new list, and the
     * end of discovery closes the dialog and shows or hides the new-device section.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are skipped because they are already in the paired list.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mNewDevicesAdapter.add(device.getName(), device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Progress dialog stops when the search is over
                progressDialog.dismiss();

                // When the scan finds nothing, a toast is shown and both the list and its title
                // are hidden. Otherwise both are made visible.
                if (mNewDevicesAdapter.getCount() == 0) {
                    Toast.makeText(getActivity(), R.string.message_none_found, Toast.LENGTH_SHORT).show();
                    mNewDevicesListView.setVisibility(View.GONE);
                    mNewDeviceTitleTextView.setVisibility(View.GONE);
                } else {
                    mNewDeviceTitleTextView.setVisibility(View.VISIBLE);
                    mNewDevicesListView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Holds the name and address shown in one row and returned by sendInfo.
     */
    private class DeviceItem {
        public String deviceName;
        public String address;

        public DeviceItem(String deviceName, String address) {
            this.deviceName = deviceName;
            this.address = address;
        }
    }

    /**
     * Feeds a ListView from a list of DeviceItem. Each add or clear calls notifyDataSetChanged so
     * the list redraws at once.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private ArrayList<DeviceItem> mDataset = new ArrayList<>();

        public DeviceListAdapter(ArrayList<DeviceItem> dataset) {
            // The caller's list is kept as given, without copying it.
            this.mDataset = dataset;
        }

        public void add(String name, String address) {
            mDataset.add(new DeviceItem(name, address));
            notifyDataSetChanged();
        }

        public void clear() {
            // Assigns a new empty list instead of emptying the old one, so the list passed to the
            // constructor is no longer used after this call.
            mDataset = new ArrayList<>();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDataset.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataset.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so ids are not stable across clear and add.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            View newView;
            // A view holder: the row is inflated once and its two text views are cached in the
            // tag. A recycled convertView reuses them without calling findViewById again.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                newView = layoutInflater.inflate(R.layout.list_item_device, parent, false);
                holder = new ViewHolder(
                        newView.findViewById(R.id.name),
                        newView.findViewById(R.id.address)
                );
                newView.setTag(holder);
            } else {
                newView = convertView;
                holder = (ViewHolder) newView.getTag();
            }

            DeviceItem deviceItem = mDataset.get(position);
            holder.deviceNameTextView.setText(deviceItem.deviceName);
            holder.deviceAddressTextView.setText(deviceItem.address);

            return newView;
        }

        private class ViewHolder {
            public AppCompatTextView deviceNameTextView;
            public AppCompatTextView deviceAddressTextView;

            private ViewHolder(AppCompatTextView deviceNameTextView, AppCompatTextView deviceAddressTextView) {
                this.deviceNameTextView = deviceNameTextView;
                this.deviceAddressTextView = deviceAddressTextView;
            }
        }
    }
}
