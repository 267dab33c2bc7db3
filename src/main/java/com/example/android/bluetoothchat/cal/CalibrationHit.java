/*
 * Holds one recorded comparison: the wall-clock time, per-corner BLE and Classic values, and two
 * channel-0 totals that the three-argument constructor leaves as NaN.
 */
package com.example.android.bluetoothchat.cal;

import java.util.EnumMap;

/** One recorded comparison: 4 corners from BLE and 4 corners from Classic, plus totals for channel 0. */
public final class CalibrationHit {
    public final long timestampMs;                         // System.currentTimeMillis()
    public final EnumMap<Corner, Float> bleTonsByCorner;   // BLE-assigned corner -> value (or NaN if unassigned)
    public final EnumMap<Corner, Float> classicTonsByCorner; // Classic 4 positions -> value

    // Totals for channel 0 (NaN when not provided)
    public final float bleTotalCh0;
    public final float classicTotalCh0;

    /**
     * The only mutable field; no constructor sets it, so it stays 0 unless a caller assigns it.
     */
    public  int hitNumber = 0;
    public CalibrationHit(long ts,
                          EnumMap<Corner, Float> ble,
                          EnumMap<Corner, Float> classic,
                          float bleTotalCh0,
                          float classicTotalCh0) {
        this.timestampMs = ts;
        // Both maps are stored as passed, not copied; CalibrationCompareActivity builds new maps
        // for each hit.
        this.bleTonsByCorner = ble;
        this.classicTonsByCorner = classic;
        this.bleTotalCh0 = bleTotalCh0;
        this.classicTotalCh0 = classicTotalCh0;
    }

    // Totals default to NaN.
    public CalibrationHit(long ts,
                          EnumMap<Corner, Float> ble,
                          EnumMap<Corner, Float> classic) {
        this(ts, ble, classic, Float.NaN, Float.NaN);
    }
}
