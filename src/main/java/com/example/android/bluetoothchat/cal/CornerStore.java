/*
 * Persists which BLE device address sits at each press corner, in private SharedPreferences with
 * one key per normalized address holding a Corner name. Writes go through setExclusive, so each
 * corner has at most one address. Reads map stored strings back through Corner.from, so any
 * unrecognized value reads as UNASSIGNED.
 */
package com.example.android.bluetoothchat.cal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stores: address -> Corner (LR/RR/LF/RF/Unassigned). Exclusive assignment enforced.
 */
public final class CornerStore {
    private static final String PREFS = "ble_corner_store_v1";
    private final SharedPreferences prefs;

    public CornerStore(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Corner get(String addr) {
        // A missing key defaults to UNASSIGNED. The address is normalized so it matches the keys
        // written by setExclusive.
        String s = prefs.getString(norm(addr), Corner.UNASSIGNED.name());
        return Corner.from(s);
    }

    /** Exclusive: clears any other device holding this corner, then assigns to addr. */
    public void setExclusive(String addr, Corner corner) {
        String a = norm(addr);
        SharedPreferences.Editor ed = prefs.edit();
        // Unassigning just deletes the key; get then reports UNASSIGNED through its default.
        if (corner == Corner.UNASSIGNED) {
            ed.remove(a).apply();
            return;
        }
        // clear others
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            // Scans a snapshot of all entries and queues removal of every key holding this corner,
            // all in the same editor as the put below, so a single apply commits them together.
            if (corner.name().equals(e.getValue())) {
                ed.remove(e.getKey());
            }
        }
        ed.putString(a, corner.name()).apply();
    }

    public Map<String, Corner> getAll() {
        Map<String, Corner> out = new HashMap<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            out.put(e.getKey(), Corner.from(String.valueOf(e.getValue())));
        }
        return out;
    }

    /**
     * Trims and upper-cases with a fixed locale, so " aa:bb " and "AA:BB" share one key. Null
     * becomes the empty string.
     */
    public static String norm(String a) {
        return a == null ? "" : a.trim().toUpperCase(Locale.US);
    }

    /** Returns the saved BLE address assigned to LR/RR/LF/RF, or null if none. */
    public String getAddressFor(Corner target) {
        // Returns the normalized key as stored, taking the first match in map order; exclusive
        // writes keep the number of matches to at most one.
        if (target == null || target == Corner.UNASSIGNED) return null;
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            Corner c = Corner.from(String.valueOf(e.getValue()));
            if (c == target) return e.getKey();
        }
        return null;
    }

}
