/*
 * Fills a macro-enabled Excel calibration report template from the draft values held by
 * CalibrationReportDraftStore, and optionally produces a matching PDF through PdfExport. The
 * asset-based entry points copy the template into a cache temp file and hand it to export, which
 * opens it with Apache POI. export then runs the Front and Back writers, embeds the signature
 * picture, and writes the workbook to a new file. Every writer reaches its target through a
 * workbook defined name, resolved to a single cell, so names absent from the template are skipped
 * quietly. Dropdown cells receive 1-based option indices from the value-map helpers rather than
 * text.
 */
package com.example.android.bluetoothchat.cal;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.IOUtils;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Static-only utility; the private constructor blocks instantiation.
 */
public final class XlsmExport {
    private XlsmExport() {}

    /**
     * The template is only read here; the filled workbook goes to outXlsm. Writers run in a fixed
     * order before the picture is added and the file is written. Any exception, including a
     * missing signature anchor name, escapes before wb.write, so no output file is produced. ctx
     * is not read in this method.
     */
    public static void export(Context ctx, File templateXlsm, File outXlsm, File signature2x2Png) throws Exception {
        // Template must exist
        // Opened from a stream, so closing the package never writes the filled workbook back
        // into the template file.
        try (InputStream in = new FileInputStream(templateXlsm);
             OPCPackage pkg = OPCPackage.open(in);
             XSSFWorkbook wb = new XSSFWorkbook(pkg)) {

            // FRONT sheet fill
            writeCustomerPressInfo(wb, CalibrationReportDraftStore.customerPress());
            writeTonnageMonitorInfoFront(wb, CalibrationReportDraftStore.tonnageMonitor());
            writeTonnageSensorsFront(wb, CalibrationReportDraftStore.tonnageSensors());

            // OPTIONAL: physically fill Front_H1..H5 tables (no formulas)
            writeHitsFrontOptional(wb);

            // BACK sheet fill
            writeLoadcellInfoBack(wb, CalibrationReportDraftStore.loadcellInfo());
            writeTonnageMonitorBack(wb, CalibrationReportDraftStore.tonnageMonitor());
            writeChecklistBack(wb, CalibrationReportDraftStore.calibrationChecklist());

            // Embed signature PNG at the named cell Sig_ImageAnchor
            File sigPng = signature2x2Png;
            // An explicit signature file takes priority; only when it is null does the stored
            // signature path get used, and a blank stored path means no picture.
            if (sigPng == null) {
                CalibrationReportDraftStore.SignatureInfo sig = CalibrationReportDraftStore.signature();
                if (sig != null && sig.png2x2 != null && !sig.png2x2.trim().isEmpty()) {
                    sigPng = new File(sig.png2x2);
                }
            }
            // A path that does not exist on disk is skipped without error, so the report is still
            // written, just without a signature.
            if (sigPng != null && sigPng.exists()) {
                insertPngAtNamedAnchor(wb, "Sig_ImageAnchor", sigPng);
            }

            // Cells written by POI leave dependent formulas holding stale cached results, so this
            // flag makes the spreadsheet application recalculate when the file is opened.
            wb.setForceFormulaRecalculation(true);
            try (FileOutputStream fos = new FileOutputStream(outXlsm)) {
                wb.write(fos);
            }
        }
    }

    /**
     * Copies the template asset to a temp file, fills it and writes the result
     * into the "exports" folder of the app's external files dir.
     * Returns output file.
     */
    public static File exportFromAssets(Context ctx, String templateAssetName, String outFileName, File signature2x2Png) throws Exception {
        // mkdirs's return value is ignored; if the folder cannot be created, the later
        // FileOutputStream in export fails instead. An existing file with the same name is
        // overwritten.
        File outDir = new File(ctx.getExternalFilesDir(null), "exports");
        //noinspection ResultOfMethodCallIgnored
        outDir.mkdirs();
        File out = new File(outDir, outFileName);

        // Copy template out of assets first
        File tpl = File.createTempFile("cal_template_", ".xlsm", ctx.getCacheDir());
        // export takes a File, while assets can only be read as streams, so the template is copied
        // byte for byte into a unique cache file first.
        try (InputStream in = ctx.getAssets().open(templateAssetName);
             FileOutputStream fos = new FileOutputStream(tpl)) {
            IOUtils.copy(in, fos);
        }

        // The temp copy is deleted whether export returns normally or throws.
        try {
            export(ctx, tpl, out, signature2x2Png);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            tpl.delete();
        }
        return out;
    }

    /**
     * Immutable pair of the two files produced by one-tap export; both fields are set even though
     * they are only paths built before any writing.
     */
    public static class ExportResult {
        public final File xlsm;
        public final File pdf;

        public ExportResult(File xlsm, File pdf) {
            this.xlsm = xlsm;
            this.pdf = pdf;
        }
    }

