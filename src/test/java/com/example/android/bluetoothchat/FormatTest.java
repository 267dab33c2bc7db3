/*
 * Checks the display formatting helpers: TonsFormat output under a US locale, and signed
 * hundredths temperatures read from a byte array at an offset.
 */
package com.example.android.bluetoothchat;

import static org.junit.Assert.assertEquals;

import com.example.android.bluetoothchat.cal.TonsFormat;

import java.util.Locale;

import org.junit.Test;

public class FormatTest {
    @Test
    public void tonsFormatScalesAndClamps() {
        // Fixes the decimal separator as a dot for every expected string.
        Locale.setDefault(Locale.US);
        assertEquals("—", TonsFormat.format(Float.NaN, 2));
        assertEquals("1.235", TonsFormat.format(1.23456f, 9));
        assertEquals("2", TonsFormat.format(1.6f, -1));
        assertEquals("2.05", TonsFormat.formatScaled(205, 2));
        assertEquals("205", TonsFormat.formatScaled(205, 0));
        assertEquals("0.05", TonsFormat.formatCapacityAsString(5, 2));
        assertEquals("-0.1", TonsFormat.formatCapacityAsString(-1, 1));
        assertEquals("40", TonsFormat.formatCapacityAsString(40, 0));
    }

    @Test
    public void tempKeepsItsSign() {
        // Little-endian bytes 0x9C, 0xFF give -100, and -100 / 100 is -1.00; the second case
        // starts reading at offset 1.
        assertEquals(-1.00f, TempParser.parseS16x100(new byte[]{(byte) 0x9C, (byte) 0xFF}, 0), 0f);
        assertEquals(46.60f, TempParser.parseS16x100(new byte[]{0, 0x34, 0x12}, 1), 0.001f);
    }
}
