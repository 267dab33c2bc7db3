/*
 * Edits the draft's load-cell section: four cell rows, a placement mask set on a diagram, and
 * several press dimensions. It also fills empty capacity fields from device configs read over BLE.
 * While started, it listens to the BleOrchestrator and requests configs for the addresses in the
 * CornerStore mapping and for connected addresses. Each config that arrives is cached under a
 * normalised MAC and starts a fill pass that maps row to corner, corner to address, and address to
 * capacity scaled by dp. Save copies all fields back, marks the section completed and closes;
 * Cancel and Up do not copy.
 */
package com.example.android.bluetoothchat.cal;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.android.bluetoothchat.BleOrchestrator;
import com.example.android.bluetoothchat.DeviceRegistry;
import com.example.android.bluetoothchat.MyApp;
import com.example.android.bluetoothchat.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoadcellInfoActivity extends AppCompatActivity {

    private PlacementDiagramView diagram;

    private final EditText[] etType = new EditText[4];
    private final EditText[] etCapTons = new EditText[4];
    private final EditText[] etSerial  = new EditText[4];

    private EditText etMonitorLocation, etOpeningSdau, etShutHeightAdj, etStackupSource;
    private EditText etXDim, etYDim;

    // Live helpers (for prefill from BLE)
    private CornerStore cornerStore;
    /**
     * Filled only by onConfig and never cleared, so a config stays cached for the life of this
     * activity instance.
     */
    private final Map<String, DeviceConfig> cfgByKey = new HashMap<>(); // key(mac) -> DeviceConfig

    /**
     * Non-hex characters are dropped and letters upper-cased, so "aa:bb:cc:dd:ee:ff" and
     * "AABBCCDDEEFF" give the same key. A null address gives "".
     */
    private static String key(String mac) {
        return mac != null ? mac.replaceAll("[^A-Fa-f0-9]", "").toUpperCase(Locale.US) : "";
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loadcell_info);
        setTitle("Loadcell Info");
        
        // Add back button support
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } catch (Throwable ignored) {}

        cornerStore = new CornerStore(getApplicationContext());

        bindViews();
        loadDraftIntoUi();

        // Each diagram change writes the mask straight into the draft, so it stays in the draft
        // even when the user then cancels.
        diagram.setListener(mask -> {
            CalibrationReportDraftStore.LoadcellInfo d = CalibrationReportDraftStore.loadcellInfo();
            d.placementMask = mask;
        });

        findViewById(R.id.btnSave).setOnClickListener(v -> {
            saveUiIntoDraft();
            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
            finish();
        });
        findViewById(R.id.btnCancel).setOnClickListener(v -> finish());
    }

    @Override public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    // --- Live BLE prefill (capacity extracted from config) ---
    private final BleOrchestrator.UiListener uiListener = new BleOrchestrator.UiListener() {
        @Override public void onDeviceState(String address, DeviceRegistry.State state, String name) {
            if (state == DeviceRegistry.State.CONNECTED) {
                // maybeRequestBleConfig skips addresses whose config is already cached. Connect
                // events and force readings therefore keep asking only until a config arrives.
                maybeRequestBleConfig(address); // pull capacity when we (re)connect
            }
        }
        @Override public void onForce(String address, float tons, String name) {
            // Use this as an opportunity to request config once per address
            maybeRequestBleConfig(address);
        }
        @Override public void onTemperature(String address, float celsius, String name) {}
        @Override public void onConfig(String address, DeviceConfig cfg) {
            if (address == null || cfg == null) return;
            // A later config for the same address replaces the earlier one. The fill pass touches
            // only empty capacity fields, so values already shown are not changed.
            cfgByKey.put(key(address), cfg);
            maybeAutoFillCapacityFromConfigs(); // try to fill any empty cells
        }
        @Override public void onError(String address, String message) {}
        // Scanner UI (not used on this screen)
        @Override public void onScanResult(String address, String display, int rssi) {}
        @Override public void onScanFinished() {}
        @Override public void onConfigReadError(String address, String msg) {}
    };

    @Override protected void onStart() {
        super.onStart();
        BleOrchestrator ble = MyApp.getBle();
        if (ble != null) {
            ble.addUiListener(uiListener);
            // Immediately queue config reads for any known/connected addresses
            // 1) from saved corner mapping
            try {
                // Any failure while reading the mapping or the connections is swallowed, so
                // starting BLE requests never stops the screen.
                Map<String, Corner> all = cornerStore.getAll();
                for (String addr : all.keySet()) maybeRequestBleConfig(addr);
            } catch (Throwable ignored) {}
            // 2) from current connections
            try {
                for (String addr : ble.getConnectedAddresses()) maybeRequestBleConfig(addr);
            } catch (Throwable ignored) {}
        }
    }

    @Override protected void onStop() {
        super.onStop();
        BleOrchestrator ble = MyApp.getBle();
        // Removing the listener here pairs with adding it in onStart, so callbacks stop updating
        // the fields while the screen is stopped.
        if (ble != null) ble.removeUiListener(uiListener);
    }

    private void bindViews() {
        diagram = findViewById(R.id.diagram);

        etType[0] = findViewById(R.id.etType1); etCapTons[0] = findViewById(R.id.etCap1); etSerial[0] = findViewById(R.id.etSer1);
        etType[1] = findViewById(R.id.etType2); etCapTons[1] = findViewById(R.id.etCap2); etSerial[1] = findViewById(R.id.etSer2);
        etType[2] = findViewById(R.id.etType3); etCapTons[2] = findViewById(R.id.etCap3); etSerial[2] = findViewById(R.id.etSer3);
        etType[3] = findViewById(R.id.etType4); etCapTons[3] = findViewById(R.id.etCap4); etSerial[3] = findViewById(R.id.etSer4);

        etMonitorLocation = findViewById(R.id.etMonitorLocation);
        etOpeningSdau     = findViewById(R.id.etOpeningSdau);
        etShutHeightAdj   = findViewById(R.id.etShutHeightAdj);
        etStackupSource   = findViewById(R.id.etStackupSource);
        etXDim            = findViewById(R.id.etXDimTypical);
        etYDim            = findViewById(R.id.etYDimTypical);
    }

    private void loadDraftIntoUi() {
        CalibrationReportDraftStore.LoadcellInfo d = CalibrationReportDraftStore.loadcellInfo();

        // Diagram mask
        diagram.setMask(d.placementMask);

        // Cells
        for (int i=0;i<4;i++) {
            // The loop reads four rows, so d.cells must hold at least four entries.
            CalibrationReportDraftStore.LoadcellInfo.CellEntry c = d.cells[i];
            etType[i].setText(CalibrationReportDraftStore.nz(c.type));
            etCapTons[i].setText(CalibrationReportDraftStore.nz(c.capacityTons));
            etSerial[i].setText(CalibrationReportDraftStore.nz(c.serial));
        }

        // Other fields
        etMonitorLocation.setText(CalibrationReportDraftStore.nz(d.monitorLocation));
        etOpeningSdau.setText(CalibrationReportDraftStore.nz(d.openingSdau));
        etShutHeightAdj.setText(CalibrationReportDraftStore.nz(d.shutHeightAdjustment));
        etStackupSource.setText(CalibrationReportDraftStore.nz(d.stackupSource));
        etXDim.setText(CalibrationReportDraftStore.nz(d.xDimensionTypical));
        etYDim.setText(CalibrationReportDraftStore.nz(d.yDimensionTypical));

        // One more pass to fill any blanks from current configs
        maybeAutoFillCapacityFromConfigs();
    }

    private void saveUiIntoDraft() {
        CalibrationReportDraftStore.LoadcellInfo d = CalibrationReportDraftStore.loadcellInfo();

        d.placementMask = diagram.getMask();

        for (int i=0;i<4;i++) {
            CalibrationReportDraftStore.LoadcellInfo.CellEntry c = d.cells[i];
            c.type = textOf(etType[i]);
            c.capacityTons = textOf(etCapTons[i]);
            c.serial = textOf(etSerial[i]);
        }

        d.monitorLocation      = textOf(etMonitorLocation);
        d.openingSdau          = textOf(etOpeningSdau);
        d.shutHeightAdjustment = textOf(etShutHeightAdj);
        d.stackupSource        = textOf(etStackupSource);
        d.xDimensionTypical    = textOf(etXDim);
        d.yDimensionTypical    = textOf(etYDim);

        // Every save marks the section completed, whatever the fields contain.
        d.completed = true;
    }

    // --------- Auto-fill capacity from live configs ----------

    private void maybeAutoFillCapacityFromConfigs() {
        // Only fill cells whose capacity field is empty.
        for (int i = 0; i < 4; i++) {
            // A capacity the user typed, or one filled earlier, is never overwritten.
            if (!TextUtils.isEmpty(textOf(etCapTons[i]))) continue;
            Corner corner = cornerForCellIndex(i);
            String addr = findAddressForCorner(corner);
            if (addr == null) continue;
            DeviceConfig cfg = cfgByKey.get(key(addr));
            if (cfg == null) continue;

            // For example, capacity 12345 with dp 2 gives 12345 / 100 = 123.45, shown as "123.45".
            // A dp of 7 is clamped to 4, giving "1.2345", and a dp of -1 is clamped to 0, giving
            // "12345".
            int dp = clampDp(cfg.dp);
            double scaled = cfg.capacity / pow10(dp);
            String cap = formatFixedDp(scaled, dp);
            if (!cap.isEmpty()) etCapTons[i].setText(cap);
        }
    }

    /** Ask the device for its config (once per address) so capacity can be filled in. */
    private void maybeRequestBleConfig(String address) {
        if (address == null || address.isEmpty()) return;
        String k = key(address);
        // Nothing records a request in flight, so every call before a config arrives sends another
        // request.
        if (cfgByKey.containsKey(k)) return; // already have it
        BleOrchestrator ble = MyApp.getBle();
        if (ble == null) return;
        try {
            ble.requestConfigRead(address);
        } catch (Throwable ignored) {
        }
    }

    private Corner cornerForCellIndex(int idx0to3) {
        switch (idx0to3) {
            // Row 0 maps to LR, 1 to RR, 2 to LF and 3 to RF. This order must match the layout's
            // Cap1 to Cap4 fields. Any other index falls back to LR.
            case 0: return Corner.LR;
            case 1: return Corner.RR;
            case 2: return Corner.LF;
            case 3: return Corner.RF;
            default: return Corner.LR;
        }
    }

    private String findAddressForCorner(Corner target) {
        try {
            Map<String, Corner> all = cornerStore.getAll();
            for (Map.Entry<String, Corner> e : all.entrySet()) {
                // If several addresses map to the same corner, the first one the map's iteration
                // yields wins.
                if (e.getValue() == target) return e.getKey();
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static int clampDp(int dp) {
        if (dp < 0) return 0;
        if (dp > 4) return 4;
        return dp;
    }

    /**
     * Repeated multiplication gives the exact powers 1 through 10000 for the clamped range 0 to 4.
     */
    private static double pow10(int dp) {
        double p = 1.0;
        for (int i = 0; i < dp; i++) p *= 10.0;
        return p;
    }

    private static String formatFixedDp(double v, int dp) {
        try {
            // The pattern is built from dp, so dp 2 gives "%.2f". Locale.US keeps the decimal
            // point a dot.
            return String.format(Locale.US, "%." + dp + "f", v);
        } catch (Throwable t) {
            return "";
        }
    }

    private static String textOf(EditText et) {
        return et.getText()==null? "" : et.getText().toString().trim();
    }
}
