/*
 * Where the connected BLE load cells get their press corners before a calibration: it lists each
 * connected cell with its live tons and corner, a tap on a cell sets its corner (LR, RR, LF, RF or
 * none) through CornerStore.setExclusive, and Compare opens the live four-corner comparison.
 */
package com.example.android.bluetoothchat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.android.bluetoothchat.cal.CalibrationCompareActivity;
import com.example.android.bluetoothchat.cal.Corner;
import com.example.android.bluetoothchat.cal.CornerStore;
import com.example.android.bluetoothchat.cal.TonsFormat;

import java.util.HashMap;
import java.util.Map;

public class CalibrationActivity extends AppCompatActivity {
    /**
     * CHOICES and LABELS match by index: the dialog's which selects both, so "RF" at index 3 gives
     * Corner.RF and "None" gives Corner.UNASSIGNED.
     */
    private static final Corner[] CHOICES = {Corner.LR, Corner.RR, Corner.LF, Corner.RF, Corner.UNASSIGNED};
    private static final String[] LABELS = {"LR", "RR", "LF", "RF", "None"};

    private CornerStore corners;
    private ArrayAdapter<SensorItem> cells;
    /**
     * Last force per normalized address; it survives refresh and onStop, so a cell shows its last
     * value until a new reading arrives.
     */
    private final Map<String, Float> tonsByAddress = new HashMap<>();

    /**
     * Only state changes and force readings rebuild the list; the other events are not used here.
     */
    private final BleOrchestrator.UiListener listener = new BleOrchestrator.UiListener() {
        @Override public void onScanResult(String address, String name, int rssi) {}
        @Override public void onScanFinished() {}
        @Override public void onTemperature(String address, float celsius, String name) {}
        @Override public void onError(String address, String message) {}
        @Override public void onDeviceState(String address, DeviceRegistry.State state, String name) { refresh(); }
        @Override public void onForce(String address, float tons, String name) {
            // Normalized so the lookup in refresh finds it whatever case the address arrives in.
            tonsByAddress.put(CornerStore.norm(address), tons);
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        setTitle("Assign AutoCells");
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        corners = new CornerStore(getApplicationContext());

        // super.getView fills text1 from toString; both lines are then overwritten with the name,
        // corner label, tons and address.
        cells = new ArrayAdapter<SensorItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                SensorItem s = getItem(position);
                ((TextView) v.findViewById(android.R.id.text1)).setText(s.name + "  \u2022  " + s.corner.label());
                ((TextView) v.findViewById(android.R.id.text2)).setText(TonsFormat.format(s.tons, 2) + " T   " + s.address);
                return v;
            }
        };
        ListView list = findViewById(R.id.list_cells);
        list.setAdapter(cells);
        list.setOnItemClickListener((parent, view, position, id) -> {
            SensorItem s = cells.getItem(position);
            new AlertDialog.Builder(this)
                    .setTitle("Corner for " + s.name)
                    .setItems(LABELS, (d, which) -> {
                        // The list is rebuilt so the new corner label shows at once.
                        corners.setExclusive(s.address, CHOICES[which]);
                        refresh();
                    })
                    .show();
        });
        findViewById(R.id.btnCompare).setOnClickListener(v ->
                startActivity(new Intent(this, CalibrationCompareActivity.class)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        BleOrchestrator ble = MyApp.getBle();
        // The listener is attached only between onStart and onStop, and refresh runs right away so
        // state changes missed while stopped appear.
        if (ble != null) ble.addUiListener(listener);
        refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BleOrchestrator ble = MyApp.getBle();
        if (ble != null) ble.removeUiListener(listener);
    }

    private void refresh() {
        BleOrchestrator ble = MyApp.getBle();
        // The list is cleared before the null check, so it shows empty when there is no
        // orchestrator.
        cells.clear();
        if (ble == null) return;
        for (String addr : ble.getConnectedAddresses()) {
            Float t = tonsByAddress.get(CornerStore.norm(addr));
            // A cell with no reading yet gets NaN as its tons.
            cells.add(new SensorItem(addr, ble.resolveDisplayName(addr), t != null ? t : Float.NaN, corners.get(addr)));
        }
        // Sorting by address keeps rows in a fixed order regardless of the order of the connected
        // list.
        cells.sort((a, b) -> a.address.compareTo(b.address));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up only finishes this activity, returning to whatever started it.
        finish();
        return true;
    }
}
