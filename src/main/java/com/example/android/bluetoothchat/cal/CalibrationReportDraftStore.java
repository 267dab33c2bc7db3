/*
 * Keeps one process-wide draft of a calibration report in static section objects, along with a
 * list of recorded hits and their display precision. Callers edit the live section objects
 * returned by the synchronized accessors, while snapshot() and restore() move whole drafts in and
 * out as independent copies. All copying goes through deepCopy and deepCloneValue, which walk
 * fields by reflection. Final array slots created by the constructors keep their identity and are
 * filled in place. Hits can be set either as stored records or converted from CalibrationHit
 * objects, with non-finite readings turned into null.
 */
package com.example.android.bluetoothchat.cal;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * In-memory draft store for the calibration report.
 *
 * Holds user-entered and captured data for each report section.
 */
public final class CalibrationReportDraftStore {

    /**
     * Private constructor; all state is static, so the class is never instantiated.
     */
    private CalibrationReportDraftStore() {}

    public enum CapacityUnit {
        US_TONS("US Tons"),
        METRIC_TONS("Metric Tons"),
        KN("kN");

        public final String label;

        CapacityUnit(String label) {
            this.label = label;
        }

        /**
         * Matches the trimmed text against each label, ignoring case, and falls back to US_TONS
         * for null or unknown text. For example, " metric tons " yields METRIC_TONS while "lbs"
         * yields US_TONS, so a bad stored value never fails but cannot be told apart from a real
         * US_TONS choice.
         */
        public static CapacityUnit fromLabel(String s) {
            if (s == null) return US_TONS;
            for (CapacityUnit u : values()) {
                if (u.label.equalsIgnoreCase(s.trim())) return u;
            }
            return US_TONS;
        }
    }

    // -----------------------------
    // Section models
    // -----------------------------

    public static final class CustomerPressInfo {
        /**
         * Every string starts empty so readers can use the fields without null checks; clearAll
         * restores these defaults by copying from a fresh instance.
         */
        public String company = "";
        public String address = "";
        public String city = "";
        public String state = "";
        public String zip = "";
        public String contact = "";
        public String phone = "";
        public String serviceOrder = "";
        public String calibratedBy = "";
        public String dateIso = "";

        public String pressMfg = "";
        public String pressNumber = "";
        public String pressModel = "";

        public String pressCapacityValue = "";
        public CapacityUnit pressCapacityUnit = CapacityUnit.US_TONS;
    }

    public static final class TonnageMonitorInfo {
        // Monitor header
        public String monitorMfg = "";
        public String monitorModel = "";
        public String monitorSerial = "";

        public String statusUponArrival = "";
        public String notes = "";

        // Sensor Signal checkboxes: rows LeftRight/FrontBack/BackBack; cols S/C/A/N
        // 0=S,1=C,2=A,3=N
        public boolean[][] sensorSignal = new boolean[][] {
                new boolean[] { false, false, false, false },
                new boolean[] { false, false, false, false },
                new boolean[] { false, false, false, false }
        };

        // Zero Threshold
        public String ztThHL = "";
        public String ztOffAz = "";
        public String ztOffPrb = "";
        public String ztTrkPeak = "";
        public String ztZroGain = "";

        // Card-Master resolution
        public String resMstrSlv = ""; // MSTR/SLV
        public String resRot4 = ""; // Rotation 4 or 5
        public String resStat12 = ""; // STAT 12
        public String resStat13 = ""; // STAT 13
        public String resStat15 = ""; // STAT 15
        public String resStat22 = ""; // STAT 22
        public String resStat23 = ""; // STAT 23
        public String resStat25 = ""; // STAT 25

        // Tonnage Tuning
        public String ttRunCal = ""; // Run cal (off/on)
        public String ttGainZro = ""; // Gain Zro
        public String ttTrkPk = ""; // Trk Pk
        public String ttNcNo = ""; // N/C No

        public String otherSettings = "";
    }

    public static final class TonnageSensorsInfo {
        /**
         * One entry of the fixed four-slot sensors array; its LR and V-DC defaults are what a
         * cleared draft shows.
         */
        public static final class SensorEntry {
            public String location = "LR"; // dropdown stored value: LR/RR/LF/RF
            public String x1x10 = "";
            public String filter = "";
            public String ptsPerTon = "";
            public String balanceResistor = "";
            public String gainMode = "V-DC"; // V-DC or mV-AC (stored)
            public String gainValue = "";
            public String peakVoltage = "";
            public String startingTonnage = "";
        }

