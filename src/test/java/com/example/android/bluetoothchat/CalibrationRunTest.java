/*
 * Robolectric tests for recording calibration hits: the side-by-side comparison list, the stacked
 * screen, the rule that Record waits for new readings, and the points-per-ton dialog. Each test
 * starts from a rig with corners assigned. It connects the simulated monitor and cells, sets
 * forces or monitor values, and lets time pass. It then checks the screen, the draft hits and the
 * monitor's own registers.
 */
package com.example.android.bluetoothchat;

import static com.example.android.bluetoothchat.Ui.run;
import static com.example.android.bluetoothchat.Ui.text;
import static com.example.android.bluetoothchat.Ui.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.android.bluetoothchat.cal.CalibrationCompareActivity;
import com.example.android.bluetoothchat.cal.CalibrationCompareStackedActivity;
import com.example.android.bluetoothchat.cal.CalibrationReportDraftStore;
import com.example.android.bluetoothchat.cal.CalibrationSessionStore;
import com.example.android.bluetoothchat.cal.CompleteCalibrationActivity;
import com.example.android.bluetoothchat.classic.ClassicChannelsStore;
import com.example.android.bluetoothchat.classic.ClassicSignatureStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class CalibrationRunTest {
    Rig rig;

    @Before
    public void press() throws Exception {
        rig = new Rig();
        rig.assignCorners();
    }

    /**
     * Reads the title of the visible hit row at the given position.
     */
    static String hitTitle(RecyclerView hits, int row) {
        return text(hits.getChildAt(row), R.id.tvHitTitle);
    }

    @Test
    public void theComparisonShowsEachCornerBesideItsMonitorChannelAndRecordsSixHits() {
        rig.connectAndRead();
        rig.connectCells();
        rig.cells[0].setForce(99.5f);
        CalibrationCompareActivity a = Robolectric.buildActivity(CalibrationCompareActivity.class).setup().get();
        run(600);
        // Row 0 is the LR corner: its cell's 99.5 sits beside monitor channel CH1's 100.0.
        View lr = ((RecyclerView) a.findViewById(R.id.rvCompare)).getChildAt(0);
        assertEquals("LR", text(lr, R.id.cornerBadge));
        assertEquals("Cell-LR", text(lr, R.id.bleName));
        assertEquals("99.5 tons", text(lr, R.id.bleValue));
        assertEquals("CH1 (LR)", text(lr, R.id.classicLabel));
        assertEquals("100.0 tons", text(lr, R.id.classicValue));
        assertEquals("101.5 tons", text(((RecyclerView) a.findViewById(R.id.rvCompare)).getChildAt(2), R.id.classicValue));

        View record = a.findViewById(R.id.btnRecord);
        RecyclerView hits = a.findViewById(R.id.rvHits);
        // Record disables itself while a hit is taken; the newest hit is listed first, so hit n
        // appears at row 0.
        for (int n = 1; n <= 6; n++) {
            assertTrue(record.isEnabled());
            record.performClick();
            assertFalse(record.isEnabled());
            run(5600);
            assertTrue(hitTitle(hits, 0).startsWith("Hit " + n + " \u2022"));
        }
        // After six hits Record stays disabled, and hit 1 has moved down to row 5.
        assertFalse(record.isEnabled());
        assertTrue(hitTitle(hits, 5).startsWith("Hit 1 \u2022"));
        a.findViewById(R.id.btnClearHits).performClick();
        run(10);
        assertEquals(0, hits.getAdapter().getItemCount());
    }

    @Test
    public void theStackedScreenRecordsNumberedHitsAndMovesOnFromThree() {
        rig.connectAndRead();
        rig.connectCells();
        CalibrationCompareStackedActivity a = Robolectric.buildActivity(CalibrationCompareStackedActivity.class).setup().get();
        run(600);
        View root = a.getWindow().getDecorView();
        assertEquals("100.0", text(root, R.id.tvTmLRVal));
        assertEquals("400.5", text(root, R.id.tvTmTotalVal));
        assertEquals("98.5", text(root, R.id.tvLcRRVal));
        assertEquals("400.5", text(root, R.id.tvLcTotalVal));
        View record = a.findViewById(R.id.btnRecord), next = a.findViewById(R.id.btnCalNext);
        RecyclerView hits = a.findViewById(R.id.rvHits);
        // At the start of round n, n − 1 hits exist, so Next turns on only once three are
        // recorded; unlike the comparison list, this screen lists hits oldest first.
        for (int n = 1; n <= 5; n++) {
            assertEquals(n > 3, next.isEnabled());
            record.performClick();
            run(1600);
        }
        assertTrue(hitTitle(hits, 0).startsWith("Hit 1 \u2022"));
        assertTrue(hitTitle(hits, 4).startsWith("Hit 5 \u2022"));
        assertTrue(text(hits.getChildAt(0), R.id.tvHitValues).startsWith("Tot 400.5 / 400.5    LR 100.0 / 100.0"));
        assertFalse(record.isEnabled());
        assertEquals(5, CalibrationReportDraftStore.hits().size());
        assertEquals(5, CalibrationReportDraftStore.hits().get(4).hitNumber);

        // Next leaves the five hits in the session store and opens the hub, which then receives
        // the monitor's signature.
        next.performClick();
        assertEquals(5, CalibrationSessionStore.count());
        Ui.next(a, CompleteCalibrationActivity.class);
        until(() -> ClassicSignatureStore.get().hasSignature());
    }

    @Test
    public void recordWaitsForFreshChangedValuesOrItsTimeout() {
        // Only the cells are connected; monitor values are pushed straight into the channel store,
        // so the test controls when they change.
        rig.connectCells();
        ClassicChannelsStore.get().setTonDp(1);
        ClassicChannelsStore.get().updateAll(400f, 100f, 98.5f, 101.5f, 100.5f);
        CalibrationCompareStackedActivity a = Robolectric.buildActivity(CalibrationCompareStackedActivity.class).setup().get();
        run(600);
        View record = a.findViewById(R.id.btnRecord);
        record.performClick();
        run(1000);
        assertFalse(record.isEnabled());
        // New monitor values alone do not finish the hit; it completes only once the load cells
        // change too.
        ClassicChannelsStore.get().updateAll(410f, 102f, 100f, 103f, 105f);
        run(10);
        assertFalse(record.isEnabled());
        for (int i = 0; i < 4; i++) rig.cells[i].setForce(90f + i);
        run(10);
        assertTrue(record.isEnabled());

        // With no new values, the hit is still taken once its timeout passes, here between one and
        // two seconds of run time.
        record.performClick();
        run(1000);
        assertFalse(record.isEnabled());
        run(1000);
        assertTrue(record.isEnabled());
    }

    @Test
    public void pptIsReadAdjustedAndProposedFromTheLoadCells() {
        // Monitor PPT registers hold tenths: 123 reads as 12.3 and 200 as 20.0.
        rig.monitor.calMode = 2;
        rig.monitor.ppt[1] = 123;
        rig.monitor.ppt[2] = 200;
        rig.cells[0].setForce(80f);
        rig.connectAndRead();
        rig.connectCells();
        CalibrationCompareStackedActivity a = Robolectric.buildActivity(CalibrationCompareStackedActivity.class).setup().get();
        // Waits until the channel store has read channel 2's PPT before opening the dialog.
        until(() -> ClassicChannelsStore.get().pptSnapshot()[2] == 20f);
        View ppt = a.findViewById(R.id.btnPpt);
        assertEquals(View.VISIBLE, ppt.getVisibility());
        ppt.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText et1 = dialog.findViewById(R.id.etPpt1), et2 = dialog.findViewById(R.id.etPpt2);
        assertEquals("12.3", et1.getText().toString());

        // Auto scales the current PPT by the monitor reading over the load-cell reading: 12.3 ×
        // 100 / 80 = 15.375, shown as 15.4.
        dialog.findViewById(R.id.btnPptAuto).performClick();
        assertEquals("15.4", et1.getText().toString());
        assertEquals("20.0", et2.getText().toString());
        assertEquals("0.0", ((EditText) dialog.findViewById(R.id.etPpt3)).getText().toString());
        // 15.4 lies outside 16 to 40, so a warning dialog is raised; it becomes the latest dialog,
        // on top of the PPT dialog.
        String warning = String.valueOf(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText());
        assertEquals("CH1 (LR): Calculated PPT not recommended.\nOptimum PPT range is between 40 and 16.\n"
                + "Please calibrate at a lower Gain Voltage.", warning);

        // Accepting writes 154 tenths to CH1 while CH2 keeps 200, and monitor readings keep
        // updating the screen afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(10);
        until(() -> rig.monitor.ppt[1] == 154);
        assertEquals(200, rig.monitor.ppt[2]);
        rig.monitor.peakTons[1] = 120;
        until(() -> "120.0".equals(((TextView) a.findViewById(R.id.tvTmLRVal)).getText().toString()));
    }
}
