/*
 * Joins the BLE parts into one layer that MyApp creates at start: it scans for load cells that
 * advertise FORCE_SERVICE_UUID, keeps them in a DeviceRegistry named through DeviceAliasStore,
 * drives one BlePeripheralClient per connected address (at most MAX_ACTIVE_DEVICES) and hands
 * every client event to the screens' UiListeners on the main thread. Each force reading also goes
 * out as the local broadcast ACTION_BLE_FORCE, and to the optional BleListener. Events of a client
 * that was dropped are ignored, and a config request for an address with no client is answered
 * with an error.
 */
package com.example.android.bluetoothchat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.android.bluetoothchat.cal.DeviceConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * The clients map holds only the live clients, keyed by normalized address, while the registry
 * keeps entries, names and states after a drop; every listener call goes through fire and so runs
 * on the main Handler in the order it was posted.
 */
public class BleOrchestrator {

    /** Callbacks of the BLE layer; all of them arrive on the main thread. */
    public interface UiListener {
        void onScanResult(String address, String name, int rssi);
        void onScanFinished();
        void onDeviceState(String address, DeviceRegistry.State state, String name);
        void onTemperature(String address, float celsius, String name);
        void onForce(String address, float tons, String name);
        void onError(String address, String message);
        /**
         * These three have empty defaults, so a screen that does not use device config, like the
         * calibration list, need not implement them.
         */
        default void onConfig(String address, DeviceConfig cfg) {}
        default void onConfigReadError(String address, String msg) {}
        default void onConfigWriteResult(String address, boolean ok, String msg) {}
    }

    /**
     * After this many milliseconds scanTimeout stops the scan and reports onScanFinished, so every
     * scan ends even if no device is found.
     */
    private static final long SCAN_TIMEOUT_MS = 10_000L;

    private final Context ctx;
    private final BleListener forceSink;
    /**
     * Also holds the pending scanTimeout, which is why stopScan and onScanFailed can cancel it
     * with removeCallbacks on this same Handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final DeviceRegistry registry = new DeviceRegistry();
    private final DeviceAliasStore names;
    private final Map<String, BlePeripheralClient> clients = new HashMap<>();
    /**
     * fire iterates a snapshot of this set, so a listener that removes itself in onStop while a
     * posted call is running causes no ConcurrentModificationException; adding the same listener
     * twice still gives one call per event.
     */
    private final Set<UiListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Non-null only while a scan started here is running; stopScan treats it as the marker that
     * scanner.stopScan must be called.
     */
    private ScanCallback scanCallback;
    /**
     * Kept as one field so removeCallbacks can find and cancel exactly this posted Runnable.
     */
    private final Runnable scanTimeout = () -> {
        stopScan();
        fire(UiListener::onScanFinished);
    };

    /** Runs in Application.onCreate: no scan, connection or permission is needed here. */
    public BleOrchestrator(Context context, BleListener forceSink) {
        // The application context is kept because this object is created at app start and used by
        // every screen.
        this.ctx = context.getApplicationContext();
        this.forceSink = forceSink;
        this.names = new DeviceAliasStore(ctx);
        registry.setNameStore(names);
    }

    public void addUiListener(UiListener l) { if (l != null) listeners.add(l); }
    public void removeUiListener(UiListener l) { listeners.remove(l); }

    private void fire(Consumer<UiListener> call) {
        // The listener set is read when the posted Runnable runs, not when fire is called, so a
        // listener added in between still gets the event.
        main.post(() -> { for (UiListener l : listeners) call.accept(l); });
    }

    private static String norm(String address) {
        // For example " aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF", and null becomes "",
        // which connectUpToFour skips; Locale.US keeps the case mapping independent of the device
        // language.
        return address == null ? "" : address.trim().toUpperCase(Locale.US);
    }

    // ---- scanning ----