    /**
     * One-tap export: builds XLSM and PDF into the "exports" folder.
     */
    public static ExportResult exportFromAssetsWithPdf(Context ctx, String templateAssetName, String outBaseNameNoExt, File signature2x2Png) throws Exception {
        // Both outputs share the base name, for example "Report1" gives Report1.xlsm and
        // Report1.pdf in the same exports folder.
        File outDir = new File(ctx.getExternalFilesDir(null), "exports");
        //noinspection ResultOfMethodCallIgnored
        outDir.mkdirs();
        File xlsm = new File(outDir, outBaseNameNoExt + ".xlsm");
        File pdf  = new File(outDir, outBaseNameNoExt + ".pdf");

        File tpl = File.createTempFile("cal_template_", ".xlsm", ctx.getCacheDir());
        try (InputStream in = ctx.getAssets().open(templateAssetName);
             FileOutputStream fos = new FileOutputStream(tpl)) {
            IOUtils.copy(in, fos);
        }
        // The finally block removes the temp template whether the XLSM or the PDF step fails. The
        // PDF step runs only after the XLSM is written, and it receives the caller's signature
        // file, not the stored fallback path.
        try {
            export(ctx, tpl, xlsm, signature2x2Png);
            PdfExport.export(ctx, pdf, signature2x2Png);
            return new ExportResult(xlsm, pdf);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            tpl.delete();
        }
    }

    
    // =========================
    // FRONT writers
    // =========================
    private static void writeCustomerPressInfo(XSSFWorkbook wb, CalibrationReportDraftStore.CustomerPressInfo cp) {
        // setStringNamed blanks the cell for null or whitespace-only text, so clearing a draft
        // field also clears any placeholder text in the template.
        setStringNamed(wb, "Front_Company", cp.company);
        setStringNamed(wb, "Front_Address", cp.address);
        setStringNamed(wb, "Front_City", cp.city);
        setStringNamed(wb, "Front_State", cp.state);
        setStringNamed(wb, "Front_Zip", cp.zip);
        setStringNamed(wb, "Front_Contact", cp.contact);
        setStringNamed(wb, "Front_Phone", cp.phone);

        // Header fields
        setStringNamed(wb, "Front_ServiceOrder", cp.serviceOrder);
        setStringNamed(wb, "Front_CalibratedBy", cp.calibratedBy);
        setStringNamed(wb, "Front_Date", cp.dateIso);

        // Press block (capacity accepts alternative names)
        setStringNamed(wb, "Front_PressMfg", cp.pressMfg);
        setStringNamed(wb, "Front_PressNumber", cp.pressNumber);
        setStringNamed(wb, "Front_PressModel", cp.pressModel);
        // The Any variant tries each name in order and writes to the first one that exists; it
        // stores "" for null rather than a blank cell.
        setStringNamedAny(wb, cp.pressCapacityValue, "Front_PressCapacity_Value", "Front_PressCapacityValue");
        // The capacity unit enum becomes a dropdown index, for example METRIC_TONS gives 2, while
        // null and US_TONS both give 1.
        setIntNamedAny(wb, mapPressCapacityUnitToDropDownIndex(cp.pressCapacityUnit), "Front_PressCapacity_Unit", "Front_PressCapacityUnit");
    }

    private static void writeTonnageMonitorInfoFront(XSSFWorkbook wb, CalibrationReportDraftStore.TonnageMonitorInfo mon) {
        setStringNamed(wb, "Front_MonitorMfg", mon.monitorMfg);
        // The free-text model is classified by substring into dropdown indices 1 to 10 (see
        // mapMonitorModelToDropDownIndex).
        setIntNamed(wb, "Front_MonitorModel", mapMonitorModelToDropDownIndex(mon.monitorModel));
        setStringNamed(wb, "Front_MonitorSerial", mon.monitorSerial);
    }

    /**
     * Requires ts.sensors to hold at least four entries, or an index exception aborts the whole
     * export. Only sensor 1's gainMode feeds the shared Gain Units dropdown.
     */
    private static void writeTonnageSensorsFront(XSSFWorkbook wb, CalibrationReportDraftStore.TonnageSensorsInfo ts) {
        // Gain Units dropdown (taken from the first sensor)
        setIntNamed(wb, "Front_GainUnits", mapGainModeToDropDownIndex(ts.sensors[0].gainMode));

        // Sensor rows (1..4) -> write every field.
        // Prefer compact names (Front_S{n}_*). Fall back to alternative names when needed.
        for (int i = 0; i < 4; i++) {
            // Each sensor's eight fields try the compact S{n} name first, then the Sensor{n} name;
            // for n = 2 that is Front_S2_Location, then Front_Sensor2_Location.
            CalibrationReportDraftStore.TonnageSensorsInfo.SensorEntry s = ts.sensors[i];
            int n = i + 1;

            // 1) Location
            setStringNamedAny(wb, s.location,
                    String.format(Locale.US, "Front_S%d_Location", n),
                    String.format(Locale.US, "Front_Sensor%d_Location", n));

            // 2) X1/X10
            setStringNamedAny(wb, s.x1x10,
                    String.format(Locale.US, "Front_S%d_X1X10", n),
                    String.format(Locale.US, "Front_Sensor%d_X1X10", n));

            // 3) Filter
            setStringNamedAny(wb, s.filter,
                    String.format(Locale.US, "Front_S%d_Filter", n),
                    String.format(Locale.US, "Front_Sensor%d_Filter", n));

            // 4) PTS/Ton
            setStringNamedAny(wb, s.ptsPerTon,
                    String.format(Locale.US, "Front_S%d_PtsPerTon", n),
                    String.format(Locale.US, "Front_Sensor%d_PtsPerTon", n));

            // 5) Balance Resistor
            setStringNamedAny(wb, s.balanceResistor,
                    String.format(Locale.US, "Front_S%d_BalanceResistor", n),
                    String.format(Locale.US, "Front_Sensor%d_BalanceRes", n));

            // 6) Gain Value
            setStringNamedAny(wb, s.gainValue,
                    String.format(Locale.US, "Front_S%d_GainValue", n),
                    String.format(Locale.US, "Front_Sensor%d_Gain", n));

            // 7) Peak Voltage
            setStringNamedAny(wb, s.peakVoltage,
                    String.format(Locale.US, "Front_S%d_PeakVoltage", n),
                    String.format(Locale.US, "Front_Sensor%d_PeakV", n));

            // 8) Starting Tonnage
            setStringNamedAny(wb, s.startingTonnage,
                    String.format(Locale.US, "Front_S%d_StartingTonnage", n),
                    String.format(Locale.US, "Front_Sensor%d_StartTons", n));
        }

        // Comments -> named cell, or cell B68 on the Front sheet when no name matches.
        if (!setStringNamedAny(wb, ts.comments, "Front_Comments", "Front_SensorComments")) {
            // The boolean from setStringNamedAny drives this fallback. The fixed cell B68 on the
            // sheet named "Front" is written only when neither comment name exists in the
            // template.
            setStringCell(wb, "Front", "B68", ts.comments);
        }

    }

