/*
 * Bluetooth permission and name helpers that pick the right check for the running Android version:
 * BLUETOOTH_CONNECT and BLUETOOTH_SCAN from Android 12 (API 31), location before.
 */
package com.example.android.bluetoothchat;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

public final class BtCompat {
    private BtCompat() {}

    private static boolean granted(Context ctx, String perm) {
        return ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /** BLUETOOTH_CONNECT is a runtime permission only from API 31 on. */
    public static boolean hasBtConnect(Context ctx) {
        // On older versions this returns true without checking anything.
        return Build.VERSION.SDK_INT < 31 || granted(ctx, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The device's name, or its address when the name can't be read. */
    public static String safeName(BluetoothDevice device, Context ctx) {
        String name = null;
        try {
            if (hasBtConnect(ctx)) name = device.getName();
        } catch (SecurityException ignored) {
        }
        // A null name, an empty name or a refused read all give the address, for example
        // "00:11:22:33:44:55" for an unnamed device.
        return (name != null && !name.isEmpty()) ? name : device.getAddress();
    }

    public static boolean cancelDiscovery(Context ctx, BluetoothAdapter adapter) {
        if (adapter == null) return false;
        // Without BLUETOOTH_SCAN on API 31 and later the call is skipped and false returned, as it
        // is for a null adapter.
        if (Build.VERSION.SDK_INT >= 31 && !granted(ctx, Manifest.permission.BLUETOOTH_SCAN)) return false;
        try {
            return adapter.cancelDiscovery();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Both the check and the request use this one list, so what is asked for is what
     * hasBleScanPermission tests.
     */
    private static String[] blePermissions() {
        return Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public static boolean hasBleScanPermission(Context ctx) {
        // Every listed permission must be granted.
        for (String p : blePermissions()) if (!granted(ctx, p)) return false;
        return true;
    }

    public static void requestBleScanPermission(Activity activity, int requestCode) {
        activity.requestPermissions(blePermissions(), requestCode);
    }

    public static boolean isLocationServiceOn(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        // API 28 and later ask the manager directly; earlier, either the GPS or the network
        // provider being on counts as on; a null manager counts as off.
        if (Build.VERSION.SDK_INT >= 28) return lm.isLocationEnabled();
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
