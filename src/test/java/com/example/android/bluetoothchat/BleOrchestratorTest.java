/*
 * Robolectric checks of the orchestrator MyApp provides, driven by LoadCellStandIn cells added per
 * test and a recorder listener that turns each event into a short string. The tests cover the
 * limit of four connections with duplicate addresses, ignoring a dropped client's late events
 * after a reconnect, the posted "Not connected" answers for an unknown address, the
 * ACTION_BLE_FORCE broadcast, and a scan that first asks for BLUETOOTH_SCAN and then ends by its
 * timeout. Events arrive through the main Handler, so each test calls run before asserting.
 */
package com.example.android.bluetoothchat;

import static com.example.android.bluetoothchat.Ui.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.android.bluetoothchat.cal.DeviceConfig;
import com.example.android.bluetoothchat.stubs.LoadCellStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleOrchestratorTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Events it does not handle, such as temperature, are not recorded, so the asserted lists stay
     * short and exact.
     */
    private final BleOrchestrator.UiListener recorder = new BleOrchestrator.UiListener() {
        public void onScanResult(String a, String n, int rssi) { events.add("scan " + n); }
        public void onScanFinished() { events.add("finished"); }
        public void onDeviceState(String a, DeviceRegistry.State s, String n) { events.add(n + " " + s); }
        public void onTemperature(String a, float c, String n) {}
        public void onForce(String a, float t, String n) { events.add(n + " " + t); }
        public void onError(String a, String m) { events.add("error " + m); }
        public void onConfigReadError(String a, String m) { events.add("read " + a + " " + m); }
        public void onConfigWriteResult(String a, boolean ok, String m) { events.add("write " + ok + " " + m); }
    };

    /**
     * Without these grants connectUpToFour fails with "BLUETOOTH_CONNECT not granted" and scans
     * report "BLE scan unavailable".
     */
    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Test
    public void atMostFourCellsAreConnected() {
        grant();
        List<String> addrs = new ArrayList<>();
        for (int i = 1; i <= 5; i++) addrs.add(LoadCellStandIn.add("00:11:22:33:44:0" + i, "C" + i, 100, 0, 0, i, -50).address);
        BleOrchestrator ble = MyApp.getBle();
        // The lowercase and uppercase forms normalize to one address, so this call makes one
        // client.
        ble.connectUpToFour(Arrays.asList(addrs.get(0).toLowerCase(), addrs.get(0)));
        // The first address is skipped as already connected and the next three join, reaching
        // four, so the loop stops before the fifth.
        ble.connectUpToFour(addrs);
        run(100);
        assertEquals(4, ble.getConnectedAddresses().size());
        assertTrue(!ble.getConnectedAddresses().contains(addrs.get(4)));
    }

    @Test
    public void droppedCellsAreForgottenAndTheirLateEventsIgnored() {
        grant();
        LoadCellStandIn cell = LoadCellStandIn.add("00:11:22:33:44:01", "Cell", 100, 0, 0, 1f, -50);
        BleOrchestrator ble = MyApp.getBle();
        ble.addUiListener(recorder);
        ble.connectUpToFour(Arrays.asList(cell.address));
        run(600);
        // "Cell 1.0" is the first force reading reported after the connection.
        assertEquals(Arrays.asList("Cell CONNECTING", "Cell CONNECTED", "Cell 1.0"), events);

        cell.powerOff();
        // The power-off reaches the live client as DISCONNECTED, which drops it and removes it
        // from the connected addresses.
        run(10);
        assertTrue(ble.getConnectedAddresses().isEmpty());
        assertEquals("Cell DISCONNECTED", events.get(events.size() - 1));
        ble.connectUpToFour(Arrays.asList(cell.address));
        run(600);
        // The reconnect gets a new client whose readings are reported again.
        assertEquals("Cell 1.0", events.get(events.size() - 1));

        ble.disconnectAll();
        run(10);
        events.clear();
        cell.setForce(5f);
        run(2000);
        // Events were cleared after the DISCONNECTED report, so any event here would come from the
        // closed client, which live() rejects.
        assertTrue(events.isEmpty());
    }

    @Test
    public void configRequestsForAnUnknownCellAreAnswered() {
        BleOrchestrator ble = MyApp.getBle();
        ble.addUiListener(recorder);
        ble.requestConfigRead("00:11:22:33:44:99");
        // No permission is granted, as no client is ever made; both answers come from the
        // missing-client branch, in the order they were posted.
        ble.requestConfigWrite(new DeviceConfig("00:11:22:33:44:99", 1, 0, "x", 0));
        run(10);
        assertEquals(Arrays.asList("read 00:11:22:33:44:99 Not connected", "write false Not connected"), events);
    }

    @Test
    public void forceReadingsAreBroadcastLocally() {
        grant();
        LoadCellStandIn cell = LoadCellStandIn.add("00:11:22:33:44:01", "Cell", 100, 0, 0, 0f, -50);
        List<Object> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i.getStringExtra(BleConstants.EXTRA_ADDR));
                got.add(i.getStringExtra(BleConstants.EXTRA_NAME));
                got.add(i.getFloatExtra(BleConstants.EXTRA_FORCE_T, 0f));
            }
        }, new IntentFilter(BleConstants.ACTION_BLE_FORCE));
        MyApp.getBle().connectUpToFour(Arrays.asList(cell.address));
        run(100);
        cell.setForce(-1.5f);
        run(10);
        // The negative reading passes through unchanged, with the address and name as the extras.
        assertArrayEquals(new Object[]{cell.address, "Cell", -1.5f}, got.toArray());
    }

    @Test
    public void scanWaitsForItsPermissionAndEndsOnItsOwn() {
        LoadCellStandIn.add("00:11:22:33:44:01", "Cell", 100, 0, 0, 0f, -50);
        SensorActivity a = Robolectric.buildActivity(SensorActivity.class).setup().get();
        a.findViewById(R.id.btn_scan).performClick();
        // The first click must only ask for BLUETOOTH_SCAN.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        grant();
        // The recorder is added after the first click, so only the second attempt's events are
        // recorded.
        MyApp.getBle().addUiListener(recorder);
        a.findViewById(R.id.btn_scan).performClick();
        // 10_000 equals SCAN_TIMEOUT_MS, the span after which scanTimeout stops the scan and sends
        // "finished" after the single scan result.
        run(10_000);
        assertEquals(Arrays.asList("scan Cell", "finished"), events);
    }
}