    // =========================
    // BACK writers
    // =========================
    private static void writeLoadcellInfoBack(XSSFWorkbook wb, CalibrationReportDraftStore.LoadcellInfo li) {
        // Requires li.cells to hold at least four entries. These names have no aliases, so a
        // template lacking them simply leaves those cells untouched.
        for (int i = 0; i < 4; i++) {
            int n = i + 1;
            CalibrationReportDraftStore.LoadcellInfo.CellEntry lc = li.cells[i];
            setStringNamed(wb, String.format(Locale.US, "Back_Cell%d_Type", n), lc.type);
            setStringNamed(wb, String.format(Locale.US, "Back_Cell%d_CapacityTons", n), lc.capacityTons);
            setStringNamed(wb, String.format(Locale.US, "Back_Cell%d_Serial", n), lc.serial);
        }

        setStringNamed(wb, "Back_MonitorLocation", li.monitorLocation);
        setStringNamed(wb, "Back_OpeningSDAU", li.openingSdau);

        // Canonical names first, with short aliases as fallback.
        setStringNamedAny(wb, li.shutHeightAdjustment, "Back_ShutHeightAdjustment", "Back_ShutHeightAdj");
        setStringNamed(wb, "Back_StackupSource", li.stackupSource);
        setStringNamedAny(wb, li.xDimensionTypical, "Back_XDimensionTypical", "Back_XDimTypical");
        setStringNamedAny(wb, li.yDimensionTypical, "Back_YDimensionTypical", "Back_YDimTypical");

        // Placement checkboxes (Back_Place_* preferred; Back_Placement_* as fallback)
        setIntNamedAny(wb, (li.placementMask & PlacementDiagramView.POS_LR) != 0 ? 1 : 0, "Back_Place_LR", "Back_Placement_LR");
        setIntNamedAny(wb, (li.placementMask & PlacementDiagramView.POS_RR) != 0 ? 1 : 0, "Back_Place_RR", "Back_Placement_RR");
        setIntNamedAny(wb, (li.placementMask & PlacementDiagramView.POS_LF) != 0 ? 1 : 0, "Back_Place_LF", "Back_Placement_LF");
        setIntNamedAny(wb, (li.placementMask & PlacementDiagramView.POS_RF) != 0 ? 1 : 0, "Back_Place_RF", "Back_Placement_RF");
        setIntNamedAny(wb, (li.placementMask & PlacementDiagramView.POS_L) != 0 ? 1 : 0, "Back_Place_L", "Back_Placement_L");
        setIntNamedAny(wb, (li.placementMask & PlacementDiagramView.POS_R) != 0 ? 1 : 0, "Back_Place_R", "Back_Placement_R");
        setIntNamedAny(wb, (li.placementMask & PlacementDiagramView.POS_C) != 0 ? 1 : 0, "Back_Place_C", "Back_Placement_C");
        setIntNamedAny(wb, (li.placementMask & PlacementDiagramView.POS_RC) != 0 ? 1 : 0, "Back_Place_RC", "Back_Placement_RC");
        setIntNamedAny(wb, (li.placementMask & PlacementDiagramView.POS_FC) != 0 ? 1 : 0, "Back_Place_FC", "Back_Placement_FC");
    }

