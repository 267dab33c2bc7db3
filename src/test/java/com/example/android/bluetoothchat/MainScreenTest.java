/*
 * Drives the main screen in Robolectric with Bluetooth on and no device attached. The tests cover
 * the start-up state, opening and deleting saved signature files, swiping between channels, the
 * menu entries and switching pages. Each test begins from the activity built in the setup method.
 * One test reuses another as its setup.
 */
package com.example.android.bluetoothchat;

import static com.example.android.bluetoothchat.Ui.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.example.android.bluetoothchat.cal.BleConfigActivity;
import com.example.android.bluetoothchat.cal.NewCalibrationActivity;
import com.jjoe64.graphview.GraphView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric supplies the shadows used here: the enabled adapter, granted permissions, started
 * intents, toasts and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity main;

    /**
     * Bluetooth must be enabled and the connect and scan permissions granted before the activity
     * is built, because start-up depends on both.
     */
    @Before
    public void start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(10);
    }

    @Test
    public void startsOnThePeakPageAndAsksForADevice() {
        assertEquals(View.VISIBLE, main.findViewById(R.id.peak_ton_layout).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.Signature_view_layout).getVisibility());
        assertEquals("not connected", String.valueOf(main.getActionBar().getSubtitle()));
        // peekNextStartedActivity leaves the intent queued, so the device list request is only
        // inspected here.
        Intent started = shadowOf(main).peekNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void savedSignaturesAreListedOpenedAndDeleted() throws Exception {
        // Signature files live in a "signatures" folder under the app's files dir, and each file's
        // name is the label shown in the list.
        File dir = new File(main.getFilesDir(), "signatures");
        dir.mkdirs();
        // Builds a 4052-byte image: 250 records of 16 bytes fill bytes 0 to 3999, and the trailer
        // follows from byte 4000.
        byte[] rv1 = new byte[4052];
        // Bytes 3 to 8 of record i get 64 + i / 4, so the value climbs once every four records,
        // for example 64 for records 0 to 3.
        for (int i = 0; i < 250; i++) for (int c = 3; c <= 8; c++) rv1[16 * i + c] = (byte) (64 + i / 4);
        rv1[4000] = 4;
        rv1[4020] = (byte) 0xE8; // capacity 1000, little-endian
        rv1[4021] = 0x03;
        Files.write(new File(dir, "2026-01-02 03:04:05").toPath(), rv1);
        // The same bytes are written under a second name. The list shows that name first, so
        // entries are ordered by name, not by write order.
        Files.write(new File(dir, "2026-01-01 00:00:00").toPath(), rv1);

        main.findViewById(R.id.btnOpenSig).performClick();
        FileListActivity files = Ui.next(main, FileListActivity.class);
        ListView list = files.findViewById(R.id.files);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2026-01-01 00:00:00", list.getAdapter().getItem(0));
        // Position 1 opens the later-named file; the result goes back to the main screen through
        // returnResult.
        shadowOf(list).performItemClick(1);
        Ui.returnResult(main, files);
        // Opening a saved signature shows the comms-paused toast, then draws the Total channel as
        // two series.
        assertEquals(main.getString(R.string.sig_comms_paused), ShadowToast.getTextOfLatestToast());
        GraphView graph = main.findViewById(R.id.graph);
        assertEquals("Total", graph.getTitle());
        assertEquals(2, graph.getSeries().size());

        main.findViewById(R.id.btnOpenSig).performClick();
        files = Ui.next(main, FileListActivity.class);
        list = files.findViewById(R.id.files);
        // A long press on position 0 asks for confirmation, and only the positive button deletes
        // the file.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(10);
        Ui.returnResult(main, files);
        assertFalse(new File(dir, "2026-01-01 00:00:00").exists());
        assertEquals("Signature 2026-01-01 00:00:00 deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSwipeOnTheChannelBarChangesTheChannel() throws Exception {
        // Runs the previous test first, so a saved signature is already on the graph with "Total"
        // as its title.
        savedSignaturesAreListedOpenedAndDeleted();
        GraphView graph = main.findViewById(R.id.graph);
        // A leftward swipe moves forward from Total to CH1. Two rightward swipes then go from CH1
        // back to Total and on to CH4, so stepping back from Total wraps to the last channel.
        swipe(main.findViewById(R.id.btnChgCorners), -300);
        assertEquals("CH1 (LR)", graph.getTitle());
        swipe(main.findViewById(R.id.btnChgCorners), 300);
        swipe(main.findViewById(R.id.btnChgCorners), 300);
        assertEquals("CH4 (RF)", graph.getTitle());
    }

    /**
     * Sends down, move and up events 10 ms apart at a fixed y of 20, with the move at the halfway
     * point. A leftward swipe starts at x 400 so that 400 - 300 ends at 100, still on the view. A
     * rightward swipe starts at 50 and ends at 350.
     */
    static void swipe(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = dx < 0 ? 400 : 50;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, 20, 0));
    }

    @Test
    public void theMenuOpensTheOtherScreens() {
        // getNextStartedActivity removes each intent as it is read, so each assertion sees only
        // the activity started by the click just before it.
        shadowOf(main).clickMenuItem(R.id.findBLEdevices);
        assertEquals(SensorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.calibrate);
        assertEquals(NewCalibrationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.cfgBLEdevices);
        assertEquals(BleConfigActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePageSpinnerAndTheSigButtonSwitchPages() {
        View peak = main.findViewById(R.id.peak_ton_layout), sig = main.findViewById(R.id.Signature_view_layout),
                log = main.findViewById(R.id.TonnageLog_view_layout);
        Spinner pages = main.findViewById(R.id.page_spinner);
        // Spinner positions 0, 1 and 2 select the peak, signature and tonnage log pages; the one
        // shown is VISIBLE and the others INVISIBLE.
        pages.setSelection(2);
        run(10);
        assertEquals("Now viewing: Tonnage Log", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, log.getVisibility());
        assertEquals(View.INVISIBLE, peak.getVisibility());
        pages.setSelection(1);
        run(10);
        assertEquals(View.VISIBLE, sig.getVisibility());
        assertEquals(View.INVISIBLE, log.getVisibility());
        pages.setSelection(0);
        run(10);
        assertEquals(View.VISIBLE, peak.getVisibility());
        Button sigButton = main.findViewById(R.id.button_sig);
        // The signature button toggles between the peak and signature pages, and its label always
        // names the page it would switch to next.
        sigButton.performClick();
        assertEquals(View.VISIBLE, sig.getVisibility());
        assertEquals("Peak Load", sigButton.getText().toString());
        sigButton.performClick();
        assertEquals(View.VISIBLE, peak.getVisibility());
        assertEquals("Signature", sigButton.getText().toString());
    }
}
