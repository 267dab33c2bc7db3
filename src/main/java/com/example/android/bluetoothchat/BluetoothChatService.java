/*
 * Manages Bluetooth RFCOMM links to several remote devices at once. Two AcceptThreads listen for
 * incoming secure and insecure connections, one ConnectThread per address dials out, and each
 * established socket gets a ConnectedThread that polls for input and serves writes. All threads
 * live in concurrent maps keyed by device address. Results reach the UI only as Handler messages
 * told apart by integer what codes: 1 state, 2 read, 3 write, 4 and 7 device name, 5 toast, 8
 * subtitle. start() must run before incoming connections are accepted, and stop() cancels
 * everything. The service writes mState under its lock, but the worker threads' constructors and
 * read loop also assign it directly.
 */
package com.example.android.bluetoothchat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.android.common.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread that listens for
 * incoming connections, a thread for connecting with a device, and a
 * thread for performing data transmissions when connected.
 */
public class BluetoothChatService {
    // Debugging
    private static final String TAG = "BluetoothChatService";

    /**
     * Holds the application context rather than the passed one; every permission check and name
     * lookup through BtCompat receives it.
     */
    private final Context appContext;                           // Context for API level compatibility/Permissions
    private static final String NAME_SECURE = "BluetoothChatSecure";        // Name for the SDP record when creating server socket
    /**
     * This SDP name is registered by the insecure listener together with MY_UUID_INSECURE, while
     * NAME_SECURE pairs with MY_UUID_SECURE.
     */
    private static final String NAME_INSECURE = "BluetoothChatInsecure";

    // Member fields
    private final BluetoothAdapter mAdapter;
    /**
     * Every UI notification goes through this Handler, so its receiver must recognise each what
     * code and bundle key sent below.
     */
    private final Handler mHandler;
    /**
     * A null field means no listener of that kind; start() creates one only when null, and stop()
     * cancels and nulls it so the next start() builds a fresh one.
     */
    private AcceptThread mSecureAcceptThread;
    private AcceptThread mInsecureAcceptThread;
    // Per-device connecting and connected threads, keyed by MAC address
    private final Map<String, ConnectThread> mConnectThreads = new ConcurrentHashMap<>();
    /**
     * Having a key here is what counts as connected for isConnectedTo, the subtitle count and
     * broadcast. A concurrent map is needed because ConnectedThreads remove their own entries from
     * worker threads while callers iterate.
     */
    private final Map<String, ConnectedThread> mConnectedThreads = new ConcurrentHashMap<>();

    // Keep track of current state
    private int mState;
    /**
     * Remembers the state last reported by updateUserInterfaceTitle; it is only used to log the
     * transition.
     */
    private int mNewState;

    /**
     * Static, so it is shared by all instances; manageConnectedSocket overwrites it with the name
     * of each newly connected device.
     */
    public static String connectedDeviceName = "";

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device

    private int mGlobalCommState = 0;

    /*
    Communication states, tracked per connected device.
    */
    public static final int STATE_IDLE = 0;      /* Idle: Not performing reading or writing */
    /**
     * A ConnectedThread moves to RXING once buffered bytes exist, to RXDONE after delivering them
     * and to TXING during a write. It returns to IDLE after a successful read or a cancel.
     */
    public static final int STATE_RXING = 1;     /* Receiving Data */
    public static final int STATE_RXDONE = 2;    /* Done receiving data, waiting for response */
    public static final int STATE_TXING = 3;     /* Transmitting Data */

    // Service UUIDs
    private static final UUID MY_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * ConnectThread always dials MY_UUID_SECURE, so outgoing connections made here only reach a
     * peer listening on the secure UUID.
     */
    private static final UUID MY_UUID_INSECURE = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");

    // --- logs that an operation was skipped because BLUETOOTH_CONNECT isn't granted
    private void warnMissingConnect(String where) {
        // Called on the permission-check paths of start(), AcceptThread.run and ConnectThread.run,
        // so a skipped operation leaves only this warning.
        android.util.Log.w(TAG, where + ": missing BLUETOOTH_CONNECT on API 31+; skipping.");
    }