    private static void writeTonnageMonitorBack(XSSFWorkbook wb, CalibrationReportDraftStore.TonnageMonitorInfo mon) {
        // Status text is mapped by keyword to indices 1 to 6 before being written to the first
        // existing of the two names.
        setIntNamedAny(wb, mapStatusUponArrivalToDropDownIndex(mon.statusUponArrival), "Back_MonitorStatusUponArrival", "Back_StatusUponArrival");
        setStringNamed(wb, "Back_MonitorNotes", mon.notes);

        // Signal matrix checkboxes (V/C, LgSm, FIL) for sensors 1..4
        for (int col = 0; col < 4; col++) {
            // sensorSignal is read as three rows by at least four columns: row 0 feeds V/C, row 1
            // LgSm and row 2 FIL, with the column as the sensor number minus one.
            setIntNamed(wb, String.format(Locale.US, "Back_Sig_S%d_VC", col + 1), mon.sensorSignal[0][col] ? 1 : 0);
            setIntNamed(wb, String.format(Locale.US, "Back_Sig_S%d_LgSm", col + 1), mon.sensorSignal[1][col] ? 1 : 0);
            setIntNamed(wb, String.format(Locale.US, "Back_Sig_S%d_FIL", col + 1), mon.sensorSignal[2][col] ? 1 : 0);
        }

        // ZT-1 Series dropdown settings
        setIntNamed(wb, "Back_ZT_ThHL", mapTwoChoiceWithBlank(mon.ztThHL, "Th.H", "Th.L"));
        setIntNamed(wb, "Back_ZT_OffAz", mapTwoChoiceWithBlank(mon.ztOffAz, "OFF", "AZ"));
        setIntNamed(wb, "Back_ZT_OffPrb", mapTwoChoiceWithBlank(mon.ztOffPrb, "OFF", "PRB"));
        setIntNamed(wb, "Back_ZT_TrkPeak", mapTwoChoiceWithBlank(mon.ztTrkPeak, "TRK", "PEAK"));
        setIntNamed(wb, "Back_ZT_ZroGain", mapTwoChoiceWithBlank(mon.ztZroGain, "ZRO", "GAIN"));

        // Resolution dropdown settings
        setIntNamed(wb, "Back_Res_MstrSlv", mapTwoChoiceWithBlank(mon.resMstrSlv, "MSTR", "SLV"));
        setIntNamed(wb, "Back_Res_Rot4", mapTwoChoiceWithBlank(mon.resRot4, "OFF", "/4"));
        setIntNamed(wb, "Back_Res_Stat12", mapTwoChoiceWithBlank(mon.resStat12, "OFF", "/2"));
        setIntNamed(wb, "Back_Res_Stat13", mapTwoChoiceWithBlank(mon.resStat13, "OFF", "/3"));
        setIntNamed(wb, "Back_Res_Stat15", mapTwoChoiceWithBlank(mon.resStat15, "OFF", "/5"));
        setIntNamed(wb, "Back_Res_Stat22", mapTwoChoiceWithBlank(mon.resStat22, "OFF", "/2"));
        setIntNamed(wb, "Back_Res_Stat23", mapTwoChoiceWithBlank(mon.resStat23, "OFF", "/3"));
        setIntNamed(wb, "Back_Res_Stat25", mapTwoChoiceWithBlank(mon.resStat25, "OFF", "/5"));

        // TT-1 Sensor settings dropdown
        setIntNamed(wb, "Back_TT_RunCal", mapTwoChoiceWithBlank(mon.ttRunCal, "RUN", "CAL"));
        setIntNamed(wb, "Back_TT_GainZro", mapTwoChoiceWithBlank(mon.ttGainZro, "GAIN", "ZRO"));
        setIntNamed(wb, "Back_TT_TrkPk", mapTwoChoiceWithBlank(mon.ttTrkPk, "TRK", "PK"));
        setIntNamed(wb, "Back_TT_NcNo", mapTwoChoiceWithBlank(mon.ttNcNo, "N.C.", "N.O."));

        // Other notes box
        setStringNamed(wb, "Back_OtherSettings", mon.otherSettings);
    }

    private static void writeChecklistBack(XSSFWorkbook wb, CalibrationReportDraftStore.CalibrationChecklistInfo ck) {
        // Dropdown values
        setIntNamedAny(wb, mapChecklistSensorsTorqued(ck.sensorsTorqued), "Back_Check_SensorsTorqued", "Back_SensorsTorqued");
        setIntNamedAny(wb, mapChecklistTrigger(ck.trigger), "Back_Check_Trigger", "Back_Trigger");
        setIntNamedAny(wb, mapChecklistPressStops(ck.pressStopsWithAlarm), "Back_Check_PressStopsWithAlarm", "Back_PressStopsWithAlarm");

        // YES/NO (nullable) -> show blank when unknown
        setIntNamedAny(wb, mapTwoChoiceWithBlank(ck.calibrationInsertFilledOut, "YES", "NO"), "Back_Check_CalInsertFilledOut", "Back_CalInsertFilledOut");
        setIntNamedAny(wb, mapTwoChoiceWithBlank(ck.calibrationStickerApplied, "YES", "NO"), "Back_Check_CalStickerApplied", "Back_CalStickerApplied");
        // This item's second choice is "N/A", so "NO" maps to 1 (blank) here rather than 3.
        setIntNamedAny(wb, mapTwoChoiceWithBlank(ck.signatureCapturedAttached, "YES", "N/A"), "Back_Check_SignatureCapturedAttached", "Back_SignatureCaptured");

        // Text fields and calibration method dropdown
        setStringNamedAny(wb, ck.triggerSetting, "Back_Check_TriggerSetting", "Back_TriggerSetting");
        setStringNamedAny(wb, ck.delaySetting, "Back_Check_DelaySetting", "Back_DelaySetting");
        setIntNamedAny(wb, mapChecklistCalMethod(ck.calMethod), "Back_Check_CalMethod", "Back_CalMethod");
        setStringNamedAny(wb, ck.comAddress, "Back_Check_ComAddress", "Back_ComAddress");
    }

