package com.example.android.bluetoothchat;

import static com.example.android.bluetoothchat.Ui.run;
import static com.example.android.bluetoothchat.Ui.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.bluetoothchat.cal.CalibrationReportDraftStore;
import com.example.android.bluetoothchat.cal.CalibrationSessionStore;
import com.example.android.bluetoothchat.cal.Corner;
import com.example.android.bluetoothchat.cal.CornerStore;
import com.example.android.bluetoothchat.classic.ClassicChannelsStore;
import com.example.android.bluetoothchat.classic.ClassicSignatureStore;
import com.example.android.bluetoothchat.stubs.LoadCellStandIn;
import com.example.android.bluetoothchat.stubs.MonitorStandIn;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The press: the phone with Bluetooth on, the tonnage monitor and four load cells in range. */
final class Rig {
    static final String MONITOR = "00:AA:BB:CC:DD:EE";
    static final String[] CELLS = {"00:11:22:33:44:01", "00:11:22:33:44:02", "00:11:22:33:44:03", "00:11:22:33:44:04"};
    final MonitorStandIn monitor;
    final LoadCellStandIn[] cells = new LoadCellStandIn[4];
    MainActivity main;

    Rig() throws Exception {
        // The app's process-wide stores outlive a test; a fresh press starts them empty.
        CalibrationReportDraftStore.clearAll();
        CalibrationSessionStore.clear();
        ClassicSignatureStore.get().clear();
        ClassicChannelsStore.get().setTonCalMode(0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        monitor = MonitorStandIn.pair(MONITOR, "Press 7 Monitor");
        double[] tons = {400.5, 100, 98.5, 101.5, 100.5, 40, 10, 11, 12, 13};
        System.arraycopy(tons, 0, monitor.peakTons, 0, 10);
        String[] names = {"Cell-LR", "Cell-RR", "Cell-LF", "Cell-RF"};
        for (int i = 0; i < 4; i++) {
            cells[i] = LoadCellStandIn.add(CELLS[i], names[i], 5000, 1, 0, (float) tons[i + 1], -50);
        }
    }

    /** Gives the four cells the corners LR, RR, LF and RF. */
    void assignCorners() {
        CornerStore corners = new CornerStore(RuntimeEnvironment.getApplication());
        Corner[] order = {Corner.LR, Corner.RR, Corner.LF, Corner.RF};
        for (int i = 0; i < 4; i++) corners.setExclusive(CELLS[i], order[i]);
    }

    /** Starts the app and picks the monitor in the device list, as a user would. */
    MainActivity connect() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(10);
        DeviceListActivity list = Ui.next(main, DeviceListActivity.class);
        shadowOf((ListView) list.findViewById(R.id.devices)).performItemClick(0);
        Ui.returnResult(main, list);
        return main;
    }

    /** Connects and waits for the monitor's peaks on the main screen. */
    MainActivity connectAndRead() {
        connect();
        until(() -> "101.5".equals(value(R.id.ch3value)));
        return main;
    }

    /** Connects the four load cells, as the BLE sensors screen does. */
    void connectCells() {
        List<String> all = new ArrayList<>();
        for (String c : CELLS) all.add(c);
        MyApp.getBle().connectUpToFour(all);
        run(600);
    }

    /** The main screen's own views; the host layout holds a hidden Search button of its own. */
    <T extends View> T find(int id) {
        return main.getSupportFragmentManager().getFragments().get(0).requireView().findViewById(id);
    }

    String value(int id) {
        return ((TextView) find(id)).getText().toString();
    }
}
