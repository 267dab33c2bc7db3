/*
 * Holds one process-wide, fixed set of four mutable sensor entries for the tonnage sensors
 * section, reached by row index through get.
 */
package com.example.android.bluetoothchat.cal;

/**
 * Tiny static draft store for the "Tonnage Sensors" calibration section.
 * One SensorEntry per wheel location (LR, RR, LF, RF).
 */
public final class TonnageSensorsDraft {

    private TonnageSensorsDraft() {}

    public enum Location { LR, RR, LF, RF; public static Location fromNullable(String s){
        // Null, or any name that isn't one of the four constants after trimming and uppercasing,
        // falls back to LR instead of throwing.
        if (s == null) return LR; try { return Location.valueOf(s.trim().toUpperCase()); } catch (Throwable t) { return LR; } } }

    public static final class SensorEntry {
        // Selectors / strings
        public Location location = Location.LR;
        public String ratio = "";
        public String filter = "";

        // Numeric inputs (kept as String to avoid partial-typing parse errors)
        public String ptsPerTon = "";
        public String balanceResistor = "";
        public String gainVdc = "V-DC";     // default from UI
        public String gainValue = "";
        public String peakVoltage = "";
        public String startingTonnage = "";
    }

    /**
     * Entries are created once with the class; get returns the live entry, so callers change draft
     * state by writing its fields, and an index outside 0..3 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final SensorEntry[] SENSORS = new SensorEntry[] {
            new SensorEntry(), new SensorEntry(), new SensorEntry(), new SensorEntry()
    };

    /** Access by 0..3 (LR, RR, LF, RF order per UI). */
    public static synchronized SensorEntry get(int idx0to3) { return SENSORS[idx0to3]; }
}
