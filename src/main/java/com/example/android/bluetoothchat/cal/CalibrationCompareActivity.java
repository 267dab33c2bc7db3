/*
 * Shows, for the corners LR, RR, LF and RF, the latest BLE value assigned to each corner next to
 * the matching Classic channel value, and records up to six side-by-side snapshots called hits.
 * BLE values arrive through BleOrchestrator's UI listener and are kept in maps keyed by the
 * normalized address; Classic values come from ClassicChannelsStore snapshots, whose index 0 is
 * the total and indexes 1 to 4 map to LR, RR, LF, RF. Every update rebuilds the four comparison
 * rows and re-evaluates the Record button gate. Both listeners are only registered between onStart
 * and onStop.
 */
package com.example.android.bluetoothchat.cal;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.example.android.bluetoothchat.BleOrchestrator;
import com.example.android.bluetoothchat.DeviceAliasStore;
import com.example.android.bluetoothchat.DeviceRegistry;
import com.example.android.bluetoothchat.MyApp;
import com.example.android.bluetoothchat.R;
import com.example.android.bluetoothchat.classic.ClassicChannelsStore;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CalibrationCompareActivity extends AppCompatActivity {

    // Freshness window for recent BLE values
    private static final long FRESH_MS = 500L;

    private DeviceAliasStore aliasStore;
    private CornerStore cornerStore;
    private CompareAdapter adapter;
    private CalHitAdapter hitAdapter;

    /**
     * These three maps share the same key(address) form: the latest value, the last non-empty
     * label, and the elapsedRealtime of the last update for that device.
     */
    private final Map<String, Float> bleTonsByAddress = new HashMap<>();
    private final Map<String, String> bleLabelByAddress = new HashMap<>();
    private final Map<String, Long> bleUpdatedAtMs = new HashMap<>();

    // Classic freshness gate (used only to detect “new” values around record)
    private volatile long classicUpdatedAtMs = 0L;

    /**
     * Checked both in onRecordHit and in updateRecordUi, so the button is disabled and clicks are
     * refused once six hits exist.
     */
    private static final int MAX_HITS = 6;
    private final List<CalibrationHit> hits = new ArrayList<>();

    // --- Record gate state ---
    private boolean postRecordGate = false;        // after clicking Record once
    /**
     * Same clock as bleUpdatedAtMs and classicUpdatedAtMs, so an update counts as new only when
     * its timestamp is strictly greater.
     */
    private long lastRecordMs = 0L;                // elapsedRealtime at last Record
    private static final long REENABLE_TIMEOUT_MS = 5000L;

    /**
     * Per-corner formatted strings taken at the last Record; the gate compares against these
     * rather than raw floats, so changes below the displayed precision do not count.
     */
    private final EnumMap<Corner, String> lastBleRoundedAtRecord = new EnumMap<>(Corner.class);
    private final EnumMap<Corner, String> lastClassicRoundedAtRecord = new EnumMap<>(Corner.class);

    // Normalized address keys
    private static String norm(String mac) { return mac == null ? "" : mac.trim().toUpperCase(Locale.US); }
    /**
     * Drops every non-hex character and upper-cases, e.g. "aa:bb:cc:dd:ee:ff" becomes
     * "AABBCCDDEEFF"; applying it twice gives the same key.
     */
    private static String key(String mac) { return mac == null ? "" : mac.replaceAll("[^A-Fa-f0-9]", "").toUpperCase(Locale.US); }

    /**
     * Force callbacks go through updateBle into the per-address value map, so the last force
     * received for an address is the one shown; a temperature is only logged, never taken as tons.
     */
    private final BleOrchestrator.UiListener uiListener = new BleOrchestrator.UiListener() {
        @Override public void onDeviceState(String address, DeviceRegistry.State state, String name) {}
        @Override
        public void onTemperature(String address, float celsius, String name) {
            Log.d("Compare", "onTemperature " + address + " = " + celsius + " label=" + name);
        }
        @Override
        public void onForce(String address, float tons, String name) {
            Log.d("Compare", "onForce " + address + " = " + tons + " label=" + name);
            updateBle(address, tons, name);
        }
        @Override public void onScanResult(String address, String name, int rssi) {}
        @Override public void onScanFinished() {}
        @Override public void onError(String address, String message) {}
    };

    /**
     * Stamps the Classic update time before recomputing, so the gate in updateRecordUi can see
     * that Classic data arrived after the last Record.
     */
    private final ClassicChannelsStore.Listener classicListener = s -> {
        classicUpdatedAtMs = SystemClock.elapsedRealtime();
        recomputeAndSubmit(s);
        updateRecordUi(); // refresh gating/disabled state
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_compare);

        cornerStore = new CornerStore(getApplicationContext());
        aliasStore  = new DeviceAliasStore(getApplicationContext());

        RecyclerView rv = findViewById(R.id.rvCompare);
        adapter = new CompareAdapter();
        rv.setAdapter(adapter);

        RecyclerView rvHits = findViewById(R.id.rvHits);
        hitAdapter = new CalHitAdapter();
        rvHits.setAdapter(hitAdapter);

        // New hits are inserted at index 0, so scrolling to position 0 brings the newest one into
        // view after the list updates.
        findViewById(R.id.btnRecord).setOnClickListener(v -> {
            onRecordHit();
            rvHits.post(() -> rvHits.smoothScrollToPosition(0));
        });

        // Clear hits button support
        findViewById(R.id.btnClearHits).setOnClickListener(v -> {
            hits.clear();
            hitAdapter.submit(hits);
            updateRecordUi(); // below six hits again, the gate decides
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // MyApp.getBle() may return null; then only Classic values are shown and every BLE column
        // stays at its placeholder.
        BleOrchestrator ble = MyApp.getBle();
        if (ble != null) ble.addUiListener(uiListener);

        ClassicChannelsStore.get().addListener(classicListener);
        // Renders the current Classic values right away instead of waiting for the next change.
        recomputeAndSubmit(ClassicChannelsStore.get().snapshot());

        updateRecordUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BleOrchestrator ble = MyApp.getBle();
        if (ble != null) ble.removeUiListener(uiListener);
        ClassicChannelsStore.get().removeListener(classicListener);
    }

    // --- UI gating logic ---
    private void updateRecordUi() {
        View btn = findViewById(R.id.btnRecord);
        if (btn == null) return;

        // The hit limit overrides the gate: at six hits the button stays disabled whatever the
        // data does.
        if (hits.size() >= MAX_HITS) {
            btn.setEnabled(false);
            return;
        }

        // With no pending gate (before the first Record, or after a release), the button is simply
        // enabled.
        if (!postRecordGate) {
            btn.setEnabled(true);
            return;
        }

        final long now = SystemClock.elapsedRealtime();
        // E.g. Record at 10 000 ms: a call at 14 999 ms is not timed out, one at 15 000 ms is.
        // Besides data updates, onStart and a Record, the check posted by Record runs at the
        // timeout, so the button comes back even when no new data arrives.
        final boolean timedOut = (now - lastRecordMs) >= REENABLE_TIMEOUT_MS;

        final int dp = ClassicChannelsStore.get().getTonDp();

        // Classic changed?
        boolean classicHasNewTs = classicUpdatedAtMs > lastRecordMs;
        // Classic counts as changed when any one corner's formatted value differs from its
        // Record-time string; "—" stands for NaN on both sides, so NaN to NaN is no change.
        boolean classicChanged = false;
        if (classicHasNewTs) {
            final float[] classic = ClassicChannelsStore.get().snapshot();
            for (Corner c : new Corner[]{ Corner.LR, Corner.RR, Corner.LF, Corner.RF }) {
                float k;
                switch (c) {
                    case LR: k = classic[1]; break;
                    case RR: k = classic[2]; break;
                    case LF: k = classic[3]; break;
                    case RF: k = classic[4]; break;
                    default: k = Float.NaN; break;
                }
                String cur = Float.isNaN(k) ? "—" : TonsFormat.format(k, dp);
                String prev = lastClassicRoundedAtRecord.get(c);
                if (prev == null) prev = "—";
                if (!cur.equals(prev)) { classicChanged = true; break; }
            }
        }

        // BLE changed (only if the corner is currently assigned)
        boolean anyBleAssigned = false;
        // Starts true and turns false as soon as one assigned corner lacks a newer timestamp or
        // still shows the same formatted value, so every assigned BLE corner must change.
        boolean allAssignedBleNewAndChanged = true;

        for (Corner c : new Corner[]{ Corner.LR, Corner.RR, Corner.LF, Corner.RF }) {
            String addr = findAddressForCorner(c);
            // Corners with no assigned address are skipped and do not block the release.
            if (addr == null || addr.isEmpty()) continue;
            anyBleAssigned = true;

            String k = key(addr);
            Long ts = bleUpdatedAtMs.get(k);
            if (ts == null || ts <= lastRecordMs) { allAssignedBleNewAndChanged = false; break; }

            Float b = bleTonsByAddress.get(k);
            String cur = (b == null || b.isNaN()) ? "—" : TonsFormat.format(b, dp);
            String prev = lastBleRoundedAtRecord.get(c);
            if (prev == null) prev = "—";
            if (cur.equals(prev)) { allAssignedBleNewAndChanged = false; break; }
        }

        // Final gate
        boolean canRelease = (classicHasNewTs && classicChanged && (!anyBleAssigned || allAssignedBleNewAndChanged)) || timedOut;

        if (canRelease) {
            // Clearing the flag makes later calls take the early enable path until the next
            // Record.
            postRecordGate = false;
            btn.setEnabled(true);
        } else {
            btn.setEnabled(false);
        }
    }

    // ---------- helpers ----------

    /** Compute rows for 4 corners. Uses live BLE names when available, else aliasStore. */
    private void recomputeAndSubmit(float[] classicSnapshot) {
        // Null means no snapshot was passed in, as from updateBle, so the current store snapshot
        // is read.
        final float[] classic = (classicSnapshot != null) ? classicSnapshot
                : ClassicChannelsStore.get().snapshot();

        final List<CompareAdapter.Row> rows = new ArrayList<>(4);

        for (Corner c : new Corner[]{ Corner.LR, Corner.RR, Corner.LF, Corner.RF }) {
            String assignedAddr = findAddressForCorner(c);
            String bleName = "—";
            float bleTons = Float.NaN;

            if (assignedAddr != null && !assignedAddr.isEmpty()) {
                String addrKey = key(assignedAddr);
                String live = bleLabelByAddress.get(addrKey);
                // The last live label from the BLE callbacks wins; otherwise the name comes from
                // aliasStore.getAlias, called with the address as both arguments.
                bleName = (live != null && !live.isEmpty())
                        ? live
                        : aliasStore.getAlias(assignedAddr, assignedAddr);

                Float v = bleTonsByAddress.get(addrKey);
                // A corner with an address but no reading yet gets NaN, as does an unassigned
                // corner.
                bleTons = (v != null) ? v : Float.NaN;
            }

            float classicTons;
            switch (c) {
                case LR: classicTons = classic[1]; break;
                case RR: classicTons = classic[2]; break;
                case LF: classicTons = classic[3]; break;
                case RF: classicTons = classic[4]; break;
                default: classicTons = Float.NaN; break;
            }

            rows.add(new CompareAdapter.Row(c, bleName, bleTons, classicTons));
        }

        // The adapter is only updated through runOnUiThread, so the rows can be built on whichever
        // thread delivered the update.
        runOnUiThread(() -> adapter.submit(rows));
    }

    /** First checks addresses with live BLE values, then falls back to all stored corner assignments. */
    private String findAddressForCorner(Corner target) {
        // Checks devices that already reported values first, so a corner assigned to a reporting
        // device is preferred; within each loop the first match in iteration order is returned.
        for (Map.Entry<String, Float> e : bleTonsByAddress.entrySet()) {
            String addr = e.getKey();
            if (cornerStore.get(addr) == target) return addr;
        }
        // Any Throwable from getAll or its iteration is swallowed and the corner is treated as
        // unassigned.
        try {
            Map<String, Corner> all = cornerStore.getAll();
            for (Map.Entry<String, Corner> e : all.entrySet()) {
                if (e.getValue() == target) return e.getKey();
            }
        } catch (Throwable ignore) {}
        return null;
    }

    /**
     * Stores the value and timestamp under the normalized key; an empty or null label keeps the
     * previous one. The rows and the gate are then refreshed.
     */
    private void updateBle(String address, float value, String label) {
        String k = key(address);
        bleTonsByAddress.put(k, value);
        if (label != null && !label.isEmpty()) {
            bleLabelByAddress.put(k, label);
        }
        bleUpdatedAtMs.put(k, SystemClock.elapsedRealtime());
        recomputeAndSubmit(null);
        updateRecordUi();
    }

    private boolean isFresh(long ts) {
        return ts > 0 && (SystemClock.elapsedRealtime() - ts) <= FRESH_MS;
    }

    // ---------- recording ----------

    private void onRecordHit() {
        if (hits.size() >= MAX_HITS) {
            Toast.makeText(this, "Limit reached (6 hits)", Toast.LENGTH_SHORT).show();
            return;
        }

        // Taken before the snapshots are read, so an update arriving while this method runs still
        // counts as newer than the Record.
        final long gateStart = SystemClock.elapsedRealtime();

        final float[] classic = ClassicChannelsStore.get().snapshot();

        EnumMap<Corner, Float> bleMap = new EnumMap<>(Corner.class);
        EnumMap<Corner, Float> clsMap = new EnumMap<>(Corner.class);

        for (Corner c : new Corner[]{ Corner.LR, Corner.RR, Corner.LF, Corner.RF }) {
            // A corner with no address or no reading is recorded as NaN.
            Float b = getBleForCorner(c);      // null => unassigned/unknown
            bleMap.put(c, b != null ? b : Float.NaN);

            float k;
            switch (c) {
                case LR: k = classic[1]; break;
                case RR: k = classic[2]; break;
                case LF: k = classic[3]; break;
                case RF: k = classic[4]; break;
                default: k = Float.NaN; break;
            }
            clsMap.put(c, k);
        }

        // --- Snapshot rounded values at time of record for each corner ---
        final int dpClassic = ClassicChannelsStore.get().getTonDp();
        for (Corner c : new Corner[]{ Corner.LR, Corner.RR, Corner.LF, Corner.RF }) {
            Float b = bleMap.get(c);
            Float k = clsMap.get(c);
            // BLE values are formatted with the Classic decimal places too, matching how
            // updateRecordUi formats them later.
            lastBleRoundedAtRecord.put(c, (b == null || b.isNaN()) ? "—" : TonsFormat.format(b, dpClassic));
            lastClassicRoundedAtRecord.put(c, (k == null || k.isNaN()) ? "—" : TonsFormat.format(k, dpClassic));
        }

        // Newest first; the wall-clock time is for display, while gating uses elapsedRealtime.
        CalibrationHit hit = new CalibrationHit(System.currentTimeMillis(), bleMap, clsMap);
        hit.hitNumber = hits.size() + 1;
        hits.add(0, hit);
        hitAdapter.submit(hits);

        // Start gating again: unlocks when Classic and all assigned BLE corners change, or after the timeout
        postRecordGate = true;
        // Arms the gate and re-evaluates at once, which disables the button until fresh changed
        // data arrives or the timeout passes.
        lastRecordMs = gateStart;
        updateRecordUi();
        findViewById(R.id.btnRecord).postDelayed(this::updateRecordUi, REENABLE_TIMEOUT_MS);
    }

    /**
     * Returns null when no corner is assigned, and also when the device has not reported yet.
     */
    private Float getBleForCorner(Corner c) {
        String addr = findAddressForCorner(c);
        if (addr == null) return null;
        String k = key(addr);
        return bleTonsByAddress.get(k);
    }

    private void updateRecordEnabled() {
        boolean hasAnyBle = !bleTonsByAddress.isEmpty();
        boolean hasClassic = !allNaN(ClassicChannelsStore.get().snapshot());
        findViewById(R.id.btnRecord).setEnabled(hasAnyBle && hasClassic);
    }

    private boolean allNaN(float[] a) {
        for (float v : a) if (!Float.isNaN(v)) return false;
        return true;
    }
}