    /**
     * Update the main activity UI with the new connection state.
     */
    private synchronized void updateUserInterfaceTitle() {
        // Determine the current service state
        mState = getState();
        // At this point mNewState still holds the state from the previous call, so the log shows
        // the change since the last UI update, e.g. 1 -> 3 after the first device connects.
        Log.d(TAG, "updateUserInterfaceTitle() " + mNewState + " -> " + mState);
        mNewState = mState;

        // Send state to the main UI thread for the title (what 1: state change)
        mHandler.obtainMessage(1, mNewState, -1).sendToTarget();

        // Build the summary string for connected devices
        int numConnected = mConnectedThreads.size();
        String statusString;

        // The subtitle combines the service state with the live map size; state 3 with two entries
        // gives "Connected to 2 devices", and with one entry the plural s is dropped.
        if (mState == STATE_CONNECTED) {
            statusString = "Connected to " + numConnected + " device" + (numConnected == 1 ? "" : "s");
        } else if (mState == STATE_CONNECTING) {
            statusString = "Connecting...";
        } else {
            statusString = "Not connected";
        }

        // Send the status string to the UI so it can update the subtitle safely (what 8: status update)
        Message msg = mHandler.obtainMessage(8);
        // The text travels in the Bundle under "status_subtitle", not in arg1, so the what 8
        // receiver must read that key.
        Bundle bundle = new Bundle();
        bundle.putString("status_subtitle", statusString);
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        Log.d(TAG, "UI subtitle updated: " + statusString);
    }

    /**
     * Constructor. Prepares a new BluetoothChat session.
     *
     * @param context The UI Activity Context
     * @param handler A Handler to send messages back to the UI Activity
     */
    public BluetoothChatService(Context context, Handler handler) {
        appContext = context.getApplicationContext();
        // The adapter is fetched once and reused for listening, discovery cancel and
        // getRemoteDevice lookups.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // Starting at NONE matters because AcceptThread's constructor switches to LISTEN before
        // its run loop tests mState != STATE_NONE.
        mState = STATE_NONE;
        mNewState = mState;
        mHandler = handler;
    }

    /**
     * Return the current connection state.
     */
    public synchronized int getState() {
        return mState;
    }


    /**
     * Resets the service to listening only: pending outgoing attempts and open connections are
     * cancelled first, then the two listeners are started if absent. Calling it while listeners
     * exist leaves them running.
     */
    public synchronized void start() {
        Log.d(TAG, "start");

        // Cancel all outstanding ConnectThreads (multi-device)
        for (Map.Entry<String, ConnectThread> entry : mConnectThreads.entrySet()) {
            // Cancelling closes each attempt's socket, which is how a connect() blocked on another
            // thread is interrupted.
            entry.getValue().cancel();
        }
        mConnectThreads.clear();

        // Cancel any active ConnectedThreads
        disconnectAll();

        // PERMISSION CHECK before creating/starting the accept threads
        if (!BtCompat.hasBtConnect(appContext)) {
            // Returning here skips updateUserInterfaceTitle, so the UI keeps the last state it was
            // sent.
            warnMissingConnect("BluetoothChatService.start");
            return;
        }

        // Start the accept thread(s) if not already running
        if (mSecureAcceptThread == null) {
            try {
                mSecureAcceptThread = new AcceptThread(true);
                mSecureAcceptThread.start();
            } catch (SecurityException se) {
                android.util.Log.e(TAG, "start(): BLUETOOTH_CONNECT required", se);
                return;
            }
        }
        // If the secure listener started but this one fails, the method returns with only the
        // secure field set, so a later start() retries just the insecure listener.
        if (mInsecureAcceptThread == null) {
            try {
                mInsecureAcceptThread = new AcceptThread(false);
                mInsecureAcceptThread.start();
            } catch (SecurityException se) {
                android.util.Log.e(TAG, "start(): BLUETOOTH_CONNECT required", se);
                return;
            }
        }

        // Update UI to reflect current state
        updateUserInterfaceTitle();
    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
     * @param device The BluetoothDevice to connect
     * @param secure Socket Security type - Secure (true), Insecure (false)
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // Only one attempt per address is kept: a second call for the same address cancels the
        // first. State becomes CONNECTING even while other devices remain connected, so the
        // subtitle switches to "Connecting...".
        Log.d(TAG, "connecting to: " + device);

        String deviceAddress = device.getAddress();

        // If there's already a connection thread for this device, cancel it first
        if (mConnectThreads.containsKey(deviceAddress)) {
            // The null check covers the entry vanishing between containsKey and get, because
            // connectionFailed removes entries from the worker thread without this lock.
            ConnectThread existingThread = mConnectThreads.get(deviceAddress);
            if (existingThread != null) {
                existingThread.cancel();
            }
            mConnectThreads.remove(deviceAddress);
        }

        // Start a new ConnectThread for this specific device
        ConnectThread connectThread = new ConnectThread(device, secure);
        // The entry is stored before start() so run() can find and remove its own entry on success
        // or failure.
        mConnectThreads.put(deviceAddress, connectThread);
        connectThread.start();

        // Update service state
        setState(STATE_CONNECTING);

        // Update UI to reflect current state
        updateUserInterfaceTitle();
    }



    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket The BluetoothSocket on which the connection was made
     * @param device The BluetoothDevice that has been connected
     */
    private void manageConnectedSocket(BluetoothSocket socket, BluetoothDevice device) {
        // Reached only from ConnectThread.run after an outgoing connect succeeds. Unlike
        // addConnectedThread it does not check for an existing entry, so put overwrites any thread
        // already stored for the address and the address is appended to roundRobinList again.
        String deviceAddress = device.getAddress();

        // Create a new ConnectedThread for the device
        ConnectedThread connectedThread = new ConnectedThread(socket, device);

        // Add it to the map of connected threads
        mConnectedThreads.put(deviceAddress, connectedThread);
        // roundRobinList only grows; disconnect paths remove map entries but leave the address
        // in the rotation, so a reconnect does not add it a second time.
        addToRotation(deviceAddress);

        // Start the thread to manage the connection
        connectedThread.start();

        // Update device name if available
        String name = BtCompat.safeName(device, appContext);
        connectedDeviceName = name;

        try {
            @SuppressWarnings("JavaReflectionMemberAccess")
            Method method = device.getClass().getMethod("getAliasName");
            if (method != null) {
                method.invoke(device); // This may be null
            }
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            Log.w(TAG, "AliasName not available, using device name instead.");
        }

        // Send the name of the connected device back to the UI Activity (what 7)
        Message message = mHandler.obtainMessage(7);
        // What 7 carries the keys device_name and device_address, the same keys used for what 4 by
        // connected() and addConnectedThread().
        Bundle bundle = new Bundle();
        bundle.putString("device_name", BtCompat.safeName(device, appContext));
        bundle.putString("device_address", deviceAddress); // Optional: also send the address
        message.setData(bundle);
        message.sendToTarget();

        // Update service state
        setState(STATE_CONNECTED);

        // Update UI to reflect current state
        updateUserInterfaceTitle();
    }