    /**
     * PHYSICALLY fill Front HIT1..HIT5 visible table fields (no formulas).
     * Looks up CalibrationReportDraftStore.hits() by reflection; any failure makes this a no-op.
     */
    
    private static void writeHitsFrontOptional(XSSFWorkbook wb) {
        // Every step is reflective and wrapped in one catch of Throwable. A failure anywhere,
        // including partway through writing cells, stops further filling and leaves the hits
        // already written in place.
        try {
            // getMethod finds only a public method named hits with no parameters; invoke gets a
            // null receiver, which works only when that method is static.
            Method m = CalibrationReportDraftStore.class.getMethod("hits");
            // A return value that is null or not a List ends the fill with no cells touched.
            Object o = m.invoke(null);
            if (!(o instanceof List)) return;

            @SuppressWarnings("unchecked")
            List<Object> hits = (List<Object>) o;

            // Sort chronologically when timestamp field exists; otherwise preserve insertion order.
            ArrayList<Object> sorted = new ArrayList<>();
            // Null entries are dropped before sorting, so the five slots are filled from non-null
            // hits only.
            for (Object h : hits) if (h != null) sorted.add(h);
            // Each hit's timestamp is the first public numeric field among timestampMs, ts and
            // timestamp, or 0 when none exists. List.sort is stable, so hits with equal or missing
            // timestamps keep their list order.
            sorted.sort((a, b) -> {
                long ta = readFieldLong(a, "timestampMs", "ts", "timestamp");
                long tb = readFieldLong(b, "timestampMs", "ts", "timestamp");
                return Long.compare(ta, tb);
            });

            // Two decimal places apply to every column unless hitFormat() returns a value, in
            // which case all five counts come from it.
            int dpClassic = 2;
            int dpBleLR = 2;
            int dpBleRR = 2;
            int dpBleLF = 2;
            int dpBleRF = 2;
            // Two decimal places apply to every column unless hitFormat() returns a value, in
            // which case all five counts come from it.
            CalibrationReportDraftStore.HitFormatInfo fi = CalibrationReportDraftStore.hitFormat();
            if (fi != null) {
                dpClassic = fi.dpClassic;
                dpBleLR = fi.dpBleLR;
                dpBleRR = fi.dpBleRR;
                dpBleLF = fi.dpBleLF;
                dpBleRF = fi.dpBleRF;
            }

            // Only the five earliest hits after sorting are written; with three hits, the H4 and
            // H5 cells keep their template contents.
            for (int i = 0; i < 5 && i < sorted.size(); i++) {
                Object h = sorted.get(i);
                if (h == null) continue;

                int n = i + 1;

                // Load-cell columns use the per-corner BLE decimal counts, and each value is read
                // from the first matching public field among several accepted names.
                setNumberNamedPreserveStyle(wb, String.format(Locale.US, "Front_H%d_LC_LR", n),
                        roundToDp(readFieldFloat(h, "bleLR", "lcLR", "appliedLr", "loadcellLr"), dpBleLR));

                setNumberNamedPreserveStyle(wb, String.format(Locale.US, "Front_H%d_LC_RR", n),
                        roundToDp(readFieldFloat(h, "bleRR", "lcRR", "appliedRr", "loadcellRr"), dpBleRR));

                setNumberNamedPreserveStyle(wb, String.format(Locale.US, "Front_H%d_LC_LF", n),
                        roundToDp(readFieldFloat(h, "bleLF", "lcLF", "appliedLf", "loadcellLf"), dpBleLF));

                setNumberNamedPreserveStyle(wb, String.format(Locale.US, "Front_H%d_LC_RF", n),
                        roundToDp(readFieldFloat(h, "bleRF", "lcRF", "appliedRf", "loadcellRf"), dpBleRF));

                // Monitor columns all share the classic decimal count.
                setNumberNamedPreserveStyle(wb, String.format(Locale.US, "Front_H%d_TM_LR", n),
                        roundToDp(readFieldFloat(h, "classicLR", "tmLR", "shownLr", "monitorLr"), dpClassic));

                setNumberNamedPreserveStyle(wb, String.format(Locale.US, "Front_H%d_TM_RR", n),
                        roundToDp(readFieldFloat(h, "classicRR", "tmRR", "shownRr", "monitorRr"), dpClassic));

                setNumberNamedPreserveStyle(wb, String.format(Locale.US, "Front_H%d_TM_LF", n),
                        roundToDp(readFieldFloat(h, "classicLF", "tmLF", "shownLf", "monitorLf"), dpClassic));

                setNumberNamedPreserveStyle(wb, String.format(Locale.US, "Front_H%d_TM_RF", n),
                        roundToDp(readFieldFloat(h, "classicRF", "tmRF", "shownRf", "monitorRf"), dpClassic));

                // The monitor total is read from fields such as classicTotalCh0 or tmTotal. It is
                // written as a plain number, not computed from the four corners.
                setNumberNamedPreserveStyle(wb, String.format(Locale.US, "Front_H%d_TM_Total", n),
                        roundToDp(readFieldFloat(h, "classicTotalCh0", "tmTotal", "shownTotal", "monitorTotal"), dpClassic));
            }

        } catch (Throwable ignore) {
            // CalibrationReportDraftStore may not have hits() yet; that's OK.
        }
    }