        /**
         * Final, so deepCopy never replaces the array itself and fills up to four slots in place
         * with cloned entries. The entries are swapped for fresh copies, so an entry fetched
         * before a restore or clear no longer belongs to the store.
         */
        public final SensorEntry[] sensors = new SensorEntry[] {
                new SensorEntry(),
                new SensorEntry(),
                new SensorEntry(),
                new SensorEntry()
        };

        public String comments = "";
        public boolean completed = false; // Tonnage Sensors section "completed" checkbox
    }

    /**
     * The cells array is final like the sensors array, so the same in-place slot copy applies. The
     * mask and the cells share the LR, RR, LF, RF order: mask 0b0101 marks LR and LF, matching
     * cells[0] and cells[2].
     */
    public static final class LoadcellInfo {
        public static final class CellEntry {
            public String type = "";
            public String capacityTons = "";
            public String serial = "";
        }

        // Bitmask for placement: bit0=LR, bit1=RR, bit2=LF, bit3=RF
        public int placementMask = 0;

        // Index mapping follows placement ordering:
        // 0 = LR, 1 = RR, 2 = LF, 3 = RF
        public final CellEntry[] cells = new CellEntry[] {
                new CellEntry(),
                new CellEntry(),
                new CellEntry(),
                new CellEntry()
        };

        // Loadcell info
        public String monitorLocation = "";
        public String openingSdau = "";
        public String shutHeightAdjustment = "";
        public String stackupSource = "";
        public String xDimensionTypical = "";
        public String yDimensionTypical = "";

        public boolean completed = false; // Load Cell section "completed" checkbox
    }

    public static final class CalibrationChecklistInfo {
        public String sensorsTorqued = "";
        public String trigger = "";
        public String pressStopsWithAlarm = "";
        public String calibrationInsertFilledOut = "";
        public String calibrationStickerApplied = "";
        public String signatureCapturedAttached = "";

        public String triggerSetting = "";
        public String delaySetting = "";
        public String calMethod = "";
        public String comAddress = "";

        public boolean completed = false; // Calibration section "completed" checkbox
    }

    /**
     * Reset by both clearAll and clearRunData, so approval and the five image strings count as run
     * data rather than form data.
     */
    public static final class SignatureInfo {
        public boolean approved = false; // approval checkbox

        public String pngCh1 = "";
        public String pngCh2 = "";
        public String pngCh3 = "";
        public String pngCh4 = "";
        public String png2x2 = "";
    }

    /**
     * Holds decimal-place counts only; setHitFormat stores whatever values it gets with no range
     * check, and clearing returns each to 2.
     */
    public static final class HitFormatInfo {
        // decimal places for display-only formatting
        public int dpClassic = 2;
        public int dpBleLR = 2;
        public int dpBleRR = 2;
        public int dpBleLF = 2;
        public int dpBleRF = 2;
    }

    /**
     * Flat per-hit record whose Float fields hold null for a missing or non-finite reading;
     * setHitsFromCalibrationHits ensures this by filtering NaN and infinity.
     */
    public static final class HitRecord {
        public long timestampMs = 0L;
        public int hitNumber = 0;

        // BLE (per-corner force tons) — nullable = missing/NA
        public Float bleLR = null;
        public Float bleRR = null;
        public Float bleLF = null;
        public Float bleRF = null;

        // Classic Bluetooth (per-corner tons)
        public Float classicLR = null;
        public Float classicRR = null;
        public Float classicLF = null;
        public Float classicRF = null;

        // BLE total (tons) if known
        public Float bleTotalCh0 = null;

        // Classic Bluetooth total (tons) if known
        public Float classicTotalCh0 = null;
    }

    // -----------------------------
    // Store
    // -----------------------------

    public static final class Snapshot {
        /**
         * snapshot() never sets version, savedAtMs, sessionId or sessionLabel, and restore() never
         * reads them, so they stay at these defaults unless the caller fills them.
         */
        public int version = 1;
        public long savedAtMs = 0L;

        public String sessionId = "";
        public String sessionLabel = "";

        public CustomerPressInfo customerPress = new CustomerPressInfo();
        public TonnageMonitorInfo tonnageMonitor = new TonnageMonitorInfo();
        public TonnageSensorsInfo tonnageSensors = new TonnageSensorsInfo();
        public LoadcellInfo loadcellInfo = new LoadcellInfo();
        public CalibrationChecklistInfo calibrationChecklist = new CalibrationChecklistInfo();
        public SignatureInfo signature = new SignatureInfo();

        public ArrayList<HitRecord> hits = new ArrayList<>();
        public HitFormatInfo hitFormat = new HitFormatInfo();
    }

