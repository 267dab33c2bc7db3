/*
 * Stand-in part: a Robolectric shadow of BluetoothGatt for the stand-in load cells. Robolectric's
 * own shadow answers writes but not reads; this one answers both, a moment later on the main
 * looper, as a device over the air would.
 */
package com.example.android.bluetoothchat.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowSensorGatt extends ShadowBluetoothGatt {
    private final Handler air = new Handler(Looper.getMainLooper());

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic ch) {
        if (getGattCallback() == null || ch.getService() == null || isClosed()) return false;
        air.post(() -> { if (!isClosed()) readIncomingCharacteristic(ch); });
        return true;
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
        if (getGattCallback() == null || ch.getService() == null || isClosed()) return false;
        byte[] value = ch.getValue();
        air.post(() -> {
            if (isClosed()) return;
            ch.setValue(value);
            writeIncomingCharacteristic(ch);
        });
        return true;
    }
}