    /**
     * Map removal is atomic and returns null when the key is absent, so only one caller cancels a
     * given thread and repeated calls do nothing.
     */
    private void removeConnectThread(String deviceAddress){
        ConnectThread thread = mConnectThreads.remove(deviceAddress);
        if(thread != null){
            thread.cancel();
        }
    }
    /**
     * Returned as Object so the private ConnectedThread type stays hidden; callers can only test
     * it for null or identity.
     */
    public Object getConnectedThread(String deviceAddress) {
        return mConnectedThreads.get(deviceAddress);
    }
    /**
     * An unknown address reports STATE_NONE, which has the same value 0 as STATE_IDLE, so callers
     * cannot tell "no such device" from "idle".
     */
    public int getCommState(String deviceAddress) {
        ConnectedThread thread = mConnectedThreads.get(deviceAddress);
        if (thread != null) {
            return thread.getCommState();
        }
        return STATE_NONE; // Return default idle state if not found
    }

    /**
     * An unknown address is ignored and the value is not range-checked; the read loop overwrites
     * it as data arrives.
     */
    public void setCommState(String deviceAddress, int newCommState) {
        ConnectedThread thread = mConnectedThreads.get(deviceAddress);
        if (thread != null) {
            thread.setCommState(newCommState);
        }
    }
    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket     The BluetoothSocket on which the connection was made
     * @param device     The BluetoothDevice that has been connected
     * @param socketType The type of socket (Secure or Insecure)
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device,
                                       final String socketType) {
        // Cancels any pending attempt for the address and then hands the socket to
        // addConnectedThread. This method still posts its own what 4 message even when
        // addConnectedThread ignored the address as a duplicate, so a new connection produces two
        // what 4 messages.
        Log.d(TAG, "connected, Socket Type:" + socketType);

        // Remove from connecting list
        removeConnectThread(device.getAddress());

        // Start managing the connection
        addConnectedThread(socket, device);

        // Get the name of the connected device (what 4: device name)
        Message msg = mHandler.obtainMessage(4);

        // Try sending the alias name (if supported)
        String name = BtCompat.safeName(device, appContext);
        // If getAliasName exists and returns null, name becomes null and the bundle carries null.
        // If the lookup throws, the stack trace is printed and the BtCompat name is kept.
        try {
            @SuppressWarnings("JavaReflectionMemberAccess")
            Method method = device.getClass().getMethod("getAliasName");
            if (method != null) {
                name = (String) method.invoke(device);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        Bundle bundle = new Bundle();
        bundle.putString("device_name", name);
        bundle.putString("device_address", device.getAddress());
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        // Update UI title
        updateUserInterfaceTitle();
    }


    /**
     * Stop all threads
     */
    public synchronized void stop() {
        // Order is outgoing attempts, then connections, then listeners. mState is assigned
        // directly rather than through setState, so only the single what 1 message from
        // updateUserInterfaceTitle reports NONE.
        Log.d(TAG, "stop");

        // Stop all connection threads (multi-device)
        for (ConnectThread thread : mConnectThreads.values()) {
            thread.cancel();
        }
        mConnectThreads.clear();

        // Stop all connected threads
        disconnectAll();

        // Stop the accept threads
        if (mSecureAcceptThread != null) {
            // Closing the server socket makes the blocked accept() throw, which ends that
            // listener's loop before it ever rechecks mState.
            mSecureAcceptThread.cancel();
            mSecureAcceptThread = null;
        }
        if (mInsecureAcceptThread != null) {
            mInsecureAcceptThread.cancel();
            mInsecureAcceptThread = null;
        }

        mState = STATE_NONE;

        // Set global state to Idle
        mGlobalCommState = STATE_NONE;

        // Update UI to reflect current state
        updateUserInterfaceTitle();
    }

    /**
     * Indicate that the connection attempt failed and notify the UI Activity.
     */
    private void connectionFailed(String deviceAddress) {
        // Runs on the ConnectThread's worker thread. When no other attempt is pending, the state
        // leaves CONNECTING: CONNECTED if a device is still connected, else LISTEN.
        Log.w(TAG, "Connection failed for device: " + deviceAddress);

        // Remove the failed ConnectThread from the map
        removeConnectThread(deviceAddress);

        // Notify UI with a Toast message (what 5: toast)
        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        // The toast names the address, not the device name.
        bundle.putString("toast", "Unable to connect to device " + deviceAddress);
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        // Set global state to Idle
        mGlobalCommState = STATE_NONE;
        synchronized (this) {
            if (mConnectThreads.isEmpty()) mState = mConnectedThreads.isEmpty() ? STATE_LISTEN : STATE_CONNECTED;
        }

        // Update UI title
        updateUserInterfaceTitle();
    }


    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    private void connectionLost(String deviceAddress) {
        // With two devices connected, losing one gives "Connected to 1 device"; losing the last
        // one while CONNECTED goes back to LISTEN.
        Log.w(TAG, "Connection lost for device: " + deviceAddress);

        // Remove from connected threads
        ConnectedThread thread = mConnectedThreads.remove(deviceAddress);
        if (thread != null) {
            thread.cancel();
        }

        // Notify UI with a Toast message (what 5: toast)
        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "Connection lost: " + deviceAddress);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        synchronized (this) {
            if (mConnectedThreads.isEmpty() && mState == STATE_CONNECTED) mState = STATE_LISTEN;
        }

        // Update UI title
        updateUserInterfaceTitle();
    }


    /**
     * Set the current state of the chat connection
     *
     * @param state An integer defining the current connection state
     */
    private synchronized void setState(int state) {
        // Sends what 1 with the new state in arg1; callers usually follow with
        // updateUserInterfaceTitle, which sends another what 1 with the same value.
        Log.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;

        // Provide the new state to the Handler so the UI Activity can update (what 1: state change)
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }
    /**
     * Used by AcceptThread for incoming sockets and by connected(). A second socket for an address
     * already in the map is closed and gets no thread, message or state change. It sends what 1 but no what 8
     * subtitle; only callers that then invoke updateUserInterfaceTitle refresh the subtitle.
     */
    private void addConnectedThread(BluetoothSocket socket, BluetoothDevice device) {
        String deviceAddress = device.getAddress();
        if(mConnectedThreads.containsKey(deviceAddress)){
            Log.w(TAG, "Already connected to device: " + deviceAddress);
            try { socket.close(); } catch (IOException ignored) {} // the new socket gets no thread
            return;
        }
        ConnectedThread connectedThread = new ConnectedThread(socket, device);
        mConnectedThreads.put(deviceAddress, connectedThread);
        // The entry is stored and queued before start() so the thread's own removal path finds it.
        addToRotation(deviceAddress); // add device to the round-robin sequence
        connectedThread.start();

        // Notify UI (what 4: device name)
        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", BtCompat.safeName(device, appContext));
        bundle.putString("device_address", device.getAddress());
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        // Update service state
        setState(STATE_CONNECTED);
    }

    /**
     * The write runs on the caller's thread through ConnectedThread.write and blocks until the
     * stream accepts the bytes; an unknown address is only logged.
     */
    public void write(byte[] out, String deviceAddress) {
        ConnectedThread r = mConnectedThreads.get(deviceAddress);
        if (r != null) {
            r.write(out);
        } else {
            Log.w(TAG, "No ConnectedThread found for device: " + deviceAddress);
        }
    }

    /**
     * The loop writes to each device in turn on the calling thread. Iteration over the concurrent
     * map is weakly consistent, so a device added or removed meanwhile may or may not receive the
     * data.
     */
    public void broadcast(byte[] out) {
        for (ConnectedThread thread : mConnectedThreads.values()) {
            thread.write(out); // Reuse the existing write() method
        }
    }


    /**
     * Disconnect from a specific device.
     * @param address MAC address of the device
     */
    public void disconnectDevice(String address){
        // Unlike connectionLost this sends nothing to the UI directly. The cancelled thread's loop
        // then exits and calls connectionLost itself, which posts the "Connection lost" toast.
        ConnectedThread thread = mConnectedThreads.remove(address);
        if(thread != null){
            thread.cancel();
        }
    }

    /**
     * Each cancel is wrapped separately so one failure does not stop the rest; the map is cleared
     * only after all cancels. Every cancelled thread later posts its own lost-connection toast
     * when its loop exits.
     */
    public synchronized void disconnectAll() {
        Log.d(TAG, "disconnectAll");
        for (Map.Entry<String, ConnectedThread> entry : mConnectedThreads.entrySet()) {
            try {
                entry.getValue().cancel();
            } catch (Exception e) {
                Log.e(TAG, "Error cancelling connection to " + entry.getKey(), e);
            }
        }
        mConnectedThreads.clear();
    }


    /**
     * Checks if currently connected to the device
     * @param deviceAddress The MAC address of the device
     * @return True if connected, false otherwise
     */
    public boolean isConnectedTo(String deviceAddress) {
        // An entry stays in the map until its thread is cancelled or its loop exits and removes
        // it.
        return mConnectedThreads.containsKey(deviceAddress);
    }


    /**
     * Write to a specific connected device.
     *
     * @param deviceAddress The MAC address of the target device
     * @param data          The byte array to send
     */
    public void writeToDevice(String deviceAddress, byte[] data) {
        // Same as write() with the arguments in the other order.
        ConnectedThread thread = mConnectedThreads.get(deviceAddress);
        if (thread != null) {
            thread.write(data);
        } else {
            Log.w(TAG, "No connected thread found for address: " + deviceAddress);
        }
    }


    /**
     * Get all currently connected device addresses.
     *
     * @return A live set of MAC addresses
     */
    public Set<String> getConnectedDeviceAddresses() {
        // The returned set is a live view of the map's keys; removing an element through it
        // removes the map entry without cancelling the thread.
        return mConnectedThreads.keySet();
    }


    /**
     * Get all currently connected devices.
     *
     * @return Entries of the form "name (address)"
     */
    public List<String> getConnectedDeviceNames() {
        List<String> deviceInfoList = new ArrayList<>();
        for (String address : mConnectedThreads.keySet()) {
            // getRemoteDevice builds a device object from the stored address, so each entry
            // becomes the name followed by the address in parentheses.
            BluetoothDevice device = mAdapter.getRemoteDevice(address);
            String name = BtCompat.safeName(device, appContext); // Pass context here
            deviceInfoList.add(name + " (" + address + ")");
        }
        return deviceInfoList;
    }

    private final List<String> roundRobinList = new ArrayList<>(); // Sequence of connected devices
    /**
     * The index stays within [0, size) because each advance takes the modulo and the list never
     * shrinks in the shown code; with three entries it goes 0, 1, 2, 0.
     */
    private int roundRobinIndex = 0;

    /**
     * Called from the accept and connect threads; under the service lock, like writeNext and
     * getNextDeviceAddress, so each address is added once.
     */
    private synchronized void addToRotation(String deviceAddress) {
        if (!roundRobinList.contains(deviceAddress)) roundRobinList.add(deviceAddress);
    }

    public synchronized void writeNext(byte[] out) {
        if (roundRobinList.isEmpty()) {
            return;
        }

        // The rotation here is shared with getNextDeviceAddress, so mixing the two skips devices:
        // with [A, B], getNextDeviceAddress returns A and the next writeNext writes to B.
        String address = roundRobinList.get(roundRobinIndex);
        ConnectedThread thread = mConnectedThreads.get(address);

        if (thread != null) {
            thread.write(out); // Reuse full write logic including UI + flush
        }

        // The index advances even when the address has no thread, so a stale address does not
        // stall the rotation.
        roundRobinIndex = (roundRobinIndex + 1) % roundRobinList.size();
    }

    public synchronized String getNextDeviceAddress() {
        if (roundRobinList.isEmpty()) return null;
        String address = roundRobinList.get(roundRobinIndex);
        roundRobinIndex = (roundRobinIndex + 1) % roundRobinList.size();
        return address;
    }




    /**
     * This thread runs while listening for incoming connections. It behaves
     * like a server-side client. It keeps accepting connections until the
     * service is stopped (or until cancelled).
     */
    private class AcceptThread extends Thread {
        // The local server socket
        private final BluetoothServerSocket mmServerSocket;
        /**
         * Used only in log text and the thread name.
         */
        private String mSocketType;

        /**
         * Runs on the caller's thread inside start(), so the listening socket is created
         * synchronously. On failure mmServerSocket stays null and run() exits at once. Either way
         * the outer mState is set to LISTEN directly, with no Handler message.
         */
        public AcceptThread(boolean secure) {
            BluetoothServerSocket tmp = null;
            mSocketType = secure ? "Secure" : "Insecure";

            // Create a new listening server socket
            try {
                // avoid a crash when BLUETOOTH_CONNECT isn't granted
                if (!BtCompat.hasBtConnect(appContext)) {
                    throw new SecurityException("missing BLUETOOTH_CONNECT");
                }

                if (secure) {
                    tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME_SECURE,
                            MY_UUID_SECURE);
                } else {
                    tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord(
                            NAME_INSECURE, MY_UUID_INSECURE);
                }
            } catch (SecurityException se) {
                android.util.Log.e(TAG, "AcceptThread ctor: " + se.getMessage(), se);
            } catch (IOException e) {
                android.util.Log.e(TAG, "AcceptThread ctor error", e);
            }
            mmServerSocket = tmp;
            mState = STATE_LISTEN;
        }

        public void run() {
            Log.d(TAG, "Socket Type: " + mSocketType +
                    "BEGIN mAcceptThread" + this);
            setName("AcceptThread" + mSocketType);

            if (mmServerSocket == null) {
                // Under minSdk 31, BLUETOOTH_CONNECT might be revoked/not granted.
                warnMissingConnect("AcceptThread.run");
                return; // Quit thread quietly
            }

            BluetoothSocket socket = null;

            // Listen to the server socket while the service is running
            while (mState != STATE_NONE) {
                // accept() blocks, so the loop test alone never stops this thread; stop() relies
                // on cancel() making accept() throw. Any accept failure also ends the listener,
                // which then clears its own field so the next start() creates a new one.
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    Log.e(TAG, "Socket Type: " + mSocketType + " accept() failed", e);
                    break;
                }

                // If a connection was accepted, manage it
                if (socket != null) {
                    // Each accepted socket is handed over on this thread, then the loop goes back
                    // to accept(), which lets several peers connect in turn.
                    BluetoothDevice device = socket.getRemoteDevice();
                    addConnectedThread(socket, device);
                }
            }
            Log.i(TAG, "END mAcceptThread, socket Type: " + mSocketType);
            synchronized (BluetoothChatService.this) {
                if (mSecureAcceptThread == this) mSecureAcceptThread = null;
                if (mInsecureAcceptThread == this) mInsecureAcceptThread = null;
            }
        }

        public void cancel() {
            // Only closes the server socket; the thread is not interrupted and ends through the
            // accept() failure.
            Log.d(TAG, "Socket Type" + mSocketType + "cancel " + this);
            try {
                if (mmServerSocket != null) mmServerSocket.close();
            } catch (Exception ignored) { /* ignore */ }
        }
    }


    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    private class ConnectThread extends Thread {
        /**
         * Also the key of this thread's entry in mConnectThreads, used to remove it on success or
         * failure.
         */
        private String mmDeviceAddress; // Identify the device
        private BluetoothSocket mmSocket;
        private BluetoothDevice mmDevice;
        private String mSocketType;

        public ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            mmDeviceAddress = device.getAddress();
            BluetoothSocket tmp = null;

            // Always create a secure socket
            try {

                if (!BtCompat.hasBtConnect(appContext)) {
                    throw new SecurityException("missing BLUETOOTH_CONNECT");
                }

                tmp = device.createRfcommSocketToServiceRecord(MY_UUID_SECURE);

            } catch (SecurityException se) {
                android.util.Log.e(TAG, "ConnectThread ctor: " + se.getMessage(), se);
            } catch (Exception e) {
                android.util.Log.e(TAG, "ConnectThread ctor error", e);
            }
            mmSocket = tmp;
            // Sets the outer connection state directly, with no Handler message.
            mState = STATE_CONNECTING;
        }

        public void run() {
            Log.i(TAG, "BEGIN ConnectThread to " + mmDeviceAddress);
            setName("ConnectThread-" + mmDeviceAddress);


            // On API 31+, BLUETOOTH_CONNECT may be missing; the socket is then null.
            if (mmSocket == null) {
                // A null socket means creation failed, whether from the permission check or
                // another error; connectionFailed removes this thread's map entry and posts the
                // failure toast.
                warnMissingConnect("ConnectThread.run");
                // Tell service we failed & update state
                connectionFailed(mmDeviceAddress);
                return;
            }

            // Always cancel discovery before connecting
            BtCompat.cancelDiscovery(appContext, mAdapter);


            // connect() blocks until the link is up or fails; cancel() from another thread closes
            // mmSocket and makes it throw, which is reported as a failure below.
            try {
                // Connect to the remote device
                mmSocket.connect();
                Log.i(TAG, "Connection successful to " + mmDeviceAddress);
            } catch (IOException connectException) {
                // Handle connection error
                Log.e(TAG, "Unable to connect to device: " + mmDeviceAddress, connectException);
                // The map entry is removed and the UI told first; the socket is closed afterwards.
                connectionFailed(mmDeviceAddress);
                closeSocket();
                return;
            }

            // Connection succeeded, now set up communication
            synchronized (BluetoothChatService.this) {
                // remove from map
                mConnectThreads.remove(mmDeviceAddress);
            }

            // The entry was removed above under the service lock, so a later start(), stop() or
            // connect() no longer cancels this thread and closes the socket now being handed over.
            manageConnectedSocket(mmSocket, mmDevice);
        }

        /**
         * Called only after connect() fails, by which point mmSocket was already checked to be
         * non-null.
         */
        private void closeSocket() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Unable to close() socket during connection failure", e);
            }
        }

        public void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (Exception ignored) { /* ignore */ }
        }

    }


    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private final BluetoothDevice mmDevice;
        /**
         * Volatile because cancel() clears it from other threads and the read loop must see the
         * change.
         */
        private volatile boolean mIsRunning = true;
        /**
         * Volatile because getCommState and setCommState run on other threads while the loop and
         * write() update it.
         */
        private volatile int mCommState = STATE_IDLE;

        /**
         * Runs on the caller's thread. If stream creation fails both streams stay null and only
         * the log records it. The outer mState is also set to CONNECTED here.
         */
        public ConnectedThread(BluetoothSocket socket, BluetoothDevice device) {
            mmSocket = socket;
            mmDevice = device;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "Error creating streams for device: " + device.getAddress(), e);
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            mState = STATE_CONNECTED;
            mCommState = STATE_IDLE;
        }

        public void run() {
            Log.i(TAG, "BEGIN ConnectedThread for " + mmDevice.getAddress());
            // Each read appends at offset totalbytes and takes no more than the space left, so a
            // longer burst is delivered in buffer-sized parts.
            final int MAX_BUFFER_SIZE = 8200;
            byte[] buffer = new byte[MAX_BUFFER_SIZE];
            int countPollingCycles = 0;
            int totalbytes = 0;



            while (mIsRunning && mmSocket.isConnected()) {
                int approxBytesAvail = 0;

                try {
                    // A failure here is printed and treated as nothing available.
                    approxBytesAvail = mmInStream.available();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception f) {
                    f.printStackTrace();
                }
                if(approxBytesAvail > 0) {
                    int bytes = 0;
                    try {
                        // Read the available bytes from the InputStream, appending to the buffer
                        bytes = mmInStream.read(buffer, totalbytes, Math.min(approxBytesAvail, MAX_BUFFER_SIZE - totalbytes));
                        mState = STATE_CONNECTED;
                        mCommState = STATE_IDLE;
                    } catch (IOException e) {
                        // After the break the code after the loop reports the loss and removes
                        // the entry, once.
                        Log.e(TAG, "disconnected from device: " + mmDevice.getAddress(), e);
                        mCommState = STATE_IDLE;
                        break;
                    }catch (IndexOutOfBoundsException ie){
                        Log.e(TAG, "disconnected from device: " + mmDevice.getAddress(), ie);
                        disconnectDevice(mmDevice.getAddress());
                        mCommState = STATE_IDLE;
                    }
                    // New bytes restart the quiet-cycle count, so delivery waits until input
                    // pauses.
                    if (bytes > 0) {
                        totalbytes = totalbytes + bytes;
                        countPollingCycles = 0;
                    }
                }
                // The counter grows on every cycle while data is buffered. Bytes arrive, the count
                // becomes 1, and after 19 more quiet cycles of about 10 ms it reaches 20 and the
                // message is delivered.
                if(totalbytes > 0 ){
                    mCommState = STATE_RXING;
                    countPollingCycles ++;
                }
                // Deliver the accumulated data once no new bytes arrived for 20 polling cycles
                if(countPollingCycles >= 20){
                    // This bound keeps Arrays.copyOf within the filled part of the buffer.
                    if (totalbytes > 0 && totalbytes <= buffer.length) {
                        Log.d(TAG, mmDevice.getAddress() + ": Copying " + totalbytes + " bytes from buffer of length " + buffer.length);

                        // The obj and the bundle's "data" entry are separate copies, so reusing
                        // the buffer for the next message cannot change what the UI received; arg1
                        // carries the length.
                        byte[] safeCopy = Arrays.copyOf(buffer, totalbytes);
                        // what 2: read
                        Message msg = mHandler.obtainMessage(2, totalbytes, -1, safeCopy);
                        Bundle bundle = new Bundle();
                        bundle.putString("device_address", mmDevice.getAddress());
                        bundle.putByteArray("data", Arrays.copyOf(buffer, totalbytes));
                        msg.setData(bundle);
                        msg.sendToTarget();
                        }

                    // The buffer is not cleared; the next message simply overwrites it from offset
                    // 0.
                    totalbytes = 0;
                    countPollingCycles = 0;

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mCommState = STATE_RXDONE;
                }
                try {
                    // This sleep sets the polling interval that the 20-cycle quiet window counts.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Every exit reaches here, including a cancel from stop(), disconnectAll() or
            // disconnectDevice(), so each of those also produces a "Connection lost" toast and a
            // title update.
            Log.d(TAG, "Device: " + mmDevice.getAddress() + " has exited.");
            connectionLost(mmDevice.getAddress());
            disconnectDevice(mmDevice.getAddress());
        }


            /**
             * Write to the connected OutStream.
             *
             * @param buffer The bytes to write
             */
        public void write(byte[] buffer) {
            // Runs on the caller's thread, not this one. TXING stays set until the read loop next
            // sets IDLE or RXDONE. The what 3 message carries the caller's own array, not a copy.
            try {
                // Write the data to the outgoing stream
                mCommState = STATE_TXING;
                mmOutStream.write(buffer);
                mmOutStream.flush(); // Ensure data is sent immediately
                // Share the sent message with the UI activity (what 3: write)
                mHandler.obtainMessage(3, -1, -1, buffer)
                        .sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "Exception during write to " + mmDevice.getAddress(), e);
            }
        }

        /**
         * Cancels the connection for this BluetoothChatService.
         */
        public void cancel() {
            // The flag is cleared before closing, so the loop stops even if close() throws.
            mIsRunning = false;
            try {
                // Close the BluetoothSocket
                mmSocket.close();
                // Reached only when close() succeeds; on failure the communication state is left
                // as it was.
                mCommState = STATE_IDLE;
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

        public int getCommState() {
            return mCommState;
        }
        public void setCommState(int state){
            // No range check; the read loop overwrites this as data arrives or is delivered.
            mCommState = state;
        }
    }
}
