/*
 * Shows live tonnage from classic channels and from BLE load cells assigned to four corners side
 * by side, and records up to five comparison hits. Classic snapshots and BLE callbacks both run
 * renderLive and updateRecordUi, so the display and the Record button's enabled state follow every
 * incoming value. After each record, the button stays disabled until both sources report fresh
 * values whose rounded text differs from what was recorded, or until a timeout passes. The PPT
 * dialog reads, edits and writes the per-channel PPT values, and can propose new ones from the
 * current peaks and load-cell readings.
 */
package com.example.android.bluetoothchat.cal;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.example.android.bluetoothchat.BleOrchestrator;
import com.example.android.bluetoothchat.DeviceAliasStore;
import com.example.android.bluetoothchat.DeviceRegistry;
import com.example.android.bluetoothchat.MyApp;
import com.example.android.bluetoothchat.R;
import com.example.android.bluetoothchat.classic.ClassicChannelsStore;
import com.example.android.bluetoothchat.classic.ClassicSignatureStore;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CalibrationCompareStackedActivity extends AppCompatActivity {

    /**
     * Upper bound on recorded hits; both onRecordHit and updateRecordUi check it, so the button
     * disables and a toast explains the limit.
     */
    private static final int MAX_HITS = 5;
    /**
     * A source counts as fresh only if its last update arrived within this many milliseconds of
     * elapsedRealtime at the time of the check.
     */
    private static final long FRESH_MS = 500;
    /**
     * Measured from lastRecordMs, so a gated Record button always re-enables once this much time
     * passes, even if no value changes.
     */
    private static final long REENABLE_TIMEOUT_MS = 1500; // fallback re-enable after 1.5s
    /**
     * Divisor in the auto-PPT peak scaling; used only in autoOne.
     */
    private static final double PPT_CONST = 99.9969482421875;

    // Top corner cards
    private TextView tvTmLRVal, tvTmRRVal, tvTmLFVal, tvTmRFVal, tvTmTotalVal;
    /**
     * Each pair of rows mirrors the same four corners plus a total: the Tm views show classic
     * values and the Lc views show BLE values.
     */
    private TextView tvLcLRVal, tvLcRRVal, tvLcLFVal, tvLcRFVal, tvLcTotalVal;
    private View btnPpt;

    private DeviceAliasStore aliasStore;

    // Hits
    private CalHitAdapter hitAdapter;
    private View btnCalNext; // Next

    private CornerStore cornerStore;

    // BLE assignment cache (address->last value), labels, and config cache
    private final Map<String, Float> bleTonsByAddress = new HashMap<>();
    /**
     * All BLE maps and sets are keyed by key(address), so different spellings of one MAC share an
     * entry.
     */
    private final Map<String, String> bleLabelByAddress = new HashMap<>();
    private final Map<String, DeviceConfig> bleCfgByKey = new HashMap<>();
    /**
     * Holds keys with a config read in flight; it stops repeat requests and is emptied per key on
     * config arrival or read error, which allows a retry.
     */
    private final Set<String> bleCfgRequested = new HashSet<>();
    /**
     * Uses elapsedRealtime, like lastRecordMs, so freshness compares against the time of the last
     * record rather than wall-clock time.
     */
    private final Map<String, Long> bleUpdatedAtMs = new HashMap<>();

    /**
     * Written by the classic listener and read by updateRecordUi to decide whether the classic
     * values are fresh.
     */
    private volatile long classicUpdatedAtMs = 0L;

    // Record gating + fallback
    private boolean postRecordGate = false;
    /**
     * Set only by onRecordHit; updateRecordUi clears postRecordGate once the re-enable condition
     * holds.
     */
    private long lastRecordMs = 0L;

    // Request signature once per session
    private boolean signatureRequested = false;

    // Previous displayed values at last hit for change detection
    // Store what the operator saw (rounded to the appropriate device precision)
    private final EnumMap<Corner, String> lastBleRoundedAtRecord = new EnumMap<>(Corner.class);
    /**
     * Holds formatted strings, not floats, so a change is detected only when the text shown at the
     * current precision differs, with an em dash for a missing value.
     */
    private final EnumMap<Corner, String> lastClassicRoundedAtRecord = new EnumMap<>(Corner.class);

    /**
     * Strips every non-hex character and uppercases, so "aa:bb:cc:dd:ee:ff" becomes
     * "AABBCCDDEEFF"; null gives an empty key.
     */
    private static String key(String addr) {
        return addr == null ? "" : addr.replaceAll("[^A-Fa-f0-9]", "").toUpperCase(Locale.US);
    }

    private final List<CalibrationHit> hits = new ArrayList<>();

    private final ClassicChannelsStore.Listener classicListener = snapshot -> {
        // Stamps arrival time before rendering so that updateRecordUi in the same callback already
        // sees the classic source as fresh.
        classicUpdatedAtMs = SystemClock.elapsedRealtime();
        renderLive(snapshot);
        // Update PPT visibility if calibration mode may have changed
        updatePptButtonVisibility();
        updateRecordUi();
    };

    private final BleOrchestrator.UiListener uiListener = new BleOrchestrator.UiListener() {
        @Override public void onScanResult(String mac, String name, int rssi) {}
        @Override public void onScanFinished() {}
        @Override public void onError(String deviceMacOrNull, String message) {}
        @Override public void onDeviceState(String deviceMac, DeviceRegistry.State state, String name) {
            if (state == DeviceRegistry.State.CONNECTED) {
                maybeRequestBleConfig(deviceMac);
            }
        }
        // A temperature is not a tonnage, so it never reaches the cards or the hits.
        @Override public void onTemperature(String deviceMac, float tempC, String name) {}
        @Override public void onForce(String deviceMac, float tons, String name) {
            updateBle(deviceMac, tons, name);
        }
        // Caching the config lets resolveBleDpForCorner use the device's dp, so the live text is
        // rendered again at the new precision.
        @Override public void onConfig(String deviceMac, DeviceConfig config) {
            if (deviceMac == null || config == null) return;
            String k = key(deviceMac);
            bleCfgByKey.put(k, config);
            bleCfgRequested.remove(k);
            renderLive(null); // dp may change display
            updateRecordUi();
        }
        @Override
        public void onConfigReadError(String deviceMac, String msg) {
            // Only clears the pending flag; no config is cached, so the next value or CONNECTED
            // state from that device triggers another read.
            if (deviceMac == null) return;
            bleCfgRequested.remove(key(deviceMac));
        }
    };

    // Next is enabled only when >= 3 hits are recorded
    private void updateCalNextEnabled() {
        if (btnCalNext != null) {
            btnCalNext.setEnabled(hits.size() >= 3);
        }
    }

    /**
     * Wires views and buttons once; listeners are attached in onStart and detached in onStop, so
     * updates arrive only while the activity is visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_compare_stacked);

        cornerStore = new CornerStore(getApplicationContext());
        aliasStore = new DeviceAliasStore(getApplicationContext());

        tvTmLRVal = findViewById(R.id.tvTmLRVal);
        tvTmRRVal = findViewById(R.id.tvTmRRVal);
        tvTmLFVal = findViewById(R.id.tvTmLFVal);
        tvTmRFVal = findViewById(R.id.tvTmRFVal);
        tvTmTotalVal = findViewById(R.id.tvTmTotalVal);

        tvLcLRVal = findViewById(R.id.tvLcLRVal);
        tvLcRRVal = findViewById(R.id.tvLcRRVal);
        tvLcLFVal = findViewById(R.id.tvLcLFVal);
        tvLcRFVal = findViewById(R.id.tvLcRFVal);
        tvLcTotalVal = findViewById(R.id.tvLcTotalVal);

        btnPpt = findViewById(R.id.btnPpt);
        if (btnPpt != null) {
            btnPpt.setOnClickListener(v -> showPptDialog());
        }
        updatePptButtonVisibility();

        RecyclerView rvHits = findViewById(R.id.rvHits);
        // The adapter's dp resolver reads the live classic dp each time it is called, so hit rows
        // follow current BLE configs rather than the values at record time.
        hitAdapter = new CalHitAdapter();
        // Provide BLE per-corner precision to the hit formatter
        hitAdapter.setBleDpResolver(corner -> resolveBleDpForCorner(corner, ClassicChannelsStore.get().getTonDp()));
        rvHits.setAdapter(hitAdapter);

        // The signature request goes out at most once until Clear resets signatureRequested.
        findViewById(R.id.btnRecord).setOnClickListener(v -> {
            // Request signature once
            if (!signatureRequested) {
                signatureRequested = true;
                ClassicSignatureStore.get().requestOnce();
            }
            onRecordHit();
            // Auto-scroll to show newest line at top
            rvHits.post(() -> rvHits.smoothScrollToPosition(0));
        });
        findViewById(R.id.btnClear).setOnClickListener(v -> {
            // Clear leaves postRecordGate and the last-recorded strings untouched, so a gate set
            // by an earlier record still applies to the next one.
            hits.clear();
            hitAdapter.submit(hits);
            persistHitsForSession();
            updateRecordUi();
            updateCalNextEnabled();
            // Clear signature and approval on new session
            ClassicSignatureStore.get().clear();
            signatureRequested = false;
            CalibrationReportDraftStore.signature().approved = false;
        });

        // Enable only when >= 3 hits recorded
        btnCalNext = findViewById(R.id.btnCalNext);
        // Starts disabled because no hits exist yet; updateCalNextEnabled changes it after each
        // render and record.
        if (btnCalNext != null) {
            btnCalNext.setEnabled(false);
            btnCalNext.setOnClickListener(v -> {
                // The hit list goes to the session store and the draft store before
                // CompleteCalibrationActivity starts, so the next screen can read both.
                CalibrationSessionStore.setHits(hits);
                persistHitsForSession();
                startActivity(new Intent(this, CompleteCalibrationActivity.class));
            });
        }
    }

    @Override
    protected void onStart() {
        // Renders from the current snapshot right away so the cards show values before the first
        // listener callback.
        super.onStart();
        BleOrchestrator ble = MyApp.getBle();
        if (ble != null) ble.addUiListener(uiListener);
        ClassicChannelsStore.get().addListener(classicListener);
        // initial render
        renderLive(ClassicChannelsStore.get().snapshot());
        updatePptButtonVisibility();
        updateRecordUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BleOrchestrator ble = MyApp.getBle();
        if (ble != null) ble.removeUiListener(uiListener);
        ClassicChannelsStore.get().removeListener(classicListener);
    }

    /**
     * Serves the force callbacks, so one address keeps only its last force in bleTonsByAddress; an
     * empty label never overwrites a known one.
     */
    private void updateBle(String mac, float value, String labelFromUi) {
        String k = key(mac);
        bleTonsByAddress.put(k, value);
        if (labelFromUi != null && !labelFromUi.isEmpty()) bleLabelByAddress.put(k, labelFromUi);
        bleUpdatedAtMs.put(k, SystemClock.elapsedRealtime());
        // If we don't know its config yet, request once
        maybeRequestBleConfig(mac);
        renderLive(null);
        updateRecordUi();
    }

    /**
     * Requests a config read at most once per key until it succeeds or fails; exceptions from the
     * request are swallowed, and the key stays marked as requested.
     */
    private void maybeRequestBleConfig(String mac) {
        if (mac == null || mac.isEmpty()) return;
        String k = key(mac);
        if (bleCfgByKey.containsKey(k)) return;
        if (bleCfgRequested.contains(k)) return;
        bleCfgRequested.add(k);
        BleOrchestrator ble = MyApp.getBle();
        if (ble != null) {
            try {
                ble.requestConfigRead(mac);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * A null argument means a BLE-triggered render, so the latest classic snapshot is fetched;
     * snapshot indexes 1 to 4 map to LR, RR, LF, RF, and a short array shows an em dash.
     */
    private void renderLive(float [] classic) {
        // Classic
        if (classic == null) classic = ClassicChannelsStore.get().snapshot();
        int dpC = ClassicChannelsStore.get().getTonDp();
        String tmLR = formatTons(classic.length > 1 ? classic[1] : Float.NaN, dpC);
        String tmRR = formatTons(classic.length > 2 ? classic[2] : Float.NaN, dpC);
        String tmLF = formatTons(classic.length > 3 ? classic[3] : Float.NaN, dpC);
        String tmRF = formatTons(classic.length > 4 ? classic[4] : Float.NaN, dpC);
        String tmTotal = formatTons(classicTotalPreferDedicatedFloat(classic), dpC);

        // BLE, per-corner dp
        String lcLR = formatTons(safeFloat(getBleForCorner(Corner.LR)), resolveBleDpForCorner(Corner.LR, dpC));
        String lcRR = formatTons(safeFloat(getBleForCorner(Corner.RR)), resolveBleDpForCorner(Corner.RR, dpC));
        String lcLF = formatTons(safeFloat(getBleForCorner(Corner.LF)), resolveBleDpForCorner(Corner.LF, dpC));
        String lcRF = formatTons(safeFloat(getBleForCorner(Corner.RF)), resolveBleDpForCorner(Corner.RF, dpC));
        // Compute total on raw values, format using max per-corner DP
        float rawLcTotal = 0f;
        // The BLE total sums raw values and uses the largest dp among the corners present; for
        // example LR 1.234 at dp 3 plus RR 2.5 at dp 1 with classic dp 2 gives 3.734 shown at
        // three places.
        int cnt = 0;
        int dpMaxForTotal = dpC;
        for (Corner c : new Corner[]{Corner.LR, Corner.RR, Corner.LF, Corner.RF}) {
            Float v = getBleForCorner(c);
            if (v != null && !v.isNaN()) {
                rawLcTotal += v;
                cnt++;
                dpMaxForTotal = Math.max(dpMaxForTotal, resolveBleDpForCorner(c, dpC));
            }
        }
        String lcTotal = cnt == 0 ? "\u2014" : TonsFormat.format(rawLcTotal, dpMaxForTotal);

        tvTmLRVal.setText(tmLR);
        tvTmRRVal.setText(tmRR);
        tvTmLFVal.setText(tmLF);
        tvTmRFVal.setText(tmRF);
        tvTmTotalVal.setText(tmTotal);

        tvLcLRVal.setText(lcLR);
        tvLcRRVal.setText(lcRR);
        tvLcLFVal.setText(lcLF);
        tvLcRFVal.setText(lcRF);
        tvLcTotalVal.setText(lcTotal);
    }

    /**
     * Decides the Record button state: disabled at MAX_HITS, enabled when no gate is pending, and
     * otherwise enabled only by the timeout or by fresh, changed values.
     */
    private void updateRecordUi() {
        updateCalNextEnabled();
        View btn = findViewById(R.id.btnRecord);
        if (btn == null) return;

        if (hits.size() >= MAX_HITS) {
            btn.setEnabled(false);
            return;
        }
        if (!postRecordGate) {
            btn.setEnabled(true);
            return;
        }

        long now = SystemClock.elapsedRealtime();
        boolean timeoutHit = (now - lastRecordMs) >= REENABLE_TIMEOUT_MS;

        // Classic gate: fresh and changed rounded values vs last recorded display
        boolean classicFresh = (now - classicUpdatedAtMs) <= FRESH_MS;
        boolean classicChanged = false;
        if (classicFresh) {
            float [] classicVals = ClassicChannelsStore.get().snapshot();
            int dpC = ClassicChannelsStore.get().getTonDp();
            for (Corner c : new Corner[]{Corner.LR, Corner.RR, Corner.LF, Corner.RF}) {
                float v = switch (c) {
                    case LR -> classicVals.length > 1 ? classicVals[1] : Float.NaN;
                    case RR -> classicVals.length > 2 ? classicVals[2] : Float.NaN;
                    case LF -> classicVals.length > 3 ? classicVals[3] : Float.NaN;
                    case RF -> classicVals.length > 4 ? classicVals[4] : Float.NaN;
                    default -> Float.NaN;
                };
                String curStr = Float.isNaN(v) ? "\u2014" : TonsFormat.format(v, dpC);
                String lastStr = lastClassicRoundedAtRecord.get(c);
                if (lastStr == null) lastStr = "\u2014";
                if (!curStr.equals(lastStr)) {
                    classicChanged = true; break;
                }
            }
        }

        // BLE gate: only for assigned corners
        boolean anyAssigned = false;
        // Every assigned corner must be fresh since the last record and show changed text; one
        // failing corner fails the whole BLE gate, and corners without an address are skipped.
        boolean bleFreshAndChanged = true; // assume OK unless proven otherwise
        for (Corner c : new Corner[]{Corner.LR, Corner.RR, Corner.LF, Corner.RF}) {
            String addr = findAddressForCorner(c);
            if (addr == null) continue; // not assigned
            anyAssigned = true;
            String k = key(addr);
            Long t = bleUpdatedAtMs.get(k);
            boolean fresh = t != null && t > lastRecordMs && (now - t) <= FRESH_MS;
            Float lastRec = bleTonsByAddress.get(k);
            int dpBle = resolveBleDpForCorner(c, ClassicChannelsStore.get().getTonDp());
            String curStr = (lastRec == null || lastRec.isNaN()) ? "\u2014" : TonsFormat.format(lastRec, dpBle);
            String lastStr = lastBleRoundedAtRecord.get(c);
            if (lastStr == null) lastStr = "\u2014";
            boolean changed = !curStr.equals(lastStr);
            if (!fresh || !changed) { bleFreshAndChanged = false; break; }
        }

        // Example: if classic changed 200 ms ago but an assigned corner's BLE text still matches
        // the recorded text, the button stays off until 1500 ms after the record.
        boolean enable = timeoutHit;
        if (classicFresh && classicChanged) {
            if (!anyAssigned || (anyAssigned && bleFreshAndChanged)) {
                enable = true;
            }
        }

        if (enable) {
            // Clearing the gate keeps the button on for later calls, until the next record sets
            // the gate again.
            postRecordGate = false;
            btn.setEnabled(true);
        } else {
            btn.setEnabled(false);
        }
    }

    /**
     * Prefers an address that has already reported a value, then falls back to any stored
     * assignment for that corner; with several matches the first one found in map order wins.
     */
    private String findAddressForCorner(Corner target) {
        // Check bleTonsByAddress keys against cornerStore
        for (Map.Entry<String, Float> e : bleTonsByAddress.entrySet()) {
            String addr = e.getKey();
            Corner c = cornerStore.get(addr);
            if (c == target) return addr;
        }
        // Fall back to all corner assignments in CornerStore
        try {
            Map<String, Corner> all = cornerStore.getAll();
            for (Map.Entry<String, Corner> e : all.entrySet()) {
                if (e.getValue() == target) return e.getKey();
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Returns null when no address is assigned or the assigned device has not reported yet;
     * callers turn null into NaN or an em dash.
     */
    private Float getBleForCorner(Corner c) {
        String addr = findAddressForCorner(c);
        if (addr == null) return null;
        return bleTonsByAddress.get(key(addr));
    }

    /**
     * Without an address or a cached config the given fallback is used, normally the classic dp;
     * every result passes through clampDp.
     */
    private int resolveBleDpForCorner(Corner c, int fallbackDp) {
        String addr = findAddressForCorner(c);
        if (addr == null) return clampDp(fallbackDp);
        DeviceConfig cfg = bleCfgByKey.get(key(addr));
        if (cfg == null) return clampDp(fallbackDp);
        return clampDp(cfg.dp);
    }

    /**
     * Keeps precision between 0 and 4 places, so -1 becomes 0 and 6 becomes 4.
     */
    private static int clampDp(int dp) {
        if (dp < 0) return 0;
        if (dp > 4) return 4;
        return dp;
    }

    /**
     * Failures in the draft store are swallowed so that recording and clearing still update the
     * screen.
     */
    private void persistHitsForSession() {
        try {
            CalibrationReportDraftStore.setHitsFromCalibrationHits(hits);
        } catch (Throwable ignored) {}
    }

    /**
     * Captures both sources at once, stores the exact strings the operator saw as the baseline for
     * the change gate, then arms the gate with the current time.
     */
    private void onRecordHit() {
        if (hits.size() >= MAX_HITS) {
            Toast.makeText(this, "Limit reached (5 hits)", Toast.LENGTH_SHORT).show();
            return;
        }
        float [] classic = ClassicChannelsStore.get().snapshot();
        EnumMap<Corner, Float> bleMap = new EnumMap<>(Corner.class);
        EnumMap<Corner, Float> clsMap = new EnumMap<>(Corner.class);
        for (Corner c : new Corner[]{Corner.LR, Corner.RR, Corner.LF, Corner.RF}) {
            bleMap.put(c, getBleForCorner(c));
            float v = switch (c) {
                case LR -> classic.length > 1 ? classic[1] : Float.NaN;
                case RR -> classic.length > 2 ? classic[2] : Float.NaN;
                case LF -> classic.length > 3 ? classic[3] : Float.NaN;
                case RF -> classic.length > 4 ? classic[4] : Float.NaN;
                default -> Float.NaN;
            };
            clsMap.put(c, v);
        }
        int dpC = ClassicChannelsStore.get().getTonDp();
        int dpLR = dpC, dpRR = dpC, dpLF = dpC, dpRF = dpC;
        for (Corner c : new Corner[]{Corner.LR, Corner.RR, Corner.LF, Corner.RF}) {
            Float ble = bleMap.get(c);
            Float cls = clsMap.get(c);
            int dpBle = resolveBleDpForCorner(c, dpC);
            switch (c) {
                case LR -> dpLR = dpBle;
                case RR -> dpRR = dpBle;
                case LF -> dpLF = dpBle;
                case RF -> dpRF = dpBle;
                default -> { }
            }
            lastBleRoundedAtRecord.put(c, (ble == null || ble.isNaN()) ? "\u2014" : TonsFormat.format(ble, dpBle));
            // The classic baseline always uses the single classic dp, while each BLE corner uses
            // its own resolved dp, matching renderLive.
            lastClassicRoundedAtRecord.put(c, (cls == null || cls.isNaN()) ? "\u2014" : TonsFormat.format(cls, dpC));
        }

        float classicTotal = classicTotalPreferDedicatedFloat(classic);
        float bleTotal = sumBleAvailable(bleMap);

        // Saves the precision used for this hit, so stored hits can later be formatted with the
        // same dp.
        CalibrationReportDraftStore.setHitFormat(dpC, dpLR, dpRR, dpLF, dpRF);

        // The hit timestamp is wall-clock time, unlike the elapsedRealtime values used for gating.
        long now = System.currentTimeMillis();
        CalibrationHit hit = new CalibrationHit(now, bleMap, clsMap, bleTotal, classicTotal);
        // Hit numbers start at 1 and follow list order; Clear empties the list, so numbering
        // restarts after it.
        hit.hitNumber = hits.size() + 1; // next number
        hits.add(hit);
        hitAdapter.submit(hits);
        persistHitsForSession();

        postRecordGate = true;
        lastRecordMs = SystemClock.elapsedRealtime();
        updateRecordUi();
        // The fallback re-enable runs even when no classic or BLE value arrives after the Record.
        findViewById(R.id.btnRecord).postDelayed(this::updateRecordUi, REENABLE_TIMEOUT_MS);
    }

    /**
     * Uses index 0 as the total when the array has at least five entries and that slot is not NaN;
     * otherwise sums the non-NaN values at 1 to 4, so {NaN, 1, 2, NaN, 3} gives 6, and all NaN
     * gives NaN.
     */
    private static float classicTotalPreferDedicatedFloat(float [] s) {
        if (s != null && s.length > 4 && !Float.isNaN(s[0])) return s[0];
        float sum = 0f; int cnt = 0;
        if (s != null) {
            for (int i = 1; i < Math.min(5, s.length); i++) {
                float v = s[i]; if (Float.isNaN(v)) continue; sum += v; cnt++;
            }
        }
        return cnt == 0 ? Float.NaN : sum;
    }

    /**
     * Sums only corners with a value; NaN instead of 0 when none report lets the formatter show an
     * em dash.
     */
    private static float sumBleAvailable(EnumMap<Corner, Float> m) {
        float sum = 0f; int n = 0;
        for (Corner c : new Corner[]{Corner.LR, Corner.RR, Corner.LF, Corner.RF}) {
            Float v = m.get(c); if (v == null || v.isNaN()) continue; sum += v; n++;
        }
        return n == 0 ? Float.NaN : sum;
    }

    private static String formatTons(float v, int dp) {
        return Float.isNaN(v) ? "\u2014" : TonsFormat.format(v, dp);
    }
    private static float safeFloat(Float f) { return f == null ? Float.NaN : f; }

    // ===== PPT helpers =====
    private void updatePptButtonVisibility() {
        // The screen's start and each arrival of the monitor's own values call this, so while the
        // calibration mode is 2 a PPT read is requested once per monitor update and peak requests
        // still take their turn; any other mode hides the button.
        if (btnPpt == null) return;
        int mode = ClassicChannelsStore.get().getTonCalMode();
        btnPpt.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        if (mode == 2) {
            // Request PPT array
            ClassicChannelsStore.get().requestPptRead();
        }
    }

    private void showPptDialog() {
        // Field 0 and fields 1 to 4 are filled from the current PPT snapshot; blank or unparsable
        // fields become NaN, and Update stores and sends all five.
        if (ClassicChannelsStore.get().getTonCalMode() != 2) return;
        AlertDialog dlg;
        LayoutInflater inf = LayoutInflater.from(this);
        View content = inf.inflate(R.layout.dialog_adjust_ppt, null);
        EditText et0 = content.findViewById(R.id.etPpt0);
        EditText et1 = content.findViewById(R.id.etPpt1);
        EditText et2 = content.findViewById(R.id.etPpt2);
        EditText et3 = content.findViewById(R.id.etPpt3);
        EditText et4 = content.findViewById(R.id.etPpt4);
        // Prefill from current
        float [] cur = ClassicChannelsStore.get().pptSnapshot();
        et0.setText(fmtPpt(cur, 0));
        et1.setText(fmtPpt(cur, 1));
        et2.setText(fmtPpt(cur, 2));
        et3.setText(fmtPpt(cur, 3));
        et4.setText(fmtPpt(cur, 4));

        dlg = new AlertDialog.Builder(this)
                .setTitle("View/Adjust PPT")
                .setView(content)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Update", (d, w) -> {
                    // The array is built when Update is pressed, so it includes any values the
                    // Auto button wrote into the fields.
                    float [] next = new float[]{parseFloatOrNaN(et0), parseFloatOrNaN(et1), parseFloatOrNaN(et2), parseFloatOrNaN(et3), parseFloatOrNaN(et4)};
                    ClassicChannelsStore.get().setPptAll(next);
                    ClassicChannelsStore.get().requestPptWrite(next);
                })
                .create();
        dlg.show();

        // Auto fills only fields 1 to 4, pairing classic channel n with PPT index n and corners
        // LR, RR, LF, RF; field 0 keeps its value, and warnings for all channels appear together
        // in one dialog.
        View btnAuto = content.findViewById(R.id.btnPptAuto);
        if (btnAuto != null) {
            btnAuto.setOnClickListener(v -> {
                // Gather calibration context
                float [] tmTextsPeak = ClassicChannelsStore.get().snapshot();
                Float lc0 = getBleForCorner(Corner.LR);
                Float lc1 = getBleForCorner(Corner.RR);
                Float lc2 = getBleForCorner(Corner.LF);
                Float lc3 = getBleForCorner(Corner.RF);
                float [] curPptHuman = ClassicChannelsStore.get().pptSnapshot();
                float [] cap = ClassicChannelsStore.get().capsSnapshot();

                StringBuilder warn = new StringBuilder();
                autoOne(et1, tmTextsPeak, 1, lc0, curPptHuman, 1, cap, warn, "CH1 (LR)");
                autoOne(et2, tmTextsPeak, 2, lc1, curPptHuman, 2, cap, warn, "CH2 (RR)");
                autoOne(et3, tmTextsPeak, 3, lc2, curPptHuman, 3, cap, warn, "CH3 (LF)");
                autoOne(et4, tmTextsPeak, 4, lc3, curPptHuman, 4, cap, warn, "CH4 (RF)");
                if (warn.length() > 0) {
                    new AlertDialog.Builder(this)
                            .setTitle("PPT Warning")
                            .setMessage(warn.toString())
                            .setPositiveButton("OK", null)
                            .show();
                }
            });
        }
    }

    /**
     * An out-of-range index, a null array or a NaN value leaves the field empty.
     */
    private static String fmtPpt(float [] arr, int idx) {
        if (arr == null || idx < 0 || idx >= arr.length) return "";
        float v = arr[idx];
        return Float.isNaN(v) ? "" : String.valueOf(v);
    }

    private static float parseFloatOrNaN(EditText et) {
        if (et == null) return Float.NaN;
        String s = et.getText() == null ? "" : et.getText().toString().trim();
        if (TextUtils.isEmpty(s)) return Float.NaN;
        try { return Float.parseFloat(s); } catch (Throwable t) { return Float.NaN; }
    }

    /**
     * Leaves the field unchanged if any input is missing, NaN, or the load-cell value is within
     * 1e-4 of zero, which also prevents division by zero.
     */
    private void autoOne(EditText target, float [] tmTexts, int tmIdx, Float lc, float [] pptHuman, int pptIdx, float [] caps, StringBuilder warn, String label) {
        // Validate
        if (lc == null || lc.isNaN()) return;
        double iLC_TEXT = lc.floatValue();
        if (Math.abs(iLC_TEXT) < 1e-4) return;
        if (tmTexts == null || tmTexts.length <= tmIdx) return;
        double iTempPeak = tmTexts[tmIdx];
        if (Double.isNaN(iTempPeak)) return;
        if (caps == null || caps.length <= pptIdx) return;
        double iCapVal = caps[pptIdx];
        if (Double.isNaN(iCapVal)) return;
        double iPPTValue = (pptHuman != null && pptHuman.length > pptIdx) ? pptHuman[pptIdx] : Double.NaN;
        if (Double.isNaN(iPPTValue)) return;

        // PeakVolts = (iTempPeak * (iPPTValue*10) / 99.9969482421875) * 1.25/1024 * 2.5
        // NewPPTValue = Math.Round(( (PeakVolts / 10) * 32767 / iLC_TEXT ) * 10) / 10
        double iPPTValue10 = Math.round(iPPTValue * 10.0);
        // PPT is rounded to tenths and scaled by ten, so 12.34 becomes 123; a value that rounds to
        // zero or below stops here.
        if (iPPTValue10 <= 0) return;
        double scaledPeak = (iTempPeak * iPPTValue10) / PPT_CONST;
        double Volts = 1.25 * scaledPeak / 1024.0;
        double MaxVolts = Volts * 2.5;

        // Example: peak 1000, PPT 12.34 and load cell 10 give scaledPeak about 1230.04, Volts
        // about 1.5015, MaxVolts about 3.754, and a proposed PPT of about 1230.0.
        double newPPTs = ((MaxVolts / 10.0) * 32767.0) / iLC_TEXT;
        double rounded1 = Math.round(newPPTs * 10.0) / 10.0; // 1 decimal

        if (target != null) target.setText(String.format(Locale.US, "%.1f", rounded1));

        // Warnings when the resulting max voltage is outside the optimum range
        if (!Double.isNaN(iCapVal) && iCapVal > 0) {
            // The two limits are the PPT values at which maxVoltsCalc equals 9.375 and 3.75, since
            // 9.375 and 3.75 times 32767 give 307190.625 and 122876.25; with cap 2 they are about
            // 10240 and 4096.
            double maxVoltsCalc = iCapVal * 1.5 * (rounded1 * 10.0) / 32767.0;
            double iPPTmax = 307190.625 / ((iCapVal * 1.5) * 10.0);
            double iPPTmin = 122876.25 / ((1.5 * iCapVal) * 10.0);
            // Continuing the example with cap 2: 2 times 1.5 times 12300 over 32767 is about 1.13,
            // below 3.75, so the lower-gain message is added.
            if (maxVoltsCalc > 9.375 || maxVoltsCalc < 3.75) {
                if (warn.length() > 0) warn.append("\n\n");
                warn.append(label).append(": Calculated PPT not recommended.\n")
                        .append("Optimum PPT range is between ")
                        .append(Math.round(iPPTmax)).append(" and ").append(Math.round(iPPTmin)).append(".\n")
                        .append(maxVoltsCalc > 9.375 ? "Please calibrate at a higher Gain Voltage." : "Please calibrate at a lower Gain Voltage.");
            }
        }
    }
}
