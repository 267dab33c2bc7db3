/*
 * Shows one row per device this screen counts as connected, and lets the user read, edit and write
 * each device's configuration. Events from the orchestrator's UiListener fill three collections
 * keyed by normalized address: the connected set, labels and configs. Every change rebuilds the
 * whole sorted row list in submitRows and hands it to the adapter. Row menu actions come back
 * through the adapter's Listener and become config read or write requests, and a successful write
 * triggers a fresh read. The listener is attached in onStart and removed in onStop, and a
 * five-second timer keeps the empty message hidden while devices report in.
 */
package com.example.android.bluetoothchat.cal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.android.bluetoothchat.BleOrchestrator;
import com.example.android.bluetoothchat.DeviceRegistry;
import com.example.android.bluetoothchat.MyApp;
import com.example.android.bluetoothchat.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BleConfigActivity extends AppCompatActivity implements BleConfigAdapter.Listener {

    private BleConfigAdapter adapter;
    private TextView tvEmpty;
    private CornerStore cornerStore;
    // key = device address (uppercase)
    private final Map<String, DeviceConfig> cfgByAddr = new HashMap<>();
    private final Map<String, String> labelByAddr = new HashMap<>(); // addr -> alias/HW/name
    // Track connected addresses locally
    private final Set<String> connectedAddrs = new HashSet<>();
    private final Handler emptyHandler = new Handler(Looper.getMainLooper());
    /**
     * The gate stays false until showEmptyRunnable fires five seconds after onStart, so an empty
     * list just after opening does not flash the message before devices report.
     */
    private boolean allowEmptyMessage = false;

    private final Runnable showEmptyRunnable = () -> {
        allowEmptyMessage = true;
        updateEmptyState();
    };
    /**
     * Each callback updates the maps and ends in submitRows, which applies the result to the
     * adapter through runOnUiThread.
     */
    private final BleOrchestrator.UiListener uiListener = new BleOrchestrator.UiListener() {
        @Override
        public void onScanResult(String addr, String label, int rssi) {
            // The scan label is stored under the address exactly as given and does not add a row,
            // because rows come only from connectedAddrs.
            labelByAddr.put(addr, label);
            submitRows();
        }

        @Override
        public void onScanFinished() { /* no-op */ }

        @Override
        public void onDeviceState(String address, DeviceRegistry.State state, String label) {
            String addr = norm(address);
            if (addr.isEmpty()) return;
            if (label != null && !label.isEmpty()) labelByAddr.put(addr, label);
            if (state == DeviceRegistry.State.CONNECTED) {
                boolean firstSeen = connectedAddrs.add(addr);
                BleOrchestrator ble = MyApp.getBle();
                // A config read is requested on the first CONNECTED event for an address, or again
                // whenever no config is cached, so a reconnect after a drop (which cleared the
                // config) reads it anew.
                if (ble != null && (firstSeen || !cfgByAddr.containsKey(addr))) ble.requestConfigRead(addr);
            } else {
                // Any other state forgets the device entirely, so its row disappears on the next
                // rebuild and a later connect starts from scratch.
                connectedAddrs.remove(addr);
                cfgByAddr.remove(addr);
                labelByAddr.remove(addr);
            }
            submitRows();
        }

        @Override
        public void onTemperature(String address, float celsius, String name) {
            /* not needed here */
        }

        @Override
        public void onForce(String address, float tons, String name) {
            // Force readings also count as proof of connection, so a device that was already
            // connected before this screen listened still gets a row and a config read on its
            // first reading.
            String addr = norm(address);
            if (addr.isEmpty()) return;
            if (name != null && !name.isEmpty()) labelByAddr.put(addr, name);
            boolean firstSeen = connectedAddrs.add(addr); // first time we see this addr
            BleOrchestrator ble = MyApp.getBle();
            if (ble != null && (firstSeen || !cfgByAddr.containsKey(addr))) {
                ble.requestConfigRead(addr); // kick off read config if we haven’t got it yet
            }
            submitRows();
        }

        @Override
        public void onError(String address, String message) { /* no-op */ }

        @Override
        public void onConfig(String address, DeviceConfig cfg) {
            String addr = norm(address);
            if (addr.isEmpty()) return;
            connectedAddrs.add(addr); // safety: if config arrives, treat as connected
            // This replaces any locally edited config stored by the Save handler with what the
            // device actually reported.
            cfgByAddr.put(addr, cfg);
            submitRows();
        }

        @Override
        public void onConfigReadError(String address, String msg) {
            Toast.makeText(BleConfigActivity.this, "Read failed: " + msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onConfigWriteResult(String address, boolean ok, String msg) {
            Toast.makeText(BleConfigActivity.this, ok ? "Wrote OK" : ("Write failed: " + msg), Toast.LENGTH_SHORT).show();
            BleOrchestrator ble = MyApp.getBle();
            // The re-read after a write, good or failed, makes the row show the values the device
            // holds rather than the ones sent.
            if (ble != null) ble.requestConfigRead(address);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_config);

        tvEmpty = findViewById(R.id.tvEmpty);
        cornerStore = new CornerStore(this);

        RecyclerView rv = findViewById(R.id.rvConfig);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BleConfigAdapter();
        adapter.setListener(this);
        rv.setAdapter(adapter);

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("AutoCell Configuration");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resetting the gate and cancelling any leftover timer gives each start a full five
        // seconds before the empty text can appear.
        allowEmptyMessage = false;
        emptyHandler.removeCallbacks(showEmptyRunnable);

        BleOrchestrator ble = MyApp.getBle();
        if (ble != null) ble.addUiListener(uiListener);

        // The maps are not cleared in onStop, so this first rebuild draws whatever was known
        // before the screen was stopped.
        submitRows();
        emptyHandler.postDelayed(showEmptyRunnable, 5000);
    }

    /**
     * Compares against the orchestrator's own connected list, trimming and uppercasing both sides,
     * so " aa:bb" matches "AA:BB".
     */
    private boolean isConnected(String addr) {
        BleOrchestrator ble = MyApp.getBle();
        if (ble == null) return false;
        List<String> con = ble.getConnectedAddresses();
        String norm = addr.trim().toUpperCase(Locale.US);
        for (String a : con) if (norm.equals(a.trim().toUpperCase(Locale.US))) return true;
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling the timer and detaching the listener stops delayed runnables and BLE events
        // from touching this activity while it is stopped.
        emptyHandler.removeCallbacks(showEmptyRunnable);
        allowEmptyMessage = false;

        BleOrchestrator ble = MyApp.getBle();
        if (ble != null) ble.removeUiListener(uiListener);
    }

    private void submitRows() {
        List<BleConfigAdapter.Row> rows = new ArrayList<>();
        BleOrchestrator ble = MyApp.getBle();
        // Without an orchestrator the list is emptied and the empty-text visibility is left as it
        // was.
        if (ble == null) {
            runOnUiThread(() -> adapter.submit(rows));
            return;
        }

        // The shown name is the first non-empty of: the name in the device config, the
        // orchestrator's resolved name, the stored label, and finally the address itself.
        for (String addr : connectedAddrs) {
            String alias = labelByAddr.get(addr);
            DeviceConfig cfg = cfgByAddr.get(addr);
            String display;
            if (cfg != null && cfg.name != null && !cfg.name.isEmpty()) {
                display = cfg.name;
            } else {
                display = ble.resolveDisplayName(addr);
            }

            if (display == null || display.isEmpty()) {
                display = (alias != null && !alias.isEmpty()) ? alias : addr;
            }
            rows.add(new BleConfigAdapter.Row(addr, display, cfg));
        }
        // Sorting case-insensitively by the shown text (or the address) keeps row order stable
        // across rebuilds, since connectedAddrs is a HashSet with no order of its own.
        Collections.sort(rows, (a, b) -> {
            String la = (a.displayName != null && !a.displayName.isEmpty()) ? a.displayName : a.address;
            String lb = (b.displayName != null && !b.displayName.isEmpty()) ? b.displayName : b.address;
            return la.compareToIgnoreCase(lb);
        });

        // The adapter and the empty text are view state, so both change together on the main
        // thread.
        runOnUiThread(() -> {
            adapter.submit(rows);
            updateEmptyState();
        });
    }

    // Adapter callbacks
    @Override
    public void onRefresh(String address) {
        BleOrchestrator ble = MyApp.getBle();
        if (ble != null) ble.requestConfigRead(address);
    }

    @Override
    public void onEdit(String address, DeviceConfig current) {
        showEditDialog(address, current);
    }

    @Override
    public void onWrite(String address, DeviceConfig pending) {
        BleOrchestrator ble = MyApp.getBle();
        if (ble != null) ble.requestConfigWrite(pending);
    }

    private String findAddressForCorner(Corner c) {
        return cornerStore.getAddressFor(c);
    }

    /**
     * Builds a dialog prefilled from cfg, keeps a capacity preview, and on Save validates the
     * input, stores the new config locally and asks the orchestrator to write it. Capacity is
     * typed as a decimal number at the chosen DP and stored raw, e.g. 12.5 at DP 1 becomes 125.
     */
    private void showEditDialog(String address, DeviceConfig cfg) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.dialog_ble_edit_params, null, false);

        EditText etName = v.findViewById(R.id.etName);
        EditText etCap = v.findViewById(R.id.etCapacity);
        NumberPicker npDp = v.findViewById(R.id.npDp);
        TextView tvPrev = v.findViewById(R.id.tvPreview);

        // Prefill
        etName.setText(cfg.name != null ? cfg.name : "");
        etCap.setText(TonsFormat.formatCapacityAsString(cfg.capacity, cfg.dp));
        npDp.setMinValue(0);
        npDp.setMaxValue(4);
        npDp.setWrapSelectorWheel(false);
        // Clamps the stored dp into the picker's 0..4 range, so a config dp of 6 opens as 4.
        npDp.setValue(Math.max(0, Math.min(4, cfg.dp)));

        // Live preview
        Runnable updatePreview = () -> {
            // The preview parses the text as Save does, a decimal at the chosen DP, so 12.5 at DP 1
            // previews as 12.5; empty or invalid text previews as 0.
            String capStr = etCap.getText().toString().trim();
            int dp = npDp.getValue();
            if (dp < 0) dp = 0;
            if (dp > 4) dp = 4;
            int cap = 0;
            try {
                if (!capStr.isEmpty()) cap = parseScaledToInt(capStr, dp);
            } catch (RuntimeException ignored) { /* leave 0 */ }
            String pretty = TonsFormat.formatScaled(cap, dp);
            tvPrev.setText("Preview: " + pretty);
        };
        npDp.setOnValueChangedListener((p, oldDp, newDp) -> updatePreview.run());
        etCap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePreview.run();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Running the preview once makes it match the prefilled values before any typing.
        updatePreview.run();

        new AlertDialog.Builder(this)
                .setTitle("Edit Parameters")
                .setView(v)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Save", (d, w) -> {
                    String name = etName.getText().toString().trim();
                    String capStr = etCap.getText().toString().trim();
                    int newDp = npDp.getValue();

                    // Validate ranges (mode preserved)
                    if (name.length() > 20) {
                        Toast.makeText(v.getContext(), "Name must be ≤ 20 chars", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (newDp < 0 || newDp > 4) {
                        Toast.makeText(v.getContext(), "Dec Pt must be 0..4", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (capStr.isEmpty()) {
                        Toast.makeText(v.getContext(), "Capacity is required", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    int rawCap;
                    try {
                        // The text is shifted right by newDp places and rounded, e.g. "12.345" at
                        // DP 2 gives 1234.5, then 1235; the raw result must fit 0..99999.
                        rawCap = parseScaledToInt(capStr, newDp);
                        if (rawCap < 0 || rawCap > 99999) {
                            Toast.makeText(v.getContext(), "Capacity must be 0..99999 (raw)", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (Exception e) {
                        Toast.makeText(v.getContext(), "Invalid capacity", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Build new pending cfg, preserving mode
                    DeviceConfig updated = new DeviceConfig(address, rawCap, newDp, name, cfg.mode);
                    // The edited config is stored before the write so the row shows it at once;
                    // the next onConfig for this address replaces it with the device's answer.
                    cfgByAddr.put(address, updated);
                    submitRows();

                    // Send write via the orchestrator
                    BleOrchestrator ble = MyApp.getBle();
                    ble.requestConfigWrite(updated);
                })
                .show();
    }

    /**
     * Converts decimal text to an integer at dp implied places, rounding half up: "7" at dp 3
     * gives 7000, and "0.0005" at dp 3 gives 0.5, then 1. Negative text stays negative, which the
     * Save handler rejects.
     */
    private static int parseScaledToInt(String text, int dp) {
        if (text.isEmpty()) return 0;
        BigDecimal bd = new BigDecimal(text);
        bd = bd.movePointRight(dp);
        return bd.setScale(0, RoundingMode.HALF_UP).intValueExact();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Null becomes an empty string, which the callbacks treat as "ignore this event"; otherwise
     * the address is trimmed and uppercased so all map keys share one form.
     */
    private String norm(String addr) {
        return (addr == null) ? "" : addr.trim().toUpperCase(Locale.US);
    }

    private void updateEmptyState() {
        if (tvEmpty == null) return;

        // The text shows only after the start delay has passed and only while no device counts as
        // connected.
        boolean show = allowEmptyMessage && connectedAddrs.isEmpty();
        tvEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
