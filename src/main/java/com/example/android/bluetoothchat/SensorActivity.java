/*
 * Shows a multi-select list of BLE devices found by scanning and lets the user start a scan,
 * connect up to four checked devices, or disconnect all. Callbacks from the shared BleOrchestrator
 * obtained through MyApp arrive via UiListener, are posted to the UI thread and update
 * DeviceListAdapter rows keyed by address. The listener is added in onStart and removed in onStop,
 * which also stops scanning. Scan names pass through scanNameCache so a row keeps the best name
 * seen. Permissions are checked per SDK level before scanning or connecting, and a granted request
 * retries the scan by clicking the scan button again.
 */
package com.example.android.bluetoothchat;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SensorActivity extends Activity implements BleOrchestrator.UiListener {

    /**
     * Request code used by ensurePermissions when it asks for every missing permission at once.
     */
    private static final int REQ_PERMS = 42;
    private static final String[] PERMS_S12_PLUS = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };
    private static final String[] PERMS_Q_R = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
    };


    private DeviceListAdapter adapter;

    /**
     * Request code for the scan-permission request; ensureBleScanPermission uses it too, so both
     * requests land in the same branch of onRequestPermissionsResult.
     */
    private static final int RC_BLE_SCAN = 1001;

    private final Map<String, String> nameCache = new HashMap<>();

    // Best display name seen so far, per address.
    // Prefer real names; never downgrade to MAC if we already saw a real name.
    private final Map<String, String> scanNameCache = new ConcurrentHashMap<>();

    // Cleared whenever a new scan starts.
    private final Set<String> renderedThisScan = new HashSet<>();

    // ListView (for smart refresh)
    private ListView list;

    /**
     * String.matches anchors both ends, so only six two-digit hex groups joined by colons match,
     * in any case; "a1:b2:c3:d4:e5:f6" matches, while dashes or any extra text do not, and null
     * returns false.
     */
    private static boolean looksLikeMac(String s) {
        return s != null && s.matches("(?i)([0-9A-F]{2}:){5}[0-9A-F]{2}");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor);

        // Captured once and shared by the button handlers below; it may be null, which the scan,
        // connect and disconnect handlers check.
        BleOrchestrator ble = MyApp.getBle();

        list = findViewById(R.id.list_devices);
        adapter = new DeviceListAdapter();
        list.setAdapter(adapter);

        // Multi-select on the list; we'll reflect it with 'activated' state too.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // In multiple-choice mode the list toggles the check before calling this listener, so
        // isItemChecked already gives the new state, and that state is mirrored into the row's
        // activated flag.
        list.setOnItemClickListener((parent, view, position, id) -> {
            final boolean checked = list.isItemChecked(position);
            view.setActivated(checked); // row will show selected background by state list
        });

        // Buttons
        findViewById(R.id.btn_scan).setOnClickListener(v -> {
            // Gates run in order: scan permission, then the system Location switch on SDKs below
            // 31, then BLUETOOTH_CONNECT on 31 and up; each failing gate returns before any list
            // state is cleared.
            if (!BtCompat.hasBleScanPermission(this)) {
                BtCompat.requestBleScanPermission(this, RC_BLE_SCAN);
                return;
            }
            if (Build.VERSION.SDK_INT < 31 && !BtCompat.isLocationServiceOn(this)) {
                Toast.makeText(this, "Turn on Location to scan for BLE devices", Toast.LENGTH_SHORT).show();
                return;
            }
            // When CONNECT is missing this requests it with code 1003, and a grant on that code
            // clicks this button again.
            if (!ensureBtConnectIfNeeded()) return;
            // Clean up from previous scan
            adapter.clearAll();
            if (list != null) {
                list.clearChoices();         // drop old checks
            }
            renderedThisScan.clear();
            adapter.notifyDataSetChanged(); // ensure adjacent visuals are recalculated
            // The rows are already empty here; this only resets activated flags on child views
            // still on screen.
            refreshVisibleRows();
            // Start the scan
            if (ble != null) {
                // Results arrive later through onScanResult and are appended to the emptied
                // adapter.
                ble.startScanFiltered();
            }
        });

        findViewById(R.id.btn_connect_selected).setOnClickListener(v -> {
            // A false result means a request was just shown; the user has to press connect again
            // after granting.
            if (!ensurePermissions()) {
                // Missing permissions have been requested
                return;
            }

            ListView lv = findViewById(R.id.list_devices);
            // Checked positions share indexing with adapter rows; the scan button clears both
            // together so they stay aligned.
            SparseBooleanArray checked = lv.getCheckedItemPositions();
            if (checked == null) {
                Toast.makeText(this, "Select at least one device", Toast.LENGTH_SHORT).show();
                return;
            }

            // Collect up to 4 selected addresses
            List<String> addrs = new ArrayList<>();
            // Walks rows in list order and stops at the fourth checked one, so checks at 0, 2, 5,
            // 7 and 9 send the addresses of rows 0, 2, 5 and 7.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (checked.get(i)) {
                    addrs.add(adapter.getItem(i).address);
                    if (addrs.size() >= BleConstants.MAX_ACTIVE_DEVICES) break;
                }
            }

            // Reached when a choice array exists but no position in it is true, for example after
            // every row was unchecked again.
            if (addrs.isEmpty()) {
                Toast.makeText(this, "Select at least one device", Toast.LENGTH_SHORT).show();
                return;
            }

            // Hand off to the orchestrator (up to four)
            if (ble != null) ble.connectUpToFour(addrs);
        });

        findViewById(R.id.btn_disconnect_all).setOnClickListener(v -> {
            if (ble != null) ble.disconnectAll();
            // Also drops the user's checks, so a later connect press does not resend the old
            // selection.
            deselectAll();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        BleOrchestrator ble = MyApp.getBle();
        // Registered only while started, so events that happen while this screen is stopped never
        // reach its rows.
        if (ble != null) ble.addUiListener(this);
    }

    @Override
    protected void onStop() {
        BleOrchestrator ble = MyApp.getBle();
        if (ble != null) {
            ble.removeUiListener(this);
            // Ends scanning whenever the screen is hidden; a new scan needs another press of the
            // scan button.
            ble.stopScan();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // ---------------- UI List Adapter ----------------

    private class DeviceListAdapter extends BaseAdapter {
        /**
         * Rows stay in insertion order, and each address appears at most once because every add
         * goes through indexOf first.
         */
        private final List<Row> rows = new ArrayList<>();

        /**
         * Linear, case-sensitive match on address; -1 means absent, which the update methods treat
         * as nothing to do.
         */
        private int indexOf(String addr) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).address.equals(addr)) return i;
            }
            return -1;
        }

        void clearAll() {
            rows.clear();
            notifyDataSetChanged();
        }

        /**
         * Replaces name and rssi in place when the address exists, otherwise appends; either way
         * the list rebinds.
         */
        void addOrUpdate(String addr, String name, int rssi) {
            int i = indexOf(addr);
            if (i >= 0) {
                Row r = rows.get(i);
                r.name = name;
                r.rssi = rssi;
                notifyDataSetChanged();
            } else {
                rows.add(new Row(addr, name, rssi));
                notifyDataSetChanged();
            }
        }

        /**
         * Only existing rows change, so a state event for an address not found in this scan
         * session is dropped.
         */
        void updateState(String addr, DeviceRegistry.State st) {
            int i = indexOf(addr);
            if (i < 0) return;
            rows.get(i).state = st;
            notifyDataSetChanged();
        }

        /**
         * The value is kept on the row as tempC; getView binds only forceT.
         */
        void updateTemp(String addr, float c) {
            int i = indexOf(addr);
            if (i < 0) return;
            rows.get(i).tempC = c;
            notifyDataSetChanged();
        }

        void updateForce(String addr, float t) {
            int i = indexOf(addr);
            if (i < 0) return;
            rows.get(i).forceT = t;
            notifyDataSetChanged();
        }

        /**
         * Sorts a copy by descending rssi, so row order and list positions stay as they are; rssi
         * -40, -70, -55 with n=2 gives the -40 and -55 addresses, and an n above the row count
         * returns all of them.
         */
        List<String> topByRssi(int n) {
            List<Row> copy = new ArrayList<>(rows);
            Collections.sort(copy, (a, b) -> Integer.compare(b.rssi, a.rssi));
            List<String> out = new ArrayList<>();
            for (int i = 0; i < copy.size() && i < n; i++) out.add(copy.get(i).address);
            return out;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Row getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so the same id can point to a different device after
            // clearAll.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view can carry another row's activated flag, so it is reset below from
            // the checked state.
            View v = convertView;
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.list_item_device, parent, false);
            }

            Row r = rows.get(position);
            final TextView t1 = v.findViewById(R.id.txt_title);
            final TextView t2 = v.findViewById(R.id.txt_sub);
            final TextView t3 = v.findViewById(R.id.txt_temp);

            // A null name shows as (unknown); state prints the enum name, which is DISCONNECTED
            // for fresh rows.
            final String title = (r.name != null ? r.name : "(unknown)") + "  [" + r.state + "]";
            final String sub = r.address + "   RSSI " + r.rssi;

            // Locale.US keeps the decimal separator a dot, so 1.5f shows "1.50 T"; a null reading
            // shows "-- T" until onForce sets one.
            final String force = (r.forceT != null)
                    ? String.format(Locale.US, "%.2f T", r.forceT)
                    : "-- T";
            t1.setText(title);
            t2.setText(sub);
            t3.setText(force);

            // 'activated' drives the selected row background
            if (parent instanceof ListView) {
                ListView lv = (ListView) parent;
                v.setActivated(lv.isItemChecked(position));
            }

            return v;
        }
    }

    /**
     * Per-device display model: address is the fixed key, readings start null and state starts
     * DISCONNECTED until callbacks fill them in.
     */
    private static class Row {
        final String address;
        String name;
        int rssi;
        DeviceRegistry.State state = DeviceRegistry.State.DISCONNECTED;
        Float tempC = null;
        Float forceT = null;

        Row(String address, String name, int rssi) {
            this.address = address;
            this.name = name;
            this.rssi = rssi;
        }
    }

    // ---------------- BleOrchestrator.UiListener ----------------

    @Override
    public void onDeviceState(String address, DeviceRegistry.State state, String name) {
        // All adapter and view work is posted to the UI thread, whatever thread the orchestrator
        // calls from.
        runOnUiThread(() -> {
            adapter.updateState(address, state);
            toast((name != null ? name : address) + " → " + state);
            refreshVisibleRows();


            // A connected row is unchecked and deactivated, so the next connect press sends only
            // devices still selected; the row lookup here ignores case.
            if (state == DeviceRegistry.State.CONNECTED) {
                int pos = positionOfAddress(address);
                if (pos >= 0 && list != null) {
                    list.setItemChecked(pos, false);
                    View child = getChildByPosition(list, pos);
                    if (child != null) child.setActivated(false);
                    // Runs only when the event carried a name and the row exists.
                    if (name != null) promoteName(address, name);
                }
            }
        });
    }

    @Override
    public void onTemperature(String address, float celsius, String name) {
        // Stored on the row; the list text does not show it.
        runOnUiThread(() -> adapter.updateTemp(address, celsius));
    }

    @Override
    public void onForce(String address, float tons, String name) {
        // Each reading triggers a full list rebind through notifyDataSetChanged.
        runOnUiThread(() -> adapter.updateForce(address, tons));
    }

    @Override
    public void onError(String address, String message) {
        // A non-empty address prefixes the message, so address "X" and message "m" give "X: m"; a
        // null or empty address leaves the message alone.
        runOnUiThread(() -> toast((address != null && !address.isEmpty() ? address + ": " : "") + message));
    }

    @Override
    public void onScanResult(String address, String name, int rssi) {
        // Merging before storing means an advert without a name cannot blank a row:
        // rememberBetterName hands back the cached name, or the address when none is cached.
        runOnUiThread(() -> {
            String display = rememberBetterName(address, name); // do the merge here
            adapter.addOrUpdate(address, display, rssi);        // store the merged name in the row
            refreshVisibleRows();
        });
    }

    @Override
    public void onScanFinished() {
        runOnUiThread(() -> toast("Scan finished"));
    }

    /**
     * Only on-screen rows have child views, and a child index is the position minus the first
     * visible one, so first=3 and pos=5 uses child 2; activated is synced without a rebind.
     */
    private void refreshVisibleRows() {
        if (list == null) return;
        final int first = list.getFirstVisiblePosition();
        final int last = list.getLastVisiblePosition();
        for (int pos = first; pos <= last; pos++) {
            View child = list.getChildAt(pos - first);
            if (child != null) child.setActivated(list.isItemChecked(pos));
        }

    }

    /**
     * Case-insensitive search over rows; returns -1 for a null address or before the adapter
     * exists.
     */
    private int positionOfAddress(String address) {
        if (address == null || adapter == null) return -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            Row r = adapter.getItem(i);
            if (r != null && address.equalsIgnoreCase(r.address)) return i;
        }
        return -1;
    }

    /**
     * Returns null for rows scrolled off screen; those get their activated flag at their next
     * getView.
     */
    private static View getChildByPosition(ListView lv, int position) {
        int first = lv.getFirstVisiblePosition();
        int last = lv.getLastVisiblePosition();
        if (position < first || position > last) return null;
        return lv.getChildAt(position - first);
    }

    // ---------------- Helpers ----------------

    private void deselectAll() {
        // Clears every check, then rebinds and resyncs visible rows so no highlight is left
        // behind.
        if (list == null) return;
        list.clearChoices();
        adapter.notifyDataSetChanged();
        refreshVisibleRows();
    }

    // ---- Permissions (Android 12+ BLE) ----

    private boolean ensurePermissions() {
        // On SDK 31 and up only the not-yet-granted members of SCAN and CONNECT are requested, in
        // one dialog; true comes back only when none is missing.
        if (Build.VERSION.SDK_INT >= 31) {
            List<String> need = new ArrayList<>();
            for (String p : PERMS_S12_PLUS) {
                if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    need.add(p);
                }
            }
            if (!need.isEmpty()) {
                // Request missing perms (Activity method)
                requestPermissions(need.toArray(new String[0]), REQ_PERMS);
                return false; // wait for user response
            }
            return true;
        } else if (Build.VERSION.SDK_INT >= 29) {
            // Android 10–11 need ACCESS_FINE_LOCATION for BLE scan
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(PERMS_Q_R, REQ_PERMS);
                return false;
            }
            return true;
        } else {
            // Pre-Q
            return true;
        }
    }

    /**
     * True only when every listed permission is granted, and also for an empty array.
     */
    private boolean hasAll(String[] perms) {
        for (String p : perms) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(requestCode, perms, grants);
        BleOrchestrator ble = MyApp.getBle();
        boolean granted = true;
        // Any denial makes the flag false; an empty grants array leaves it true.
        for (int g : grants) granted &= (g == PackageManager.PERMISSION_GRANTED);

        if (requestCode == RC_BLE_SCAN) {
            if (granted) {
                // After scan permission is granted, CONNECT is checked before retrying; if it gets
                // requested instead, its own 1003 result does the retry.
                if (ensureBtConnectIfNeeded()) {
                    // retry the scan
                    findViewById(R.id.btn_scan).performClick();
                }
            } else {
                Toast.makeText(this, "Permission denied: BLUETOOTH_SCAN", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (requestCode == 1002) { // location for Android 10–11
            if (granted) {
                // The retry goes through the scan button, so every gate is checked again.
                findViewById(R.id.btn_scan).performClick();
            } else {
                Toast.makeText(this, "Permission denied: Location (Android 10–11)", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (requestCode == 1003) { // BLUETOOTH_CONNECT (Android 12+)
            if (granted) {
                findViewById(R.id.btn_scan).performClick();
            } else {
                Toast.makeText(this, "Permission denied: BLUETOOTH_CONNECT", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * SDK 31 and up asks for SCAN alone with code RC_BLE_SCAN, SDK 29 and 30 ask for fine location
     * with 1002, and older SDKs return true.
     */
    private boolean ensureBleScanPermission() {
        if (Build.VERSION.SDK_INT >= 31) {
            boolean hasScan = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;
            if (!hasScan) {
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN}, RC_BLE_SCAN);
                return false;
            }
            return true;
        } else if (Build.VERSION.SDK_INT >= 29) {
            boolean hasFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            if (!hasFine) {
                requestPermissions(PERMS_Q_R, 1002);
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Below SDK 31 this returns true without asking anything.
     */
    private boolean ensureBtConnectIfNeeded() {
        if (Build.VERSION.SDK_INT >= 31) {
            boolean hasConn = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
            if (!hasConn) {
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1003);
                return false;
            }
        }
        return true;
    }

    /**
     * Name priority is the scan record's device name, then the local name parsed from the raw
     * advertising bytes, then the device's own name; empty strings count as missing, and null
     * means none is usable.
     */
    private String bestNameFrom(ScanResult r) {
        if (r == null) return null;
        BluetoothDevice d = r.getDevice();
        ScanRecord rec = r.getScanRecord();
        byte[] raw = (rec != null ? rec.getBytes() : null);

        if (rec != null && rec.getDeviceName() != null && !rec.getDeviceName().isEmpty())
            return rec.getDeviceName();

        String adName = parseAdvLocalName(raw);
        if (adName != null && !adName.isEmpty()) return adName;

        if (d != null && d.getName() != null && !d.getName().isEmpty())
            return d.getName();

        return null; // no useful name
    }


    /**
     * Return true if the new candidate name is preferable to the current one.
     */
    private static boolean isBetterName(String current, String candidate) {
        // An empty candidate never wins and an empty current always loses; otherwise non-MAC beats
        // MAC, and within the same kind only a strictly longer name wins, so "Temp" beats "Tmp"
        // but an equal-length name never does.
        if (candidate == null || candidate.isEmpty()) return false;
        if (current == null || current.isEmpty()) return true;

        boolean curIsMac = looksLikeMac(current);
        boolean candIsMac = looksLikeMac(candidate);

        // Prefer non-MAC over MAC
        if (curIsMac && !candIsMac) return true;
        if (!curIsMac && candIsMac) return false;

        // Same class? Prefer longer name (often more descriptive)
        return candidate.length() > current.length();
    }


    /**
     * Weak means empty, MAC-shaped, or exactly unknown or n/a after trim and lowercase; " Unknown
     * " is weak, "Unknown sensor" is not.
     */
    private static boolean isWeak(String s) {
        if (s == null || s.isEmpty()) return true;
        if (looksLikeMac(s)) return true; // MAC-looking
        String t = s.trim().toLowerCase(Locale.US);
        return t.equals("unknown") || t.equals("n/a");
    }

    private String rememberBetterName(String addr, String proposed) {
        // An empty proposal never changes the cache.
        if (proposed == null || proposed.isEmpty()) {
            // nothing new → return what we have (or addr if none)
            return scanNameCache.getOrDefault(addr, addr);
        }
        String prev = scanNameCache.get(addr);
        // The first name for an address is stored as given, even a weak one.
        if (prev == null) {
            scanNameCache.put(addr, proposed);
            return proposed;
        }

        // Prefer: strong name over weak name; if both strong, prefer longer; a weak name is replaced by any different name.
        boolean replace =
                (isWeak(prev) && !isWeak(proposed)) ||
                        (!isWeak(prev) && !isWeak(proposed) && proposed.length() > prev.length()) ||
                        (isWeak(prev) && !prev.equals(proposed));

        // "Sensor" is replaced by "Sensor-02", since both are strong and the new one is longer;
        // "Sensor-02" is kept against "unknown"; a MAC-shaped prev is replaced even by "n/a",
        // since a weak name takes any different one.
        if (replace) {
            scanNameCache.put(addr, proposed);
            return proposed;
        } else {
            return prev;
        }
    }


    /**
     * Walks length-prefixed entries where len covers the type byte plus the data, so the next
     * entry starts at i+1+len; bytes 05 09 followed by four name bytes give end=6 and a four-byte
     * string read from index 2.
     */
    private static String parseAdvLocalName(byte[] adv) {
        if (adv == null || adv.length == 0) return null;
        int i = 0;
        String shortened = null, complete = null;
        while (i < adv.length) {
            int len = adv[i] & 0xFF;
            if (len == 0) break;                     // padding
            int typeIdx = i + 1;
            int dataIdx = i + 2;
            int end = i + 1 + len;                   // [len][type][data…]
            // An entry that would run past the array stops the walk; names found before it are
            // still returned.
            if (end > adv.length) break;
            int type = adv[typeIdx] & 0xFF;
            if ((type == 0x08 || type == 0x09) && dataIdx <= end) {
                try {
                    String s = new String(adv, dataIdx, end - dataIdx, StandardCharsets.UTF_8);
                    // A later entry of the same type overwrites an earlier one.
                    if (type == 0x09) complete = s; else shortened = s;
                } catch (Exception ignore) {}
            }
            i = end;
        }
        // A complete name wins over a shortened one, and empty strings count as none.
        return (complete != null && !complete.isEmpty()) ? complete
                : (shortened != null && !shortened.isEmpty()) ? shortened
                : null;
    }

    private void promoteName(String addr, String better) {
        // Cache + choose chosen name as usual
        String chosen = rememberBetterName(addr, better);
        // Update the list model so getView() binds the right name; the row keeps its rssi
        int pos = positionOfAddress(addr);
        adapter.addOrUpdate(addr, chosen, pos >= 0 ? adapter.getItem(pos).rssi : 0);
        refreshVisibleRows();
    }



    private void toast(String s) {
        // Callers on callback threads reach this only through runOnUiThread.
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
