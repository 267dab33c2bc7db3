/*
 * Keeps one process-wide set of five-channel float values: tons, caps and ppt, all starting as
 * NaN, plus atomic display settings and one-shot PPT read and write request slots. Writers call
 * update or updateAll, which store under the lock and then post a main-looper task that takes a
 * fresh snapshot and hands it to every registered Listener. Caps and ppt are stored silently, with
 * no notification. PPT requests are raised by one side and taken with getAndSet by the other, so
 * each request is seen by one consumer once. Every snapshot is a new array, so callers may modify
 * what they get back.
 */
package com.example.android.bluetoothchat.classic;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Stores and publishes T_on values for 5 channels (Classic). */
public final class ClassicChannelsStore {

    private static final ClassicChannelsStore INSTANCE = new ClassicChannelsStore();

    public interface Listener {
        void onClassicChannels(float[] values); // length 5
    }

    private final Object lock = new Object();
    /**
     * NaN marks a channel that has not been reported yet, so a snapshot taken before any update
     * holds five NaNs.
     */
    private final float[] tons = new float[]{Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN};
    private final float[] caps = new float[]{Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN};
    private final float[] ppt  = new float[]{Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN};
    private final AtomicInteger tonDp = new AtomicInteger(2);
    private final AtomicInteger tonCalMode = new AtomicInteger(0); // clamped to 0..2
    private final AtomicBoolean pptReadRequested = new AtomicBoolean(false);
    /**
     * Null means no write is pending; a second request made before the first is consumed replaces
     * it.
     */
    private final AtomicReference<float[]> pptWritePending = new AtomicReference<>(null);
    private final Set<Listener> listeners = new HashSet<>();
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever thread
     * called update.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public static ClassicChannelsStore get() { return INSTANCE; }

    private ClassicChannelsStore() {}

    /** Update a single channel (0..4) value and notify listeners. */
    public void update(int ch, float value) {
        if (ch < 0 || ch > 4) return;
        synchronized (lock) { tons[ch] = value; }
        // The snapshot is taken when the posted task runs, not when update is called, so two quick
        // updates may both deliver the latest values. Iterating over a copy of the set lets a
        // listener remove itself during the callback.
        main.post(() -> {
            float[] snap = snapshot();
            for (Listener l : new HashSet<>(listeners)) l.onClassicChannels(snap);
        });
    }

    /** Update cap (Tcap) for a channel (0..4), stored but not notifying listeners. */
    public void updateCaps(int ch, float fcap) {
        if (ch < 0 || ch > 4) return;
        synchronized (lock) { caps[ch] = fcap; }
    }

    /** Get/Set Ton decimal places (dp), clamped to 0..3. */
    public int getTonDp() { return tonDp.get(); }
    /**
     * Out-of-range values are clamped, not rejected: 5 becomes 3 and -1 becomes 0.
     */
    public void setTonDp(int dp) { if (dp < 0) dp = 0; if (dp > 3) dp = 3; tonDp.set(dp); }

    /** Get/Set Ton calibration mode, clamped to 0..2. */
    public int getTonCalMode() { return tonCalMode.get(); }
    public void setTonCalMode(int tCalMode) { if (tCalMode < 0) tCalMode = 0; if (tCalMode > 2) tCalMode = 2; tonCalMode.set(tCalMode); }

    /** PPT accessors */
    public float[] pptSnapshot() { synchronized (lock) { return new float[]{ppt[0], ppt[1], ppt[2], ppt[3], ppt[4]}; } }
    public void setPptAll(float[] values) {
        // Arrays shorter than five are ignored with no error, and elements past index 4 are not
        // used.
        if (values == null || values.length < 5) return;
        synchronized (lock) { System.arraycopy(values, 0, ppt, 0, 5); }
    }
    public void requestPptRead() { pptReadRequested.set(true); }
    /**
     * Returns true at most once per request, and repeated requests made before a consume collapse
     * into one.
     */
    public boolean consumePptReadRequested() { return pptReadRequested.getAndSet(false); }
    public void requestPptWrite(float[] values) {
        if (values == null || values.length < 5) return;
        // Copies the first five values, so later changes to the caller's array do not alter the
        // pending write.
        pptWritePending.set(new float[]{values[0], values[1], values[2], values[3], values[4]});
    }
    public float[] consumePptWritePending() { return pptWritePending.getAndSet(null); }

    /** Update all channels 0..4 at once. */
    public void updateAll(float ch0, float ch1, float ch2, float ch3, float ch4) {
        synchronized (lock) {
            tons[0] = ch0; tons[1] = ch1; tons[2] = ch2; tons[3] = ch3; tons[4] = ch4;
        }
        main.post(() -> {
            float[] snap = snapshot();
            for (Listener l : new HashSet<>(listeners)) l.onClassicChannels(snap);
        });
    }

    /** Read latest snapshot of channels (length 5). */
    public float[] snapshot() {
        synchronized (lock) { return new float[]{tons[0], tons[1], tons[2], tons[3], tons[4]}; }
    }

    /** Read latest snapshot of caps (length 5). */
    public float[] capsSnapshot() {
        synchronized (lock) { return new float[]{caps[0], caps[1], caps[2], caps[3], caps[4]}; }
    }

    /** Register/unregister listeners (callbacks will be on main thread). */
    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }
}
