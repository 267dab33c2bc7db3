/*
 * Turns tonnage numbers into display strings, either from a float with a fixed number of decimals
 * or from an integer whose last dp digits are the fraction.
 */
package com.example.android.bluetoothchat.cal;

import java.util.Locale;

/**
 * Central formatter for tons-like values.
 * - format(value, dp): plain decimal rounded to dp (limit 0..3)
 * - formatScaled(intVal, dp): treat integer as value * 10^-dp, then format(dp)
 * - formatCapacityAsString(capacityInt, dp): no leading zeros; inserts decimal
 *   point dp places from the right.
 */
public final class TonsFormat {
    private TonsFormat() {}

    /** Nicely format a float to dp decimal places. Clamps dp to [0,3]. */
    public static String format(float value, int dp) {
        // NaN renders as an em dash; formatting uses the default locale, so the decimal separator
        // follows the device's language.
        if (Float.isNaN(value)) return "—";
        if (dp < 0) dp = 0;
        if (dp > 3) dp = 3;
        return String.format(Locale.getDefault(), "%." + dp + "f", value);
    }

    /** Scaled int -> decimal with dp places. */
    public static String formatScaled(int value, int dp) {
        // A dp of zero or less returns the integer unscaled; otherwise e.g. 205 with dp 2 becomes
        // 2.05 and then "2.05" through format, which caps dp at 3.
        if (dp <= 0) return Integer.toString(value);
        double scaled = value / Math.pow(10, dp);
        return format((float) scaled, dp);
    }

    /**
     * Format without leading zeros and with a decimal point inserted 'dp' digits from right.
     * Examples (dp=1): 40  -> "4.0", 205 -> "20.5", -1 -> "-0.1"
     */
    public static String formatCapacityAsString(int capacityInt, int dp) {
        if (dp <= 0) return String.valueOf(capacityInt);
        String s = String.valueOf(Math.abs(capacityInt));
        // left-pad so that we always have enough digits before/after point
        while (s.length() <= dp) s = "0" + s;
        // Example with dp 2 and capacityInt 5: "5" is padded to "005", cut is 1, giving "0.05";
        // the sign is added back after padding the absolute value.
        int cut = s.length() - dp;
        String body = s.substring(0, cut);
        String frac = s.substring(cut);
        String sign = (capacityInt < 0) ? "-" : "";
        return sign + body + "." + frac;
    }
}
