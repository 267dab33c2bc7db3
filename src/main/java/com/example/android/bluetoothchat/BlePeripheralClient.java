/*
 * Connects to one BLE peripheral over GATT, finds a force service, subscribes to its force
 * notifications and reads or writes four config characteristics: capacity, decimal point, name and
 * mode. Queued GATT operations run one at a time through opQueue: opInFlight stays set until a
 * GATT callback or a refused call invokes completeOp, which starts the next queued op. A config
 * read is a chain (capacity, dp, name, mode) advanced in onCharacteristicRead and guarded by
 * readState. A config write is a chain (dp, capacity, name, mode) advanced in
 * onCharacteristicWrite and guarded by writePhase. Requests that cannot start yet set
 * pendingConfigRead or retry later on the main-looper handler, and results go to the Listener.
 */
package com.example.android.bluetoothchat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.example.android.bluetoothchat.cal.DeviceConfig;
import com.example.android.bluetoothchat.cal.TonsFormat;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Typical use: construct, call connect(), wait for CONNECTED and service discovery, then call
 * requestConfigRead() or writeConfig(), and end with disconnectAndClose().
 */
public final class BlePeripheralClient {
    /** US-ASCII charset constant */
    private static final Charset ASCII = StandardCharsets.US_ASCII;

    private final Handler gattIo = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Runnable> gattQueue = new ArrayDeque<>();

    /** Minimum interval between two config read kicks. */
    private static final long MIN_KICK_INTERVAL_MS = 350L;

    /**
     * Passed in by the caller and used as the address in config read and write callbacks, while
     * state, error and force callbacks use getAddress().
     */
    private final String address;
    /**
     * Reads the address from the device rather than from the address field, so the two callback
     * families agree only when the caller passes the device's own address.
     */
    public String getAddress() { return device.getAddress(); }

    /**
     * The application context, used only by connectGatt.
     */
    private final Context ctx;
    /**
     * Null until connect() succeeds in calling connectGatt, and set back to null by close() and
     * disconnectAndClose(); most methods treat null as "not connected".
     */
    private BluetoothGatt gatt;
    private final BluetoothDevice device;

    /**
     * Listener callbacks that are posted, every delayed retry or deferred chain start, and the GATT
     * callbacks themselves go through this main-looper handler, so the queue, in-flight flag and
     * chain state are only touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;

    // --- ops queue ---
    private final ArrayDeque<Runnable> opQueue = new ArrayDeque<>();

    /**
     * While true, pumpQueue starts nothing, so at most one queued op is outstanding; every queued
     * op must lead to completeOp or the queue stalls.
     */
    private boolean opInFlight = false;
    private final ConfigBuf cfgBuf = new ConfigBuf();

    /**
     * True only when the last successful discovery found all four config characteristics in the
     * force service.
     */
    private boolean servicesReady = false;

    /**
     * Set when a config read is asked for but cannot start now; onServicesDiscovered,
     * onDescriptorWrite, failConfig and finishConfigRead consume it and schedule a new chain.
     */
    private boolean pendingConfigRead = false;

    private boolean wantConfigRead = false;

    private static final class ConfigBuf {
        Integer cap, dp, mode;
        String name;
        void clear(){ cap=dp=mode=null; name=null; }
    }

    /**
     * Tells which characteristic the read chain is waiting on; IDLE means no chain is running and
     * is the only state in which a new chain may start.
     */
    private enum ReadState { IDLE, CAP, DP, NAME, MODE }
    private ReadState readState = ReadState.IDLE;   // single chain guard

    /**
     * elapsedRealtime of the last chain started by requestConfigRead, used to space starts at
     * least MIN_KICK_INTERVAL_MS apart.
     */
    private long lastConfigKickMs = 0L;

    // temp accumulators for the read chain
    private int tmpCap = 0, tmpDp = 0, tmpMode = 0;
    /**
     * These accumulators are filled one per read callback and combined into a DeviceConfig only
     * when the mode read completes.
     */
    private String tmpName = "";

    private boolean cccdReady = false;

    /**
     * onStateChanged, onError, onForce and onConfigReadError are posted to the main looper;
     * onConfigRead and onConfigWriteResult are called directly on the thread running the GATT
     * callback or the calling method.
     */
    public interface Listener {
        default void onForce(String addr, float tons, String name) {}
        void onStateChanged(String addr, DeviceRegistry.State state);
        void onError(String addr, String msg);
        void onConfigRead(String addr, DeviceConfig cfg);
        void onConfigReadError(String addr, String msg);
        default void onConfigWriteResult(String addr, boolean ok, String msg) {}

        void onTemperature(String addr, float celsius, String rawHex);

    }

    /**
     * device must be non-null: the log line below dereferences it.
     */
    public BlePeripheralClient(String address, Context ctx, BluetoothDevice device, Listener listener) {
        this.address = address;
        this.ctx = ctx.getApplicationContext();
        this.device = device;
        this.listener = listener;

        Log.d("BLE/Client","ctor address=" + device.getAddress());
    }