    /**
     * Returns the first public field found, even when its value is null (giving ""). Later names
     * are tried only when a field is absent or unreadable.
     */
    private static String readFieldString(Object obj, String... names) {
        if (obj == null) return "";
        for (String n : names) {
            try {
                Field f = obj.getClass().getField(n);
                Object v = f.get(obj);
                return v == null ? "" : String.valueOf(v);
            } catch (Throwable ignored) {}
        }
        return "";
    }

    /**
     * Unlike the string reader, a field that exists but holds a null or non-numeric value falls
     * through to the next name; 0 is the default when nothing matches.
     */
    private static long readFieldLong(Object obj, String... names) {
        if (obj == null) return 0L;
        for (String n : names) {
            try {
                Field f = obj.getClass().getField(n);
                Object v = f.get(obj);
                if (v instanceof Number) return ((Number) v).longValue();
            } catch (Throwable ignored) {}
        }
        return 0L;
    }

    /**
     * The decimal count is clamped to 0 through 6; for example, 3.14159f with dp 2 becomes "3.14".
     * Null, NaN and infinite values give "".
     */
    private static String fmtDp(Float v, int dp) {
        if (v == null) return "";
        if (Float.isNaN(v) || Float.isInfinite(v)) return "";
        if (dp < 0) dp = 0;
        if (dp > 6) dp = 6;
        // Locale.US keeps the decimal separator a period regardless of the device locale.
        return String.format(Locale.US, "%." + dp + "f", v);
    }

