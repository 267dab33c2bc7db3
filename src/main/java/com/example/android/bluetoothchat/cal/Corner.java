/*
 * Names the four press corners plus an UNASSIGNED fallback, with lenient parsing, a fixed sort
 * order and short labels.
 */
package com.example.android.bluetoothchat.cal;

public enum Corner {
    LR, RR, LF, RF, UNASSIGNED;

    /**
     * Uses valueOf, so matching is case-sensitive: "LR" parses, while "lr", null or unknown text
     * give UNASSIGNED instead of throwing.
     */
    public static Corner from(String s) {
        if (s == null) return UNASSIGNED;
        try { return Corner.valueOf(s); } catch (Exception ignore) { return UNASSIGNED; }
    }

    public int sortKey() {
        switch(this) {
            case LR: return 0;
            case RR: return 1;
            case LF: return 2;
            case RF: return 3;
            default: return 4;
        }
    }

    public String label() {
        switch(this) {
            case LR: return "LR";
            case RR: return "RR";
            case LF: return "LF";
            case RF: return "RF";
            default: return "\u2014";
        }
    }
}
