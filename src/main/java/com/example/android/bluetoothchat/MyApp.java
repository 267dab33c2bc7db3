/*
 * Creates one BleOrchestrator from the application context at app start and exposes it statically;
 * getBle returns null before onCreate runs.
 */
package com.example.android.bluetoothchat;

import android.app.Application;

public class MyApp extends Application {
    private static BleOrchestrator ble;

    @Override
    public void onCreate() {
        super.onCreate();
        ble = new BleOrchestrator(getApplicationContext(), null);
    }

    public static BleOrchestrator getBle() { return ble; }
}