    public void startScanFiltered() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        // With no adapter, no scanner or no scan permission, the error is followed by
        // onScanFinished so a screen waiting for the end of the scan is released.
        if (scanner == null || !BtCompat.hasBleScanPermission(ctx)) {
            fire(l -> l.onError(null, "BLE scan unavailable"));
            fire(UiListener::onScanFinished);
            return;
        }
        // Stopping first means a second start replaces the earlier callback and cancels its
        // timeout instead of leaving two scans running.
        stopScan();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult r) {
                BluetoothDevice d = r.getDevice();
                DeviceRegistry.Entry e = registry.getOrCreate(d, r.getRssi());
                ScanRecord rec = r.getScanRecord();
                String adv = rec != null ? rec.getDeviceName() : null;
                // The advertised name is only stored when the entry has no name yet, so a name the
                // registry already holds is kept.
                if (adv != null && !adv.isEmpty() && (e.name == null || e.name.isEmpty())) e.name = adv;
                String addr = e.address;
                String name = resolveDisplayName(addr);
                fire(l -> l.onScanResult(addr, name, r.getRssi()));
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Clearing the callback and the timeout here means a later stopScan does nothing
                // and the timeout cannot send a second onScanFinished.
                scanCallback = null;
                main.removeCallbacks(scanTimeout);
                fire(l -> l.onError(null, "Scan failed: " + errorCode));
                fire(UiListener::onScanFinished);
            }
        };
        // Only advertisers of FORCE_SERVICE_UUID reach onScanResult.
        List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(BleConstants.FORCE_SERVICE_UUID)).build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // The timeout is posted before startScan so that the SecurityException path, which goes
        // through onScanFailed, finds and removes it; posted afterwards, a failed start would
        // still end with a second onScanFinished.
        main.postDelayed(scanTimeout, SCAN_TIMEOUT_MS);
        try {
            scanner.startScan(filters, settings, scanCallback);
        } catch (SecurityException se) {
            // Reusing onScanFailed gives a refused scan the same error-then-finished sequence as a
            // scan the system fails.
            scanCallback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
    }

    public void stopScan() {
        // The timeout is cancelled even when no scan is running.
        main.removeCallbacks(scanTimeout);
        ScanCallback cb = scanCallback;
        // The field is cleared before the scanner is called, so a repeated stopScan returns early.
        scanCallback = null;
        if (cb == null) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        try {
            // A SecurityException is ignored; the callback is already cleared, so this object no
            // longer sees a scan as running.
            if (scanner != null) scanner.stopScan(cb);
        } catch (SecurityException ignored) {
        }
    }

    // ---- connections ----

    public void connectUpToFour(List<String> addresses) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter or list returns without any event.
        if (adapter == null || addresses == null) return;
        stopScan();
        for (String a : addresses) {
            // The cap is checked before each address: with three clients and three new addresses
            // only the first is connected.
            if (clients.size() >= BleConstants.MAX_ACTIVE_DEVICES) break;
            String addr = norm(a);
            // Duplicates are caught after normalizing, so "aa:..." and "AA:..." give one client.
            if (addr.isEmpty() || clients.containsKey(addr)) continue;
            BluetoothDevice device;
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address; that
                // address is reported and the loop goes on.
                device = adapter.getRemoteDevice(addr);
            } catch (IllegalArgumentException e) {
                fire(l -> l.onError(addr, "Invalid Bluetooth address"));
                continue;
            }
            // setState ignores unknown addresses, so the entry must exist first.
            try {
                if (registry.get(addr) == null) registry.getOrCreate(device, 0);
            } catch (SecurityException se) {
                registry.setName(addr, null);
            }
            registry.setState(addr, DeviceRegistry.State.CONNECTING);
            String name = resolveDisplayName(addr);
            fire(l -> l.onDeviceState(addr, DeviceRegistry.State.CONNECTING, name));
            ClientEvents events = new ClientEvents(addr);
            // The client needs its listener in the constructor, so the field is set afterwards;
            // until then live() is false and any event is ignored.
            events.client = new BlePeripheralClient(addr, ctx, device, events);
            // The client is stored before connect so callbacks raised during connect already pass
            // live().
            clients.put(addr, events.client);
            try {
                events.client.connect();
            } catch (SecurityException se) {
                // drop removes and closes the half-made client and reports DISCONNECTED before the
                // permission error.
                drop(addr);
                fire(l -> l.onError(addr, "BLUETOOTH_CONNECT not granted"));
            }
        }
    }

    public void disconnectAll() {
        // The keys are copied because drop removes entries from clients during the loop.
        for (String addr : new ArrayList<>(clients.keySet())) drop(addr);
    }

    /** Closes the address's client; its own late reports are ignored from here on. */
    private void drop(String addr) {
        // Removing before disconnectAndClose makes any report raised by the close fail live() in
        // ClientEvents.
        BlePeripheralClient c = clients.remove(addr);
        if (c != null) c.disconnectAndClose();
        // An address with no client is still set and reported as DISCONNECTED.
        registry.setState(addr, DeviceRegistry.State.DISCONNECTED);
        String name = resolveDisplayName(addr);
        fire(l -> l.onDeviceState(addr, DeviceRegistry.State.DISCONNECTED, name));
    }

    public List<String> getConnectedAddresses() {
        return registry.getConnectedAddresses();
    }

    public void requestConfigRead(String address) {
        // The reply for a missing client is posted like any other event, so callers always get an
        // answer through their listener.
        String addr = norm(address);
        BlePeripheralClient c = clients.get(addr);
        if (c == null) {
            fire(l -> l.onConfigReadError(addr, "Not connected"));
            return;
        }
        c.requestConfigRead();
    }

    public void requestConfigWrite(DeviceConfig cfg) {
        String addr = norm(cfg.address);
        BlePeripheralClient c = clients.get(addr);
        if (c == null) {
            fire(l -> l.onConfigWriteResult(addr, false, "Not connected"));
            return;
        }
        c.writeConfig(cfg);
    }

    /** The user's alias, else the advertised name, else "Unknown • EE:FF". */
    public String resolveDisplayName(String address) {
        String addr = norm(address);
        String name = registry.getName(addr);
        // getAlias receives the registry name, or the default display text when there is none, as
        // its fallback.
        return names.getAlias(addr, (name != null && !name.isEmpty())
                ? name : DeviceAliasStore.defaultDisplay(null, addr));
    }

    /** One client's events; they count only while that client is the address's current one. */
    private final class ClientEvents implements BlePeripheralClient.Listener {
        /**
         * Already normalized; every report uses it instead of the address the client passes, so
         * listeners always see the same key.
         */
        final String addr;
        BlePeripheralClient client;

        ClientEvents(String addr) { this.addr = addr; }

        /**
         * Identity compare: after a drop and reconnect the map holds a new client for the same
         * address, so the old client's events fail this check.
         */
        private boolean live() { return client != null && clients.get(addr) == client; }

        @Override
        public void onStateChanged(String a, DeviceRegistry.State state) {
            if (!live()) return;
            if (state == DeviceRegistry.State.DISCONNECTED) {
                // The client never closes its GATT on a drop; a reconnect gets a fresh client.
                drop(addr);
                return;
            }
            registry.setState(addr, state);
            String name = resolveDisplayName(addr);
            fire(l -> l.onDeviceState(addr, state, name));
        }

        @Override
        public void onForce(String a, float tons, String ignored) {
            if (!live()) return;
            String name = resolveDisplayName(addr);
            fire(l -> l.onForce(addr, tons, name));
            // forceSink is posted after the listener calls, so it runs after them on the main
            // thread; the broadcast carries the same address, name and tons.
            if (forceSink != null) main.post(() -> forceSink.onForce(addr, tons, name));
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(BleConstants.ACTION_BLE_FORCE)
                    .putExtra(BleConstants.EXTRA_ADDR, addr)
                    .putExtra(BleConstants.EXTRA_NAME, name)
                    .putExtra(BleConstants.EXTRA_FORCE_T, tons));
        }

        @Override
        public void onTemperature(String a, float celsius, String rawHex) {
            if (!live()) return;
            String name = resolveDisplayName(addr);
            fire(l -> l.onTemperature(addr, celsius, name));
        }

        @Override
        public void onError(String a, String msg) {
            if (live()) fire(l -> l.onError(addr, msg));
        }

        @Override
        public void onConfigRead(String a, DeviceConfig cfg) {
            if (live()) fire(l -> l.onConfig(addr, cfg));
        }

        @Override
        public void onConfigReadError(String a, String msg) {
            if (live()) fire(l -> l.onConfigReadError(addr, msg));
        }

        @Override
        public void onConfigWriteResult(String a, boolean ok, String msg) {
            if (live()) fire(l -> l.onConfigWriteResult(addr, ok, msg));
        }
    }
}
