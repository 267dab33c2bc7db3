/*
 * Declares an empty final class with no members in this package.
 */
package com.example.android.bluetoothchat.cal;

public final class PdfExport$$ExternalSyntheticBackportWithForwarding0 {}
