/*
 * Keeps an in-memory, address-keyed table of devices with name, last RSSI and connection state.
 * Every method locks the registry, but returned Entry objects are the stored ones, so writes
 * through them bypass the lock. getOrCreate is the only method that reads a BluetoothDevice, and
 * it fills a missing name first from the saved store, then from the advertised name.
 */
package com.example.android.bluetoothchat;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceRegistry {
    public enum State { DISCONNECTED, CONNECTING, CONNECTED, UNKNOWN }

    public static class Entry {
        public final String address;
        public String name;
        public int lastRssi;
        public State state = State.DISCONNECTED;
        public Entry(String address) { this.address = address; }
    }

    /**
     * Null until setNameStore is called, and while null getOrCreate skips the saved-name step.
     */
    private DeviceAliasStore nameStore;
    /** Optional: sets the persistent store consulted for saved names. */
    public void setNameStore(DeviceAliasStore store) { this.nameStore = store; }

    private final Map<String, Entry> byAddress = new HashMap<>();

    public synchronized void setState(String address, State s) {
        Entry e = byAddress.get(address);
        // Unknown addresses are ignored here, while setName creates the entry.
        if (e != null) e.state = s;
    }
    public synchronized Entry get(String address) { return byAddress.get(address); }
    public synchronized List<Entry> connected() {
        List<Entry> out = new ArrayList<>();
        for (Entry e : byAddress.values()) if (e.state == State.CONNECTED) out.add(e);
        return out;
    }
    public synchronized List<String> getConnectedAddresses() {
        List<String> out = new ArrayList<>();
        for (Entry e : byAddress.values())
            if (e.state == State.CONNECTED) out.add(e.address);
        return out;
    }
    /**
     * Returns a copy of the keys, so the caller's list does not change as devices are added.
     */
    public synchronized List<String> getAllKnownAddresses() { return new ArrayList<>(byAddress.keySet()); }
    public synchronized String getName(String address) {
        Entry e = byAddress.get(address); return e != null ? e.name : null;
    }
    public synchronized void setName(String address, String name) {
        Entry e = byAddress.get(address);
        if (e == null) { e = new Entry(address); byAddress.put(address, e); }
        e.name = name;
    }

    /** Merges device name sources and updates RSSI. */
    public synchronized Entry getOrCreate(BluetoothDevice d, int rssi) {
        Entry e = byAddress.get(d.getAddress());
        if (e == null) { e = new Entry(d.getAddress()); byAddress.put(d.getAddress(), e); }

        // If no name yet, pull from persistent store (requires nameStore != null).
        if ((e.name == null || e.name.isEmpty()) && nameStore != null) {
            // This reads the store's raw address keys, so names saved through setAlias are not
            // found here.
            String n = nameStore.get(d.getAddress());
            if (n != null && !n.isEmpty()) e.name = n;
        }
        // If still unknown, use the advertised/friendly name we have right now.
        if (e.name == null || e.name.isEmpty()) {
            String adv = d.getName();
            if (adv != null && !adv.isEmpty()) e.name = adv;
        }
        // Updated on every call, including for entries that already existed.
        e.lastRssi = rssi;
        return e;
    }
}
