/*
 * Keeps the seven address and contact fields of the last saved customer in a private
 * SharedPreferences file, so they outlast the in-memory draft. CustomerPressInfoActivity writes
 * them with saveFrom after a passing save, and reads them back with hasData and applyTo. Nulls are
 * stored as empty strings, and every read uses a "" default, so the values read back are never
 * null.
 */
package com.example.android.bluetoothchat.cal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persists "last customer" fields across calibrations so they can be
 * re-applied with a single tap. Values are mirrored into
 * CalibrationReportDraftStore.CustomerPressInfo via applyTo(...).
 */
public final class LastCustomerStore {
    private static final String PREFS = "last_customer_store";

    private static final String K_COMPANY = "company";
    private static final String K_ADDRESS = "address";
    private static final String K_CITY    = "city";
    private static final String K_STATE   = "state";
    private static final String K_ZIP     = "zip";
    private static final String K_CONTACT = "contact";
    private static final String K_PHONE   = "phone";

    private final SharedPreferences prefs;

    public LastCustomerStore(Context ctx) {
        // Using the application context means the store holds no activity. Every instance opens
        // the same preferences file, so they all share the same values.
        this.prefs = ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Save the current Customer/Press Info from the draft (call after Save in the screen). */
    public void saveFrom(CalibrationReportDraftStore.CustomerPressInfo src) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a hasData or applyTo call right after sees the new values.
        prefs.edit()
                .putString(K_COMPANY, nz(src.company))
                .putString(K_ADDRESS, nz(src.address))
                .putString(K_CITY,    nz(src.city))
                .putString(K_STATE,   nz(src.state))
                .putString(K_ZIP,     nz(src.zip))
                .putString(K_CONTACT, nz(src.contact))
                .putString(K_PHONE,   nz(src.phone))
                .apply();
    }

    /** True if any saved field is non-blank. */
    public boolean hasData() {
        // Whitespace-only values count as blank, so a company of "  " alone does not make this
        // true.
        return !isBlank(prefs.getString(K_COMPANY, ""))
                || !isBlank(prefs.getString(K_ADDRESS, ""))
                || !isBlank(prefs.getString(K_CITY, ""))
                || !isBlank(prefs.getString(K_STATE, ""))
                || !isBlank(prefs.getString(K_ZIP, ""))
                || !isBlank(prefs.getString(K_CONTACT, ""))
                || !isBlank(prefs.getString(K_PHONE, ""));
    }

    /** Copy last values into draft’s CustomerPressInfo. */
    public void applyTo(CalibrationReportDraftStore.CustomerPressInfo dst) {
        // A key that is absent reads as "", so after clear() this would blank the draft's address
        // fields; the activity calls hasData first.
        dst.company = prefs.getString(K_COMPANY, "");
        dst.address = prefs.getString(K_ADDRESS, "");
        dst.city    = prefs.getString(K_CITY, "");
        dst.state   = prefs.getString(K_STATE, "");
        dst.zip     = prefs.getString(K_ZIP, "");
        dst.contact = prefs.getString(K_CONTACT, "");
        dst.phone   = prefs.getString(K_PHONE, "");
        // serviceOrder, date and press fields are not copied
    }

    /** Clear stored values. */
    public void clear() {
        // This removes every key in this preferences file, after which hasData returns false.
        prefs.edit().clear().apply();
    }

    private static String nz(String s) { return s == null ? "" : s; }
    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
}
