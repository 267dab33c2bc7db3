/*
 * Collects the shared BLE identifiers: the service and characteristic UUIDs, the notification
 * descriptor, and the broadcast action and extra keys that carry readings with the device name.
 */
package com.example.android.bluetoothchat;

import java.util.UUID;

public final class BleConstants {
    /**
     * Private, so the class only holds constants and is never instantiated.
     */
    private BleConstants(){}

    // --- Service & characs ---
    public static final UUID FORCE_SERVICE_UUID = UUID.fromString("2b1f9ba0-9f0f-4c78-9a04-5a93dcb31c21");
    public static final UUID FORCE_CHAR_UUID    = UUID.fromString("2b1f9ba1-9f0f-4c78-9a04-5a93dcb31c21");
    /**
     * Standard Client Characteristic Configuration Descriptor (0x2902); writing it switches
     * notifications or indications on for a characteristic.
     */
    public static final UUID CCCD_UUID          = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID CHR_CAPACITY    = UUID.fromString("2b1f9ba2-9f0f-4c78-9a04-5a93dcb31c21");
    public static final UUID CHR_DEC_POINT   = UUID.fromString("2b1f9ba3-9f0f-4c78-9a04-5a93dcb31c21");
    public static final UUID CHR_DEVICE_NAME = UUID.fromString("2b1f9ba4-9f0f-4c78-9a04-5a93dcb31c21");
    public static final UUID CHR_MODE        = UUID.fromString("2b1f9ba5-9f0f-4c78-9a04-5a93dcb31c21");

    // 브로드캐스트 액션/엑스트라 (name 포함)
    public static final String ACTION_BLE_FORCE = "com.example.android.bluetoothchat.ACTION_BLE_FORCE";
    public static final String ACTION_BLE_TEMP  = "com.example.android.bluetoothchat.ACTION_BLE_TEMP";

    /**
     * Intent extra keys; senders and receivers must use these same strings.
     */
    public static final String EXTRA_ADDR    = "extra_addr";
    public static final String EXTRA_NAME    = "extra_name";
    public static final String EXTRA_FORCE_T = "extra_force_t";
    public static final String EXTRA_TEMP_C  = "extra_temp_c";

    public static final int MAX_ACTIVE_DEVICES = 4;
}
