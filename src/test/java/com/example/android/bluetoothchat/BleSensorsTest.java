package com.example.android.bluetoothchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.example.android.bluetoothchat.Ui.run;
import static com.example.android.bluetoothchat.Ui.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.android.bluetoothchat.cal.BleConfigActivity;
import com.example.android.bluetoothchat.stubs.LoadCellStandIn;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleSensorsTest {
    /**
     * Recreated before every test, so a force or config change made in one test never leaks into
     * the next.
     */
    private LoadCellStandIn lr, rr;

    @Before
    public void sensorsInRange() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // Arguments are address, name, raw capacity, decimal places, mode, force and RSSI; raw
        // 5000 with one decimal place is what the config row later shows as Cap 500.0, and -40 is
        // the RSSI.
        lr = LoadCellStandIn.add("00:11:22:33:44:01", "Cell-LR", 5000, 1, 0, 12.34f, -40);
        rr = LoadCellStandIn.add("00:11:22:33:44:02", "Cell-RR", 7500, 2, 1, 3f, -60);
    }


    /**
     * Builds a fresh row view straight from the adapter, with no recycled view, so the text
     * reflects the adapter's current data even if the list was never laid out.
     */
    private static String row(ListView list, int i, int id) {
        View v = list.getAdapter().getView(i, null, list);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void scanConnectAndDisconnectFromTheSensorsScreen() {
        SensorActivity a = Robolectric.buildActivity(SensorActivity.class).setup().get();
        a.findViewById(R.id.btn_scan).performClick();
        run(10);
        ListView list = a.findViewById(R.id.list_devices);
        assertEquals(2, list.getAdapter().getCount());
        // Scan results come in no fixed order.
        int l = row(list, 0, R.id.txt_sub).startsWith(lr.address) ? 0 : 1, r = 1 - l;
        // l is LR's row index: it is 0 if row 0's subtitle starts with LR's address, otherwise 1,
        // and RR takes the other index.
        assertEquals("Cell-LR  [DISCONNECTED]", row(list, l, R.id.txt_title));
        assertEquals("00:11:22:33:44:02   RSSI -60", row(list, r, R.id.txt_sub));

        // Clicking both rows selects both cells, so the connect button acts on two devices
        // whatever their order.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        a.findViewById(R.id.btn_connect_selected).performClick();
        run(1000);
        assertEquals("Cell-LR  [CONNECTED]", row(list, l, R.id.txt_title));
        // Force is shown with two decimals whatever the cell's decimal places: LR is configured
        // with one yet shows 12.34, and RR's 3 shows as 3.00.
        assertEquals("12.34 T", row(list, l, R.id.txt_temp));
        assertEquals("3.00 T", row(list, r, R.id.txt_temp));
        lr.setForce(20.5f);
        run(10);
        assertEquals("20.50 T", row(list, l, R.id.txt_temp));

        a.findViewById(R.id.btn_disconnect_all).performClick();
        run(10);
        assertEquals("Cell-RR  [DISCONNECTED]", row(list, r, R.id.txt_title));
        assertTrue(MyApp.getBle().getConnectedAddresses().isEmpty());
    }

    @Test
    public void configScreenListsRefreshesEditsAndWritesACell() {
        // Connects only LR, so the config screen below has exactly one row to check.
        MyApp.getBle().connectUpToFour(Arrays.asList(lr.address));
        run(100);
        BleConfigActivity a = Robolectric.buildActivity(BleConfigActivity.class).setup().get();
        run(1000);
        RecyclerView rv = a.findViewById(R.id.rvConfig);
        View row = rv.getChildAt(0);
        assertEquals("Cell-LR", text(row, R.id.tvName));
        // Raw capacity 5000 with DP 1 renders as 500.0.
        assertEquals("Cap: 500.0  \u2022  DP: 1  \u2022  Mode: 0", text(row, R.id.tvParams));

        row.findViewById(R.id.btnOverflow).performClick();
        Ui.clickPopupItem("Edit");
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The preview follows the capacity field as it is edited, before anything is written.
        assertEquals("Preview: 500.0", text(d.findViewById(R.id.tvPreview).getRootView(), R.id.tvPreview));
        ((EditText) d.findViewById(R.id.etName)).setText("Press LR");
        ((NumberPicker) d.findViewById(R.id.npDp)).setValue(2);
        ((EditText) d.findViewById(R.id.etCapacity)).setText("123.45");
        assertEquals("Preview: 123.45", text(d.findViewById(R.id.tvPreview).getRootView(), R.id.tvPreview));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(1000);
        assertEquals("Press LR", lr.name());
        assertEquals("123.45", lr.capacityText());
        assertEquals(2, lr.dp());
        row = rv.getChildAt(0);
        assertEquals("Press LR", text(row, R.id.tvName));
        assertEquals("Cap: 123.45  \u2022  DP: 2  \u2022  Mode: 0", text(row, R.id.tvParams));

        // Changes the cell behind the app's back; the row keeps its old values until Refresh reads
        // them.
        lr.setConfig("Cell-X", 900, 0, 1);
        rv.getChildAt(0).findViewById(R.id.btnOverflow).performClick();
        Ui.clickPopupItem("Refresh");
        run(1000);
        assertEquals("Cap: 900  \u2022  DP: 0  \u2022  Mode: 1", text(rv.getChildAt(0), R.id.tvParams));
        // Changes the cell again, then Write pushes the row's values (Cell-X, 900, mode 1) over
        // it, which the asserts below check.
        lr.setConfig("Cell-Y", 1, 1, 0);
        rv.getChildAt(0).findViewById(R.id.btnOverflow).performClick();
        Ui.clickPopupItem("Write");
        run(1000);
        assertEquals("Cell-X", lr.name());
        assertEquals("900", lr.capacityText());
        assertEquals(1, lr.mode());
        assertEquals("Wrote OK", ShadowToast.getTextOfLatestToast());

        // With the cell powered off, a config read reports failure as a toast.
        lr.powerOff();
        run(10);
        MyApp.getBle().requestConfigRead(lr.address);
        run(10);
        assertEquals("Read failed: Not connected", ShadowToast.getTextOfLatestToast());
    }
}
