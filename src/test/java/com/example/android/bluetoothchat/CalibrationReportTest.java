/*
 * Robolectric tests for the calibration hub and the screens it leads to: the linearity plot,
 * signature review, tonnage sensors, saving and reloading sessions, and the workbook and PDF
 * export with sharing. Before each test a rig is built and corners are assigned. recordHits
 * connects the monitor and the cells, records hits on the stacked screen and lands on the hub, and
 * approveSignature adds an approved signature. Form data is set straight on
 * CalibrationReportDraftStore, which the save, load and export paths read back. Native graphics
 * mode renders views with real pixels, which the PNG size checks below assume.
 */
package com.example.android.bluetoothchat;

import static com.example.android.bluetoothchat.Ui.run;
import static com.example.android.bluetoothchat.Ui.text;
import static com.example.android.bluetoothchat.Ui.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.example.android.bluetoothchat.cal.CalibrationChecklistActivity;
import com.example.android.bluetoothchat.cal.CalibrationCompareStackedActivity;
import com.example.android.bluetoothchat.cal.CalibrationReportDraftStore;
import com.example.android.bluetoothchat.cal.CalibrationSessionManager;
import com.example.android.bluetoothchat.cal.CalibrationSessionStore;
import com.example.android.bluetoothchat.cal.CompleteCalibrationActivity;
import com.example.android.bluetoothchat.cal.CustomerPressInfoActivity;
import com.example.android.bluetoothchat.cal.LoadcellInfoActivity;
import com.example.android.bluetoothchat.cal.PlotLinearityActivity;
import com.example.android.bluetoothchat.cal.ReviewSignatureActivity;
import com.example.android.bluetoothchat.cal.TonnageMonitorActivity;
import com.example.android.bluetoothchat.cal.TonnageSensorsActivity;
import com.example.android.bluetoothchat.classic.ClassicSignatureStore;
import com.jjoe64.graphview.GraphView;

import java.io.File;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
public class CalibrationReportTest {
    Rig rig;

    @Before
    public void press() throws Exception {
        rig = new Rig();
        rig.assignCorners();
    }

    /** Records hits on the stacked screen, the load cells rising 10 t a hit, then taps Next. */
    CompleteCalibrationActivity recordHits(int n) {
        // Both the monitor and the cells are connected before the stacked screen opens, since each
        // recorded hit holds monitor readings beside load-cell readings.
        rig.connectAndRead();
        rig.connectCells();
        CalibrationCompareStackedActivity s = Robolectric.buildActivity(CalibrationCompareStackedActivity.class).setup().get();
        run(600);
        for (int i = 0; i < n; i++) {
            // On hit i, cell c reads 100 + 10i + c, so hit 0 is 100 to 103 and hit 2 is 120 to
            // 123, summing to 486; LR, as cell 0, reads 100, 110, 120 and so on.
            for (int c = 0; c < 4; c++) rig.cells[c].setForce(100f + 10 * i + c);
            run(10);
            s.findViewById(R.id.btnRecord).performClick();
            // Record stays disabled while a hit is being taken, so each round waits before the
            // next click.
            run(1600);
        }
        s.findViewById(R.id.btnCalNext).performClick();
        // Next leads to the hub, which is returned for the tests to drive.
        return Ui.next(s, CompleteCalibrationActivity.class);
    }

    /** Waits for the monitor's signature, then approves it on Review Signature. */
    void approveSignature(CompleteCalibrationActivity hub) {
        // The signature arrives from the monitor some time after the hub opens, so the review
        // screen is only opened once it exists.
        until(() -> ClassicSignatureStore.get().hasSignature());
        hub.findViewById(R.id.btnReviewSignature).performClick();
        Ui.next(hub, ReviewSignatureActivity.class).findViewById(R.id.btnApprove).performClick();
    }

