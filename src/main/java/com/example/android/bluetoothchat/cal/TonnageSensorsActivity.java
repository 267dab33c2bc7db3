/*
 * Shows a four-row calibration form, one row per tonnage sensor, that reads from and writes back
 * to the tonnage section of CalibrationReportDraftStore. On create it first computes per-corner
 * peak tons from the calibration session's hits. It then fills the form from the draft, and only
 * after that attaches the change listeners. While started, it listens to the BLE orchestrator so
 * each corner's device config is fetched once. That config's decimal places are used when an empty
 * starting-tonnage field is filled with the corner's BLE peak. Each row's deviation compares the
 * classic peak for the row's chosen corner with the entered starting tonnage, and Save copies the
 * form into the draft and closes.
 */
package com.example.android.bluetoothchat.cal;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.android.bluetoothchat.BleOrchestrator;
import com.example.android.bluetoothchat.DeviceRegistry;
import com.example.android.bluetoothchat.MyApp;
import com.example.android.bluetoothchat.R;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TonnageSensorsActivity extends AppCompatActivity {

    // Stable order & labels
    private static final String[] DEFAULT_LOCS = { "LR", "RR", "LF", "RF" };

    /**
     * Maps device addresses to the corner each is assigned to; read by findAddressForCorner and by
     * the config requests in onStart.
     */
    private CornerStore cornerStore;

    // ---- UI bindings ----
    private final Spinner[] spLoc      = new Spinner[4];
    /**
     * Every per-row array is indexed 0..3 by form row, not by corner; a row's corner comes from
     * whatever its location spinner currently shows.
     */
    private final Spinner[] spRatio    = new Spinner[4];
    private final Spinner[] spFilter   = new Spinner[4];

    private final EditText[] etPtsPerTon = new EditText[4];
    private final EditText[] etBalRes    = new EditText[4];
    private final EditText[] etGainVal   = new EditText[4];
    private final EditText[] etPeakVolt  = new EditText[4];
    private final EditText[] etStartTons = new EditText[4];
    /**
     * Shows each row's deviation percentage, or a dash when it can't be computed.
     */
    private final TextView[] tvDevPct    = new TextView[4];

    /**
     * The bottom spinner is disabled and follows the top one; the single selected gain mode is
     * saved into all four sensor entries.
     */
    private Spinner spGainModeTop, spGainModeBottom;
    private EditText etComments;

    // ---- Per-corner highs from calibration hits ----
    private final EnumMap<Corner, Double> maxBleCorner     = new EnumMap<>(Corner.class);
    /**
     * Both maps hold the highest tons seen per corner across the session's hits, NaN where there
     * were none; BLE highs seed starting tonnage, classic highs are the measured side of the
     * deviation.
     */
    private final EnumMap<Corner, Double> maxClassicCorner = new EnumMap<>(Corner.class);

    // BLE device configs indexed by MAC (normalized)
    private final Map<String, DeviceConfig> bleCfgByKey = new HashMap<>();
    /**
     * Keys with a config read in flight; a key is removed when its config arrives or the read
     * fails, so a later connect or force event can ask again, while a received config in
     * bleCfgByKey stops all further requests.
     */
    private final Set<String> bleCfgRequested = new HashSet<>();
    /**
     * Keeps only hex digits, uppercased, so "aa:bb:cc:dd:ee:ff" and "AABBCCDDEEFF" share one map
     * key; null becomes the empty string.
     */
    private static String key(String mac) { return mac==null?"":mac.replaceAll("[^A-Fa-f0-9]","").toUpperCase(Locale.US); }

    /**
     * Registered only between onStart and onStop; connect and force events trigger at most one
     * pending config request per device, and an arriving config may fill still-empty
     * starting-tonnage fields.
     */
    private final BleOrchestrator.UiListener uiListener = new BleOrchestrator.UiListener() {
        @Override public void onDeviceState(String address, DeviceRegistry.State state, String name) {
            if (state == DeviceRegistry.State.CONNECTED) maybeRequestBleConfig(address);
        }
        @Override public void onForce(String address, float tons, String name) {
            maybeRequestBleConfig(address);
        }
        @Override public void onConfig(String address, DeviceConfig cfg) {
            if (address == null || cfg == null) return;
            String k = key(address);
            bleCfgByKey.put(k, cfg);
            bleCfgRequested.remove(k);
            // Re-runs the empty-field defaults for all rows now that this device's dp is known;
            // fields that already hold text are left alone.
            refreshStartTonsDefaultsIfEmpty();
        }
        @Override public void onConfigReadError(String address, String message) {
            if (address == null) return;
            bleCfgRequested.remove(key(address));
        }
        @Override public void onTemperature(String address, float celsius, String name) {}
        @Override public void onError(String address, String message) {}
        @Override public void onScanResult(String address, String name, int rssi) {}
        @Override public void onScanFinished() {}
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonnage_sensors);
        setTitle("Tonnage Sensors");
        // Any failure enabling the up arrow is swallowed; onSupportNavigateUp closes the screen
        // like Cancel.
        try { if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true); } catch (Throwable ignore) {}

        cornerStore = new CornerStore(getApplicationContext());

        bindViews();
        setupSpinners();

        // Order matters: the highs must exist before loadDraftIntoUi derives default starting
        // tonnage, and handlers are wired after loading so the setText calls during load don't
        // fire them, which is why load recalculates each deviation itself.
        computeCornerHighsFromHits();
        loadDraftIntoUi();
        wireRecalcHandlers();

        // Save commits all fields and comments and marks the section completed, so later loads
        // keep the chosen locations, then closes; Cancel closes without touching the draft.
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            saveUiIntoDraft();
            CalibrationReportDraftStore.tonnageSensors().comments = s(etComments);
            CalibrationReportDraftStore.tonnageSensors().completed = true; // mark completed
            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
            finish();
        });
        findViewById(R.id.btnCancel).setOnClickListener(v -> finish());
    }

    /**
     * Asks for the config of every corner-assigned device up front; maybeRequestBleConfig skips
     * ones already cached or pending, and any exception reading the store is ignored.
     */
    @Override protected void onStart() {
        super.onStart();
        BleOrchestrator ble = MyApp.getBle();
        if (ble != null) ble.addUiListener(uiListener);

        try {
            Map<String, Corner> all = cornerStore.getAll();
            for (String addr : all.keySet()) maybeRequestBleConfig(addr);
        } catch (Throwable ignore) {}
    }

    /**
     * The config maps are fields, so configs fetched before a stop stay cached across a later
     * start; pending marks are dropped, since a reply that comes while stopped is missed, so the
     * next start asks again.
     */
    @Override protected void onStop() {
        super.onStop();
        BleOrchestrator ble = MyApp.getBle();
        if (ble != null) ble.removeUiListener(uiListener);
        bleCfgRequested.clear();
    }

    // ---------------- UI ----------------
    private void bindViews() {
        spLoc[0] = findViewById(R.id.spLoc1);  spRatio[0] = findViewById(R.id.spRatio1);  spFilter[0] = findViewById(R.id.spFilter1);
        etPtsPerTon[0] = findViewById(R.id.etPts1);  etBalRes[0] = findViewById(R.id.etBal1);   etGainVal[0] = findViewById(R.id.etGainVal1);
        etPeakVolt[0]  = findViewById(R.id.etPeak1); etStartTons[0] = findViewById(R.id.etStart1); tvDevPct[0] = findViewById(R.id.tvDev1);

        spLoc[1] = findViewById(R.id.spLoc2);  spRatio[1] = findViewById(R.id.spRatio2);  spFilter[1] = findViewById(R.id.spFilter2);
        etPtsPerTon[1] = findViewById(R.id.etPts2);  etBalRes[1] = findViewById(R.id.etBal2);   etGainVal[1] = findViewById(R.id.etGainVal2);
        etPeakVolt[1]  = findViewById(R.id.etPeak2); etStartTons[1] = findViewById(R.id.etStart2); tvDevPct[1] = findViewById(R.id.tvDev2);

        spLoc[2] = findViewById(R.id.spLoc3);  spRatio[2] = findViewById(R.id.spRatio3);  spFilter[2] = findViewById(R.id.spFilter3);
        etPtsPerTon[2] = findViewById(R.id.etPts3);  etBalRes[2] = findViewById(R.id.etBal3);   etGainVal[2] = findViewById(R.id.etGainVal3);
        etPeakVolt[2]  = findViewById(R.id.etPeak3); etStartTons[2] = findViewById(R.id.etStart3); tvDevPct[2] = findViewById(R.id.tvDev3);

        spLoc[3] = findViewById(R.id.spLoc4);  spRatio[3] = findViewById(R.id.spRatio4);  spFilter[3] = findViewById(R.id.spFilter4);
        etPtsPerTon[3] = findViewById(R.id.etPts4);  etBalRes[3] = findViewById(R.id.etBal4);   etGainVal[3] = findViewById(R.id.etGainVal4);
        etPeakVolt[3]  = findViewById(R.id.etPeak4); etStartTons[3] = findViewById(R.id.etStart4); tvDevPct[3] = findViewById(R.id.tvDev4);

        spGainModeTop    = findViewById(R.id.spGainModeTop);
        spGainModeBottom = findViewById(R.id.spGainModeBottom);
        etComments       = findViewById(R.id.etComments);
    }

    /**
     * The empty first entry in ratio and filter lets a row show no choice; gain mode has no empty
     * entry, so it always holds a value.
     */
    private void setupSpinners() {
        String[] loc    = { "LR", "RR", "LF", "RF" };
        String[] ratio  = { "", "x1", "x10" };
        String[] filter = { "", "OFF", "ON" };
        String[] gainMode = { "V-DC", "VALUE" };

        for (int i=0;i<4;i++) {
            setSpinner(spLoc[i], loc);
            setSpinner(spRatio[i], ratio);
            setSpinner(spFilter[i], filter);
        }
        setSpinner(spGainModeTop, gainMode);
        setSpinner(spGainModeBottom, gainMode);

        if (spGainModeBottom != null) spGainModeBottom.setEnabled(false); // mirror top

        if (spGainModeTop != null && spGainModeBottom != null) {
            spGainModeTop.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Positions correspond because both spinners use the same gainMode array.
                    spGainModeBottom.setSelection(position);
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
    }

    /**
     * Uses the platform's simple spinner layouts; sp must be non-null.
     */
    private void setSpinner(Spinner sp, String[] items) {
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(ad);
    }

    // ------------- Data build helpers -------------
    private void computeCornerHighsFromHits() {
        // Resets all four corners to NaN first, so a corner without hits stays NaN, then keeps
        // each corner's maximum while skipping null hits, missing maps and NaN values; e.g. BLE
        // tons 12.3, NaN, 14.1 for LF leave 14.1.
        for (Corner c : new Corner[]{ Corner.LR, Corner.RR, Corner.LF, Corner.RF }) {
            maxBleCorner.put(c, Double.NaN);
            maxClassicCorner.put(c, Double.NaN);
        }
        List<CalibrationHit> hits = CalibrationSessionStore.getHits();
        // With no hits at all, every high stays NaN, so no starting tonnage is defaulted and every
        // deviation shows a dash.
        if (hits == null) return;
        for (CalibrationHit h : hits) {
            if (h == null) continue;
            for (Corner c : new Corner[]{ Corner.LR, Corner.RR, Corner.LF, Corner.RF }) {
                Float b = (h.bleTonsByCorner == null) ? null : h.bleTonsByCorner.get(c);
                Float k = (h.classicTonsByCorner == null) ? null : h.classicTonsByCorner.get(c);
                if (b != null && !b.isNaN()) {
                    double cur = b; Double prev = maxBleCorner.get(c);
                    if (prev == null || prev.isNaN() || cur > prev) maxBleCorner.put(c, cur);
                }
                if (k != null && !k.isNaN()) {
                    double cur = k; Double prev = maxClassicCorner.get(c);
                    if (prev == null || prev.isNaN() || cur > prev) maxClassicCorner.put(c, cur);
                }
            }
        }
    }

    /**
     * Copies the shared draft into the views and, for empty starting tonnage, stores the derived
     * default back into the draft entry itself.
     */
    private void loadDraftIntoUi() {
        CalibrationReportDraftStore.TonnageSensorsInfo d = CalibrationReportDraftStore.tonnageSensors();
        if (d == null) return;

        // Ensure stable default Location labels
        if (!d.completed) {
            // Before the first save, locations are reset to the default order each time the screen
            // opens; saved location choices survive only once completed is true.
            for (int i=0;i<4;i++) d.sensors[i].location = DEFAULT_LOCS[i];
        }

        // Gain modes
        String gainMode = d.sensors[0].gainMode;
        // Only sensor 0 is read because saving writes one gain mode to all four; an empty value
        // falls back to V-DC.
        if (TextUtils.isEmpty(gainMode)) gainMode = "V-DC";
        selectSpinner(spGainModeTop, gainMode);
        selectSpinner(spGainModeBottom, gainMode);

        for (int i=0;i<4;i++) {
            CalibrationReportDraftStore.TonnageSensorsInfo.SensorEntry e = d.sensors[i];

            selectSpinner(spLoc[i], nz(e.location));
            selectSpinner(spRatio[i], nz(e.x1x10));
            selectSpinner(spFilter[i], nz(e.filter));

            etPtsPerTon[i].setText(nz(e.ptsPerTon));
            etBalRes[i].setText(nz(e.balanceResistor));
            etGainVal[i].setText(nz(e.gainValue));
            etPeakVolt[i].setText(nz(e.peakVoltage));

            // An empty starting tonnage is defaulted only when the row's corner has an assigned
            // device and a BLE high, formatted with that device's dp, or 1 until its config
            // arrives; e.g. a high of 14.06 at dp 1 gives 14.1.
            if (TextUtils.isEmpty(e.startingTonnage)) {
                Corner c = cornerFromLoc(sel(spLoc[i]));
                String addr = findAddressForCorner(c);
                Double max = maxBleCorner.get(c);
                if (addr != null && max != null && !max.isNaN()) {
                    int dpBle = resolveBleDpForCorner(c, 1);
                    e.startingTonnage = TonsFormat.format(max.floatValue(), dpBle);
                } else {
                    e.startingTonnage = "";
                }
            }
            etStartTons[i].setText(nz(e.startingTonnage));
            // Needed here because the text watcher isn't attached yet during load.
            recalcDeviationFor(i);
        }

        // Comments
        etComments.setText(CalibrationReportDraftStore.tonnageSensors().comments);
    }

    /**
     * Same default rule as loadDraftIntoUi, but only the fields change; the draft receives the
     * value on save. Each setText fires the row's text watcher, which recalculates its deviation.
     */
    private void refreshStartTonsDefaultsIfEmpty() {
        for (int i=0;i<4;i++) {
            if (TextUtils.isEmpty(s(etStartTons[i]))) {
                Corner c = cornerFromLoc(sel(spLoc[i]));
                String addr = findAddressForCorner(c);
                Double max = maxBleCorner.get(c);
                if (addr != null && max != null && !max.isNaN()) {
                    int dpBle = resolveBleDpForCorner(c, 1);
                    etStartTons[i].setText(TonsFormat.format(max.floatValue(), dpBle));
                } else {
                    etStartTons[i].setText("");
                }
            }
        }
    }

    /**
     * Copies every field back as trimmed text without parsing, so partial or invalid numbers are
     * stored exactly as typed.
     */
    private void saveUiIntoDraft() {
        CalibrationReportDraftStore.TonnageSensorsInfo d = CalibrationReportDraftStore.tonnageSensors();
        if (d == null) return;

        // Gain modes
        String gainMode = sel(spGainModeTop);
        // Bottom is consulted only if top has no selection; normally both hold the same position.
        if (TextUtils.isEmpty(gainMode)) gainMode = sel(spGainModeBottom);

        for (int i=0;i<4;i++) {
            CalibrationReportDraftStore.TonnageSensorsInfo.SensorEntry e = d.sensors[i];
            e.location        = sel(spLoc[i]);
            e.x1x10           = sel(spRatio[i]);
            e.filter          = sel(spFilter[i]);
            e.ptsPerTon       = s(etPtsPerTon[i]);
            e.balanceResistor = s(etBalRes[i]);
            e.gainMode        = gainMode;
            e.gainValue       = s(etGainVal[i]);
            e.peakVoltage     = s(etPeakVolt[i]);
            e.startingTonnage = s(etStartTons[i]);
        }
        // Mark completed once user saves the page
        d.completed = true;
    }

    /**
     * Changing a row's location re-derives the default starting tonnage only if that field is
     * empty, then recalculates; every edit of starting tonnage recalculates too.
     */
    private void wireRecalcHandlers() {
        for (int i=0;i<4;i++) {
            final int idx = i;

            spLoc[i].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (TextUtils.isEmpty(s(etStartTons[idx]))) {
                        Corner c = cornerFromLoc(sel(spLoc[idx]));
                        String addr = findAddressForCorner(c);
                        Double max = maxBleCorner.get(c);
                        if (addr != null && max != null && !max.isNaN()) {
                            int dpBle = resolveBleDpForCorner(c, 1);
                            etStartTons[idx].setText(TonsFormat.format(max.floatValue(), dpBle));
                        } else {
                            etStartTons[idx].setText("");
                        }
                    }
                    recalcDeviationFor(idx);
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });

            etStartTons[i].addTextChangedListener(new SimpleWatcher() {
                @Override public void afterTextChanged(Editable s) { recalcDeviationFor(idx); }
            });
        }
    }

    /**
     * Deviation is the classic high relative to the starting tonnage: classic 105 and start 100
     * give ((105 - 100) / 100) * 100 = "5.00%". A dash shows when either side is missing or
     * unparsable, or the start is zero, which avoids dividing by zero.
     */
    private void recalcDeviationFor(int i) {
        Corner c = cornerFromLoc(sel(spLoc[i]));
        double tmHigh = dval(maxClassicCorner.get(c));  // classic high for this corner
        double lcHigh = parseDoubleSafe(s(etStartTons[i])); // user-entered starting tonnage
        if (Double.isNaN(tmHigh) || Double.isNaN(lcHigh) || lcHigh == 0.0) {
            tvDevPct[i].setText("—");
        } else {
            double pct = ((tmHigh - lcHigh) / lcHigh) * 100.0;
            tvDevPct[i].setText(String.format(Locale.US, "%.2f%%", pct));
        }
    }

    // ---------------- BLE config helpers ----------------
    private String findAddressForCorner(Corner target) {
        // Returns the first address assigned to target in the store's iteration order, or null
        // when none is assigned or reading the store throws.
        try {
            Map<String, Corner> all = cornerStore.getAll();
            for (Map.Entry<String, Corner> e : all.entrySet()) {
                if (e.getValue() == target) return e.getKey();
            }
        } catch (Throwable ignore) {}
        return null;
    }

    /**
     * Uses the device's configured dp only when the corner has an address and its config is
     * cached; otherwise fallbackDp. Either way the result lies in 0..4.
     */
    private int resolveBleDpForCorner(Corner c, int fallbackDp) {
        String addr = findAddressForCorner(c);
        if (addr == null) return clampDp(fallbackDp);
        DeviceConfig cfg = bleCfgByKey.get(key(addr));
        if (cfg == null) return clampDp(fallbackDp);
        return clampDp(cfg.dp);
    }

    /**
     * Marks the key pending before sending, so the repeated force and state events don't each
     * trigger another read; with no orchestrator, or when the request throws, the key is left
     * unmarked so a later event asks again.
     */
    private void maybeRequestBleConfig(String address) {
        if (address == null || address.isEmpty()) return;
        String k = key(address);
        if (bleCfgByKey.containsKey(k)) return;
        if (bleCfgRequested.contains(k)) return;
        BleOrchestrator ble = MyApp.getBle();
        if (ble != null) {
            bleCfgRequested.add(k);
            try { ble.requestConfigRead(address); } catch (Throwable ignore) { bleCfgRequested.remove(k); }
        }
    }

    /**
     * Bounds decimal places to 0..4 whatever a device config reports.
     */
    private static int clampDp(int dp) {
        if (dp < 0) return 0;
        if (dp > 4) return 4;
        return dp;
    }

    // ---------------- Utils ----------------
    private static Corner cornerFromLoc(String loc) {
        // Null, blank or unknown labels map to LR, so every row resolves to some corner; matching
        // ignores case and surrounding whitespace.
        if (loc == null) return Corner.LR;
        String s = loc.trim().toUpperCase(Locale.US);
        switch (s) {
            case "LR": return Corner.LR;
            case "RR": return Corner.RR;
            case "LF": return Corner.LF;
            case "RF": return Corner.RF;
            default:   return Corner.LR;
        }
    }

    private static String nz(String s){ return s==null? "" : s; }
    /**
     * Returns trimmed field text, never null.
     */
    private static String s(EditText e){ return e.getText()==null? "" : e.getText().toString().trim(); }
    /**
     * Returns the trimmed selected label, or the empty string when nothing is selected.
     */
    private static String sel(Spinner sp){ Object o = sp.getSelectedItem(); return o==null? "" : String.valueOf(o).trim(); }
    /**
     * Matches ignoring case; a null or unmatched value leaves the current selection unchanged, and
     * "" selects the empty entry of ratio and filter.
     */
    private void selectSpinner(Spinner sp, String val) {
        if (val == null) return;
        for (int i=0;i<sp.getCount();i++) {
            if (val.equalsIgnoreCase(String.valueOf(sp.getItemAtPosition(i)))) {
                sp.setSelection(i); return;
            }
        }
    }
    /**
     * Any parse failure, including empty text, yields NaN so recalcDeviationFor shows a dash.
     */
    private static double parseDoubleSafe(String s) { if (s == null) return Double.NaN; try { return Double.parseDouble(s.trim()); } catch (Throwable ignore) { return Double.NaN; } }
    /**
     * Treats a missing map entry like a corner without hits.
     */
    private static double dval(Double d){ return d==null? Double.NaN : d; }

    @Override public boolean onSupportNavigateUp() { finish(); return true; }

    // ---- tiny TextWatcher helper (no lambdas) ----
    private static abstract class SimpleWatcher implements TextWatcher {
        /**
         * Gives empty before/on callbacks so the row watchers implement only afterTextChanged.
         */
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
}
