/*
 * Keeps one process-wide list of CalibrationHit objects. Every method is synchronized on the
 * class, so each call sees the list in a consistent state.
 */
package com.example.android.bluetoothchat.cal;

import java.util.ArrayList;
import java.util.List;

public final class CalibrationSessionStore {

    private CalibrationSessionStore(){}

    private static final List<CalibrationHit> HITS = new ArrayList<>();

    /**
     * Replaces the current contents instead of appending; a null argument just empties the list.
     */
    public static synchronized void setHits(List<CalibrationHit> hits) {
        HITS.clear();
        if (hits != null) HITS.addAll(hits); // defensive copy
    }

    /** Returns a defensive copy so caller can safely mutate its list. */
    public static synchronized List<CalibrationHit> getHits() {
        return new ArrayList<>(HITS);
    }

    public static synchronized void clear() {
        HITS.clear();
    }

    public static synchronized int count() {
        return HITS.size();
    }
}