    /**
     * The live draft: these objects are created once and never reassigned, so restore and clear
     * copy into them rather than replacing them, and references handed out by the accessors stay
     * current.
     */
    private static final CustomerPressInfo CUSTOMER_PRESS = new CustomerPressInfo();
    private static final TonnageMonitorInfo TONNAGE_MONITOR = new TonnageMonitorInfo();
    private static final TonnageSensorsInfo TONNAGE_SENSORS = new TonnageSensorsInfo();
    private static final LoadcellInfo LOADCELL_INFO = new LoadcellInfo();
    private static final CalibrationChecklistInfo CAL_CHECKLIST = new CalibrationChecklistInfo();
    private static final SignatureInfo SIGNATURE = new SignatureInfo();

    private static final ArrayList<HitRecord> HITS = new ArrayList<>();
    private static final HitFormatInfo HIT_FMT = new HitFormatInfo();

    /**
     * Each accessor returns the live shared object, not a copy; edits made through it change the
     * draft directly and are not guarded by the class lock once the call returns.
     */
    public static synchronized CustomerPressInfo customerPress() { return CUSTOMER_PRESS; }
    public static synchronized TonnageMonitorInfo tonnageMonitor() { return TONNAGE_MONITOR; }
    public static synchronized TonnageSensorsInfo tonnageSensors() { return TONNAGE_SENSORS; }
    public static synchronized LoadcellInfo loadcellInfo() { return LOADCELL_INFO; }
    public static synchronized CalibrationChecklistInfo calibrationChecklist() { return CAL_CHECKLIST; }
    public static synchronized SignatureInfo signature() { return SIGNATURE; }

    /**
     * Builds an independent copy of the whole draft under the class lock, deep copying each
     * section into a fresh instance and each hit into a new record. Later edits to the store do
     * not reach the snapshot, and edits to the snapshot do not reach the store.
     */
    public static synchronized Snapshot snapshot() {
        Snapshot s = new Snapshot();
        s.customerPress = deepCopy(CUSTOMER_PRESS, new CustomerPressInfo());
        s.tonnageMonitor = deepCopy(TONNAGE_MONITOR, new TonnageMonitorInfo());
        s.tonnageSensors = deepCopy(TONNAGE_SENSORS, new TonnageSensorsInfo());
        s.loadcellInfo = deepCopy(LOADCELL_INFO, new LoadcellInfo());
        s.calibrationChecklist = deepCopy(CAL_CHECKLIST, new CalibrationChecklistInfo());
        s.signature = deepCopy(SIGNATURE, new SignatureInfo());

        s.hits = new ArrayList<>();
        for (HitRecord r : HITS) s.hits.add(deepCopy(r, new HitRecord()));
        s.hitFormat = deepCopy(HIT_FMT, new HitFormatInfo());
        return s;
    }

    /**
     * Copies each non-null section of the snapshot into the existing live objects, so a section
     * that is null in the snapshot keeps its current contents. Hits are always cleared first, so a
     * null hit list empties them, and null records are skipped.
     */
    public static synchronized void restore(Snapshot s) {
        if (s.customerPress != null) deepCopy(s.customerPress, CUSTOMER_PRESS);
        if (s.tonnageMonitor != null) deepCopy(s.tonnageMonitor, TONNAGE_MONITOR);
        if (s.tonnageSensors != null) deepCopy(s.tonnageSensors, TONNAGE_SENSORS);
        if (s.loadcellInfo != null) deepCopy(s.loadcellInfo, LOADCELL_INFO);
        if (s.calibrationChecklist != null) deepCopy(s.calibrationChecklist, CAL_CHECKLIST);
        if (s.signature != null) deepCopy(s.signature, SIGNATURE);

        // No null check here: a null hitFormat makes deepCopy throw inside its own catch-all,
        // which leaves HIT_FMT unchanged.
        deepCopy(s.hitFormat, HIT_FMT);

        HITS.clear();
        if (s.hits != null) {
            for (HitRecord r : s.hits) {
                if (r == null) continue;
                HITS.add(deepCopy(r, new HitRecord()));
            }
        }
    }

    /**
     * Resets every section by copying a fresh default instance over the live one, which also
     * refills the fixed sensor and cell slots with default entries.
     */
    public static synchronized void clearAll() {
        deepCopy(new CustomerPressInfo(), CUSTOMER_PRESS);
        deepCopy(new TonnageMonitorInfo(), TONNAGE_MONITOR);
        deepCopy(new TonnageSensorsInfo(), TONNAGE_SENSORS);
        deepCopy(new LoadcellInfo(), LOADCELL_INFO);
        deepCopy(new CalibrationChecklistInfo(), CAL_CHECKLIST);
        deepCopy(new SignatureInfo(), SIGNATURE);
        deepCopy(new HitFormatInfo(), HIT_FMT);
        HITS.clear();
    }

