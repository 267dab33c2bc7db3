/*
 * Builds a fixed four-page PDF calibration report from the values held by
 * CalibrationReportDraftStore and writes it to the given file. export reads every draft section,
 * copies and sorts the hits, then drives one PageCtx through the pages in order. Each draw helper
 * paints on the context's current canvas at its running y cursor and leaves y just below what it
 * drew, so the next helper stacks underneath. Two-column layouts save the cursor, draw each column
 * from the same start, and resume below the taller column. Sections are never split across pages,
 * and the PdfDocument is closed in a finally block even when drawing or writing throws.
 */
package com.example.android.bluetoothchat.cal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class PdfExport {
    private PdfExport() {}

    // Portrait page size
    private static final int PAGE_W = 1700;
    /**
     * The 1700 by 2200 page has the same 17:22 proportion as an 8.5 by 11 sheet, and every layout
     * number below is in these page units.
     */
    private static final int PAGE_H = 2200;

    /**
     * Applied on all four sides, so the usable content width is 1700 - 2 * 90 = 1520, the width
     * used by the full-width tables and boxes.
     */
    private static final int MARGIN = 90;

    /**
     * Vertical spacing steps used between blocks: small inside a section, medium after headers,
     * large between sections.
     */
    private static final int GAP_SM = 14;
    private static final int GAP_MD = 26;
    private static final int GAP_LG = 40;

    /**
     * The caller may pass null for the signature image, and the draft store is then consulted. The
     * customer/press, monitor, sensors, loadcell and checklist objects are dereferenced directly,
     * so the store must return non-null objects for them. Any I/O failure while writing outPdf
     * propagates to the caller.
     */
    public static void export(Context ctx, File outPdf, File signature2x2Png) throws Exception {
        // If caller didn't pass a signature png, try to use the draft store
        File sigPng = signature2x2Png;
        // Falls back to the stored signature path only when no file was passed in. A blank or
        // whitespace-only stored path is ignored.
        if (sigPng == null) {
            CalibrationReportDraftStore.SignatureInfo s = CalibrationReportDraftStore.signature();
            if (s != null && s.png2x2 != null && !s.png2x2.trim().isEmpty()) {
                sigPng = new File(s.png2x2);
            }
        }
        // A path that points at no file is dropped here, so page 4 prints a placeholder line
        // instead of trying to decode a missing file.
        if (sigPng != null && !sigPng.exists()) sigPng = null;

        // Pull draft data
        CalibrationReportDraftStore.CustomerPressInfo cp = CalibrationReportDraftStore.customerPress();
        CalibrationReportDraftStore.TonnageMonitorInfo tm = CalibrationReportDraftStore.tonnageMonitor();
        CalibrationReportDraftStore.TonnageSensorsInfo ts = CalibrationReportDraftStore.tonnageSensors();
        CalibrationReportDraftStore.LoadcellInfo lc = CalibrationReportDraftStore.loadcellInfo();
        CalibrationReportDraftStore.CalibrationChecklistInfo ck = CalibrationReportDraftStore.calibrationChecklist();
        // safeList turns a null list into an empty one and works on a copy, so the sort below
        // never reorders the store's own list.
        List<CalibrationReportDraftStore.HitRecord> hits = safeList(CalibrationReportDraftStore.hits());

        // Hit format (decimals) for report tables
        CalibrationReportDraftStore.HitFormatInfo hf = CalibrationReportDraftStore.hitFormat();

        // Sort hits by hitNumber if present, else timestamp
        hits.sort((a, b) -> {
            // Null hits count as number 0 and timestamp 0. Two hits are ordered by hitNumber only
            // when both numbers are positive. If either is unnumbered, they fall back to
            // timestamps, so hit #3 and an unnumbered hit are ordered by time.
            int ha = (a == null ? 0 : a.hitNumber);
            int hb = (b == null ? 0 : b.hitNumber);
            if (ha > 0 && hb > 0) return Integer.compare(ha, hb);
            long ta = a == null ? 0 : a.timestampMs;
            long tb = b == null ? 0 : b.timestampMs;
            return Long.compare(ta, tb);
        });

        // Decimals per displayed column; BLE columns fall back to the classic setting
        final int dpClassic = (hf != null ? hf.dpClassic : 2);
        final int dpBleLR   = (hf != null ? hf.dpBleLR :   dpClassic);
        final int dpBleRR   = (hf != null ? hf.dpBleRR :   dpClassic);
        final int dpBleLF   = (hf != null ? hf.dpBleLF :   dpClassic);
        final int dpBleRF   = (hf != null ? hf.dpBleRF :   dpClassic);

        PdfDocument doc = new PdfDocument();
        PageCtx pc = new PageCtx(doc);
        try {
            int pageNum = 1;
            // The post-increment passes 1 to the first page and leaves pageNum at 2 for the next
            // call.
            pc.newPage(pageNum++);

            // PAGE 1: Header + Customer/Press + Combined Hits + Linearity Plot
            drawHeader(pc, "PRESS CALIBRATION REPORT");
            pc.y += GAP_MD;

            // Customer & Press: two columns
            int colW = 740;
            // Column 2 starts at 90 + 740 + 40 = 870 and its 740 width ends at 1610, exactly the
            // right margin (1700 - 90).
            int x1 = MARGIN, x2 = MARGIN + colW + GAP_LG;
            // Both columns restart from this saved cursor, so they share a top edge even though
            // each block advances pc.y by 30.
            int yStart = pc.y;

            // Col 1
            pc.y = yStart;
            drawKeyValueBlock(pc, x1, "Company", cp.company);
            drawKeyValueBlock(pc, x1, "Address", cp.address);
            drawKeyValueBlock(pc, x1, "City", cp.city);
            drawKeyValueBlock(pc, x1, "State / Zip", joinNonEmpty(cp.state, cp.zip));
            drawKeyValueBlock(pc, x1, "Contact", cp.contact);
            drawKeyValueBlock(pc, x1, "Phone", cp.phone);
            drawKeyValueBlock(pc, x1, "Service Order #", cp.serviceOrder);
            drawKeyValueBlock(pc, x1, "Calibrated By", cp.calibratedBy);
            int yEnd1 = pc.y;

            // Col 2
            pc.y = yStart;
            drawKeyValueBlock(pc, x2, "Press Mfg", cp.pressMfg);
            drawKeyValueBlock(pc, x2, "Press #", cp.pressNumber);
            drawKeyValueBlock(pc, x2, "Press Model", cp.pressModel);
            drawKeyValueBlock(pc, x2, "Press Capacity",
                    joinNonEmpty(cp.pressCapacityValue, String.valueOf(cp.pressCapacityUnit)));
            drawKeyValueBlock(pc, x2, "Monitor Mfg", tm.monitorMfg);
            drawKeyValueBlock(pc, x2, "Monitor Model", tm.monitorModel);
            drawKeyValueBlock(pc, x2, "Monitor Serial #", tm.monitorSerial);
            drawKeyValueBlock(pc, x2, "Date", cp.dateIso);
            int yEnd2 = pc.y;

            // Resumes below the taller column. Each column holds 8 rows of 30, so today both end
            // 240 below yStart.
            pc.y = Math.max(yEnd1, yEnd2);
            pc.y += GAP_LG;

            // Hits (LC vs Monitor Display)
            drawSectionTitle(pc, "HITS (Applied to Load Cells vs Displayed on Monitor)");
            pc.y += GAP_SM;

            // Only the first five hits appear in these tables (see hitsRowCount), but all hits are
            // plotted below.
            drawHitsTable(pc, hits, dpClassic, dpBleLR, dpBleRR, dpBleLF, dpBleRF);

            pc.y += GAP_LG;

            // Plot: force aspect (wider than tall), and enough headroom so labels don't clip into next sections
            drawSectionTitle(pc, "Linearity Plot");
            pc.y += GAP_SM;

            final float plotW = 740f;
            // The default height is 0.85 * 740 = 629, which keeps the plot wider than tall.
            float plotH = 0.85f * plotW;

            // Reserve bottom room for axis labels
            final float reservedBottom = 120f;
            // Height left on page 1 after the bottom margin and the 120 reserved for the axis
            // titles, which are drawn below the plot rectangle.
            float maxPlotH = (PAGE_H - pc.y - MARGIN) - reservedBottom;
            // If less than 240 remains, the plot still gets 240.
            if (plotH > maxPlotH) plotH = Math.max(240f, maxPlotH); // never go too small
            // Centres the plot horizontally: (1700 - 740) / 2 = 480.
            float plotX = (PAGE_W - plotW) / 2f;

            RectF plot = new RectF(plotX, pc.y, plotX + plotW, pc.y + plotH);
            drawLinearityPlot(pc, plot, hits);

            // Move cursor below plot
            pc.y += (int) (plotH + GAP_MD);

            // PAGE 2
            pc.newPage(pageNum++);
            // newPage has already reset y to MARGIN, so every page header starts at the same
            // height.
            drawHeader(pc, "PRESS CALIBRATION REPORT");
            pc.y += GAP_MD;

            drawSectionTitle(pc, "Tonnage Sensors");
            drawSensorsTable(pc, ts, hits);
            pc.y += GAP_LG;

            // Comments: wrapped box
            drawSectionTitle(pc, "Comments");
            // Fixed-height box, 170 high: text that does not fit is cut off rather than growing
            // the box (see drawWrappedBox).
            drawWrappedBox(pc, nz(ts.comments), PAGE_W - 2 * MARGIN, 170);
            pc.y += GAP_LG;

            // Placement diagram
            drawSectionTitle(pc, "Autocell Placement and Info");
            drawPlacementDiagram(pc, lc.placementMask);
            pc.y += GAP_MD;

            // Loadcell info + cells
            drawLoadcellInfo(pc, lc);

            // PAGE 3
            pc.newPage(pageNum++);
            drawHeader(pc, "PRESS CALIBRATION REPORT");
            pc.y += GAP_MD;

            drawSectionTitle(pc, "Tonnage Monitor");
            pc.y += GAP_SM;
            drawTonnageMonitor(pc, tm);

            pc.y += GAP_LG;

            drawSectionTitle(pc, "Calibration Checklist");
            pc.y += GAP_SM;
            drawChecklist(pc, ck);

            // PAGE 4: signature
            pc.newPage(pageNum++);
            drawHeader(pc, "PRESS CALIBRATION REPORT");
            pc.y += GAP_MD;
            drawSectionTitle(pc, "Signature");
            pc.y += GAP_SM;

            // sigPng is null both when nothing was passed or stored and when the file was missing.
            if (sigPng == null) {
                drawBody(pc, "(No signature image found.)");
            } else {
                // The image may use the full content width and all remaining height down to the
                // bottom margin; drawSignatureImage only ever shrinks it.
                drawSignatureImage(pc, sigPng, PAGE_W - 2 * MARGIN, PAGE_H - pc.y - MARGIN);
            }

            // Finish & write
            pc.finishPage();
            try (FileOutputStream fos = new FileOutputStream(outPdf)) {
                doc.writeTo(fos);
            }
        } finally {
            // A page left open by a failing helper is finished first, so close neither throws over
            // the original error nor skips releasing the document's native resources.
            pc.finishPage();
            doc.close();
        }
    }

    // -------------------------
    // Rendering helpers
    // -------------------------

    private static void drawHeader(PageCtx pc, String title) {
        // Brand + title
        Paint p = pc.pTitle;
        // The brand text sits left-aligned at the margin. The title is right-aligned by
        // subtracting its measured width from the right margin, and both share the same baseline.
        pc.c.drawText("EXAMPLE CALIBRATION SERVICES", MARGIN, pc.y, pc.pBrand);
        pc.c.drawText(title, PAGE_W - MARGIN - pc.pTitle.measureText(title), pc.y, p);

        // The rule sits 22 below the text baseline, and the header leaves the cursor 22 + 26 = 48
        // below where it began.
        pc.y += 22;
        pc.c.drawLine(MARGIN, pc.y, PAGE_W - MARGIN, pc.y, pc.pLine);
        pc.y += GAP_MD;
    }

    /**
     * Draws a bold title and a thin full-width rule under it, advancing the cursor by 28 + 14 = 42
     * in total.
     */
    private static void drawSectionTitle(PageCtx pc, String title) {
        pc.c.drawText(title, MARGIN, pc.y, pc.pSection);
        pc.y += 28;
        pc.c.drawLine(MARGIN, pc.y, PAGE_W - MARGIN, pc.y, pc.pThinLine);
        pc.y += GAP_SM;
    }

    /**
     * One unwrapped line of body text, 30 units tall.
     */
    private static void drawBody(PageCtx pc, String text) {
        pc.c.drawText(text, MARGIN, pc.y, pc.pBody);
        pc.y += 30;
    }

    /**
     * The value begins right after the measured width of "label: ", so values sit flush against
     * labels of any length. Nothing is wrapped, and each call advances the cursor by one 30-unit
     * row.
     */
    private static void drawKeyValueBlock(PageCtx pc, int x, String label, String value) {
        String v = nz(value);
        pc.c.drawText(label + ": ", x, pc.y, pc.pLabel);
        float lx = pc.pLabel.measureText(label + ": ");
        pc.c.drawText(v, x + lx, pc.y, pc.pBody);
        pc.y += 30;
    }

    /**
     * Draws a filled light-grey box with an outline at the margin, then fills it with
     * greedy-wrapped text. The cursor is set to the box bottom no matter how much text was drawn.
     */
    private static void drawWrappedBox(PageCtx pc, String text, int width, int height) {
        int x = MARGIN, y = pc.y;
        Rect r = new Rect(x, y, x + width, y + height);
        pc.c.drawRect(r, pc.pBox);
        pc.c.drawRect(r, pc.pThinStroke);

        int pad = 18;
        // The first baseline sits pad + 24 = 42 below the box top, and later lines follow every 30
        // units.
        int tx = x + pad, ty = y + pad + 24;
        int maxW = width - pad * 2;
        int lineH = 30;

        List<String> lines = wrapLines(text, pc.pBody, maxW);
        for (String ln : lines) {
            // A line is skipped once its baseline would fall below bottom - pad, and all remaining
            // lines are silently dropped. For a 170-high box, baselines 42, 72, 102 and 132 fit,
            // while 162 exceeds 152, so at most 4 lines show.
            if (ty > y + height - pad) break;
            pc.c.drawText(ln, tx, ty, pc.pBody);
            ty += lineH;
        }
        pc.y = y + height;
    }

    /**
     * The two tables draw the same hits side by side. The left one shows BLE values with their
     * per-channel decimals, and the right one shows classic values, all with the classic decimal
     * count.
     */
    private static void drawHitsTable(
            PageCtx pc,
            List<CalibrationReportDraftStore.HitRecord> hits,
            int dpClassic,
            int dpBleLR,
            int dpBleRR,
            int dpBleLF,
            int dpBleRF
    ) {
        // Two mini tables side-by-side: Load cells | Monitor display
        int tableW = 740;
        int xLC = MARGIN;
        // 90 + 740 + 40 = 870, the same split as the customer/press columns, so the two tables
        // line up with them.
        int xTM = MARGIN + tableW + GAP_LG;

        int y0 = pc.y;

        // Draw two mini tables
        pc.y = y0;
        drawMiniHitTable(pc, xLC, tableW, "Applied to Load Cells", hits, dpBleLR, dpBleRR, dpBleLF, dpBleRF, true);
        pc.y = y0;
        // Both tables start from y0. After this call, pc.y holds the bottom of the right-hand
        // table.
        drawMiniHitTable(pc, xTM, tableW, "Displayed on Monitor", hits, dpClassic, dpClassic, dpClassic, dpClassic, false);

        // Advance y to after tallest
        pc.y = Math.max(pc.y, y0 + 42 + (hitsRowCount(hits)+1)*44);
        pc.y += GAP_SM;
    }

    /**
     * Null counts as zero rows, and the tables never show more than five hits, whatever the list
     * size.
     */
    private static int hitsRowCount(List<CalibrationReportDraftStore.HitRecord> hits) {
        int rows = (hits == null ? 0 : hits.size());
        if (rows > 5) rows = 5;
        return rows;
    }

    /**
     * Draws a titled 6-column grid (hit number plus LR, RR, LF, RF and total) for up to five hits.
     * The cursor ends at the grid's bottom line; it does not include the spacing that the caller
     * adds.
     */
    private static void drawMiniHitTable(
            PageCtx pc,
            int x, int width,
            String title,
            List<CalibrationReportDraftStore.HitRecord> hits,
            int dpLR, int dpRR, int dpLF, int dpRF,
            boolean isBleForLc
    ) {
        int rows = hitsRowCount(hits);
        int lineH = 44;
        int headerH = 42;

        // Title
        pc.c.drawText(title, x, pc.y, pc.pSectionSmall);
        pc.y += 30;

        int yTop = pc.y;
        int cols = 6; // Hit + 5 values
        int colW0 = 70;
        // With width 740 the value columns are (740 - 70) / 5 = 134 wide, so the sixth column ends
        // exactly at x + 740.
        int colW = (width - colW0) / (cols - 1);

        // Header box
        Rect hdr = new Rect(x, yTop, x + width, yTop + headerH);
        pc.c.drawRect(hdr, pc.pBox);
        pc.c.drawRect(hdr, pc.pThinStroke);

        int yText = yTop + 28;
        pc.c.drawText("Hit", x + 12, yText, pc.pLabel);
        pc.c.drawText("LR", x + colW0 + 12, yText, pc.pLabel);
        pc.c.drawText("RR", x + colW0 + colW + 12, yText, pc.pLabel);
        pc.c.drawText("LF", x + colW0 + colW*2 + 12, yText, pc.pLabel);
        pc.c.drawText("RF", x + colW0 + colW*3 + 12, yText, pc.pLabel);
        pc.c.drawText("TOT", x + colW0 + colW*4 + 12, yText, pc.pLabel);

        // Grid lines
        int gridH = headerH + rows*lineH;
        for (int c = 0; c <= cols; c++) {
            // Vertical line c sits at x, x + 70, then at 134-unit steps; c = 6 lands on the right
            // edge at x + 740.
            int xx = x + (c == 0 ? 0 : (c == 1 ? colW0 : (colW0 + (c-1)*colW)));
            pc.c.drawLine(xx, yTop, xx, yTop + gridH, pc.pThinLine);
        }
        pc.c.drawLine(x, yTop, x + width, yTop, pc.pThinLine);
        pc.c.drawLine(x, yTop + headerH, x + width, yTop + headerH, pc.pThinLine);

        // Rows
        for (int i = 0; i < rows; i++) {
            CalibrationReportDraftStore.HitRecord h = hits.get(i);
            int yRowTop = yTop + headerH + i*lineH;
            int yRowText = yRowTop + 30;

            // Row divider
            pc.c.drawLine(x, yRowTop, x + width, yRowTop, pc.pThinLine);

            // Unnumbered or null hits show their 1-based row position instead of a hit number.
            int hitNum = (h != null && h.hitNumber > 0) ? h.hitNumber : (i + 1);
            pc.c.drawText(String.valueOf(hitNum), x + 20, yRowText, pc.pBody);

            // Values
            Float lr = (isBleForLc ? h.bleLR : h.classicLR);
            Float rr = (isBleForLc ? h.bleRR : h.classicRR);
            Float lf = (isBleForLc ? h.bleLF : h.classicLF);
            Float rf = (isBleForLc ? h.bleRF : h.classicRF);
            Float tot = (isBleForLc ? h.bleTotalCh0 : h.classicTotalCh0);

            pc.c.drawText(fmtNum(lr, dpLR), x + colW0 + 12, yRowText, pc.pBody);
            pc.c.drawText(fmtNum(rr, dpRR), x + colW0 + colW + 12, yRowText, pc.pBody);
            pc.c.drawText(fmtNum(lf, dpLF), x + colW0 + colW*2 + 12, yRowText, pc.pBody);
            pc.c.drawText(fmtNum(rf, dpRF), x + colW0 + colW*3 + 12, yRowText, pc.pBody);
            // The total column uses the LR decimal count: dpBleLR in the load-cell table and
            // dpClassic in the monitor table.
            pc.c.drawText(fmtNum(tot, dpLR), x + colW0 + colW*4 + 12, yRowText, pc.pBody);
        }

        // Bottom line
        pc.c.drawLine(x, yTop + headerH + rows*lineH, x + width, yTop + headerH + rows*lineH, pc.pThinLine);

        pc.y = yTop + headerH + rows*lineH;
    }

    /**
     * Always draws exactly four sensor rows, whatever the number of configured sensors. Missing
     * sensors leave blank cells, and deviation comes from the first hit in sorted order.
     */
    private static void drawSensorsTable(
            PageCtx pc,
            CalibrationReportDraftStore.TonnageSensorsInfo ts,
            List<CalibrationReportDraftStore.HitRecord> hits
    ) {
        // Table: 4 rows; columns: #, Loc, x1/x10, Filter, PtsPerTon, Bal, Gain, PeakVoltage, StartingTonnage, Deviation
        int x = MARGIN;
        int width = PAGE_W - 2 * MARGIN;

        // Use first hit to compute deviation
        CalibrationReportDraftStore.HitRecord h1 = (hits != null && !hits.isEmpty() ? hits.get(0) : null);

        // 10 columns
        int cols = 10;
        int rowH = 44;
        int headerH = 44;

        // The nine fixed widths add up to 1045, so the deviation column takes the remaining 1520 -
        // 1045 = 475 and the row fills the content width.
        int[] colW = {
                60,  // #
                90,  // Loc
                105, // x1/x10
                110, // Filter
                120, // Pts/Ton
                120, // Bal
                170, // Gain
                120, // PeakV
                150, // Start
                (width - (60+90+105+110+120+120+170+120+150)) // remaining
        };

        int y = pc.y;
        int yTop = y;

        // Header
        Rect hdr = new Rect(x, y, x + width, y + headerH);
        pc.c.drawRect(hdr, pc.pBox);
        pc.c.drawRect(hdr, pc.pThinStroke);

        int yText = y + 30;
        int xx = x;
        String[] headers = {"#", "Loc", "x1/x10", "Filter", "Pts/Ton", "Bal", "Gain", "PeakV", "Start", "Dev %"};
        for (int i=0;i<cols;i++){
            pc.c.drawText(headers[i], xx + (i == 0 ? 16 : 10), yText, pc.pLabel);
            xx += colW[i];
        }

        // Grid
        int gridH = headerH + rowH*4;
        xx = x;
        // Draws cols + 1 = 11 vertical lines. xx is advanced only between lines, so the last line
        // lands on the right edge without indexing past colW.
        for (int i=0;i<=cols;i++){
            pc.c.drawLine(xx, yTop, xx, yTop + gridH, pc.pThinLine);
            if (i<cols) xx += colW[i];
        }
        pc.c.drawLine(x, yTop, x + width, yTop, pc.pThinLine);
        pc.c.drawLine(x, yTop + headerH, x + width, yTop + headerH, pc.pThinLine);

        // Rows
        for (int i=0;i<4;i++){
            int yRowTop = yTop + headerH + i*rowH;
            int yRowText = yRowTop + 30;
            pc.c.drawLine(x, yRowTop, x + width, yRowTop, pc.pThinLine);

            // Sensors beyond the stored array, or a null array, yield null and show as an empty
            // row that still carries its number.
            CalibrationReportDraftStore.TonnageSensorsInfo.SensorEntry s =
                    (ts != null && ts.sensors != null && i < ts.sensors.length) ? ts.sensors[i] : null;

            String loc = s == null ? "" : nz(s.location);
            String x1x10 = s == null ? "" : nz(s.x1x10);
            String filter = s == null ? "" : nz(s.filter);
            String pts = s == null ? "" : nz(s.ptsPerTon);
            String bal = s == null ? "" : nz(s.balanceResistor);
            // Gain mode and value share one cell, joined with a space and skipping whichever is
            // blank.
            String gain = s == null ? "" : joinNonEmpty(s.gainMode, s.gainValue);
            String peakV = s == null ? "" : nz(s.peakVoltage);
            String start = s == null ? "" : nz(s.startingTonnage);

            String dev = deviationPctForSensor(i, h1);

            xx = x;
            pc.c.drawText(String.valueOf(i+1), xx + 16, yRowText, pc.pBody); xx += colW[0];
            pc.c.drawText(loc, xx + 10, yRowText, pc.pBody); xx += colW[1];
            pc.c.drawText(x1x10, xx + 10, yRowText, pc.pBody); xx += colW[2];
            pc.c.drawText(filter, xx + 10, yRowText, pc.pBody); xx += colW[3];
            pc.c.drawText(pts, xx + 10, yRowText, pc.pBody); xx += colW[4];
            pc.c.drawText(bal, xx + 10, yRowText, pc.pBody); xx += colW[5];
            pc.c.drawText(gain, xx + 10, yRowText, pc.pBody); xx += colW[6];
            pc.c.drawText(peakV, xx + 10, yRowText, pc.pBody); xx += colW[7];
            pc.c.drawText(start, xx + 10, yRowText, pc.pBody); xx += colW[8];
            pc.c.drawText(dev, xx + 10, yRowText, pc.pBody); xx += colW[9];
        }

        // Bottom line
        pc.c.drawLine(x, yTop + headerH + rowH*4, x + width, yTop + headerH + rowH*4, pc.pThinLine);

        pc.y = yTop + headerH + rowH*4;
    }

    /**
     * Returns the monitor's deviation from the load cell for channel i0 as a percentage string, or
     * "" whenever it cannot be computed. Sensor rows 0 to 3 map to LR, RR, LF and RF, and any
     * other index leaves both values null, so the result is "".
     */
    private static String deviationPctForSensor(int i0, CalibrationReportDraftStore.HitRecord h1) {
        if (h1 == null) return "";
        Float lc = null;
        Float tm = null;
        switch (i0) {
            // Sensor index maps to the LR/RR/LF/RF channels of the hit
            case 0: lc = h1.bleLR; tm = h1.classicLR; break;
            case 1: lc = h1.bleRR; tm = h1.classicRR; break;
            case 2: lc = h1.bleLF; tm = h1.classicLF; break;
            case 3: lc = h1.bleRF; tm = h1.classicRF; break;
        }
        if (lc == null || tm == null) return "";
        if (Float.isNaN(lc) || Float.isInfinite(lc)) return "";
        if (Float.isNaN(tm) || Float.isInfinite(tm)) return "";
        // A near-zero load-cell reading would divide by almost nothing, so it yields a blank
        // instead of a huge percentage.
        if (Math.abs(lc) < 0.000001f) return "";
        // Worked example: load cell 100 and monitor 102.34 give 2.34, shown as "2.3%". Load cell
        // 50 and monitor 55 give "10.0", which is trimmed to "10%".
        float dev = ((tm - lc) / lc) * 100.0f;
        if (Float.isNaN(dev) || Float.isInfinite(dev)) return "";
        String s = String.format(Locale.US, "%.1f", dev);
        if (s.endsWith(".0")) s = s.substring(0, s.length()-2);
        return s + "%";
    }

    /**
     * Draws six key/value lines (180 units) and then a fixed four-row cell table. Rows whose
     * entries are missing from lc.cells stay blank.
     */
    private static void drawLoadcellInfo(PageCtx pc, CalibrationReportDraftStore.LoadcellInfo lc) {
        // General info (key/value)
        drawKeyValueBlock(pc, MARGIN, "Monitor Location", lc.monitorLocation);
        drawKeyValueBlock(pc, MARGIN, "Opening (SDAU)", lc.openingSdau);
        drawKeyValueBlock(pc, MARGIN, "Shut Height Adjustment", lc.shutHeightAdjustment);
        drawKeyValueBlock(pc, MARGIN, "Stackup Source", lc.stackupSource);
        drawKeyValueBlock(pc, MARGIN, "X Dimension Typical", lc.xDimensionTypical);
        drawKeyValueBlock(pc, MARGIN, "Y Dimension Typical", lc.yDimensionTypical);

        pc.y += GAP_SM;

        // Cells table
        int x = MARGIN;
        int width = PAGE_W - 2 * MARGIN;
        int rowH = 44;
        int headerH = 44;

        // The serial column takes the remaining width: 1520 - (80 + 220 + 180) = 1040.
        int[] colW = {80, 220, 180, width - (80+220+180)};
        int yTop = pc.y;

        // Header
        Rect hdr = new Rect(x, yTop, x + width, yTop + headerH);
        pc.c.drawRect(hdr, pc.pBox);
        pc.c.drawRect(hdr, pc.pThinStroke);

        int yText = yTop + 30;
        int xx = x;
        pc.c.drawText("#", xx + 18, yText, pc.pLabel); xx += colW[0];
        pc.c.drawText("Type", xx + 12, yText, pc.pLabel); xx += colW[1];
        pc.c.drawText("Capacity", xx + 12, yText, pc.pLabel); xx += colW[2];
        pc.c.drawText("Serial", xx + 12, yText, pc.pLabel);

        // Grid
        int gridH = headerH + rowH*4;
        xx = x;
        // Draws the left edge and the three inner dividers at x, +80, +300 and +480. Math.min
        // keeps the index within the four widths, and the right edge is drawn separately below.
        for (int i=0;i<4;i++){
            pc.c.drawLine(xx, yTop, xx, yTop + gridH, pc.pThinLine);
            xx += colW[Math.min(i, 3)];
        }
        pc.c.drawLine(x + width, yTop, x + width, yTop + gridH, pc.pThinLine);
        pc.c.drawLine(x, yTop, x + width, yTop, pc.pThinLine);
        pc.c.drawLine(x, yTop + headerH, x + width, yTop + headerH, pc.pThinLine);

        for (int i=0;i<4;i++){
            int yRowTop = yTop + headerH + i*rowH;
            int yRowText = yRowTop + 30;
            pc.c.drawLine(x, yRowTop, x + width, yRowTop, pc.pThinLine);

            CalibrationReportDraftStore.LoadcellInfo.CellEntry ce =
                    (lc != null && lc.cells != null && i < lc.cells.length) ? lc.cells[i] : null;

            String t = ce == null ? "" : nz(ce.type);
            String cap = ce == null ? "" : nz(ce.capacityTons);
            String ser = ce == null ? "" : nz(ce.serial);

            xx = x;
            pc.c.drawText(String.valueOf(i+1), xx + 18, yRowText, pc.pBody); xx += colW[0];
            pc.c.drawText(t, xx + 12, yRowText, pc.pBody); xx += colW[1];
            pc.c.drawText(cap, xx + 12, yRowText, pc.pBody); xx += colW[2];
            pc.c.drawText(ser, xx + 12, yRowText, pc.pBody);
        }
        pc.c.drawLine(x, yTop + headerH + rowH*4, x + width, yTop + headerH + rowH*4, pc.pThinLine);
        pc.y = yTop + headerH + rowH*4;
    }

    /**
     * Draws the six yes/no style items, a medium gap, then four setting values. ck must be
     * non-null.
     */
    private static void drawChecklist(PageCtx pc, CalibrationReportDraftStore.CalibrationChecklistInfo ck) {
        drawChecklistRow(pc, "Sensors Torqued", ck.sensorsTorqued);
        drawChecklistRow(pc, "Trigger", ck.trigger);
        drawChecklistRow(pc, "Press Stops With Alarm", ck.pressStopsWithAlarm);
        drawChecklistRow(pc, "Calibration Insert Filled Out", ck.calibrationInsertFilledOut);
        drawChecklistRow(pc, "Calibration Sticker Applied", ck.calibrationStickerApplied);
        drawChecklistRow(pc, "Signature Captured and Attached", ck.signatureCapturedAttached);

        pc.y += GAP_MD;

        drawChecklistRow(pc, "Trigger Setting", ck.triggerSetting);
        drawChecklistRow(pc, "Delay Setting", ck.delaySetting);
        drawChecklistRow(pc, "Cal Method", ck.calMethod);
        drawChecklistRow(pc, "Com Address", ck.comAddress);
    }

    private static void drawChecklistRow(PageCtx pc, String label, String value) {
        pc.c.drawText(label + ":", MARGIN, pc.y, pc.pLabel);
        // If value is empty, just print blank.
        pc.c.drawText(nz(value), MARGIN + 520, pc.y, pc.pBody);
        pc.y += 30;
    }

    /**
     * Decodes the file and draws it at the margin, scaled down to fit within maxW by maxH while
     * keeping its aspect ratio. If decoding returns null, a placeholder line is drawn instead.
     */
    private static void drawSignatureImage(PageCtx pc, File sigPng, int maxW, int maxH) {
        Bitmap bmp = BitmapFactory.decodeFile(sigPng.getAbsolutePath());
        if (bmp == null) {
            drawBody(pc, "(Signature image unreadable.)");
            return;
        }
        float scale = Math.min((float) maxW / bmp.getWidth(), (float) maxH / bmp.getHeight());
        // Capping at 1 means small images are never enlarged. A 1200x600 image in a 1520-wide area
        // gets scale min(1.27, ...) and is capped to 1. A 3000x1000 image gets 1520/3000 = 0.507
        // and is drawn at 1520x507.
        if (scale > 1f) scale = 1f;

        int dw = Math.round(bmp.getWidth() * scale);
        int dh = Math.round(bmp.getHeight() * scale);

        Bitmap scaled = Bitmap.createScaledBitmap(bmp, dw, dh, true);
        pc.c.drawBitmap(scaled, MARGIN, pc.y, null);

        // The cursor moves by the drawn height only, with no trailing gap.
        pc.y += dh;
    }

    // -------------------------
    // Placement diagram
    // -------------------------

    private static void drawPlacementDiagram(PageCtx pc, int placementMask) {
        // Draws a 420-high framed diagram of the press bed with nine donut markers. Each marker is
        // filled or outlined according to one bit of placementMask.
        int y0 = pc.y;
        int diagH = 420;
        Rect frame = new Rect(MARGIN, y0, PAGE_W - MARGIN, y0 + diagH);
        pc.c.drawRect(frame, pc.pThinStroke);

        // Top label
        pc.c.drawText("AUTOCELL PLACEMENT", MARGIN + 12, y0 + 28, pc.pLabel);

        // Bed rect
        RectF bed = new RectF(MARGIN + 30f, y0 + 50f, PAGE_W - MARGIN - 30f, y0 + diagH - 40f);
        pc.c.drawRect(bed, pc.pThinStroke);

        // Labels
        pc.c.drawText("REAR", bed.centerX() - 22f, bed.top - 10f, pc.pLabel);
        pc.c.drawText("FRONT OF PRESS BED", bed.centerX() - 140f, bed.bottom + 30f, pc.pLabel);

        // Donut renderer: if selected -> filled black disc with white center,
        // if unselected -> two black outline rings
        class Donut {
            void draw(float cx, float cy, boolean selected) {
                final float rOuter = 28f;   // big outer ring
                final float rInner = 12f;   // small center ring / hole

                Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
                Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
                stroke.setStyle(Paint.Style.STROKE);
                stroke.setStrokeWidth(2f);

                if (selected) {
                    // Filled black disc
                    fill.setStyle(Paint.Style.FILL);
                    fill.setARGB(255, 0, 0, 0);
                    pc.c.drawCircle(cx, cy, rOuter, fill);

                    // White center hole (donut hole)
                    Paint hole = new Paint(Paint.ANTI_ALIAS_FLAG);
                    hole.setStyle(Paint.Style.FILL);
                    hole.setARGB(255, 255, 255, 255);
                    pc.c.drawCircle(cx, cy, rInner, hole);
                } else {
                    // Outline donut: outer ring + inner ring
                    stroke.setARGB(255, 0, 0, 0);

                    // Outer ring
                    pc.c.drawCircle(cx, cy, rOuter, stroke);

                    // Inner ring
                    pc.c.drawCircle(cx, cy, rInner, stroke);
                }
            }
        }

        Donut donut = new Donut();

        // Layout coordinates
        float leftX  = bed.left + bed.width() * 0.18f;
        float rightX = bed.left + bed.width() * 0.82f;

        float midLeftX  = bed.left + bed.width() * 0.33f;
        float midRightX = bed.left + bed.width() * 0.67f;

        float centerX = bed.centerX();

        float rearY  = bed.top + bed.height() * 0.22f;
        float frontY = bed.top + bed.height() * 0.78f;
        float midY   = bed.centerY();

        float stackSpacing = bed.height() * 0.22f;
        float rcY = midY - stackSpacing;
        float fcY = midY + stackSpacing;

        // Corner labels
        drawTwoLineLabel(pc.c, pc.pBody, bed.left + 8f,  bed.top + 40f, "LEFT", "REAR");
        drawTwoLineLabel(pc.c, pc.pBody, bed.right - 92f, bed.top + 40f, "RIGHT", "REAR");
        drawTwoLineLabel(pc.c, pc.pBody, bed.left + 8f,  bed.bottom - 36f, "LEFT", "FRONT");
        drawTwoLineLabel(pc.c, pc.pBody, bed.right - 100f, bed.bottom - 36f, "RIGHT", "FRONT");

        // Placement mask bits
        boolean LR = (placementMask & PlacementDiagramView.POS_LR) != 0;
        boolean RR = (placementMask & PlacementDiagramView.POS_RR) != 0;
        boolean LF = (placementMask & PlacementDiagramView.POS_LF) != 0;
        boolean RF = (placementMask & PlacementDiagramView.POS_RF) != 0;

        boolean L  = (placementMask & PlacementDiagramView.POS_L) != 0;
        boolean R  = (placementMask & PlacementDiagramView.POS_R) != 0;
        boolean C  = (placementMask & PlacementDiagramView.POS_C) != 0;
        boolean RC = (placementMask & PlacementDiagramView.POS_RC) != 0;
        boolean FC = (placementMask & PlacementDiagramView.POS_FC) != 0;

        // Draw donuts
        donut.draw(leftX,  rearY,  LR);
        donut.draw(rightX, rearY,  RR);
        donut.draw(leftX,  frontY, LF);
        donut.draw(rightX, frontY, RF);

        donut.draw(midLeftX,  midY, L);
        donut.draw(midRightX, midY, R);

        donut.draw(centerX, rcY, RC);
        donut.draw(centerX, midY, C);
        donut.draw(centerX, fcY, FC);

        pc.y = y0 + diagH;
    }
    /**
     * Draws the arrival status, a notes box, a 3x4 sensor-signal grid, two columns of switch
     * fields and an "other settings" box, stacked top to bottom. Nothing is drawn when tm is null.
     */
    private static void drawTonnageMonitor(PageCtx pc, CalibrationReportDraftStore.TonnageMonitorInfo tm) {
        if (tm == null) return;

        // 1) Status upon arrival
        pc.c.drawText("Status upon arrival:", MARGIN, pc.y, pc.pLabel);
        // The status value is placed at a fixed x, 420 to the right of the margin.
        pc.c.drawText(nz(tm.statusUponArrival), MARGIN + 420, pc.y, pc.pBody);
        pc.y += 30;

        pc.y += GAP_MD;

        // 2) Notes (wrapped, box)
        pc.c.drawText("Notes:", MARGIN, pc.y, pc.pLabel);
        pc.y += 10;
        drawWrappedBox(pc, nz(tm.notes), PAGE_W - 2 * MARGIN, 150);
        pc.y += GAP_LG;

        // ---------------------------------------------------------------------
        // Sensor Signal mini table
        // ---------------------------------------------------------------------

        pc.c.drawText("Sensor Signal Configuration", MARGIN, pc.y, pc.pSectionSmall);
        pc.y += 10;

        int x = MARGIN;
        int width = PAGE_W - 2 * MARGIN;

        // Cap the grid so it doesn't take the entire page width
        int gridW = Math.min(width, 820);

        int rowH = 44;
        int headerH = 44;

        int col0 = 200;                // label column
        int col = (gridW - col0) / 4;  // 4 sensor columns

        int yTop = pc.y;

        // Header row
        Rect hdr = new Rect(x, yTop, x + gridW, yTop + headerH);
        pc.c.drawRect(hdr, pc.pBox);
        pc.c.drawRect(hdr, pc.pThinStroke);

        int yText = yTop + 30;
        pc.c.drawText("", x + 12, yText, pc.pLabel);
        pc.c.drawText("Sensor 1", x + col0 + 12, yText, pc.pLabel);
        pc.c.drawText("Sensor 2", x + col0 + col + 12, yText, pc.pLabel);
        pc.c.drawText("Sensor 3", x + col0 + col*2 + 12, yText, pc.pLabel);
        pc.c.drawText("Sensor 4", x + col0 + col*3 + 12, yText, pc.pLabel);

        // Grid lines
        pc.c.drawLine(x, yTop, x, yTop + headerH + rowH*3, pc.pThinLine);
        pc.c.drawLine(x + col0, yTop, x + col0, yTop + headerH + rowH*3, pc.pThinLine);
        for (int i=1;i<=4;i++){
            pc.c.drawLine(x + col0 + i*col, yTop, x + col0 + i*col, yTop + headerH + rowH*3, pc.pThinLine);
        }
        pc.c.drawLine(x + gridW, yTop, x + gridW, yTop + headerH + rowH*3, pc.pThinLine);

        pc.c.drawLine(x, yTop, x + gridW, yTop, pc.pThinLine);
        pc.c.drawLine(x, yTop + headerH, x + gridW, yTop + headerH, pc.pThinLine);

        String[] rowNames = {"V/C", "Lg/Sm", "FIL>"};

        for (int r=0;r<3;r++){
            int yRowTop = yTop + headerH + r*rowH;
            int yRowText = yRowTop + 30;
            pc.c.drawLine(x, yRowTop, x + gridW, yRowTop, pc.pThinLine);

            pc.c.drawText(rowNames[r], x + 12, yRowText, pc.pBody);

            for (int s=0;s<4;s++){
                boolean on = false;
                try {
                    // A missing or short sensorSignal array (or row) leaves that cell unmarked, so
                    // ragged arrays are tolerated.
                    on = tm.sensorSignal != null && r < tm.sensorSignal.length
                            && tm.sensorSignal[r] != null && s < tm.sensorSignal[r].length
                            && tm.sensorSignal[r][s];
                } catch (Throwable ignored) {}

                // Draw X if true, else blank
                String mark = on ? "X" : "";
                // Centre of sensor column s. The X is shifted 6 left of it to roughly centre the
                // glyph.
                int cx = x + col0 + s*col + col/2;
                pc.c.drawText(mark, cx - 6, yRowText, pc.pBody);
            }
        }

        pc.c.drawLine(x, yTop + headerH + rowH*3, x + gridW, yTop + headerH + rowH*3, pc.pThinLine);
        pc.y = yTop + headerH + rowH*3 + 40;

        // ---------------------------------------------------------------------
        // DIP / config fields (ZT/TT fields left, resolver fields right)
        // ---------------------------------------------------------------------

        pc.c.drawText("DIP Switch Configurations (as left)", MARGIN, pc.y, pc.pSectionSmall);
        pc.y += 30;

        // Two columns
        int colGap = 36;
        // Each switch column is (1520 - 36) / 2 = 742 wide, so the right column starts at 90 + 742
        // + 36 = 868.
        int colW = (width - colGap) / 2;

        int xL = MARGIN;
        int xR = MARGIN + colW + colGap;

        int yStart = pc.y;

        // Left
        pc.y = yStart;
        drawKeyValueBlock(pc, xL, "ZT Th.H/L", tm.ztThHL);
        drawKeyValueBlock(pc, xL, "ZT OFF/AZ", tm.ztOffAz);
        drawKeyValueBlock(pc, xL, "ZT OFF/PRB", tm.ztOffPrb);
        drawKeyValueBlock(pc, xL, "ZT TRK/PEAK", tm.ztTrkPeak);
        drawKeyValueBlock(pc, xL, "ZT ZRO/GAIN", tm.ztZroGain);
        pc.y += GAP_SM;

        drawKeyValueBlock(pc, xL, "TT RUN/CAL", tm.ttRunCal);
        drawKeyValueBlock(pc, xL, "TT GAIN/ZRO", tm.ttGainZro);
        drawKeyValueBlock(pc, xL, "TT TRK/PK", tm.ttTrkPk);
        drawKeyValueBlock(pc, xL, "TT N.C./N.O.", tm.ttNcNo);

        int yEnd1 = pc.y;

        // Right
        pc.y = yStart;
        drawKeyValueBlock(pc, xR, "Resolver MSTR/SLV", tm.resMstrSlv);
        drawKeyValueBlock(pc, xR, "Resolver /4 ROT", tm.resRot4);
        drawKeyValueBlock(pc, xR, "STAT1/2", tm.resStat12);
        drawKeyValueBlock(pc, xR, "STAT1/3", tm.resStat13);
        drawKeyValueBlock(pc, xR, "STAT1/5", tm.resStat15);
        drawKeyValueBlock(pc, xR, "STAT2/2", tm.resStat22);
        drawKeyValueBlock(pc, xR, "STAT2/3", tm.resStat23);
        drawKeyValueBlock(pc, xR, "STAT2/5", tm.resStat25);

        int yEnd2 = pc.y;

        // The left column (9 rows plus a 14 gap = 284) is taller than the right column (8 rows =
        // 240), so it sets the resume point.
        pc.y = Math.max(yEnd1, yEnd2) + GAP_MD;

        // Other settings (wrapped)
        pc.c.drawText("Other settings:", MARGIN, pc.y, pc.pLabel);
        pc.y += 10;
        drawWrappedBox(pc, nz(tm.otherSettings), PAGE_W - 2 * MARGIN, 160);
        pc.y += GAP_MD;
    }

    private static void drawTwoLineLabel(Canvas c, Paint p, float x, float y, String a, String b) {
        // The second line sits 1.05 times the text size below the first. Because the plot has
        // reset pBody's size to 20, this is 21 on page 2.
        float lh = (p.getTextSize() * 1.05f);
        c.drawText(a, x, y, p);
        c.drawText(b, x, y + lh, p);
    }

    /**
     * Scatter-plots each hit's BLE total (x) against its classic total (y) on a square value range
     * from 0 to a rounded ceiling. A dashed identity line marks where the two totals would agree,
     * and hits with a missing or non-finite total are left out.
     */
    private static void drawLinearityPlot(PageCtx pc,
                                          RectF plot,
                                          List<CalibrationReportDraftStore.HitRecord> hits) {
        // Build points from total load channel
        ArrayList<float[]> pts = new ArrayList<>(); // [x=LoadCell, y=Monitor]
        // Starts at 0, so negative totals never raise the ceiling.
        float maxVal = 0f;

        if (hits != null) {
            for (CalibrationReportDraftStore.HitRecord h : hits) {
                if (h == null) continue;
                Float bleTot = h.bleTotalCh0;
                Float cTot   = h.classicTotalCh0;

                if (bleTot == null || cTot == null) continue;
                if (Float.isNaN(bleTot) || Float.isInfinite(bleTot)) continue;
                if (Float.isNaN(cTot)   || Float.isInfinite(cTot))   continue;

                pts.add(new float[]{bleTot, cTot});
                maxVal = Math.max(maxVal, Math.max(bleTot, cTot));
            }
        }

        // Styles
        Paint axis = pc.pThinStroke;
        Paint grid = pc.pThinLine;
        Paint t = pc.pBody;
        // pBody is the shared body paint, so this change persists: all body text drawn after the
        // page 1 plot uses size 20 instead of 22.
        t.setTextSize(20f);

        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setStyle(Paint.Style.FILL);

        Paint ideal = new Paint(Paint.ANTI_ALIAS_FLAG);
        ideal.setStyle(Paint.Style.STROKE);
        ideal.setStrokeWidth(3f);
        ideal.setARGB(255, 200, 0, 0);
        // Red dashed line, 10 units on and 8 off.
        ideal.setPathEffect(new DashPathEffect(new float[]{10f, 8f}, 0f));

        // Frame around the full plot area
        pc.c.drawRect(plot, axis);

        // With no usable points, only the outer frame and a message are drawn: no grid, labels or
        // titles.
        if (pts.isEmpty()) {
            pc.c.drawText("No hit totals available", plot.left + 20f, plot.centerY(), pc.pBody);
            return;
        }

        // Nice axis ceiling
        float M = niceCeiling(maxVal);

        // Padding: bottom needs more room for X labels
        float padL = 70f;
        float padR = 20f;
        float padT = 20f;
        float padB = 60f;

        // The inner area is 740 - 70 - 20 = 650 wide and 80 shorter than the plot. The left
        // padding holds the Y labels and the bottom padding holds the X labels.
        RectF inner = new RectF(plot.left + padL, plot.top + padT, plot.right - padR, plot.bottom - padB);
        pc.c.drawRect(inner, axis);

        int ticks = 5;
        for (int i = 0; i <= ticks; i++) {
            float v = (M * i / ticks);
            float px = inner.left + (inner.width() * i / ticks);
            float py = inner.bottom - (inner.height() * i / ticks);

            // grid
            pc.c.drawLine(px, inner.top, px, inner.bottom, grid);
            pc.c.drawLine(inner.left, py, inner.right, py, grid);

            // X labels
            String xs = trimZeros(v);
            pc.c.drawText(xs, px - (t.measureText(xs) / 2f), inner.bottom + 34f, t);

            // Y labels
            String ys = trimZeros(v);
            pc.c.drawText(ys, plot.left + 10f, py + 8f, t);
        }

        // Identity line
        pc.c.drawLine(inner.left, inner.bottom, inner.right, inner.top, ideal);

        // Dots
        for (float[] p : pts) {
            // Linear mapping to the inner area. With M = 500, a load-cell total of 250 lands 0.5 *
            // 650 = 325 right of inner.left, and a higher monitor value moves the dot up from
            // inner.bottom.
            float x = inner.left + (p[0] / M) * inner.width();
            float y = inner.bottom - (p[1] / M) * inner.height();
            pc.c.drawCircle(x, y, 6f, dot);
        }

        // Axis titles
        pc.c.drawText("LOAD CELL - TOTAL LOAD", inner.centerX() - 80f, plot.bottom + 92f, t);

        float ylx = plot.left - 30f;
        float yly = inner.centerY();
        // save/restore scopes the -90 degree rotation to the Y title, so later drawing on this
        // canvas is unrotated.
        pc.c.save();
        pc.c.rotate(-90f, ylx, yly);
        pc.c.drawText("MONITOR - TOTAL LOAD", ylx, yly, t);
        pc.c.restore();
    }

    /**
     * Rounds a positive value up to 1, 2, 2.5, 5 or 10 times its power of ten. For example, 2300
     * has base 1000 and norm 2.3, so it becomes 2500, and an exact 100 stays 100. A zero or
     * negative value gives 10.
     */
    private static float niceCeiling(float value) {
        if (value <= 0f) return 10f;
        double exp = Math.floor(Math.log10(value));
        double base = Math.pow(10.0, exp);
        double norm = value / base; // 1..10

        double niceNorm;
        if (norm <= 1.0) niceNorm = 1.0;
        else if (norm <= 2.0) niceNorm = 2.0;
        else if (norm <= 2.5) niceNorm = 2.5;
        else if (norm <= 5.0) niceNorm = 5.0;
        else niceNorm = 10.0;

        return (float) (niceNorm * base);
    }

    /**
     * Values within 0.0001 of a whole number print as integers, such as 500. Others are formatted
     * to two decimals and stripped of trailing zeros and a bare point, so 0.50 becomes "0.5".
     */
    private static String trimZeros(float v) {
        if (Math.abs(v - Math.round(v)) < 0.0001) return String.valueOf(Math.round(v));
        String s = String.format(Locale.US, "%.2f", v);
        while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    // -------------------------
    // Utils
    // -------------------------

    private static String fmtNum(Float v, int dp) {
        if (v == null) return "";
        if (Float.isNaN(v) || Float.isInfinite(v)) return "";
        // guard dp
        if (dp < 0) dp = 0;
        if (dp > 6) dp = 6; // keep PDF sane

        // Use BigDecimal for stable rounding
        BigDecimal bd = new BigDecimal(Float.toString(v));
        bd = bd.setScale(dp, RoundingMode.HALF_UP);

        // strip trailing zeros
        String s = bd.stripTrailingZeros().toPlainString();
        // Normalize negative zero
        if ("-0".equals(s) || "-0.0".equals(s)) return "0";
        return s;
    }

    private static String nz(String s) { return s == null ? "" : s; }

    /**
     * Trims both parts and joins them with one space, returning whichever is non-blank when the
     * other is blank. For example, "200" and "TON" give "200 TON", and "" and "TON" give "TON".
     */
    private static String joinNonEmpty(String a, String b) {
        String aa = nz(a).trim();
        String bb = nz(b).trim();
        if (aa.isEmpty()) return bb;
        if (bb.isEmpty()) return aa;
        return aa + " " + bb;
    }

    private static String compactNonEmpty(String a, String b) {
        String aa = nz(a).trim();
        String bb = nz(b).trim();
        if (aa.isEmpty()) return bb;
        if (bb.isEmpty()) return aa;
        return aa + ", " + bb;
    }

    /**
     * Greedy word wrap: each paragraph (split on newlines, with CRs removed) is filled word by
     * word while the measured line width stays within maxW. Runs of whitespace collapse to single
     * spaces, and a word wider than maxW gets its own line without being broken.
     */
    private static List<String> wrapLines(String text, Paint p, int maxW) {
        ArrayList<String> out = new ArrayList<>();
        String s = nz(text).replace("\r", "");
        // Empty or null text returns one empty line rather than an empty list.
        if (s.isEmpty()) { out.add(""); return out; }

        // String.split drops trailing empty strings, so blank lines at the end of the text vanish.
        // Blank lines between paragraphs become empty entries.
        String[] paras = s.split("\n");
        for (String para : paras) {
            String[] words = para.split("\\s+");
            StringBuilder line = new StringBuilder();
            for (String w : words) {
                if (w.isEmpty()) continue;
                if (line.length() == 0) {
                    line.append(w);
                } else {
                    String test = line + " " + w;
                    if (p.measureText(test) <= maxW) line.append(" ").append(w);
                    else {
                        out.add(line.toString());
                        line.setLength(0);
                        line.append(w);
                    }
                }
            }
            if (line.length() > 0) out.add(line.toString());
            if (para.isEmpty()) out.add("");
        }
        return out;
    }

    /**
     * Always returns a new mutable list, so callers can sort it without touching the input.
     */
    private static List<CalibrationReportDraftStore.HitRecord> safeList(List<CalibrationReportDraftStore.HitRecord> in) {
        return in == null ? new ArrayList<>() : new ArrayList<>(in);
    }

    // -------------------------
    // Page context (pagination)
    // -------------------------

    private static final class PageCtx {
        /**
         * Carries the document, the open page and its canvas, and the vertical cursor that every
         * draw helper reads and advances. It also holds the paints shared by all pages.
         */
        final PdfDocument doc;
        PdfDocument.Page page;
        Canvas c;
        /**
         * Baseline or top edge, in page units, for the next thing to draw. newPage resets it to
         * MARGIN.
         */
        int y;

        final Paint pBrand = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pTitle = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pSection = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pSectionSmall = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pBody = new Paint(Paint.ANTI_ALIAS_FLAG);

        final Paint pLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pThinLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pThinStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Light-grey fill (245) behind table headers and text boxes, which pThinStroke then
         * outlines.
         */
        final Paint pBox = new Paint(Paint.ANTI_ALIAS_FLAG);

        final Paint pFillBlack = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pFillWhite = new Paint(Paint.ANTI_ALIAS_FLAG);

        PageCtx(PdfDocument doc) {
            this.doc = doc;

            pBrand.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            pBrand.setTextSize(34f);

            pTitle.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            pTitle.setTextSize(32f);

            pSection.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            pSection.setTextSize(28f);

            pSectionSmall.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            pSectionSmall.setTextSize(22f);

            pLabel.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            pLabel.setTextSize(22f);

            pBody.setTextSize(22f);

            pLine.setStrokeWidth(4f);
            pThinLine.setStrokeWidth(2f);

            pThinStroke.setStyle(Paint.Style.STROKE);
            pThinStroke.setStrokeWidth(2f);

            pBox.setStyle(Paint.Style.FILL);
            pBox.setARGB(255, 245, 245, 245);

            pFillBlack.setStyle(Paint.Style.FILL);
            pFillBlack.setARGB(255, 0, 0, 0);

            pFillWhite.setStyle(Paint.Style.FILL);
            pFillWhite.setARGB(255, 255, 255, 255);
        }

        /**
         * Finishes any open page, then starts page pageNum at the fixed size and resets the
         * cursor. Helpers must only draw between this call and the next finish, because c is null
         * otherwise.
         */
        void newPage(int pageNum) {
            finishPage();
            PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNum).create();
            page = doc.startPage(pi);
            c = page.getCanvas();
            y = MARGIN;
        }

        void finishPage() {
            // The null check makes repeated calls harmless, which lets export call finishPage once
            // more at the end.
            if (page != null) {
                doc.finishPage(page);
                page = null;
                c = null;
            }
        }
    }
}
