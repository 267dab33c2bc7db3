/*
 * Stores per-device display names in a private SharedPreferences file under two separate key
 * schemes. Raw get/put/remove use the address string exactly as given. setAlias/getAlias trim,
 * upper-case and prefix the key, so each pair reads only what it wrote.
 */
package com.example.android.bluetoothchat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public final class DeviceAliasStore {
    private static final String PREFS = "device_aliases";
    private static final String KEY_PREFIX = "alias_";
    private final SharedPreferences prefs;

    public DeviceAliasStore(Context c) {
        prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String norm(String s) {
        // A null key becomes "", and Locale.US upper-casing makes "aa:bb" and "AA:BB" share one
        // alias whatever the device locale.
        return s == null ? "" : s.trim().toUpperCase(Locale.US);
    }

    // Raw access keyed directly by address
    public String get(String addr) { return prefs.getString(addr, null); }
    public void put(String addr, String name) { prefs.edit().putString(addr, name).apply(); }
    public void remove(String addr) { prefs.edit().remove(addr).apply(); }

    // Alias access with normalized keys, plus a default display name
    public void setAlias(String deviceKey, String alias) {
        String k = norm(deviceKey);
        // A null alias is saved as "", which getAlias treats as unset.
        prefs.edit().putString(KEY_PREFIX + k, alias == null ? "" : alias.trim()).apply();
    }
    public String getAlias(String deviceKey, String fallbackDisplay) {
        String k = norm(deviceKey);
        String v = prefs.getString(KEY_PREFIX + k, null);
        return (v == null || v.isEmpty()) ? fallbackDisplay : v;
    }
    public static String defaultDisplay(String advertisedName, String addr) {
        String name = (advertisedName != null && !advertisedName.isEmpty()) ? advertisedName : "Unknown";
        // For "AA:BB:CC:DD:EE:FF" the tail is "EE:FF"; null or shorter addresses show "??".
        String tail = (addr != null && addr.length() >= 5) ? addr.substring(addr.length() - 5) : "??";
        return name + " \u2022 " + tail;
    }
}
