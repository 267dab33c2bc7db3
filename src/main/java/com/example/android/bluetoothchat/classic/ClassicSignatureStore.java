/*
 * Holds one received waveform signature (an X array, five Y arrays, five optional CCM arrays, the
 * decimal places and the receive time) and gates the single request that fetches it. Every method
 * is synchronized on the instance. requestOnce or requestOnceFor marks a request pending. The
 * sending side calls consumeRequest, which moves it to in flight exactly once. storeSignature or
 * storeSignatureWithCcm then saves the data and clears both flags, or failRequest clears them
 * without data. New requests are ignored while a signature is held or a request is in flight, and
 * clear() resets everything so the cycle can start again. Arrays are stored and returned by
 * reference, not copied.
 */
package com.example.android.bluetoothchat.classic;

import android.os.SystemClock;

/**
 * Thread-safe, in-memory store for a single Classic waveform signature.
 * - Holds X[], Y0..Y4[] and optional CCM arrays for 5 channels
 * - Provides simple request gating to limit double requests
 */
public final class ClassicSignatureStore {
    // ---- Singleton ----
    private static final ClassicSignatureStore INSTANCE = new ClassicSignatureStore();
    public static ClassicSignatureStore get() { return INSTANCE; }

    // ---- State (guarded by synchronized methods) ----
    private boolean requestPending = false;
    private boolean requestInFlight = false;
    private String requestedAddr = null;

    private boolean hasSignature = false;
    private String signatureAddr = null;
    private float[] sigX = null;
    private final float[][] sigY = new float[5][];
    private final float[][] ccmY = new float[5][]; // optional CCM1..CCM5
    private int sigDp = 0;
    private long receivedAtMs = 0L;

    private ClassicSignatureStore() {}

    // ---- Request lifecycle ----
    /** Mark that a one-shot request should be sent if none is in flight and we don't already have data. */
    public synchronized void requestOnce() {
        // Ignored if a signature is already held or a request is in flight; a null requestedAddr
        // means any device may consume it.
        if (!hasSignature && !requestInFlight) {
            requestPending = true;
            requestedAddr = null;
        }
    }

    /** Mark that a one-shot request for the given device should be sent. */
    public synchronized void requestOnceFor(String deviceAddress) {
        if (!hasSignature && !requestInFlight) {
            requestPending = true;
            requestedAddr = deviceAddress;
        }
    }

    /** Consume pending request for the given device. If it matches (or none specified), returns true once. */
    public synchronized boolean consumeRequest(String deviceAddress) {
        // Returns false when nothing is pending or a request is already in flight, so the request
        // is handed out at most once per cycle.
        if (!requestPending || requestInFlight) return false;
        // Matching ignores case and treats null on either side as a match; for example, a request
        // for "aa:bb" is consumed by "AA:BB".
        if (requestedAddr != null && deviceAddress != null && !requestedAddr.equalsIgnoreCase(deviceAddress)) {
            return false;
        }
        requestPending = false;
        requestInFlight = true;
        // Remembering this address lets a later store fall back to it when the device address
        // passed in is null.
        requestedAddr = deviceAddress; // remember the address that consumed the request
        return true;
    }

    /** Store a received signature without CCM arrays; completes the request lifecycle. */
    public synchronized void storeSignature(String deviceAddress,
                                            float[] x,
                                            float[] y0, float[] y1, float[] y2, float[] y3, float[] y4,
                                            int dp) {
        storeSignatureWithCcm(deviceAddress, x, y0, y1, y2, y3, y4, null, null, null, null, null, dp);
    }

    /** Store a received signature including optional CCM1..CCM5 arrays. */
    public synchronized void storeSignatureWithCcm(String deviceAddress,
                                                   float[] x,
                                                   float[] y0, float[] y1, float[] y2, float[] y3, float[] y4,
                                                   float[] c1, float[] c2, float[] c3, float[] c4, float[] c5,
                                                   int dp) {
        // The address given to the store wins; otherwise the address that consumed the request is
        // used, which may itself be null.
        signatureAddr = deviceAddress != null ? deviceAddress : requestedAddr;
        sigX = x;
        sigY[0] = y0; sigY[1] = y1; sigY[2] = y2; sigY[3] = y3; sigY[4] = y4;
        // Store CCM for 5 channels if provided
        ccmY[0] = c1; ccmY[1] = c2; ccmY[2] = c3; ccmY[3] = c4; ccmY[4] = c5;
        sigDp = dp;
        // elapsedRealtime counts milliseconds since boot, including deep sleep, so it measures age
        // rather than wall-clock time.
        receivedAtMs = SystemClock.elapsedRealtime();
        // A signature counts only if X and at least one Y array are present. A store with a null x
        // still ends the request, so requestOnce can start a new one.
        hasSignature = (x != null && (y0 != null || y1 != null || y2 != null || y3 != null || y4 != null));
        requestInFlight = false;
        requestPending = false;
    }

    /** Mark the request as failed/cleared without data. */
    public synchronized void failRequest() {
        requestInFlight = false;
        requestPending = false;
        // The stored signature is left untouched; only the request state is reset.
        requestedAddr = null;
    }

    // ---- Queries ----
    public synchronized boolean hasSignature() {
        // Re-checks the arrays themselves rather than relying only on the flag.
        return hasSignature && sigX != null && (sigY[0] != null || sigY[1] != null || sigY[2] != null || sigY[3] != null || sigY[4] != null);
    }

    public synchronized int getDp() { return sigDp; }
    public synchronized String getSignatureAddr() { return signatureAddr; }
    public synchronized float[] getX() { return sigX; }

    public synchronized float[] getY(int channel) {
        // An out-of-range channel returns null, the same result as a channel that was never
        // received.
        if (channel < 0 || channel >= sigY.length) return null;
        return sigY[channel];
    }

    public synchronized float[] getCcmY(int channel) {
        if (channel < 0 || channel >= ccmY.length) return null;
        return ccmY[channel];
    }

    public synchronized long getReceivedAtMs() { return receivedAtMs; }

    /**
     * Resets the data and the request state together, so requestOnce is accepted again right
     * afterwards.
     */
    public synchronized void clear() {
        hasSignature = false;
        signatureAddr = null;
        sigX = null;
        for (int i = 0; i < sigY.length; i++) sigY[i] = null;
        for (int i = 0; i < ccmY.length; i++) ccmY[i] = null;
        sigDp = 0;
        receivedAtMs = 0L;
        requestPending = false;
        requestInFlight = false;
        requestedAddr = null;
    }
}