    /**
     * Validates the device's address and, if it is valid, opens a GATT connection; the outcome
     * arrives later in cb.onConnectionStateChange, on the main looper.
     */
    public void connect() {
        // Make sure we have a valid address first
        if (device == null
                || device.getAddress().isEmpty()
                || !BluetoothAdapter.checkBluetoothAddress(device.getAddress())) {
            main.post(() -> listener.onError(
                    device.getAddress() != null ? device.getAddress() : "",
                    "Invalid Bluetooth address: " + device.getAddress()));
            return;
        }

        // autoConnect is false, so this is a direct connection attempt; the returned handle is
        // what every other method uses for GATT operations.
        this.gatt = device.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_AUTO,
                BluetoothDevice.PHY_LE_1M_MASK, main);
    }

    /**
     * Only drops the link; the handle stays open until close(), and the state change is reported
     * through onConnectionStateChange.
     */
    public void disconnect() {
        if (gatt != null) try { gatt.disconnect(); } catch (Exception ignored) {}
    }

    public void close() {
        if (gatt != null) {
            try { gatt.close(); } catch (Exception ignored) {}
            gatt = null;
        }
    }

    /**
     * The queue is cleared first so no queued op later runs against the closed handle;
     * DISCONNECTED is reported directly instead of through onConnectionStateChange.
     */
    public void disconnectAndClose() {
        clearQueue();
        if (gatt != null) {
            try { gatt.disconnect(); } catch (Exception ignored) {}
            try { gatt.close(); } catch (Exception ignored) {}
            gatt = null;
        }
        main.post(() -> listener.onStateChanged(getAddress(), DeviceRegistry.State.DISCONNECTED));
    }


    // --- characteristics ---
    private BluetoothGattCharacteristic chForce;
    /**
     * The characteristic fields are filled by onServicesDiscovered and stay null until then or
     * when the peripheral lacks them.
     */
    private BluetoothGattCharacteristic chCapacity;
    private BluetoothGattCharacteristic chDecimal;
    private BluetoothGattCharacteristic chDevName;
    private BluetoothGattCharacteristic chMode;

    /**
     * The queued op turns on local notification delivery and then writes the CCCD; it stays in
     * flight until onDescriptorWrite calls completeOp.
     */
    private void enqueueEnableNotifications(BluetoothGattCharacteristic ch) {
        enqueue(() -> {
            if (gatt == null) { completeOp(); return; }
            gatt.setCharacteristicNotification(ch, true);
            BluetoothGattDescriptor cccd = ch.getDescriptor(BleConstants.CCCD_UUID);
            // With no CCCD there is no write and so no callback, so the op completes here to keep
            // the queue moving.
            if (cccd == null) { completeOp(); return; }
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // A refused write produces no onDescriptorWrite, so the op must be completed here.
            if (!gatt.writeDescriptor(cccd)) {
                postError("CCCD write returned false");
                completeOp();
            }
        });
    }

    // Call this to READ [cap(DInt), dp(int), name(utf-8), mode(int)]
    public void requestConfigRead() {
        // Public entry point: starts a read chain now if possible, otherwise leaves
        // pendingConfigRead set so a later event can start it.
        if (gatt == null) {
            if (listener != null) listener.onConfigReadError(address, "Not connected");
            return;
        }
        // Only start if we’re idle and services are ready; otherwise just flag it
        if (readState != ReadState.IDLE
                || writePhase != WritePhase.IDLE
                || !servicesReady
                || chCapacity == null || chDecimal == null || chDevName == null || chMode == null ) {
            // A read or write chain is running, or discovery has not found all four
            // characteristics, so the request is only recorded.
            pendingConfigRead = true;
            return;
        }

        // Throttle example: last start at 1000 ms and now 1200 ms gives dt 200 < 350, so a retry
        // is posted after 150 ms, at which point dt is 350 and the chain starts.
        long now = SystemClock.elapsedRealtime();
        long dt  = now - lastConfigKickMs;
        if (dt < MIN_KICK_INTERVAL_MS) {
            pendingConfigRead = true;
            main.postDelayed(this::requestConfigRead, MIN_KICK_INTERVAL_MS - dt);
            return;
        }
        lastConfigKickMs = now;
        startConfigReadChain();
    }

    /**
     * Starts a read chain: clears the accumulators, sets readState to CAP and queues the capacity
     * read; each later read is queued by onCharacteristicRead.
     */
    private void startConfigReadChain() {
        if (gatt == null) { failConfig("Not connected"); return; }

        if (!servicesReady || chCapacity == null || chDecimal == null ||
                chDevName == null || chMode == null ) {
            pendingConfigRead = true;
            return;
        }
        // A write session is running; read again once it is done
        if (writePhase != WritePhase.IDLE) { pendingConfigRead = true; return; }

        // Reset so that values from an earlier chain cannot leak into this snapshot.
        tmpCap = 0; tmpDp = 0;
        tmpName = "";
        tmpMode = 0;
        readState = ReadState.CAP;
        boolean ok = enqueueRead(chCapacity);
        if (!ok) failConfig("enqueue(capacity) failed");
    }

    private void postError(String m) {
        main.post(() -> listener.onError(getAddress(), m));
    }

    // ---- GATT callback ----
    private final BluetoothGattCallback cb = new BluetoothGattCallback() {
        // On connect, discovery is started at once; its result fills the characteristic fields in
        // onServicesDiscovered.
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                main.post(() -> listener.onStateChanged(getAddress(), DeviceRegistry.State.CONNECTED));
                g.discoverServices(); // do not enqueue here
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only reported; the handle stays open until close() or disconnectAndClose().
                main.post(() -> listener.onStateChanged(getAddress(), DeviceRegistry.State.DISCONNECTED));
            }
        }

        // Caches the force and config characteristics, queues the force CCCD write and decides
        // servicesReady, then starts any read asked for earlier.
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                postError("Discover failed: " + status);
                return;
            }

            // Force service + notify characteristic
            BluetoothGattService svc = g.getService(BleConstants.FORCE_SERVICE_UUID);
            // A missing service leaves servicesReady false, so pending reads stay pending and
            // writeConfig refuses.
            if (svc == null) {
                Log.w("BleClient", address + " FORCE service not found yet");
                servicesReady = false;
                return;
            }
            chForce = svc.getCharacteristic(BleConstants.FORCE_CHAR_UUID);

            // Config chars (capacity/dp/devname/mode)
            chCapacity = svc.getCharacteristic(BleConstants.CHR_CAPACITY);
            chDecimal  = svc.getCharacteristic(BleConstants.CHR_DEC_POINT);
            chDevName  = svc.getCharacteristic(BleConstants.CHR_DEVICE_NAME);
            chMode     = svc.getCharacteristic(BleConstants.CHR_MODE);

            // Enable notifications for force
            if (chForce != null && (chForce.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                // Queued like reads, so the CCCD write never overlaps another queued op.
                enqueueEnableNotifications(chForce);
            }

            // mark services ready
            servicesReady = (chCapacity != null && chDecimal != null &&
                    chDevName  != null && chMode    != null );

            // Inside this callback object, this::startConfigReadChain refers to the callback's own
            // startConfigReadChain, which fails rather than defers when characteristics are
            // missing and returns if a chain is already running.
            if (pendingConfigRead && servicesReady && readState == ReadState.IDLE) {
                pendingConfigRead = false;
                main.postDelayed(this::startConfigReadChain, 150);
            }


            // If the UI asked for a config read before services were ready, run it now.
            if (servicesReady && pendingConfigRead && readState == ReadState.IDLE) {
                pendingConfigRead = false;
                main.postDelayed(() -> requestConfigRead(), 120); // tiny delay to ride out stacks
            }
        }

        /** Single-characteristic config readers. */
        private void readCapacity() {
            enqueue(() -> {
                if (gatt == null || chCapacity == null) { failConfig("cap missing"); completeOp(); return; }
                boolean ok = gatt.readCharacteristic(chCapacity);
                if (!ok) { failConfig("readCharacteristic(capacity) returned false"); completeOp(); }
            });
        }
        private void readDecimal() {
            enqueue(() -> {
                if (gatt == null || chDecimal == null) { failConfig("dp missing"); completeOp(); return; }
                if (!gatt.readCharacteristic(chDecimal)) { failConfig("readCharacteristic(dp) returned false"); completeOp(); }
            });
        }
        private void readName() {
            enqueue(() -> {
                if (gatt == null || chDevName == null) { failConfig("name missing"); completeOp(); return; }
                if (!gatt.readCharacteristic(chDevName)) { failConfig("readCharacteristic(name) returned false"); completeOp(); }
            });
        }
        private void readMode() {
            enqueue(() -> {
                if (gatt == null || chMode == null) { failConfig("mode missing"); completeOp(); return; }
                if (!gatt.readCharacteristic(chMode)) { failConfig("readCharacteristic(mode) returned false"); completeOp(); }
            });
        }

        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            completeOp();
        }

        // completeOp runs whatever the status, so a failed descriptor write does not block later
        // reads.
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) postError("Descriptor write failed: " + status);
            completeOp();

            // Only a successful CCCD write on the force characteristic can start a deferred config
            // read.
            if (status == BluetoothGatt.GATT_SUCCESS
                    && BleConstants.CCCD_UUID.equals(d.getUuid())
                    && BleConstants.FORCE_CHAR_UUID.equals(d.getCharacteristic().getUuid())) {

                // If UI asked for a config read before services were ready, kick it now
                if (pendingConfigRead && chCapacity != null && chDecimal != null &&
                        chDevName != null && chMode    != null ) {

                    pendingConfigRead = false;
                    main.postDelayed(this::startConfigReadChain, 150); // small settle delay
                }
            }
        }

        // Only force notifications are handled; other characteristics' notifications are ignored.
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {

            if (BleConstants.FORCE_CHAR_UUID.equals(ch.getUuid())) {
                // Example: bytes 10 27 give 0x2710 = 10000, which is 100.00 t; bytes 18 FC give
                // 0xFC18, which is -1000 as int16, so -10.00 t.
                float f = parseForceTons(ch.getValue()); // int16 × 0.01 t
                main.post(() -> listener.onForce(getAddress(), f, null)); // name is null here
            }

        }

        // Advances writePhase only when the finished characteristic is the one the current phase
        // wrote; otherwise the phase is unchanged and the write is ignored.
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // This return and the error branch below run before the try, so completeOp is not
            // called on those paths.
            if (pendingWriteCfg == null) return;

            // Any write error ends the session through finishWriteError, so the next steps are
            // never issued.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finishWriteError("GATT write error: " + status);
                return;
            }

            try {
                // Order of the write chain is dp, capacity, name, then mode; startNextWriteStep
                // issues each step.
                if (writePhase == WritePhase.DP) {
                    if (c.equals(chDecimal)) {
                        writePhase = WritePhase.CAP;
                        startNextWriteStep();
                    }
                    return;
                }
                if (writePhase == WritePhase.CAP) {
                    if (c.equals(chCapacity)) {
                        writePhase = WritePhase.NAME;
                        startNextWriteStep();
                    }
                    return;
                }
                if (writePhase == WritePhase.NAME) {
                    if (c.equals(chDevName)) {
                        writePhase = WritePhase.MODE;
                        startNextWriteStep();
                    }
                    return;
                }
                if (writePhase == WritePhase.MODE) {
                    if (c.equals(chMode)) finishWriteSuccess();
                }
            } finally {
                completeOp();
            }
        }

        // Each successful read parses its value, moves readState on and queues the next read; that
        // read cannot start until completeOp in the finally block clears opInFlight.
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            try {
                // A failed read ends the whole chain through failConfig, and the partial values
                // are dropped.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failConfig("Read failed: " + status);
                    return;
                }

                if (ch.equals(chCapacity)) {
                    byte[] v = ch.getValue();
                    // ASCII digits first; fallback to 4-byte UINT32 little-endian
                    tmpCap = parseCapacity(v);
                    readState = ReadState.DP;
                    enqueueRead(chDecimal);
                } else if (ch.equals(chDecimal)) {
                    byte[] v = ch.getValue();
                    // 1 byte UINT8, clamped to 0..4
                    tmpDp =  parseUint8(v, 0, 4);
                    readState = ReadState.NAME;
                    enqueueRead(chDevName);
                } else if (ch.equals(chDevName)) {
                    byte[] v = ch.getValue();
                    // NUL bytes are removed and the text is trimmed and cut to 20 characters.
                    tmpName = parseName(v, 20);
                    readState = ReadState.MODE;
                    enqueueRead(chMode);
                } else if (ch.equals(chMode)) {
                    byte[] v = ch.getValue();
                    // Mode is clamped to 0..1, so a byte 0x02 becomes 1.
                    tmpMode =  parseUint8(v, 0, 1);

                    readState = ReadState.IDLE;

                    // If someone kicked a write while we were idle-waiting, proceed now
                    if (writeKickPending && pendingWriteCfg == null && stagedWriteCfg != null) {
                        main.postDelayed(() -> beginWriteChainFromStaged(), 120);
                    }

                    // CHAIN COMPLETE — deliver the snapshot and clear the guard
                    if (listener != null) {
                        listener.onConfigRead(address, new DeviceConfig(address, tmpCap, tmpDp, tmpName, tmpMode));
                    }
                    // Clears the guard again and starts any read requested while this chain ran.
                    finishConfigRead(); // sets readState=IDLE and services pending read
                }
            } finally {
                completeOp();
            }
        }

        @Override public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            completeOp();
        }

        // Called only through this::startConfigReadChain inside the callback; with no handle it
        // sets pendingConfigRead, and while a chain is running it returns without doing anything.
        public void startConfigReadChain() {
            Log.d("BleClient","gattcallback_startConfigReadChain " + address + " (servicesReady=" + (chCapacity != null) +")");

            if (gatt == null) { pendingConfigRead = true; return; }

            if (!servicesReady || chCapacity == null || chDecimal == null ||
                    chDevName == null || chMode == null ) {

                failConfig("Characteristics not ready");
                return;
            }
            if (readState != ReadState.IDLE) return;

            tmpCap = 0; tmpDp = 0;
            tmpName = "";
            tmpMode = 0;
            readState = ReadState.CAP;
            boolean ok = enqueueRead(chCapacity);
            if (!ok) failConfig("enqueueRead(capacity) failed");
        }

    };

    // ---- ops helpers ----
    private void enqueue(Runnable r) { opQueue.add(r); pumpQueue(); }
    /**
     * Runs the next op synchronously on the caller's thread, only if none is in flight; the op
     * must end with completeOp, either directly when refused or from its GATT callback.
     */
    private void pumpQueue() {
        if (opInFlight) return;
        Runnable next = opQueue.poll();
        if (next == null) return;
        opInFlight = true;
        next.run();
    }
    private void drain() {
        if (opInFlight) return;
        Runnable r = opQueue.pollFirst();
        if (r == null) return;
        opInFlight = true;
        r.run();
    }
    /**
     * Called from the GATT callbacks and from refused ops; it clears the in-flight flag and starts
     * the next queued op.
     */
    private void completeOp() { opInFlight = false; pumpQueue(); }
    /**
     * Pending ops are dropped and the flag released, so a callback that still arrives for a
     * dropped op only calls completeOp on an empty queue.
     */
    private void clearQueue() { opQueue.clear(); opInFlight = false; }


    /**
     * Returns true once the op is queued, not once the read has started; a refused read is
     * reported inside the op through failConfig.
     */
    private boolean enqueueRead(BluetoothGattCharacteristic ch) {
        if (ch == null || gatt == null) return false;
        enqueue(() -> {
            boolean ok = gatt.readCharacteristic(ch);
            if (!ok) {
                // Completed before failConfig so the queue advances even though no read callback
                // will come.
                completeOp(); // important: pump the queue again
                failConfig("readCharacteristic(" + ch.getUuid() + ") returned false");
            }
        });
        return true;
    }

    // ---- queued write op ----
    private static final class WriteOp {
        final BluetoothGattCharacteristic ch; final byte[] value; final String tag;
        WriteOp(String tag, BluetoothGattCharacteristic ch, byte[] value) {
            this.tag = tag; this.ch = ch; this.value = value;
        }
    }
    private final ArrayDeque<WriteOp> writeQ = new ArrayDeque<>();
    private boolean writeInFlight = false;

    /**
     * Signed little-endian int16 in hundredths: bytes 34 12 give 4660, which is 46.60; bytes FF FF
     * give -1, which is -0.01; fewer than two bytes give NaN.
     */
    private static float parseTemp(byte[] v) {
        if (v == null || v.length < 2) return Float.NaN;
        int x = (v[0] & 0xFF) | ((v[1] & 0xFF) << 8);
        if ((x & 0x8000) != 0) x -= 0x10000;
        return x / 100f;
    }

    private static float parseForceTons(byte[] v) {
        if (v == null || v.length < 2) return Float.NaN;
        int lo = v[0] & 0xFF;
        int hi = v[1] & 0xFF;
        // The cast to short sign-extends bit 15, so values at 0x8000 and above become negative.
        short s16 = (short) ((hi << 8) | lo);        // int16 signed
        return s16 / 100f;                            // 0.01 t resolution
    }

    /**
     * Logs the failure and reports it synchronously to the listener; the write state is left as it
     * is.
     */
    private void failWrite(String where, String msg) {
        Log.e("BleClient", address + " write " + where + " failed: " + msg);
        if (listener != null) listener.onConfigWriteResult(address, false, msg);
    }

    /**
     * Ends a read chain: resets readState so a new chain may start, and posts the error to the
     * main looper.
     */
    private void failConfig(String msg) {
        readState = ReadState.IDLE;

        if (listener != null) {
            main.post(() -> listener.onConfigReadError(address, msg));
        }

        // If someone asked for a refresh while we were busy, resume once idle
        if (pendingConfigRead) {
            pendingConfigRead = false;
            // Here this::startConfigReadChain is the outer method, which defers rather than fails
            // when characteristics are missing.
            main.postDelayed(this::startConfigReadChain, 150);
        }
    }

    private void finishConfigRead() {
        readState = ReadState.IDLE;

        // If a refresh was requested during the chain, start the next one
        if (pendingConfigRead) {
            pendingConfigRead = false;
            // Restarted through requestConfigRead, so the 350 ms throttle and all guards apply to
            // the follow-up chain.
            main.postDelayed(() -> requestConfigRead(), 100);
        }
    }

    /**
     * Ends a successful write session, reports OK and reads the config back, so the listener
     * receives the values the device actually stored.
     */
    private void finishWriteSuccess() {
        WritePhase done = writePhase;         // remember what we just finished
        writePhase = WritePhase.IDLE;         // allow next steps/reads

        if (listener != null && pendingWriteCfg != null) {
            listener.onConfigWriteResult(pendingWriteCfg.address, true, "OK");
            // Refresh once the last write completes; posted, so the read-back takes the op slot
            // only after the write callback's completeOp has run.
            main.post(() -> requestConfigRead());
        }
        pendingWriteCfg = null;
        pendingCapAscii = null;
    }


    /**
     * Ends a failed write session and reports it; a read asked for during the write starts now.
     */
    private void finishWriteError(String msg) {
        writePhase = WritePhase.IDLE;
        if (listener != null && pendingWriteCfg != null) {
            listener.onConfigWriteResult(pendingWriteCfg.address, false, msg);
        }
        pendingWriteCfg = null;
        pendingCapAscii = null;
        if (pendingConfigRead) { pendingConfigRead = false; main.post(() -> requestConfigRead()); }
    }

    /** Parse ASCII digits into int; 0 if empty or not a number. */
    private static int parseCapacityAscii(byte[] v) {
        if (v == null || v.length == 0) return 0;
        String s = new String(v, StandardCharsets.US_ASCII).trim();
        if (s.isEmpty()) return 0;
        try {
            return Integer.parseInt(s); // "0".."99999"
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Text is tried first: all non-digits are removed, so "1.5" becomes "15" and gives 15. If no
     * digits remain, or the digits overflow int, values of four or more bytes are taken as UINT32
     * little-endian, and shorter values give 0.
     */
    private static int parseCapacity(byte[] v) {
        if (v == null || v.length == 0) return 0;

        // 1) ASCII-digits (handles '12000', '12000\0', ' 12000 ')
        String s = new String(v, StandardCharsets.US_ASCII)
                .trim()
                .replaceAll("[^0-9]", ""); // keep only digits

        if (!s.isEmpty()) {
            try { return Integer.parseInt(s); } catch (NumberFormatException ignored) {}
        }

        // 2) Binary little-endian (UINT32 LE)
        if (v.length >= 4) {
            // A device value with bit 31 set comes out negative, because the result is a Java int.
            return  (v[0] & 0xFF)
                    | ((v[1] & 0xFF) << 8)
                    | ((v[2] & 0xFF) << 16)
                    | ((v[3] & 0xFF) << 24);
        }
        return 0;
    }


    /**
     * Example: clamp(7, 0, 4) is 4, and clamp(-3, 0, 4) is 0.
     */
    private static int clamp(int x, int lo, int hi) { return Math.max(lo, Math.min(hi, x)); }

    /**
     * Only the first byte is read, unsigned; null or empty input gives 0 before clamping.
     */
    private static int parseUint8(byte[] v, int lo, int hi) {
        int x = (v != null && v.length > 0) ? (v[0] & 0xFF) : 0;
        return clamp(x, lo, hi);
    }

    private static String parseName(byte[] v, int max) {
        if (v == null) return "";
        String s = new String(v, StandardCharsets.UTF_8).replace("\0", "").trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** Leading ASCII digits as int; stops at the first non-digit. */
    private static int parseDecimalAsciiInt(byte[] v) {
        if (v == null) return 0;
        int out = 0;
        for (byte x : v) {
            int b = x & 0xFF;
            if (b < '0' || b > '9') break;
            out = out * 10 + (b - '0');
        }
        return out;
    }

    private static String safeUtf8(byte[] v) {
        if (v == null) return "";
        try { return new String(v, StandardCharsets.UTF_8).trim(); } catch (Throwable e) { return ""; }
    }

    // --- write chain ---
    private enum WritePhase { IDLE, CAP, DP, NAME, MODE }
    /**
     * While this is not IDLE, requestConfigRead and startConfigReadChain defer reads by setting
     * pendingConfigRead.
     */
    private WritePhase writePhase = WritePhase.IDLE;

    private DeviceConfig pendingCfg;

    // Value being written
    private DeviceConfig pendingWriteCfg = null;
    /**
     * The capacity text for the CAP step, already trimmed and limited to 6 characters by
     * sanitizeCapAscii.
     */
    private String pendingCapAscii = null;

    private boolean pendingWriteAfterRead = false;
    private volatile boolean writeKickPending = false;

    /**
     * beginWriteChainFromStaged copies this pair into pendingWriteCfg and pendingCapAscii and
     * starts the write chain.
     */
    private DeviceConfig stagedWriteCfg = null;
    private String stagedCapAscii = null;

    /**
     * Example: cap 123456 is clamped to 99999, giving "99999"; with maxLen 3 only "999" is kept.
     */
    private static byte[] encodeCapacityAscii(int cap, int maxLen) {
        String s = Integer.toString(clamp(cap, 0, 99_999));
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        if (b.length <= maxLen) return b;
        // Trim to maxLen if someone asks for 1 byte, etc.
        byte[] cut = new byte[maxLen];
        System.arraycopy(b, 0, cut, 0, maxLen);
        return cut;
    }

    /**
     * Example: bytes 0A FF give "0AFF".
     */
    private static String hex(byte[] v) {
        if (v == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (byte b : v) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /**
     * Sets the write type and value and calls the handle's writeCharacteristic at once, without
     * going through opQueue. With no forced type, a characteristic that supports writes with
     * response uses them, and no-response writes are used only as a fallback.
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic ch, byte[] value, Integer forcedWriteType) {
        int wt;
        if (forcedWriteType != null) {
            wt = forcedWriteType;
        } else {
            int props = ch.getProperties();
            if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                wt = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;     // reliable
            } else if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                wt = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE; // fast but no ACK
            } else {
                return false;              // characteristic not writable
            }
        }

        ch.setWriteType(wt);
        ch.setValue(value);

        return gatt.writeCharacteristic(ch);
    }

    /**
     * Requires a handle, all four characteristics and servicesReady. The input is normalized into
     * pendingWriteCfg, and the write chain starts now or once reads and queued ops are idle.
     */
    public void writeConfig(DeviceConfig cfg) {
        if (gatt == null) {
            if (listener != null) listener.onConfigWriteResult(cfg.address, false, "Not connected");
            return;
        }
        if (chCapacity == null || chDecimal == null || chDevName == null || chMode == null) {
            if (listener != null) listener.onConfigWriteResult(cfg.address, false, "Services not ready");
            return;
        }

        if (!servicesReady) {
            failWrite("writeConfig()", "Services not ready");
            return;
        }

        // Start a fresh write session
        pendingWriteCfg = new DeviceConfig(cfg.address,
                clamp(cfg.capacity, 0, 99999),      // normalize here
                clamp(cfg.dp, 0, 4),
                safeName(cfg.name, 20),
                clamp(cfg.mode, 0, 1));

        // Raw capacity text wins when given; otherwise TonsFormat.formatScaled builds it from the
        // unclamped capacity and dp.
        String ascii = (cfg.capAsciiRaw != null && !cfg.capAsciiRaw.isEmpty())
                ? cfg.capAsciiRaw
                : TonsFormat.formatScaled(cfg.capacity, cfg.dp);
        // Example: "  123.456789 " is trimmed and cut to 6 characters, giving "123.45".
        pendingCapAscii = sanitizeCapAscii(ascii);

        // Busy reading or an op is in flight: retry shortly
        if (readState != ReadState.IDLE || opInFlight) {
            // Polls every 120 ms through resumePendingWriteIfIdle until the read chain and op
            // queue are quiet.
            main.postDelayed(this::resumePendingWriteIfIdle, 120);
            return;
        }

        // If we’re already idle, kick immediately
        writePhase = WritePhase.DP;
        startNextWriteStep();

    }

    /**
     * Retries every 120 ms until there is a handle and both the read chain and op queue are idle,
     * then starts the chain only if no phase is already running.
     */
    private void resumePendingWriteIfIdle() {
        if (pendingWriteCfg == null) return; // already done

        if (gatt == null || readState != ReadState.IDLE || opInFlight) {
            main.postDelayed(this::resumePendingWriteIfIdle, 120);
            return;
        }

        // Kick once the read chain and op queue are quiet
        if (writePhase == WritePhase.IDLE) {
            writePhase = WritePhase.DP;
            startNextWriteStep();
        }
    }

    /**
     * With nothing staged it reports failure under the client's own address; otherwise it starts
     * the write chain with the staged values.
     */
    private void beginWriteChainFromStaged() {
        if (stagedWriteCfg == null || stagedCapAscii == null) {
            if (listener != null) listener.onConfigWriteResult(address, false, "Nothing to write");
            return;
        }
        // Promote staged → pending
        pendingWriteCfg = stagedWriteCfg;
        pendingCapAscii = stagedCapAscii;

        // Start the first write step; the rest chain on write callbacks
        writeKickPending = false;
        writePhase = WritePhase.DP;
        startNextWriteStep();
    }

    /**
     * Issues one write for the current phase; the next phase is started by onCharacteristicWrite,
     * and any refusal resets writePhase to IDLE and ends the session.
     */
    private void startNextWriteStep() {

        // A session with no handle, or with no pending config, ends here, and the listener hears
        // of it only when a config exists.
        if (pendingWriteCfg == null || gatt == null) {
            if (pendingWriteCfg != null && listener != null)
                listener.onConfigWriteResult(pendingWriteCfg.address, false, "No session");
            writePhase = WritePhase.IDLE;
            return;
        }

        switch (writePhase) {
            case DP: {
                if (chDecimal == null) { failWrite("startNextWriteStep(DP)", "write(dp): char is null"); return; }
                if (!isWritable(chDecimal)) {
                    if (listener != null) listener.onConfigWriteResult(pendingWriteCfg.address, false, "DP not writable");
                    writePhase = WritePhase.IDLE;
                    return;
                }
                // Decimal places, already clamped to 0..4, are sent as one byte.
                byte[] v = new byte[]{ (byte) pendingWriteCfg.dp };
                chDecimal.setValue(v);
                boolean ok = writeCharacteristic(chDecimal, v, null);
                if (!ok) {
                    Log.e("BleClient", address + " write startNextWriteStep(DP) failed");
                    if (listener != null) listener.onConfigWriteResult(pendingWriteCfg.address, false, "write(dp) failed");
                    writePhase = WritePhase.IDLE;
                }

                // next step (CAP) will be triggered from onCharacteristicWrite
                break;
            }
            case CAP: {
                if (chCapacity == null) { failWrite("startNextWriteStep(CAP)", "write(capacity): char is null"); return; }
                if (!isWritable(chCapacity)) {
                    if (listener != null) listener.onConfigWriteResult(pendingWriteCfg.address, false, "Capacity not writable");
                    writePhase = WritePhase.IDLE;
                    return;
                }
                // Capacity is sent as ASCII text of at most 6 bytes, not as a binary number.
                byte[] cap = pendingCapAscii.getBytes(StandardCharsets.US_ASCII);
                chCapacity.setValue(cap);
                boolean ok = writeCharacteristic(chCapacity, cap, null);
                if (!ok) {
                    Log.e("BleClient", address + " write startNextWriteStep(CAP) failed");
                    if (listener != null) listener.onConfigWriteResult(pendingWriteCfg.address, false, "write(capacity) failed");
                    writePhase = WritePhase.IDLE;
                }
                break;
            }
            case NAME: {
                if (chDevName == null) { failWrite("startNextWriteStep(NAME)", "write(name): char is null"); return; }
                if (!isWritable(chDevName)) {
                    if (listener != null) listener.onConfigWriteResult(pendingWriteCfg.address, false, "Name not writable");
                    writePhase = WritePhase.IDLE;
                    return;
                }
                // The name is limited to 20 characters, then its UTF-8 encoding to 20 bytes.
                byte[] v = encodeName(pendingWriteCfg.name, 20);
                chDevName.setValue(v);
                boolean ok = writeCharacteristic(chDevName, v, null);
                if (!ok) {
                    Log.e("BleClient", address + " write startNextWriteStep(NAME) failed");
                    if (listener != null) listener.onConfigWriteResult(pendingWriteCfg.address, false, "write(name) failed");
                    writePhase = WritePhase.IDLE;
                }
                break;
            }
            case MODE: {
                if (chMode == null) { failWrite("startNextWriteStep(MODE)", "write(mode): char is null"); return; }
                if (!isWritable(chMode)) {
                    if (listener != null) listener.onConfigWriteResult(pendingWriteCfg.address, false, "Mode not writable");
                    writePhase = WritePhase.IDLE;
                    return;
                }
                // Mode, already clamped to 0..1, is sent as one byte.
                byte[] v = new byte[]{ (byte) pendingWriteCfg.mode };
                chMode.setValue(v);
                boolean ok = writeCharacteristic(chMode, v, null);
                if (!ok) {
                    Log.e("BleClient", address + " write startNextWriteStep(MODE) failed");
                    if (listener != null) listener.onConfigWriteResult(pendingWriteCfg.address, false, "write(mode) failed");
                    writePhase = WritePhase.IDLE;
                }

                // MODE is last; when it completes, onCharacteristicWrite will finish the session
                break;
            }
            case IDLE:
            default:
                // nothing to do
                break;
        }
    }

    /**
     * Null or blank input gives "0"; otherwise the trimmed text is cut to its first 6 characters.
     */
    private static String sanitizeCapAscii(String s) {
        if (s == null) return "0";
        s = s.trim();
        if (s.isEmpty()) s = "0";
        // ≤6 bytes ASCII
        if (s.length() > 6) s = s.substring(0, 6);
        return s;
    }


    /** Truncate to max chars; null becomes empty. */
    private static String safeName(String s, int max) {
        if (s == null) return "";
        if (s.length() > max) s = s.substring(0, max);
        return s;
    }
    /**
     * Two limits apply: safeName cuts to max characters, then the UTF-8 bytes are cut to max,
     * because non-ASCII characters take more than one byte; the cut never splits a character.
     */
    private static byte[] encodeName(String name, int max) {
        String s = safeName(name, max);
        // Choose UTF-8 if you expect non-ASCII; use US-ASCII if you must be ultra compatible.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (b.length <= max) return b;
        int n = max;
        while (n > 0 && (b[n] & 0xC0) == 0x80) n--; // b[n] continues a character: cut before it
        byte[] cut = new byte[n];
        System.arraycopy(b, 0, cut, 0, n);
        return cut;
    }

    /**
     * True when the characteristic allows writes with or without response; startNextWriteStep
     * checks this before each step.
     */
    private static boolean isWritable(BluetoothGattCharacteristic ch) {
        if (ch == null) return false;
        int p = ch.getProperties();
        return (p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                || (p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
    }

}
