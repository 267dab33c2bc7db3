/*
 * Robolectric tests for the setup forms used before a calibration: the landing screen, corner
 * assignment, customer and press details, load-cell details with the placement diagram, and the
 * tonnage monitor form. Each test builds a fresh rig. A form's Save writes to
 * CalibrationReportDraftStore and finishes the screen. Once resumed, the landing screen shows a
 * check mark on completed forms. The static helpers type, pickCorner and tap drive fields, corner
 * dialogs and touches, and type is reused by other tests.
 */
package com.example.android.bluetoothchat;

import static com.example.android.bluetoothchat.Ui.run;
import static com.example.android.bluetoothchat.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.example.android.bluetoothchat.cal.CalibrationCompareActivity;
import com.example.android.bluetoothchat.cal.CalibrationCompareStackedActivity;
import com.example.android.bluetoothchat.cal.CalibrationReportDraftStore;
import com.example.android.bluetoothchat.cal.Corner;
import com.example.android.bluetoothchat.cal.CornerStore;
import com.example.android.bluetoothchat.cal.CustomerPressInfoActivity;
import com.example.android.bluetoothchat.cal.LastCustomerStore;
import com.example.android.bluetoothchat.cal.LoadcellInfoActivity;
import com.example.android.bluetoothchat.cal.NewCalibrationActivity;
import com.example.android.bluetoothchat.cal.PlacementDiagramView;
import com.example.android.bluetoothchat.cal.TonnageMonitorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalibrationSetupTest {
    Rig rig;

    @Before
    public void press() throws Exception {
        rig = new Rig();
    }

    /**
     * Sets an EditText's text directly, so its text watchers fire as if the user typed;
     * CalibrationReportTest uses it too.
     */
    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    @Test
    public void theLandingScreenOpensTheFormsAndMarksFinishedOnes() {
        ActivityController<NewCalibrationActivity> c = Robolectric.buildActivity(NewCalibrationActivity.class).setup();
        NewCalibrationActivity landing = c.get();
        // Unfinished forms show their plain label.
        assertEquals("Customer Press Info", text(landing.getWindow().getDecorView(), R.id.btnCustomerPressInfo));

        landing.findViewById(R.id.btnCustomerPressInfo).performClick();
        CustomerPressInfoActivity customer = Ui.next(landing, CustomerPressInfoActivity.class);
        type(customer, R.id.etCompany, "Acme Stamping");
        type(customer, R.id.etCalibratedBy, "J. Doe");
        customer.findViewById(R.id.btnSave).performClick();
        landing.findViewById(R.id.btnTonnageMonitor).performClick();
        TonnageMonitorActivity monitor = Ui.next(landing, TonnageMonitorActivity.class);
        type(monitor, R.id.etMonitorSerial, "SN-1");
        monitor.findViewById(R.id.btnSave).performClick();
        // Pausing and resuming makes the landing screen re-read which forms are done; Loadcell
        // Info, not yet saved, has no mark.
        c.pause().resume();
        assertEquals("Customer Press Info  \u2713", text(landing.getWindow().getDecorView(), R.id.btnCustomerPressInfo));
        assertEquals("Tonnage Monitor  \u2713", text(landing.getWindow().getDecorView(), R.id.btnTonnageMonitor));
        assertEquals("Loadcell Info", text(landing.getWindow().getDecorView(), R.id.btnLoadcellInfo));

        landing.findViewById(R.id.btnLoadcellInfo).performClick();
        // Saving Loadcell Info with no edits still counts as done.
        Ui.next(landing, LoadcellInfoActivity.class).findViewById(R.id.btnSave).performClick();
        c.pause().resume();
        assertEquals("Loadcell Info  \u2713", text(landing.getWindow().getDecorView(), R.id.btnLoadcellInfo));
    }

    @Test
    public void startCalibrationWaitsUntilEveryConnectedCellHasACorner() {
        rig.connectCells();
        // A leftover hit is placed in the draft first, so the test can see that pressing Start
        // clears it.
        CalibrationReportDraftStore.setHits(java.util.Collections.singletonList(new CalibrationReportDraftStore.HitRecord()));
        NewCalibrationActivity landing = Robolectric.buildActivity(NewCalibrationActivity.class).setup().get();
        // Connected cells without corners block the start with a toast, and the corner assignment
        // screen opens instead.
        landing.findViewById(R.id.btnStartCalibration).performClick();
        assertEquals("Assign autocells before starting calibration.", ShadowToast.getTextOfLatestToast());
        assertTrue(CalibrationReportDraftStore.hits().isEmpty());
        Ui.next(landing, CalibrationActivity.class);

        // Corners are set directly in the store; three of four are still not enough, and only with
        // all four assigned does Start open the stacked comparison.
        CornerStore corners = new CornerStore(landing);
        corners.setExclusive(Rig.CELLS[0], Corner.LR);
        corners.setExclusive(Rig.CELLS[1], Corner.RR);
        corners.setExclusive(Rig.CELLS[2], Corner.LF);
        landing.findViewById(R.id.btnStartCalibration).performClick();
        Ui.next(landing, CalibrationActivity.class);
        corners.setExclusive(Rig.CELLS[3], Corner.RF);
        landing.findViewById(R.id.btnStartCalibration).performClick();
        Ui.next(landing, CalibrationCompareStackedActivity.class);
    }

    @Test
    public void cellsGetCornersOneEachAndTheComparisonOpens() {
        rig.connectCells();
        CalibrationActivity a = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
        run(600);
        ListView list = a.findViewById(R.id.list_cells);
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // An unassigned cell shows a dash after its name; the second line gives force with two
        // decimals, then the address.
        assertEquals("Cell-LR  \u2022  \u2014", text(row, android.R.id.text1));
        assertEquals("100.00 T   00:11:22:33:44:01", text(row, android.R.id.text2));

        // Corner index 0 is LR: giving it first to row 0 and then to row 1 moves it, because a
        // corner belongs to one cell only.
        pickCorner(list, 0, 0);
        pickCorner(list, 1, 0);
        assertEquals("Cell-LR  \u2022  \u2014", text(list.getAdapter().getView(0, null, list), android.R.id.text1));
        assertEquals("Cell-RR  \u2022  LR", text(list.getAdapter().getView(1, null, list), android.R.id.text1));
        // The store confirms that row 1 is Rig.CELLS[1] and holds LR.
        assertEquals(Corner.LR, new CornerStore(a).get(Rig.CELLS[1]));

        a.findViewById(R.id.btnCompare).performClick();
        Ui.next(a, CalibrationCompareActivity.class);
    }

    /**
     * Clicks a list row, then picks the corner at the given index in the dialog that opens.
     */
    static void pickCorner(ListView list, int row, int corner) {
        shadowOf(list).performItemClick(row);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, corner, corner);
        run(10);
    }

    @Test
    public void customerPressInfoRequiresItsFieldsAndRemembersTheCustomer() {
        CustomerPressInfoActivity a = Robolectric.buildActivity(CustomerPressInfoActivity.class).setup().get();
        // The date starts filled in as yyyy-MM-dd.
        assertTrue(text(a.getWindow().getDecorView(), R.id.etDate).matches("\\d{4}-\\d{2}-\\d{2}"));
        // Fields are validated in order, company first and then Calibrated By, and the screen
        // stays open while one is missing.
        a.findViewById(R.id.btnSave).performClick();
        assertEquals("Company is required", ShadowToast.getTextOfLatestToast());
        type(a, R.id.etCompany, "Acme Stamping");
        type(a, R.id.etAddress, "1 Press Rd");
        a.findViewById(R.id.btnSave).performClick();
        assertEquals("Calibrated By is required", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        type(a, R.id.etCalibratedBy, "J. Doe");
        a.findViewById(R.id.etDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, so 2025, 0, 15 is January 15, written back as 2025-01-15.
        picker.updateDate(2025, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(10);
        assertEquals("2025-01-15", text(a.getWindow().getDecorView(), R.id.etDate));
        ((Spinner) a.findViewById(R.id.spPressCapUnit)).setSelection(2);
        // Item 2 of the capacity-unit spinner is saved as KN.
        a.findViewById(R.id.btnSave).performClick();
        assertTrue(a.isFinishing());
        assertEquals("2025-01-15", CalibrationReportDraftStore.customerPress().dateIso);
        assertEquals(CalibrationReportDraftStore.CapacityUnit.KN, CalibrationReportDraftStore.customerPress().pressCapacityUnit);
        // A saved customer is also remembered in LastCustomerStore, apart from the draft.
        assertTrue(new LastCustomerStore(a).hasData());

        CalibrationReportDraftStore.clearAll();
        CustomerPressInfoActivity again = Robolectric.buildActivity(CustomerPressInfoActivity.class).setup().get();
        // After clearAll, Use Last Customer refills company and address, but Calibrated By stays
        // empty.
        again.findViewById(R.id.btnUseLastCustomer).performClick();
        assertEquals("Acme Stamping", text(again.getWindow().getDecorView(), R.id.etCompany));
        assertEquals("1 Press Rd", text(again.getWindow().getDecorView(), R.id.etAddress));
        assertEquals("", text(again.getWindow().getDecorView(), R.id.etCalibratedBy));
    }

    @Test
    public void loadcellInfoFillsCapacitiesFromTheCellsAndKeepsThePlacement() {
        rig.assignCorners();
        // Raw capacity 12345 with two decimal places appears as 123.45 in the third capacity
        // field, so each field reads its own cell's config.
        rig.cells[2].setConfig("Cell-LF", 12345, 2, 0);
        rig.connectCells();
        LoadcellInfoActivity a = Robolectric.buildActivity(LoadcellInfoActivity.class).setup().get();
        run(1000);
        assertEquals("500.0", text(a.getWindow().getDecorView(), R.id.etCap1));
        assertEquals("123.45", text(a.getWindow().getDecorView(), R.id.etCap3));

        PlacementDiagramView diagram = a.findViewById(R.id.diagram);
        float d = a.getResources().getDisplayMetrics().density;
        // The diagram's drawing area is inset 10 dp at the sides and 26 dp at top and bottom; taps
        // are placed at fractions of that area so they land on the C, RC and LR marks at any view
        // size.
        float left = 10 * d, right = diagram.getWidth() - 10 * d, top = 26 * d, bottom = diagram.getHeight() - 26 * d;
        tap(diagram, left + (right - left) * 0.5f, top + (bottom - top) * 0.49f);   // C
        tap(diagram, left + (right - left) * 0.5f, top + (bottom - top) * 0.25f);   // RC
        tap(diagram, left + (right - left) * 0.18f, top + (bottom - top) * 0.25f);  // LR
        // The three taps each set their bit, and together they equal 0x40 | 0x80 | 0x1.
        assertEquals(PlacementDiagramView.POS_C | PlacementDiagramView.POS_RC | PlacementDiagramView.POS_LR,
                CalibrationReportDraftStore.loadcellInfo().placementMask);
        assertEquals(0x40 | 0x80 | 0x1, CalibrationReportDraftStore.loadcellInfo().placementMask);

        type(a, R.id.etType1, "AutoCell 500");
        type(a, R.id.etSer4, "S-44");
        a.findViewById(R.id.btnSave).performClick();
        CalibrationReportDraftStore.LoadcellInfo li = CalibrationReportDraftStore.loadcellInfo();
        assertEquals("AutoCell 500", li.cells[0].type);
        // The capacity filled from the cell is saved along with the typed type and serial.
        assertEquals("500.0", li.cells[0].capacityTons);
        assertEquals("S-44", li.cells[3].serial);
        assertTrue(li.completed);
    }

    /**
     * Sends a down and an up at the same point 10 ms apart, which the diagram handles as a tap.
     */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theTonnageMonitorFormFollowsTheModelAndRequiresTheSerial() {
        TonnageMonitorActivity a = Robolectric.buildActivity(TonnageMonitorActivity.class).setup().get();
        Spinner model = a.findViewById(R.id.spMonitorModel);
        // Item 3 shows the TT mode section and hides the ZT one; item 1 instead shows the sensor
        // signal and resolver sections.
        model.setSelection(3); // TTLM
        run(10);
        assertEquals(View.VISIBLE, a.findViewById(R.id.secTtMode).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.secZtMode).getVisibility());
        model.setSelection(1); // ZT-SLIM
        run(10);
        assertEquals(View.VISIBLE, a.findViewById(R.id.secSensorSignal).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.secResolver).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.secTtMode).getVisibility());
        ((CheckBox) a.findViewById(R.id.cbLg3)).setChecked(true);
        ((Spinner) a.findViewById(R.id.spRot4)).setSelection(1);
        // Saving without a serial shows a toast and keeps the screen open.
        a.findViewById(R.id.btnSave).performClick();
        assertEquals("Monitor Serial # is required", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        type(a, R.id.etMonitorSerial, "SN-9");
        a.findViewById(R.id.btnSave).performClick();
        assertTrue(a.isFinishing());
        CalibrationReportDraftStore.TonnageMonitorInfo d = CalibrationReportDraftStore.tonnageMonitor();
        assertEquals("ZT-SLIM", d.monitorModel);
        // Checkbox Lg3 is stored at sensorSignal[1][2], and item 1 of rotation spinner 4 is stored
        // as /4.
        assertTrue(d.sensorSignal[1][2]);
        assertEquals("/4", d.resRot4);

        // Cancel finishes without saving, so the earlier serial SN-9 remains; the new screen opens
        // with the saved ZT-SLIM model and shows the resolver section.
        TonnageMonitorActivity cancel = Robolectric.buildActivity(TonnageMonitorActivity.class).setup().get();
        type(cancel, R.id.etMonitorSerial, "other");
        cancel.findViewById(R.id.btnCancel).performClick();
        assertTrue(cancel.isFinishing());
        assertEquals("SN-9", CalibrationReportDraftStore.tonnageMonitor().monitorSerial);
        assertEquals(View.VISIBLE, cancel.findViewById(R.id.secResolver).getVisibility());
    }
}