    /**
     * Clears only the run data (hits, hit format, signature), keeps the rest of the form.
     */
    public static synchronized void clearRunData() {
        deepCopy(new SignatureInfo(), SIGNATURE);
        deepCopy(new HitFormatInfo(), HIT_FMT);
        HITS.clear();
    }

    /**
     * Returns a new list, so callers can add or remove items without touching the store, but the
     * HitRecord objects inside are the same instances the store holds.
     */
    public static synchronized List<HitRecord> hits() {
        return new ArrayList<>(HITS);
    }

    /**
     * Replaces all hits with deep copies of the non-null records in src; a null src leaves the
     * list empty.
     */
    public static synchronized void setHits(List<HitRecord> src) {
        HITS.clear();
        if (src == null) return;
        for (HitRecord r : src) {
            if (r == null) continue;
            HITS.add(deepCopy(r, new HitRecord()));
        }
    }

    /**
     * Converts each non-null CalibrationHit into a new HitRecord, reading four corners from each
     * tons-by-corner map and storing missing, NaN or infinite values as null. For example, a BLE
     * map holding LR=12.5 and RR=NaN gives bleLR 12.5, bleRR null, and null for LF and RF.
     */
    public static synchronized void setHitsFromCalibrationHits(List<CalibrationHit> src) {
        HITS.clear();
        if (src == null) return;

        for (CalibrationHit h : src) {
            if (h == null) continue;

            HitRecord r = new HitRecord();
            r.timestampMs = h.timestampMs;
            r.hitNumber = h.hitNumber;

            r.bleLR = mapGet(h.bleTonsByCorner, Corner.LR);
            r.bleRR = mapGet(h.bleTonsByCorner, Corner.RR);
            r.bleLF = mapGet(h.bleTonsByCorner, Corner.LF);
            r.bleRF = mapGet(h.bleTonsByCorner, Corner.RF);

            r.classicLR = mapGet(h.classicTonsByCorner, Corner.LR);
            r.classicRR = mapGet(h.classicTonsByCorner, Corner.RR);
            r.classicLF = mapGet(h.classicTonsByCorner, Corner.LF);
            r.classicRF = mapGet(h.classicTonsByCorner, Corner.RF);

            // The finiteOrNull overload is chosen by the declared type of the source field; either
            // way a non-finite total is stored as null.
            r.bleTotalCh0 = finiteOrNull(h.bleTotalCh0);
            r.classicTotalCh0 = finiteOrNull(h.classicTotalCh0);

            HITS.add(r);
        }
    }

    /**
     * Returns the live format object, so callers see current values but can also change them
     * without the lock.
     */
    public static synchronized HitFormatInfo hitFormat() { return HIT_FMT; }

    public static synchronized void setHitFormat(int dpClassic, int dpBleLR, int dpBleRR, int dpBleLF, int dpBleRF) {
        HIT_FMT.dpClassic = dpClassic;
        HIT_FMT.dpBleLR = dpBleLR;
        HIT_FMT.dpBleRR = dpBleRR;
        HIT_FMT.dpBleLF = dpBleLF;
        HIT_FMT.dpBleRF = dpBleRF;
    }

    // -----------------------------
    // Deep copy via reflection
    // -----------------------------

