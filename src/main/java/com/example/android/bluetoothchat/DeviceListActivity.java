/*
 * Lists the paired classic Bluetooth devices, adds those that discovery finds after Scan, and
 * returns the one the user picks as EXTRA_DEVICE_ADDRESS with RESULT_OK.
 */
package com.example.android.bluetoothchat;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Set;

public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter adapter;
    private ArrayAdapter<String> devices;

    /**
     * The filter holds only ACTION_FOUND and ACTION_DISCOVERY_FINISHED, so the else branch is the
     * end of discovery, which restores the title.
     */
    private final BroadcastReceiver found = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (d != null) add(d);
            } else {
                setTitle("Select a device");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        setTitle("Select a device");
        // Set first so leaving without a pick reports a cancel.
        setResult(Activity.RESULT_CANCELED);
        adapter = BluetoothAdapter.getDefaultAdapter();

        devices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.devices);
        list.setAdapter(devices);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // A running discovery is stopped before the result is returned.
            BtCompat.cancelDiscovery(this, adapter);
            String item = devices.getItem(position);
            // Each row ends with the 17-character MAC address.
            Intent result = new Intent().putExtra(EXTRA_DEVICE_ADDRESS, item.substring(item.length() - 17));
            setResult(Activity.RESULT_OK, result);
            finish();
        });
        findViewById(R.id.button_scan).setOnClickListener(v -> scan());

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered here and unregistered in onDestroy, so it lives as long as the activity.
        registerReceiver(found, filter);

        try {
            Set<BluetoothDevice> paired = adapter != null ? adapter.getBondedDevices() : null;
            if (paired != null) for (BluetoothDevice d : paired) add(d);
        } catch (SecurityException ignored) {
            // Without BLUETOOTH_CONNECT the paired list can't be read; Scan still works.
        }
    }

    private void add(BluetoothDevice d) {
        String row = BtCompat.safeName(d, this) + "\n" + d.getAddress();
        // The row text is the duplicate key: the same device found again with the same name is
        // skipped, but a different name gives a second row.
        if (devices.getPosition(row) < 0) devices.add(row);
    }

    private void scan() {
        if (adapter == null) return;
        // On API 31 and later a missing BLUETOOTH_SCAN is requested and scan runs again from
        // onRequestPermissionsResult; earlier versions go straight to discovery.
        if (Build.VERSION.SDK_INT >= 31 && !BtCompat.hasBleScanPermission(this)) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN}, 1);
            return;
        }
        setTitle("Scanning...");
        // Any running discovery is cancelled before a new one starts.
        BtCompat.cancelDiscovery(this, adapter);
        try {
            adapter.startDiscovery();
        } catch (SecurityException e) {
            setTitle("Select a device");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and results are not read; scan is retried only if the permission is now
        // held.
        if (BtCompat.hasBleScanPermission(this)) scan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BtCompat.cancelDiscovery(this, adapter);
        unregisterReceiver(found);
    }
}