    /**
     * Numbers are converted to float, and strings are trimmed and parsed. An unparsable string
     * throws inside the try, so the next name is tried.
     */
    private static Float readFieldFloat(Object obj, String... names) {
        if (obj == null) return null;
        for (String n : names) {
            try {
                Field f = obj.getClass().getField(n);
                Object v = f.get(obj);
                // A field that exists but is null stops the search and yields null, even if a
                // later name holds a value.
                if (v == null) return null;
                if (v instanceof Number) return ((Number) v).floatValue();
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    if (s.isEmpty()) return null;
                    // Float.parseFloat("abc") throws NumberFormatException, which the catch below
                    // swallows.
                    return Float.parseFloat(s);
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /** Write number without destroying formatting; null => blank. */
    private static void setNumberNamedPreserveStyle(Workbook wb, String rangeName, Float v) {
        // Setting a value on an existing cell keeps its cell style, so number formats set in the
        // template still apply. A name missing from the template means nothing is written.
        Cell c = resolveNamedCell(wb, rangeName);
        if (c == null) return;
        // Null and non-finite values clear the cell. If setBlank throws, setCellType(BLANK) is
        // tried instead.
        if (v == null || Float.isNaN(v) || Float.isInfinite(v)) {
            try { c.setBlank(); } catch (Throwable ignored) { c.setCellType(CellType.BLANK); }
            return;
        }
        // The float is widened to double, so a rounded 12.35f is stored as about 12.350000381, and
        // the cell's number format governs what is shown.
        c.setCellValue(v);
    }

    /** Rounds to dp using simple half-up behavior. */
    private static Float roundToDp(Float v, int dp) {
        // Non-finite input becomes null, which callers turn into a blank cell.
        if (v == null || Float.isNaN(v) || Float.isInfinite(v)) return null;
        if (dp < 0) dp = 0;
        if (dp > 6) dp = 6;
        // The value is scaled by 10^dp, rounded by Math.round and divided back. For example,
        // 12.345f at dp 2 gives about 1234.5 and rounds to 12.35. Math.round breaks ties toward
        // positive infinity, so -0.125 gives -0.12.
        double m = Math.pow(10.0, dp);
        double x = v.doubleValue();
        // The value is scaled by 10^dp, rounded by Math.round and divided back. For example,
        // 12.345f at dp 2 gives about 1234.5 and rounds to 12.35. Math.round breaks ties toward
        // positive infinity, so -0.125 gives -0.12.
        double r = Math.round(x * m) / m;
        return (float) r;
    }
// =========================
    // POI helpers
    // =========================
    private static void setStringNamed(Workbook wb, String rangeName, String value) {
        // A missing name is a silent no-op. Non-blank text is stored exactly as given, surrounding
        // whitespace included.
        Cell c = resolveNamedCell(wb, rangeName);
        if (c == null) return;
        // Whitespace-only text such as "  " is treated as empty and blanks the cell.
        if (value == null || value.trim().isEmpty()) c.setBlank();
        else c.setCellValue(value);
    }

    /**
     * Like the string setter, this blanks the cell for null, NaN or infinite values and otherwise
     * stores the value as a double.
     */
    private static void setNumberNamed(Workbook wb, String rangeName, Float v) {
        Cell c = resolveNamedCell(wb, rangeName);
        if (c == null) return;
        if (v == null || Float.isNaN(v) || Float.isInfinite(v)) c.setBlank();
        else c.setCellValue(v.doubleValue());
    }

    /**
     * Spreadsheet numeric cells hold doubles, so the dropdown index or checkbox flag is stored as,
     * for example, 2.0.
     */
    private static void setIntNamed(Workbook wb, String rangeName, int v) {
        Cell c = resolveNamedCell(wb, rangeName);
        if (c == null) return;
        c.setCellValue((double) v);
    }

    /** Sets a string to the first matching named range in the list. Returns true if any matched. */
    private static boolean setStringNamedAny(Workbook wb, String value, String... names) {
        // Stops at the first name that resolves, so the order of names is the order of preference.
        // Only one cell is ever written, even if several names exist.
        for (String n : names) {
            Cell c = resolveNamedCell(wb, n);
            if (c != null) {
                c.setCellValue(value == null ? "" : value);
                return true;
            }
        }
        return false;
    }

    /** Sets an integer to the first matching named range in the list. Returns true if any matched. */
    private static boolean setIntNamedAny(Workbook wb, int value, String... names) {
        // Stops at the first name that resolves, so the order of names is the order of preference.
        // Only one cell is ever written, even if several names exist.
        for (String n : names) {
            Cell c = resolveNamedCell(wb, n);
            if (c != null) {
                c.setCellValue((double) value);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes by A1 address, creating the row and cell when absent. A missing sheet makes this a
     * no-op, and null is written as an empty string.
     */
    private static void setStringCell(Workbook wb, String sheetName, String a1, String value) {
        Sheet sh = wb.getSheet(sheetName);
        if (sh == null) return;
        CellReference cr = new CellReference(a1);
        Row r = sh.getRow(cr.getRow());
        if (r == null) r = sh.createRow(cr.getRow());
        Cell c = r.getCell(cr.getCol());
        if (c == null) c = r.createCell(cr.getCol());
        c.setCellValue(value == null ? "" : value);
    }

    /**
     * Turns a defined name into one writable cell; every named setter depends on it. Returns null
     * when the name, its formula or its sheet is missing.
     */
    private static Cell resolveNamedCell(Workbook wb, String name) {
        Name nm = wb.getName(name);
        if (nm == null) return null;
        // The formula is expected to be a single sheet-qualified cell, for example "Front!$B$12".
        // CellReference then yields the sheet name, row 11 and column 1, all zero-based.
        String ref = nm.getRefersToFormula();
        if (ref == null) return null;
        // The formula is expected to be a single sheet-qualified cell, for example "Front!$B$12".
        // CellReference then yields the sheet name, row 11 and column 1, all zero-based.
        CellReference cr = new CellReference(ref);
        Sheet sh = wb.getSheet(cr.getSheetName());
        if (sh == null) return null;
        Row r = sh.getRow(cr.getRow());
        // Rows and cells absent from the sheet are created here, so a name pointing at an empty,
        // unformatted cell can still receive a value.
        if (r == null) r = sh.createRow(cr.getRow());
        Cell c = r.getCell(cr.getCol());
        if (c == null) c = r.createCell(cr.getCol());
        return c;
    }

    /**
     * Both Sig_ImageAnchor and Sig_ImageBR must exist, or an IllegalStateException aborts the
     * export. The picture is stretched over the cell range between them.
     */
    private static void insertPngAtNamedAnchor(XSSFWorkbook wb, String topLeftNamedCell, File pngFile) throws Exception {
        Name tl = wb.getName(topLeftNamedCell);
        if (tl == null) throw new IllegalStateException("Missing named range: " + topLeftNamedCell);

        // The bottom-right name is fixed, while the top-left name comes from the parameter.
        Name br = wb.getName("Sig_ImageBR");
        if (br == null) throw new IllegalStateException("Missing named range: Sig_ImageBR");

        CellReference tlRef = new CellReference(tl.getRefersToFormula());
        CellReference brRef = new CellReference(br.getRefersToFormula());

        // The picture goes on the top-left name's sheet; the sheet part of the bottom-right
        // reference is not consulted.
        Sheet sh = wb.getSheet(tlRef.getSheetName());
        if (sh == null) throw new IllegalStateException("Missing sheet for anchor: " + tlRef.getSheetName());

        byte[] bytes;
        try (InputStream is = new FileInputStream(pngFile)) {
            bytes = IOUtils.toByteArray(is);
        }
        // The whole file is read into memory and registered as PNG data whatever its actual
        // content. The returned index links the drawing to that picture.
        int pictureIdx = wb.addPicture(bytes, Workbook.PICTURE_TYPE_PNG);

        // createDrawingPatriarch returns the sheet's drawing layer, adding one if the sheet has
        // none.
        Drawing<?> drawing = sh.createDrawingPatriarch();
        CreationHelper helper = wb.getCreationHelper();
        ClientAnchor anchor = helper.createClientAnchor();

        // In a two-cell anchor with zero offsets, the picture ends at the top-left corner of the
        // Col2/Row2 cell. For example, B10 to D12 covers columns B to C and rows 10 to 11.
        anchor.setCol1(tlRef.getCol());
        anchor.setRow1(tlRef.getRow());
        // In a two-cell anchor with zero offsets, the picture ends at the top-left corner of the
        // Col2/Row2 cell. For example, B10 to D12 covers columns B to C and rows 10 to 11.
        anchor.setCol2(brRef.getCol());
        anchor.setRow2(brRef.getRow());

        // inset in pixels (9525 EMU per pixel); currently none
        int px = 0;
        // With px at 0, every offset is 0, so the picture fills the anchor cells edge to edge. A
        // positive px pulls all four sides inward by that many pixels.
        int padEmu = px * Units.EMU_PER_PIXEL;
        anchor.setDx1(padEmu);
        anchor.setDy1(padEmu);
        anchor.setDx2(-padEmu);
        anchor.setDy2(-padEmu);

        drawing.createPicture(anchor, pictureIdx);
    }

    // =========================
    // Value maps (dropdown indices, 1 = blank)
    // =========================
    private static int mapPressCapacityUnitToDropDownIndex(CalibrationReportDraftStore.CapacityUnit u) {
        // Null and any unlisted enum value share index 1 with US_TONS, so an unset unit and US
        // tons give the same cell value.
        if (u == null) return 1;
        switch (u) {
            case US_TONS: return 1;
            case METRIC_TONS: return 2;
            case KN: return 3;
            default: return 1;
        }
    }

    /**
     * Input is trimmed and upper-cased, then tested by substring in a fixed order; the first match
     * wins. Any non-blank text that matches none of the tests gets 10.
     */
    private static int mapMonitorModelToDropDownIndex(String model) {
        if (model == null || model.trim().isEmpty()) return 1;
        String m = model.trim().toUpperCase(Locale.US);

        // This test runs before the SLM test, so "ZT-SLM1" contains both "ZT" and "1" and maps to
        // 2, not 3.
        if (m.contains("ZT") && m.contains("1")) return 2;          // ZT-1
        if (m.contains("ZT") && (m.contains("SLM") || m.contains("SLIM"))) return 3; // ZT-SLM
        if (m.contains("TTLM")) return 4;
        if (m.contains("PWI")) return 5;
        if (m.contains("QUIK")) return 6;
        if (m.contains("TQM")) return 7;
        if (m.contains("N260")) return 8;
        if (m.contains("N600")) return 9;

        // Default
        return 10; // Other
    }


    private static int mapGainModeToDropDownIndex(String gainUnits) {
        // 1 = blank, 2 = contains "V" (a voltage), 3 = anything else, VALUE included
        if (gainUnits == null || gainUnits.trim().isEmpty()) return 1;
        // Matching is case-insensitive, so "mV/V" becomes "MV/V", contains V and maps to 2.
        String g = gainUnits.trim().toUpperCase(Locale.US);
        if (g.contains("V") && !g.equals("VALUE")) return 2;
        return 3;
    }

    /**
     * Keywords are tested in order, so "NOT WORKING" contains WORKING and maps to 2. Unmatched
     * non-blank text maps to 6.
     */
    private static int mapStatusUponArrivalToDropDownIndex(String s) {
        if (s == null || s.trim().isEmpty()) return 1;
        String v = s.trim().toUpperCase(Locale.US);
        if (v.contains("WORKING")) return 2;
        if (v.contains("NEW")) return 3;
        if (v.contains("CORNER")) return 4;
        if (v.contains("VALUE")) return 5;
        return 6;
    }

    /**
     * Index 2 needs both YES and NEW. Any text containing NO, such as "NONE", maps to 3, and other
     * non-blank text maps to 4.
     */
    private static int mapChecklistSensorsTorqued(String s) {
        if (s == null || s.trim().isEmpty()) return 1;
        String v = s.trim().toUpperCase(Locale.US);
        if (v.contains("YES") && v.contains("NEW")) return 2;
        if (v.contains("NO")) return 3;
        return 4;
    }

    /**
     * Substrings let abbreviations match, for example "Threshold" contains THRESH and maps to 3.
     * Unmatched non-blank text maps to 5.
     */
    private static int mapChecklistTrigger(String s) {
        if (s == null || s.trim().isEmpty()) return 1;
        String v = s.trim().toUpperCase(Locale.US);
        if (v.contains("PROBE")) return 2;
        if (v.contains("THRESH")) return 3;
        if (v.contains("RESOL")) return 4;
        return 5;
    }

    /**
     * Only the exact word NO (after trim and upper-casing) gives 2. "NO ALARM" instead falls
     * through to 4 unless it mentions TOP STOP; "YES, IMM STOP" gives 4.
     */
    private static int mapChecklistPressStops(String s) {
        if (s == null || s.trim().isEmpty()) return 1;
        String v = s.trim().toUpperCase(Locale.US);
        if (v.equals("NO")) return 2;
        if (v.contains("TOP STOP")) return 3;
        return 4;
    }

    /**
     * Any non-blank text without ANALOG maps to 3.
     */
    private static int mapChecklistCalMethod(String m) {
        if (m == null || m.trim().isEmpty()) return 1;
        String v = m.trim().toUpperCase(Locale.US);
        if (v.contains("ANALOG")) return 2;
        return 3;
    }

    /** For two-choice dropdowns: empty => 1; first option => 2; second option => 3; everything else => 1. */
    private static int mapTwoChoiceWithBlank(String v, String yesLabel, String noLabel) {
        // The input is upper-cased and tested for containing each label, first label first. With
        // labels "OFF" and "AZ", "off/az" matches OFF and gives 2.
        if (v == null || v.trim().isEmpty()) return 1;
        String s = v.trim().toUpperCase(Locale.US);
        // Because the first label is tested first, input containing both labels always yields 2.
        if (s.equalsIgnoreCase(yesLabel) || s.contains(yesLabel.toUpperCase(Locale.US))) return 2;
        if (s.equalsIgnoreCase(noLabel)  || s.contains(noLabel.toUpperCase(Locale.US)))  return 3;
        return 1;
    }
}
