/*
 * Immutable snapshot of one device's settings: address, capacity, dp, name, mode and optional raw
 * capacity text. Changes are made by with* methods that each return a new instance.
 * LoadcellInfoActivity shows capacity divided by 10 to the power dp as the cell capacity.
 */
package com.example.android.bluetoothchat.cal;

/** Config snapshot from a device */
public final class DeviceConfig {
    public final String address;
    public final int    capacity;
    public final int    dp;
    public final String name;
    public final int    mode;
    /** Optional raw ASCII capacity string. */
    public final String capAsciiRaw; // may be null

    // Constructor without raw capacity string
    public DeviceConfig(String address, int capacity, int dp, String name, int mode) {
        // This constructor leaves capAsciiRaw null.
        this(address, capacity, dp, name, mode, null);
    }

    // Full constructor
    public DeviceConfig(String address, int capacity, int dp, String name, int mode, String capAsciiRaw) {
        this.address = address;
        this.capacity = capacity;
        this.dp = dp;
        this.name = name;
        this.mode = mode;
        this.capAsciiRaw = capAsciiRaw;
    }

    // --- "with*" helpers (all but withCapAsciiRaw drop the raw capacity string) ---
    public DeviceConfig withCapacity(int newCap) {
        // This method and the other with* methods except withCapAsciiRaw call the five-argument
        // constructor, so their copies always have capAsciiRaw null.
        return new DeviceConfig(address, newCap, dp, name, mode);
    }
    public DeviceConfig withDp(int newDp) {
        return new DeviceConfig(address, capacity, newDp, name, mode);
    }
    public DeviceConfig withName(String newName) {
        return new DeviceConfig(address, capacity, dp, newName, mode);
    }
    public DeviceConfig withMode(int newMode) {
        return new DeviceConfig(address, capacity, dp, name, newMode);
    }
    public DeviceConfig withCapAsciiRaw(String raw) {
        return new DeviceConfig(address, capacity, dp, name, mode, raw);
    }
}