    private static <T> T deepCopy(T src, T dst) {
        // Copies every instance field of src, including inherited and non-public ones, into dst
        // and returns dst. Any exception, including one caused by a null src, is swallowed, and
        // dst is returned with whatever fields were copied before it.
        try {
            for (Field f : getAllFields(src.getClass())) {
                int mods = f.getModifiers();
                if (Modifier.isStatic(mods)) continue;

                // Lets get and set reach fields that are not public.
                f.setAccessible(true);

                Object v = f.get(src);

                // 1) If the field is FINAL (like final CellEntry[] cells), DO NOT replace it.
                // Instead: copy into the existing destination object/array in place.
                if (Modifier.isFinal(mods)) {
                    Object existing = f.get(dst);

                    // Final array field: copy elements in-place (preserves constructor-created slots)
                    if (f.getType().isArray() && existing != null && v != null && v.getClass().isArray()) {
                        // Only the overlapping prefix is copied: with four slots on both sides all
                        // four are replaced, while a shorter source would leave the trailing
                        // destination slots untouched.
                        int nDst = Array.getLength(existing);
                        int nSrc = Array.getLength(v);
                        int n = Math.min(nDst, nSrc);

                        Class<?> compType = f.getType().getComponentType();
                        for (int i = 0; i < n; i++) {
                            Object sv = Array.get(v, i);
                            // Each element is cloned, so the destination slot gets a new object
                            // rather than sharing the source entry.
                            Object cv = deepCloneValue(sv);
                            Array.set(existing, i, cv);
                        }
                        continue;
                    }

                    // Final object field: deep copy into existing object if possible
                    if (existing != null && v != null) {
                        // Only attempt recursive copy for simple objects we wrote
                        // (not strings/numbers/enums)
                        if (!f.getType().isPrimitive()
                                && !f.getType().isArray()
                                && !(v instanceof String)
                                && !(v instanceof Number)
                                && !(v instanceof Boolean)
                                && !v.getClass().isEnum()) {

                            // Recurses so that a final nested object keeps its identity while its
                            // fields take the source values.
                            deepCopy(v, existing);
                            continue;
                        }
                    }

                    // If final and we cannot mutate in-place safely, leave destination unchanged.
                    continue;
                }

                // 2) Non-final fields: safe to replace by cloned value
                Object copy = deepCloneValue(v);
                // A failure to set one field is ignored, so the remaining fields still copy.
                try {
                    f.set(dst, copy);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return dst;
    }

    /**
     * Collects declared fields from the class and each superclass up to Object, with subclass
     * fields first.
     */
    private static List<Field> getAllFields(Class<?> cls) {
        ArrayList<Field> out = new ArrayList<>();
        Class<?> cur = cls;
        while (cur != null && cur != Object.class) {
            Field[] fs = cur.getDeclaredFields();
            if (fs != null) {
                for (Field f : fs) out.add(f);
            }
            cur = cur.getSuperclass();
        }
        return out;
    }

    /**
     * Strings, boxed numbers, booleans and enums are returned as is, because they are shared
     * rather than rebuilt. Arrays and lists are rebuilt element by element, and other objects are
     * rebuilt from their no-argument constructor.
     */
    private static Object deepCloneValue(Object v) {
        if (v == null) return null;

        Class<?> c = v.getClass();

        // Immutable-ish types
        if (v instanceof String || v instanceof Number || v instanceof Boolean || c.isEnum()) return v;

        // Arrays
        if (c.isArray()) {
            int n = Array.getLength(v);
            Class<?> comp = c.getComponentType();
            // Primitive arrays work too: Array.get boxes each element, the boxed value comes back
            // unchanged, and Array.set unboxes it. A boolean[][] therefore becomes fresh rows of
            // copied flags.
            Object arr = Array.newInstance(comp, n);
            for (int i = 0; i < n; i++) {
                Object e = Array.get(v, i);
                Object ec = deepCloneValue(e);
                Array.set(arr, i, ec);
            }
            return arr;
        }

        // List
        if (v instanceof List) {
            List<?> srcL = (List<?>) v;
            // Any List becomes an ArrayList, whatever its original type.
            ArrayList<Object> outL = new ArrayList<>(srcL.size());
            for (Object e : srcL) outL.add(deepCloneValue(e));
            return outL;
        }

        // Other objects: try to construct new instance and deep copy
        try {
            // Needs an accessible no-argument constructor, and only public fields are copied, so
            // non-public state of such objects stays at its constructed default.
            Object dst = c.newInstance();

            // Copy public fields
            for (Field f : c.getFields()) {
                int mods = f.getModifiers();
                if (Modifier.isStatic(mods)) continue;

                Object e = f.get(v);
                f.set(dst, deepCloneValue(e));
            }
            return dst;
        } catch (Throwable ignored) {
            return v; // fallback: share the original instance
        }
    }

    /**
     * A null map yields null for every corner, as does a missing key.
     */
    private static Float mapGet(Map<Corner, Float> m, Corner c) {
        if (m == null) return null;
        return finiteOrNull(m.get(c));
    }

    private static Float finiteOrNull(Float v) {
        if (v == null) return null;
        if (v.isNaN() || v.isInfinite()) return null;
        return v;
    }

    /**
     * Boxes a finite primitive: 12.5f gives 12.5, while NaN or infinity gives null.
     */
    private static Float finiteOrNull(float v) {
        if (Float.isNaN(v) || Float.isInfinite(v)) return null;
        return v;
    }

    /**
     * Returns an empty string in place of null, and any other string unchanged.
     */
    public static String nz(String s) { return s != null ? s : ""; }
}