    @Test
    public void theHubOpensEverySubScreenAndMarksTheFinishedOnes() {
        // The controller is kept so the hub can be paused and resumed later to refresh its
        // finished marks.
        ActivityController<CompleteCalibrationActivity> c = Robolectric.buildActivity(CompleteCalibrationActivity.class).setup();
        CompleteCalibrationActivity hub = c.get();
        int[] ids = {R.id.btnPlotLinearity, R.id.btnReviewSignature, R.id.btnCustomerPressInfo, R.id.btnTonnageMonitor,
                R.id.btnTonnageSensors, R.id.btnLoadcellInfo, R.id.btnCalibrationChecklist};
        Class<?>[] screens = {PlotLinearityActivity.class, ReviewSignatureActivity.class, CustomerPressInfoActivity.class,
                TonnageMonitorActivity.class, TonnageSensorsActivity.class, LoadcellInfoActivity.class,
                CalibrationChecklistActivity.class};
        // Each button must have a label and open its matching screen; getNextStartedActivity
        // consumes the intent, so every click is checked against its own start.
        for (int i = 0; i < ids.length; i++) {
            Button b = hub.findViewById(ids[i]);
            assertFalse(b.getText().toString().isEmpty());
            b.performClick();
            assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(hub.findViewById(R.id.btnReport) instanceof Button);
        assertTrue(hub.findViewById(R.id.btnSaveCalibration) instanceof Button);

        // Opening the checklist again gets a real instance to fill in, while the loop above only
        // checked intents.
        hub.findViewById(R.id.btnCalibrationChecklist).performClick();
        CalibrationChecklistActivity checklist = Ui.next(hub, CalibrationChecklistActivity.class);
        ((Spinner) checklist.findViewById(R.id.spPressStops)).setSelection(3);
        CalibrationSetupTest.type(checklist, R.id.etComAddress, "7");
        checklist.findViewById(R.id.btnSave).performClick();
        assertTrue(checklist.isFinishing());
        // Item 3 of the press-stops spinner is stored as the text YES, IMM STOP, and saving
        // finishes the screen.
        assertEquals("YES, IMM STOP", CalibrationReportDraftStore.calibrationChecklist().pressStopsWithAlarm);
        assertEquals("7", CalibrationReportDraftStore.calibrationChecklist().comAddress);
        // Pausing and resuming makes the hub re-read the draft store: the checklist now carries a
        // check mark, while the untouched Tonnage Sensors button keeps its plain label.
        c.pause().resume();
        assertEquals("Calibration Checklist  \u2713", text(hub.getWindow().getDecorView(), R.id.btnCalibrationChecklist));
        assertEquals("Tonnage Sensors", text(hub.getWindow().getDecorView(), R.id.btnTonnageSensors));
    }

    @Test
    public void linearityPlotsTheRecordedTotalsAgainstTheIdealLine() {
        // With the session store cleared there are no hits, so the plot warns by toast and keeps a
        // default x range of 100.
        CalibrationSessionStore.clear();
        PlotLinearityActivity empty = Robolectric.buildActivity(PlotLinearityActivity.class).setup().get();
        assertEquals("No hits available. Record hits first.", ShadowToast.getTextOfLatestToast());
        assertEquals(100, ((GraphView) empty.findViewById(R.id.graphLinearity)).getViewport().getMaxX(false), 0);

        CompleteCalibrationActivity hub = recordHits(3);
        hub.findViewById(R.id.btnPlotLinearity).performClick();
        PlotLinearityActivity plot = Ui.next(hub, PlotLinearityActivity.class);
        GraphView g = plot.findViewById(R.id.graphLinearity);
        // Two series: the recorded totals first, the ideal line second.
        assertEquals(2, g.getSeries().size());
        assertEquals("IDEAL LINEARITY", g.getSeries().get(1).getTitle());
        // The highest recorded load-cell total is hit 3's 120 + 121 + 122 + 123 = 486, and the x
        // axis extends 5% past it to 510.3.
        assertEquals(486.0, g.getSeries().get(0).getHighestValueX(), 0.01);
        assertEquals(486.0 * 1.05, g.getViewport().getMaxX(false), 0.01);
    }

    @Test
    public void theSignatureIsReviewedZoomedAndApproved() {
        CompleteCalibrationActivity hub = recordHits(1);
        until(() -> ClassicSignatureStore.get().hasSignature());
        hub.findViewById(R.id.btnReviewSignature).performClick();
        ReviewSignatureActivity review = Ui.next(hub, ReviewSignatureActivity.class);
        run(10);
        assertEquals(View.GONE, review.findViewById(R.id.zoomPanel).getVisibility());
        GraphView gv1 = review.findViewById(R.id.gv1);
        // The first graph's trace peaks within 4.1 of 100, the monitor's LR reading.
        assertEquals(100.0, gv1.getSeries().get(0).getHighestValueY(), 4.1);
        // Tapping a cell swaps the 2x2 grid for one zoomed graph; tapping the zoomed graph brings
        // the grid back.
        review.findViewById(R.id.cell1).performClick();
        assertEquals(View.VISIBLE, review.findViewById(R.id.zoomPanel).getVisibility());
        assertEquals(View.GONE, review.findViewById(R.id.grid2x2).getVisibility());
        assertEquals("CH1 (LR)  (tap to return)", text(review.getWindow().getDecorView(), R.id.tvZoomTitle));
        review.findViewById(R.id.gvZoom).performClick();
        assertEquals(View.VISIBLE, review.findViewById(R.id.grid2x2).getVisibility());

        // Approval writes the 2x2 picture and the CH4 picture to files whose paths the draft store
        // keeps; the 2x2 file must exceed 1000 bytes, so a blank picture fails.
        review.findViewById(R.id.btnApprove).performClick();
        assertEquals("Signature approved and saved.", ShadowToast.getTextOfLatestToast());
        CalibrationReportDraftStore.SignatureInfo sig = CalibrationReportDraftStore.signature();
        assertTrue(sig.approved);
        assertTrue(new File(sig.png2x2).length() > 1000);
        assertTrue(new File(sig.pngCh4).exists());
    }

    @Test
    public void tonnageSensorsStartFromTheLoadCellPeaksAndShowTheDeviation() {
        // With two hits, each corner's start value is its peak load-cell reading, 110 to 113 from
        // hit 2.
        CompleteCalibrationActivity hub = recordHits(2);
        hub.findViewById(R.id.btnTonnageSensors).performClick();
        TonnageSensorsActivity a = Ui.next(hub, TonnageSensorsActivity.class);
        run(1000);
        View root = a.getWindow().getDecorView();
        assertEquals("110.0", text(root, R.id.etStart1));
        assertEquals("113.0", text(root, R.id.etStart4));
        // Deviation is (monitor − start) / start: for LR, (100 − 110) / 110 = −9.09%, and with a
        // start of 98, (100 − 98) / 98 = 2.04%; an empty start shows a dash.
        assertEquals("-9.09%", text(root, R.id.tvDev1));
        CalibrationSetupTest.type(a, R.id.etStart1, "");
        assertEquals("\u2014", text(root, R.id.tvDev1));
        CalibrationSetupTest.type(a, R.id.etStart1, "98");
        assertEquals("2.04%", text(root, R.id.tvDev1));
        ((Spinner) a.findViewById(R.id.spGainModeTop)).setSelection(1);
        // Item 1 on the top gain-mode spinner is saved as VALUE, which the assert below reads from
        // the fourth sensor.
        run(10);
        CalibrationSetupTest.type(a, R.id.etPts2, "12.5");
        a.findViewById(R.id.btnSave).performClick();
        CalibrationReportDraftStore.TonnageSensorsInfo ts = CalibrationReportDraftStore.tonnageSensors();
        assertEquals("98", ts.sensors[0].startingTonnage);
        assertEquals("12.5", ts.sensors[1].ptsPerTon);
        assertEquals("VALUE", ts.sensors[3].gainMode);
        assertTrue(ts.completed);
    }

    @Test
    public void aCalibrationIsSavedListedLoadedAndDeleted() throws Exception {
        CompleteCalibrationActivity hub = recordHits(1);
        approveSignature(hub);
        // Company and placement are set straight in the draft store, so the snapshot and reload
        // checks below have known values.
        CalibrationReportDraftStore.customerPress().company = "Acme Stamping";
        CalibrationReportDraftStore.loadcellInfo().placementMask = 0x41;
        hub.findViewById(R.id.btnSaveCalibration).performClick();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        EditText label = Ui.find(save.getWindow().getDecorView(), EditText.class);
        // The suggested label ends with the company name after an underscore.
        assertTrue(label.getText().toString().endsWith("_Acme Stamping"));
        label.setText("Job 42");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving finishes later, so the test waits for the Saved toast before reading files.
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Saved: "));
        // The label Job 42 is saved under the directory Job_42, with the space turned into an
        // underscore, and that session becomes the active one.
        File json = new File(CalibrationSessionManager.getSessionsRoot(hub), "Job_42/session.json");
        assertTrue(json.exists());
        assertTrue(new File(json.getParentFile(), "sig_2x2.png").exists());
        assertEquals("Job_42", CalibrationSessionManager.getActiveSessionId(hub));
        String saved = CalibrationSessionManager.readSnapshot(json).customerPress.company;
        assertEquals("Acme Stamping", saved);

        // The second save uses the neutral button, which overwrites Job_42 in place: the company
        // changed in between ends up in the same session.json.
        hub.findViewById(R.id.btnSaveCalibration).performClick();
        CalibrationReportDraftStore.customerPress().company = "Acme Forming";
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        until(() -> "Acme Forming".equals(CalibrationSessionManager.readSnapshot(json).customerPress.company));

        // Clearing the draft first shows that loadSession alone restores the company, the
        // placement mask, the one hit with LR 100 and the signature path, which now points into
        // the session directory.
        CalibrationReportDraftStore.clearAll();
        assertNotNull(CalibrationSessionManager.loadSession(hub, "Job_42"));
        assertEquals("Acme Forming", CalibrationReportDraftStore.customerPress().company);
        assertEquals(0x41, CalibrationReportDraftStore.loadcellInfo().placementMask);
        assertEquals(1, CalibrationReportDraftStore.hits().size());
        assertEquals(100f, CalibrationReportDraftStore.hits().get(0).bleLR, 0f);
        assertEquals(new File(json.getParentFile(), "sig_2x2.png").getAbsolutePath(), CalibrationReportDraftStore.signature().png2x2);
        // Saved again under its own id, the loaded session keeps its signature pictures.
        int toasts = ShadowToast.shownToastCount();
        hub.findViewById(R.id.btnSaveCalibration).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The wait compares against the toast count taken before this save, so an earlier toast
        // cannot end it.
        until(() -> ShadowToast.shownToastCount() > toasts);
        assertTrue(new File(json.getParentFile(), "sig_2x2.png").length() > 1000);
        // saveNewSession adds a second session, so two are listed; deleting Job_42 leaves one.
        CalibrationSessionManager.saveNewSession(hub, "second");
        assertEquals(2, CalibrationSessionManager.listSessions(hub).size());
        CalibrationReportDraftStore.clearAll();
        // After clearing, loadLatestSession restores a session; both sessions hold Acme Forming,
        // since the second was saved from the loaded draft.
        assertNotNull(CalibrationSessionManager.loadLatestSession(hub));
        assertEquals("Acme Forming", CalibrationReportDraftStore.customerPress().company);
        assertTrue(CalibrationSessionManager.deleteSession(hub, "Job_42"));
        assertEquals(1, CalibrationSessionManager.listSessions(hub).size());
    }

    @Test
    public void theReportExportsAWorkbookAndAPdfAndSharesThem() throws Exception {
        CompleteCalibrationActivity hub = recordHits(5);
        approveSignature(hub);
        // These draft values pick among fixed options; the asserts below show the workbook stores
        // such choices as numbers.
        CalibrationReportDraftStore.customerPress().company = "Acme Stamping";
        CalibrationReportDraftStore.customerPress().pressCapacityUnit = CalibrationReportDraftStore.CapacityUnit.KN;
        CalibrationReportDraftStore.tonnageMonitor().monitorModel = "ZT-SLIM";
        CalibrationReportDraftStore.tonnageMonitor().statusUponArrival = "NEW INSTALL";
        CalibrationReportDraftStore.tonnageSensors().sensors[0].gainMode = "VALUE";
        CalibrationReportDraftStore.tonnageSensors().comments = "Checked all four corners";
        CalibrationReportDraftStore.loadcellInfo().placementMask = 0x40;
        CalibrationReportDraftStore.calibrationChecklist().pressStopsWithAlarm = "YES, IMM STOP";
        CalibrationReportDraftStore.calibrationChecklist().trigger = "RESOLVER";
        CalibrationReportDraftStore.tonnageMonitor().ztOffAz = "AZ";

        hub.findViewById(R.id.btnReport).performClick();
        // The test waits for the completion dialog before opening the exported files.
        until(() -> ShadowDialog.getLatestDialog() != null);
        File dir = new File(hub.getExternalFilesDir(null), "exports");
        File xlsm = new File(dir, "Tonnage_Calibration_Export.xlsm"), pdf = new File(dir, "Tonnage_Calibration_Export.pdf");
        // Cells are found by defined names through named, so the checks do not depend on the sheet
        // layout.
        try (XSSFWorkbook wb = new XSSFWorkbook(xlsm)) {
            assertEquals("Acme Stamping", named(wb, "Front_Company").getStringCellValue());
            assertEquals(3, named(wb, "Front_PressCapacity_Unit").getNumericCellValue(), 0);
            assertEquals(3, named(wb, "Front_MonitorModel").getNumericCellValue(), 0);
            assertEquals(3, named(wb, "Front_GainUnits").getNumericCellValue(), 0);
            assertEquals(3, named(wb, "Back_MonitorStatusUponArrival").getNumericCellValue(), 0);
            assertEquals(4, named(wb, "Back_Check_PressStopsWithAlarm").getNumericCellValue(), 0);
            assertEquals(4, named(wb, "Back_Check_Trigger").getNumericCellValue(), 0);
            assertEquals(3, named(wb, "Back_ZT_OffAz").getNumericCellValue(), 0);
            // Placement mask 0x40 sets the C box to 1 and leaves FC at 0.
            assertEquals(1, named(wb, "Back_Place_C").getNumericCellValue(), 0);
            assertEquals(0, named(wb, "Back_Place_FC").getNumericCellValue(), 0);
            assertEquals("Checked all four corners", named(wb, "Front_Comments").getStringCellValue());
            for (int n = 1; n <= 5; n++) {
                // Load-cell LR for hit n is 100 + 10(n − 1), as set in recordHits, while the
                // monitor columns stay at its fixed 100.0 LR and 400.5 total.
                assertEquals(100 + 10 * (n - 1), named(wb, "Front_H" + n + "_LC_LR").getNumericCellValue(), 0.001);
                assertEquals(100.0, named(wb, "Front_H" + n + "_TM_LR").getNumericCellValue(), 0.001);
                assertEquals(400.5, named(wb, "Front_H" + n + "_TM_Total").getNumericCellValue(), 0.001);
            }
            // The signature picture must be anchored at the cell named Sig_ImageAnchor and hold
            // more than 1000 bytes of image data.
            CellReference sig = new CellReference(wb.getName("Sig_ImageAnchor").getRefersToFormula());
            XSSFPicture pic = (XSSFPicture) wb.getSheet(sig.getSheetName()).getDrawingPatriarch().getShapes().get(0);
            assertEquals(sig.getRow(), pic.getClientAnchor().getRow1());
            assertEquals(sig.getCol(), pic.getClientAnchor().getCol1());
            assertTrue(pic.getPictureData().getData().length > 1000);
        }
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals(4, doc.getNumberOfPages());
        }

        // Confirming the done dialog starts a chooser that wraps an ACTION_SEND_MULTIPLE intent
        // carrying both files as content URIs from the app's file provider, with the workbook
        // first.
        androidx.appcompat.app.AlertDialog done = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(10);
        Intent chooser = shadowOf(hub).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("content://com.example.android.bluetoothchat.fileprovider/exports/Tonnage_Calibration_Export.xlsm",
                uris.get(0).toString());
    }

    /**
     * Resolves a defined name such as Front_Company to its sheet, row and column, and returns that
     * cell.
     */
    static Cell named(XSSFWorkbook wb, String name) {
        CellReference ref = new CellReference(wb.getName(name).getRefersToFormula());
        return wb.getSheet(ref.getSheetName()).getRow(ref.getRow()).getCell(ref.getCol());
    }
}
