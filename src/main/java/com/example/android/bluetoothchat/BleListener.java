/*
 * Callback that receives a new force reading with its device address and name.
 */
package com.example.android.bluetoothchat;

public interface BleListener {
    /** 새 값 도착. */
    void onForce(String addr, float t, String name);
}
