/*
 * Decodes signed two-byte readings into degrees; it has no state and cannot be instantiated.
 */
package com.example.android.bluetoothchat;

public final class TempParser {
    private TempParser() {}

    /** Parse int16 little-endian × 100 at offset; returns °C. */
    public static float parseS16x100(byte[] value, int offset) {
        int lo = value[offset] & 0xFF;
        // The sign is kept, so 0x9C,0xFF gives -100, which is -1.00.
        int hi = value[offset + 1]; // keep sign
        int s16 = (hi << 8) | lo;
        return s16 / 100.0f;
    }
}
