/*
 * Stand-in for the BLE load cells, devices this project can't have here. Each sensor advertises
 * FORCE_SERVICE_UUID with its name on Robolectric's BluetoothLeScanner shadow, accepts a GATT
 * connection, offers the force service for discovery, answers reads of its capacity (ASCII),
 * decimal point, device name and mode characteristics, keeps what the app writes to them as its
 * new state, and, once the app has switched notifications on, sends its force (int16 little-endian,
 * 0.01 t) on FORCE_CHAR_UUID every half second and whenever it is set.
 */
package com.example.android.bluetoothchat.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.example.android.bluetoothchat.BleConstants;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class LoadCellStandIn {
    private static final int RW = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int PERMS = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
    private static final long NOTIFY_MS = 500;

    public final String address;
    private final BluetoothGattCharacteristic force, capacity, decimal, name, mode;
    private final BluetoothGattDescriptor cccd;
    private final BluetoothGattService service;
    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private float tons;
    private final Runnable notifier = this::notifyForceRepeating;

    private LoadCellStandIn(String address) {
        this.address = address;
        service = new BluetoothGattService(BleConstants.FORCE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        force = new BluetoothGattCharacteristic(BleConstants.FORCE_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        cccd = new BluetoothGattDescriptor(BleConstants.CCCD_UUID, PERMS);
        force.addDescriptor(cccd);
        capacity = characteristic(BleConstants.CHR_CAPACITY);
        decimal = characteristic(BleConstants.CHR_DEC_POINT);
        name = characteristic(BleConstants.CHR_DEVICE_NAME);
        mode = characteristic(BleConstants.CHR_MODE);
        service.addCharacteristic(force);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, RW, PERMS);
        service.addCharacteristic(c);
        return c;
    }

    /**
     * Puts a sensor in range: capacity is the raw integer whose last dp digits are decimals
     * (12345 at dp 2 is 123.45 t).
     */
    public static LoadCellStandIn add(String address, String deviceName, int rawCapacity, int dp,
                                      int sensorMode, float tons, int rssi) {
        LoadCellStandIn s = new LoadCellStandIn(address);
        s.setConfig(deviceName, rawCapacity, dp, sensorMode);
        s.tons = tons;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(deviceName);
        shadowOf(device).setGattConnectionInterceptor(s::accept);
        ScanRecord record = ScanRecord.parseFromBytes(advertisement(deviceName));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, rssi, 0L));
        return s;
    }

    private static byte[] advertisement(String deviceName) {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.writeBytes(new byte[]{2, 0x01, 0x06});
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(BleConstants.FORCE_SERVICE_UUID.getLeastSignificantBits());
        uuid.putLong(BleConstants.FORCE_SERVICE_UUID.getMostSignificantBits());
        adv.write(17);
        adv.write(0x07);
        adv.writeBytes(uuid.array());
        byte[] n = deviceName.getBytes(StandardCharsets.US_ASCII);
        adv.write(n.length + 1);
        adv.write(0x09);
        adv.writeBytes(n);
        return adv.toByteArray();
    }

    /** The app called connectGatt: the link comes up a moment later. */
    private void accept(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt sg = shadowOf(g);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(force);
        air.post(() -> {
            if (sg.isClosed()) return;
            sg.notifyConnection(address);
            air.removeCallbacks(notifier);
            air.postDelayed(notifier, NOTIFY_MS);
        });
    }

    /** Changes the settings as the sensor's own keypad would. */
    public void setConfig(String deviceName, int rawCapacity, int dp, int sensorMode) {
        capacity.setValue(Integer.toString(rawCapacity).getBytes(StandardCharsets.US_ASCII));
        decimal.setValue(new byte[]{(byte) dp});
        name.setValue(deviceName.getBytes(StandardCharsets.US_ASCII));
        mode.setValue(new byte[]{(byte) sensorMode});
    }

    public void setForce(float t) {
        tons = t;
        notifyForce();
    }

    /** Drops the link from the sensor's side, as when it is switched off. */
    public void powerOff() {
        air.removeCallbacks(notifier);
        if (gatt != null && !shadowOf(gatt).isClosed()) shadowOf(gatt).notifyDisconnection(address);
    }

    private void notifyForceRepeating() {
        if (gatt == null || shadowOf(gatt).isClosed() || !shadowOf(gatt).isConnected()) return;
        notifyForce();
        air.postDelayed(notifier, NOTIFY_MS);
    }

    private void notifyForce() {
        if (gatt == null || shadowOf(gatt).isClosed() || !shadowOf(gatt).isConnected()
                || !Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
        int raw = Math.round(tons * 100f);
        force.setValue(new byte[]{(byte) raw, (byte) (raw >> 8)});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, force);
    }

    public String name() { return new String(name.getValue(), StandardCharsets.US_ASCII); }
    public String capacityText() { return new String(capacity.getValue(), StandardCharsets.US_ASCII); }
    public int dp() { return decimal.getValue()[0]; }
    public int mode() { return mode.getValue()[0]; }
}
