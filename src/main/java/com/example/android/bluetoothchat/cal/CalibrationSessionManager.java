/*
 * Saves and restores calibration report drafts as one folder per session, each holding a
 * session.json and copies of the signature PNGs. Saving takes a snapshot from
 * CalibrationReportDraftStore, copies the signature images into the folder and rewrites their
 * paths, then serialises the snapshot by reflection. Loading parses the JSON back, resolves
 * relative signature paths against the folder, and restores the draft store. Two preference
 * pointers, the last and the active session id, are set by save and load and cleared by delete.
 * JsonReflect walks every instance field, including inherited ones, and handles primitives,
 * strings, enums, arrays, lists and nested objects.
 */
package com.example.android.bluetoothchat.cal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class CalibrationSessionManager {

    private static final String TAG = "CalSession";

    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private CalibrationSessionManager(){}

    /**
     * Folder name under the files directory; each child directory is one session, named by its
     * session id.
     */
    private static final String ROOT_DIR = "calibration_sessions";
    private static final String SESSION_JSON = "session.json";

    /**
     * One private preferences file holds both the last and the active session pointers.
     */
    private static final String PREFS_NAME = "calibration_session_manager";
    /**
     * Points at the session most recently saved or loaded; loadLatestSession reads it before
     * scanning any folders.
     */
    private static final String KEY_LAST_SESSION_ID = "last_session_id";

    // Currently selected/active session, persisted in SharedPreferences.
    private static final String KEY_ACTIVE_SESSION_ID = "active_session_id";

    /**
     * Row for the session list. listSessions fills id, label and time from session.json when it
     * parses, and otherwise from the folder name, an empty label and the file's modification time.
     */
    public static final class SessionInfo {
        public final String sessionId;
        public final String sessionLabel;
        public final long savedAtMs;
        public final File sessionDir;
        public final File sessionJson;

        public SessionInfo(String sessionId, String sessionLabel, long savedAtMs, File sessionDir, File sessionJson) {
            this.sessionId = sessionId;
            this.sessionLabel = sessionLabel;
            this.savedAtMs = savedAtMs;
            this.sessionDir = sessionDir;
            this.sessionJson = sessionJson;
        }
    }

    /**
     * Prefers app-specific external storage and falls back to internal storage when
     * getExternalFilesDir returns null. mkdirs runs on every call and returns false when the
     * folder already exists, so its result is not checked.
     */
    public static File getSessionsRoot(Context ctx) {
        File base = ctx.getExternalFilesDir(null);
        if (base == null) base = ctx.getFilesDir();
        File root = new File(base, ROOT_DIR);
        root.mkdirs();
        return root;
    }

    /**
     * Returns null when no session is active or when reading preferences throws. Every preference
     * access in this class swallows errors, so pointer updates are best-effort.
     */
    public static String getActiveSessionId(Context ctx) {
        try {
            return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_ACTIVE_SESSION_ID, null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void clearActiveSession(Context ctx) {
        try {
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().remove(KEY_ACTIVE_SESSION_ID).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * apply() makes the value visible in memory at once and writes it to disk asynchronously.
     */
    private static void setActiveSessionId(Context ctx, String sessionId) {
        try {
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putString(KEY_ACTIVE_SESSION_ID, sessionId).apply();
        } catch (Throwable ignored) {}
    }

    private static void setLastSessionId(Context ctx, String sessionId) {
        try {
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putString(KEY_LAST_SESSION_ID, sessionId).apply();
        } catch (Throwable ignored) {}
    }

    /** Save to a specific session id, updating that folder's session.json and copying signature PNGs. */
    public static File saveSession(Context ctx, String sessionId, String sessionLabel) throws Exception {
        // copySignatureFilesInto rewrites the signature paths in this snapshot in place before it
        // is serialised, so the JSON points at the folder's own copies.
        CalibrationReportDraftStore.Snapshot snap = CalibrationReportDraftStore.snapshot();
        snap.savedAtMs = System.currentTimeMillis();
        snap.sessionId = sessionId;
        // A null label keeps whatever label the draft already had, while an empty string
        // overwrites it.
        if (sessionLabel != null) snap.sessionLabel = sessionLabel;

        // The id is joined to the root as-is, so it must already be a single valid folder name,
        // such as one produced by sanitizeSessionId.
        File sessionDir = new File(getSessionsRoot(ctx), sessionId);
        sessionDir.mkdirs();

        copySignatureFilesInto(sessionDir, snap);

        File outJson = new File(sessionDir, SESSION_JSON);
        // toString(2) pretty-prints with a two-space indent. writeText truncates an existing
        // session.json, so saving again under the same id replaces the file.
        writeText(outJson, JsonReflect.toJson(snap).toString(2));

        // Remember as active + last opened
        setLastSessionId(ctx, sessionId);
        // Both pointers move to this session; saveNewSession sets only the last pointer.
        setActiveSessionId(ctx, sessionId);

        return outJson;
    }

    /** Create a NEW session (auto name), save current draft, and mark it last-opened. Returns session.json. */
    public static File saveNewSession(Context ctx, String sessionLabel) throws Exception {
        // 1) Snapshot everything
        CalibrationReportDraftStore.Snapshot snap = CalibrationReportDraftStore.snapshot();
        snap.savedAtMs = System.currentTimeMillis();

        // 2) Unique sessionId-based folder
        snap.sessionId = makeSessionId();
        // A null label keeps the draft's existing label.
        if (sessionLabel != null) snap.sessionLabel = sessionLabel;

        // The id has the yyyyMMdd_HHmmss form, which is the folder-name pattern that
        // loadLatestSession's name fallback recognises.
        File sessionDir = new File(getSessionsRoot(ctx), snap.sessionId);
        sessionDir.mkdirs();

        // 3) Copy signature PNGs into session folder (portable)
        copySignatureFilesInto(sessionDir, snap);

        // 4) Write json
        File outJson = new File(sessionDir, SESSION_JSON);
        writeText(outJson, JsonReflect.toJson(snap).toString(2));

        // 5) Mark as last-opened
        try {
            // Only the last pointer is set here; the active id keeps its previous value.
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_LAST_SESSION_ID, snap.sessionId)
                    .apply();
        } catch (Throwable ignored) {}

        return outJson;
    }



    /**
     * Load the last-saved session.
     * Prefers SharedPreferences(KEY_LAST_SESSION_ID). If missing/invalid, falls back to newest session folder.
     */
    public static File loadLatestSession(Context ctx) throws Exception {
        File root = getSessionsRoot(ctx);
        // Only subdirectories count. When there are none, null is returned before the preferences
        // are read.
        File[] dirs = root.listFiles(file -> file.isDirectory());
        if (dirs == null || dirs.length == 0) return null;

        // 1) Prefer last-saved pointer
        String lastId = null;
        try {
            lastId = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_LAST_SESSION_ID, null);
        } catch (Throwable ignored) {}

        // A blank pointer is ignored, and the trimmed id is used as the folder name.
        if (lastId != null && !lastId.trim().isEmpty()) {
            File j = new File(new File(root, lastId.trim()), SESSION_JSON);
            // If the pointed-to folder has no session.json, control falls through to the directory
            // scan.
            if (j.exists()) {
                Log.d(TAG, "Loading last-saved session: " + j.getAbsolutePath());
                CalibrationReportDraftStore.Snapshot snap = readSnapshot(j);
                if (snap != null) {
                    absolutizeSignaturePaths(j.getParentFile(), snap);
                    CalibrationReportDraftStore.restore(snap);
                }
                // The path is returned even when parsing failed and nothing was restored, so a
                // non-null result does not prove the draft changed.
                return j;
            }
        }

        // 2) Fallback: yyyyMMdd_HHmmss dir name
        File bestDirByName = null;
        String bestName = null;

        // 3) Final fallback: most recent mtime
        File bestJsonByMtime = null;
        long bestMtime = Long.MIN_VALUE;

        // A single pass tracks two candidates: the greatest timestamp-shaped folder name, and the
        // session.json with the newest modification time. Fixed-width digit names compare as
        // strings in time order, so the greatest name is the latest timestamp.
        for (File d : dirs) {
            if (d == null || !d.isDirectory()) continue;

            String nm = d.getName();
            // Requires exactly 8 digits, an underscore and 6 digits. Folders with any other name
            // compete only through their modification time.
            if (nm != null && nm.matches("\\d{8}_\\d{6}")) {
                if (bestName == null || nm.compareTo(bestName) > 0) {
                    bestName = nm;
                    bestDirByName = d;
                }
            }

            File j = new File(d, SESSION_JSON);
            if (j.exists()) {
                long ts = j.lastModified();
                if (ts > bestMtime) {
                    bestMtime = ts;
                    bestJsonByMtime = j;
                }
            }
        }

        File chosenJson = null;
        // The name-based pick wins whenever its folder contains session.json; otherwise the
        // newest-mtime file is used.
        if (bestDirByName != null) chosenJson = new File(bestDirByName, SESSION_JSON);
        if (chosenJson == null || !chosenJson.exists()) chosenJson = bestJsonByMtime;

        if (chosenJson == null || !chosenJson.exists()) return null;

        Log.d(TAG, "Loading latest session: " + chosenJson.getAbsolutePath());
        CalibrationReportDraftStore.Snapshot snap = readSnapshot(chosenJson);
        if (snap != null) {
            // safe() catches exceptions from null sub-objects or a too-short sensors array, so
            // this log line never aborts the load. Index 1 is the second sensor.
            Log.d(TAG, "SNAPSHOT: TS.comments=" + safe(() -> snap.tonnageSensors.comments)
                    + " TS.ptsPerTon[1]=" + safe(() -> snap.tonnageSensors.sensors[1].ptsPerTon)
                    + " LC.monitorLoc=" + safe(() -> snap.loadcellInfo.monitorLocation)
                    + " CK.calMethod=" + safe(() -> snap.calibrationChecklist.calMethod));

            absolutizeSignaturePaths(chosenJson.getParentFile(), snap);
            CalibrationReportDraftStore.restore(snap);

            // These reads are not wrapped in safe(), so they require restore to leave non-null
            // sub-objects and at least two tonnage sensors.
            Log.d(TAG, "After restore:  TS.ptsPerTon[1]=" + CalibrationReportDraftStore.tonnageSensors().sensors[1].ptsPerTon
                    + " LC.monitorLoc=" + CalibrationReportDraftStore.loadcellInfo().monitorLocation
                    + " CK.calMethod=" + CalibrationReportDraftStore.calibrationChecklist().calMethod);
        }
        return chosenJson;
    }

    public static List<SessionInfo> listSessions(Context ctx) {
        File root = getSessionsRoot(ctx);
        File[] dirs = root.listFiles(file -> file.isDirectory());

        ArrayList<SessionInfo> out = new ArrayList<>();
        // A null from listFiles yields an empty list rather than an exception.
        if (dirs == null) return out;

        for (File d : dirs) {
            if (d == null || !d.isDirectory()) continue;
            File j = new File(d, SESSION_JSON);
            // Folders without a session.json are left out of the list.
            if (!j.exists()) continue;

            String id = d.getName();
            String label = "";
            // Each default is replaced only by a non-blank sessionId, a non-null label or a
            // positive savedAtMs from the JSON. The id can therefore differ from the folder name,
            // while sessionDir always keeps the real folder.
            long savedAt = j.lastModified();

            // Try to populate from json (best-effort)
            try {
                // readSnapshot returns null on a bad file, so that entry still appears with its
                // defaults.
                CalibrationReportDraftStore.Snapshot snap = readSnapshot(j);
                if (snap != null) {
                    if (snap.sessionId != null && !snap.sessionId.trim().isEmpty()) id = snap.sessionId.trim();
                    if (snap.sessionLabel != null) label = snap.sessionLabel;
                    if (snap.savedAtMs > 0) savedAt = snap.savedAtMs;
                }
            } catch (Throwable ignored) {}

            out.add(new SessionInfo(id, label, savedAt, d, j));
        }

        // Newest first
        out.sort((a, b) -> Long.compare(b.savedAtMs, a.savedAtMs));
        return out;
    }

    /** Load a session by its folder name (sessionId). Also sets last-opened. */
    public static File loadSession(Context ctx, String sessionId) throws Exception {
        File root = getSessionsRoot(ctx);
        File j = new File(new File(root, sessionId), SESSION_JSON);
        // A missing file returns null and leaves both the draft and the pointers untouched.
        if (!j.exists()) return null;

        Log.d(TAG, "Loading session: " + j.getAbsolutePath());

        CalibrationReportDraftStore.Snapshot snap = readSnapshot(j);
        if (snap != null) {
            absolutizeSignaturePaths(j.getParentFile(), snap);
            CalibrationReportDraftStore.restore(snap);
        }

        // The last pointer is updated whenever the file exists, even if parsing failed and nothing
        // was restored.
        try {
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_LAST_SESSION_ID, sessionId)
                    .apply();
        } catch (Throwable ignored) {}

        return j;
    }

    /** Delete a session folder (session.json + PNGs). Returns true if deleted. */
    public static boolean deleteSession(Context ctx, String sessionId) {
        File root = getSessionsRoot(ctx);
        File dir = new File(root, sessionId);
        // Returns false without touching the pointers when the folder does not exist.
        if (!dir.exists()) return false;

        // ok reflects only the final delete of the folder itself.
        boolean ok = deleteRecursive(dir);

        // If the deleted session was last-opened or active, clear those pointers
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();

            // Pointers are cleared even if the deletion partly failed. The single apply commits
            // both removals together.
            String last = sp.getString(KEY_LAST_SESSION_ID, null);
            if (last != null && last.equals(sessionId)) {
                ed.remove(KEY_LAST_SESSION_ID);
            }

            String active = sp.getString(KEY_ACTIVE_SESSION_ID, null);
            if (active != null && active.equals(sessionId)) {
                ed.remove(KEY_ACTIVE_SESSION_ID);
            }

            ed.apply();
        } catch (Throwable ignored) {}

        return ok;
    }

    /**
     * Deletes children depth-first because File.delete fails on a non-empty directory. The
     * children's results are ignored, so any child that survives makes the final delete of f
     * return false.
     */
    private static boolean deleteRecursive(File f) {
        try {
            if (f.isDirectory()) {
                File[] kids = f.listFiles();
                if (kids != null) {
                    for (File k : kids) deleteRecursive(k);
                }
            }
            return f.delete();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Lets safe() wrap lambdas that may throw while they walk nested fields.
     */
    private interface Getter { String get() throws Exception; }

    // ---------- Snapshot IO (manual JSON via reflection) ----------

    public static CalibrationReportDraftStore.Snapshot readSnapshot(File sessionJson) {
        try {
            String s = readText(sessionJson);
            Object parsed = new JSONTokener(s).nextValue();
            if (!(parsed instanceof JSONObject)) return null;

            JSONObject jo = (JSONObject) parsed;
            CalibrationReportDraftStore.Snapshot snap = JsonReflect.fromJson(jo, CalibrationReportDraftStore.Snapshot.class);

            // Backward-compat: if old JSON had calChecklist but current checklist is empty,
            // try to populate checklist from calChecklist.
            try {
                if (snap != null) {
                    // The checklist counts as missing when it is null or its calMethod is null or
                    // empty. Only then is the calChecklist key consulted, so a populated
                    // calibrationChecklist always wins.
                    boolean needCk = (snap.calibrationChecklist == null) || (snap.calibrationChecklist.calMethod == null) || (snap.calibrationChecklist.calMethod.length() == 0);
                    if (needCk && jo.has("calChecklist") && !jo.isNull("calChecklist")) {
                        Object ck = jo.get("calChecklist");
                        if (ck instanceof JSONObject) {
                            // Failures in this block are swallowed, so a malformed calChecklist
                            // does not discard the rest of the snapshot.
                            snap.calibrationChecklist = JsonReflect.fromJson((JSONObject) ck, CalibrationReportDraftStore.CalibrationChecklistInfo.class);
                        }
                    }
                }
            } catch (Throwable ignored) {}

            return snap;
        } catch (Throwable t) {
            Log.e(TAG, "readSnapshot failed: " + sessionJson, t);
            return null;
        }
    }

    // ---------- ID + helpers ----------

    public static String sanitizeSessionId(String raw) {
        String s = raw.trim();
        s = s.replaceAll("\\s+", "_");
        s = s.replaceAll("[^A-Za-z0-9._-]", "_");
        s = s.replaceAll("_+", "_");
        s = s.replaceAll("^[_.-]+|[_.-]+$", "");
        if (s.isEmpty()) s = makeSessionId();
        return s;
    }

    /**
     * Locale.US keeps the digits ASCII on every device, and SimpleDateFormat uses the device's
     * default time zone.
     */
    private static String makeSessionId() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * FileOutputStream creates f or truncates it, then the whole string is written as UTF-8 in one
     * call.
     */
    private static void writeText(File f, String s) throws Exception {
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(s.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Sizes the buffer from f.length() and loops because read may return fewer bytes than asked.
     * It stops early at end of stream and decodes only the bytes actually read.
     */
    private static String readText(File f) throws Exception {
        byte[] buf = new byte[(int) f.length()];
        int off = 0;
        try (FileInputStream fis = new FileInputStream(f)) {
            while (off < buf.length) {
                int r = fis.read(buf, off, buf.length - off);
                if (r <= 0) break;
                off += r;
            }
        }
        return new String(buf, 0, off, StandardCharsets.UTF_8);
    }

    /**
     * Copies in 8 KB chunks until read returns -1, overwriting dst.
     */
    private static void copyFile(File src, File dst) throws Exception {
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(src));
             BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dst))) {
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) >= 0) out.write(buf, 0, r);
        }
    }

    /**
     * Each path is replaced by the absolute path of its copy inside the session folder, under a
     * fixed file name per channel.
     */
    private static void copySignatureFilesInto(File sessionDir, CalibrationReportDraftStore.Snapshot snap) {
        if (snap.signature == null) return;

        snap.signature.pngCh1 = copyIfExists(sessionDir, snap.signature.pngCh1, "sig_ch1.png");
        snap.signature.pngCh2 = copyIfExists(sessionDir, snap.signature.pngCh2, "sig_ch2.png");
        snap.signature.pngCh3 = copyIfExists(sessionDir, snap.signature.pngCh3, "sig_ch3.png");
        snap.signature.pngCh4 = copyIfExists(sessionDir, snap.signature.pngCh4, "sig_ch4.png");
        snap.signature.png2x2 = copyIfExists(sessionDir, snap.signature.png2x2, "sig_2x2.png");
    }

    /**
     * A null or blank path becomes empty. A path whose file is missing, or whose copy throws, is
     * returned unchanged, so the JSON can still point outside the folder. A path that already is
     * the folder's own copy is kept without copying, since copying a file onto itself empties it.
     */
    private static String copyIfExists(File sessionDir, String path, String outName) {
        if (path == null || path.trim().isEmpty()) return "";
        try {
            File src = new File(path);
            if (!src.exists()) return path; // leave it as-is
            File dst = new File(sessionDir, outName);
            if (src.getCanonicalFile().equals(dst.getCanonicalFile())) return dst.getAbsolutePath();
            copyFile(src, dst);
            return dst.getAbsolutePath();
        } catch (Throwable ignored) {
            return path;
        }
    }

    /**
     * Applies absolutize to all five signature paths, the reverse step to the copying done during
     * save.
     */
    private static void absolutizeSignaturePaths(File sessionDir, CalibrationReportDraftStore.Snapshot snap) {
        if (snap.signature == null) return;
        snap.signature.pngCh1 = absolutize(sessionDir, snap.signature.pngCh1);
        snap.signature.pngCh2 = absolutize(sessionDir, snap.signature.pngCh2);
        snap.signature.pngCh3 = absolutize(sessionDir, snap.signature.pngCh3);
        snap.signature.pngCh4 = absolutize(sessionDir, snap.signature.pngCh4);
        snap.signature.png2x2 = absolutize(sessionDir, snap.signature.png2x2);
    }

    /**
     * Example: "sig_ch1.png" with folder /x/S becomes /x/S/sig_ch1.png. Absolute paths come back
     * trimmed, and null or blank paths become empty.
     */
    private static String absolutize(File sessionDir, String p) {
        if (p == null) return "";
        String s = p.trim();
        if (s.isEmpty()) return "";
        File f = new File(s);
        if (f.isAbsolute()) return s;
        return new File(sessionDir, s).getAbsolutePath();
    }

    /**
     * Turns a null into "<null>" and any exception into a marker such as
     * "<err:NullPointerException>", and never throws.
     */
    private static String safe(Getter g) {
        try {
            String s = g.get();
            return (s == null) ? "<null>" : s;
        } catch (Throwable t) {
            return "<err:" + t.getClass().getSimpleName() + ">";
        }
    }

    // ---------- Reflection-based JSON for objects + primitives + enums + arrays/lists ----------
    private static final class JsonReflect {

        /**
         * Writes every non-static field, including private and inherited ones, under its Java
         * field name. Field names are therefore the file format: a renamed field is skipped when
         * an older file is loaded.
         */
        static JSONObject toJson(Object o) throws Exception {
            JSONObject jo = new JSONObject();
            for (Field f : getAllFields(o.getClass())) {
                int mods = f.getModifiers();
                if (Modifier.isStatic(mods)) continue;
                // Required so that private fields can be read.
                f.setAccessible(true);
                Object v = f.get(o);
                jo.put(f.getName(), toJsonValue(v));
            }
            return jo;
        }

        /**
         * Strings, numbers and booleans pass through unchanged, enums become their name(), and
         * arrays and Lists become JSONArrays element by element. Any other value recurses as a
         * nested object.
         */
        static Object toJsonValue(Object v) throws Exception {
            if (v == null) return JSONObject.NULL;

            if (v instanceof String || v instanceof Number || v instanceof Boolean) return v;

            Class<?> c = v.getClass();

            if (c.isEnum()) {
                return ((Enum<?>) v).name();
            }

            if (c.isArray()) {
                int n = java.lang.reflect.Array.getLength(v);
                JSONArray items = new JSONArray();
                for (int i = 0; i < n; i++) {
                    Object e = java.lang.reflect.Array.get(v, i);
                    items.put(toJsonValue(e));
                }
                return items;
            }

            if (v instanceof List) {
                JSONArray items = new JSONArray();
                for (Object e : (List<?>) v) {
                    items.put(toJsonValue(e));
                }
                return items;
            }

            // default: nested object
            return toJson(v);
        }

        /**
         * Needs a no-argument constructor on cls. Fields that are absent or null in the JSON keep
         * the values that constructor set.
         */
        static <T> T fromJson(JSONObject jo, Class<T> cls) throws Exception {
            T out = cls.getDeclaredConstructor().newInstance();

            for (Field f : getAllFields(cls)) {
                int mods = f.getModifiers();
                if (Modifier.isStatic(mods)) continue;

                String name = f.getName();
                if (!jo.has(name) || jo.isNull(name)) continue;

                f.setAccessible(true);
                Object jv = jo.get(name);

                Object v = fromJsonValue(jv, f.getType(), f);

                // Final array fields: copy into the existing array instead of replacing it.
                if ((mods & Modifier.FINAL) != 0 && f.getType().isArray()) {
                    Object existing = f.get(out);
                    if (existing != null && v != null && existing.getClass().isArray() && v.getClass().isArray()) {
                        int nDst = java.lang.reflect.Array.getLength(existing);
                        int nSrc = java.lang.reflect.Array.getLength(v);
                        int n = Math.min(nDst, nSrc);
                        for (int i = 0; i < n; i++) {
                            java.lang.reflect.Array.set(existing, i, java.lang.reflect.Array.get(v, i));
                        }
                        continue;
                    }
                }

                // A field whose assignment throws keeps its default value.
                try {
                    f.set(out, v);
                } catch (Throwable ignored) {
                    // Skip fields that cannot be assigned.
                }
            }
            return out;
        }

        private static Object fromJsonValue(Object jv, Class<?> type, Field field) throws Exception {
            if (jv == null || jv == JSONObject.NULL) return null;

            // Any JSON value is coerced for String fields, so a number 5 becomes "5".
            if (type == String.class) return String.valueOf(jv);

            // Numbers are narrowed through Number methods, so 3.7 in an int field gives 3. Strings
            // are parsed, and unparseable text throws, which ends in readSnapshot's catch and
            // makes the whole load return null.
            if (type == int.class || type == Integer.class) return (jv instanceof Number) ? ((Number) jv).intValue() : Integer.parseInt(String.valueOf(jv));
            if (type == long.class || type == Long.class) return (jv instanceof Number) ? ((Number) jv).longValue() : Long.parseLong(String.valueOf(jv));
            if (type == float.class || type == Float.class) return (jv instanceof Number) ? ((Number) jv).floatValue() : Float.parseFloat(String.valueOf(jv));
            if (type == double.class || type == Double.class) return (jv instanceof Number) ? ((Number) jv).doubleValue() : Double.parseDouble(String.valueOf(jv));
            if (type == boolean.class || type == Boolean.class) {
                // Non-Boolean values go through parseBoolean, so only a case-insensitive "true"
                // yields true.
                return (jv instanceof Boolean) ? (Boolean) jv : Boolean.parseBoolean(String.valueOf(jv));
            }

            // enum
            if (type.isEnum()) {
                @SuppressWarnings({"unchecked","rawtypes"})
                Enum e = Enum.valueOf((Class<? extends Enum>) type, String.valueOf(jv));
                return e;
            }

            // arrays
            if (type.isArray()) {
                // A non-array value yields null. JSON nulls become null elements, and Array.set
                // throws when the component type is primitive.
                if (!(jv instanceof JSONArray)) return null;
                JSONArray items = (JSONArray) jv;
                Class<?> comp = type.getComponentType();
                Object arr = java.lang.reflect.Array.newInstance(comp, items.length());
                for (int i = 0; i < items.length(); i++) {
                    Object ev = items.isNull(i) ? null : items.get(i);
                    Object vv = fromJsonValue(ev, comp, field);
                    java.lang.reflect.Array.set(arr, i, vv);
                }
                return arr;
            }

            // lists
            if (List.class.isAssignableFrom(type)) {
                if (!(jv instanceof JSONArray)) return null;
                JSONArray items = (JSONArray) jv;

                ArrayList<Object> out = new ArrayList<>();
                Class<?> elemType = null;

                // The element type is known only when the field declares a plain class argument
                // such as List<String>. Nested calls pass a null field, so the elements of inner
                // lists stay raw JSON values.
                if (field != null) {
                    try {
                        Type gt = field.getGenericType();
                        if (gt instanceof ParameterizedType) {
                            Type[] args = ((ParameterizedType) gt).getActualTypeArguments();
                            if (args != null && args.length == 1 && args[0] instanceof Class) {
                                elemType = (Class<?>) args[0];
                            }
                        }
                    } catch (Throwable ignored) {}
                }

                for (int i = 0; i < items.length(); i++) {
                    Object ev = items.isNull(i) ? null : items.get(i);
                    if (ev == null) {
                        out.add(null);
                    } else if (elemType != null) {
                        out.add(fromJsonValue(ev, elemType, null));
                    } else {
                        out.add(ev);
                    }
                }
                return out;
            }

            // nested object
            if (jv instanceof JSONObject) {
                return fromJson((JSONObject) jv, type);
            }

            return null;
        }

        /**
         * Collects declared fields from cls up through its superclasses, stopping before Object,
         * with subclass fields first. A shadowed name appears twice, and because toJson puts the
         * superclass value last, that value replaces the subclass one.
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
    }
}
