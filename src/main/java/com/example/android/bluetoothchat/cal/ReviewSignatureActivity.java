/*
 * Shows four per-channel signature plots in a 2x2 grid, lets the user tap a channel to view it
 * enlarged, and approves the signature for the calibration report. Plots come from the live data
 * in ClassicSignatureStore when it holds a signature; otherwise PNGs saved earlier, whose paths
 * are in CalibrationReportDraftStore.signature(), are painted as graph backgrounds. Approval
 * renders each laid-out graph to a bitmap. It writes four channel PNGs and one combined 2x2 PNG
 * under the app's "calibration" files directory, stores their paths and sets the approved flag.
 * zoomedChannel decides which panel is visible and how taps and Back behave.
 */
package com.example.android.bluetoothchat.cal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.android.bluetoothchat.R;
import com.example.android.bluetoothchat.classic.ClassicSignatureStore;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.File;
import java.io.FileOutputStream;

public class ReviewSignatureActivity extends AppCompatActivity {

    private GraphView gv1, gv2, gv3, gv4;
    private GraphView gvZoom;
    private View grid2x2, zoomPanel, tvZoomTitle;
    /**
     * 0 means the grid is showing; 1 to 4 means that channel is shown in the zoom panel. Only
     * enterZoom and exitZoom change it.
     */
    private int zoomedChannel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_signature);

        setTitle("Review Signature");
        // Any failure while enabling the Up arrow is swallowed so the screen still opens.
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } catch (Throwable ignored) { }

        gv1 = findViewById(R.id.gv1);
        gv2 = findViewById(R.id.gv2);
        gv3 = findViewById(R.id.gv3);
        gv4 = findViewById(R.id.gv4);

        grid2x2 = findViewById(R.id.grid2x2);
        zoomPanel = findViewById(R.id.zoomPanel);
        tvZoomTitle = findViewById(R.id.tvZoomTitle);
        gvZoom = findViewById(R.id.gvZoom);

        View c1 = findViewById(R.id.cell1);
        View c2 = findViewById(R.id.cell2);
        View c3 = findViewById(R.id.cell3);
        View c4 = findViewById(R.id.cell4);

        // The cell container and the graph inside it both toggle the same channel, so a tap on
        // either one reaches toggleZoom.
        c1.setOnClickListener(v -> toggleZoom(1));
        c2.setOnClickListener(v -> toggleZoom(2));
        c3.setOnClickListener(v -> toggleZoom(3));
        c4.setOnClickListener(v -> toggleZoom(4));

        gv1.setOnClickListener(v -> toggleZoom(1));
        gv2.setOnClickListener(v -> toggleZoom(2));
        gv3.setOnClickListener(v -> toggleZoom(3));
        gv4.setOnClickListener(v -> toggleZoom(4));

        // While zoomed, a tap anywhere on the panel or the enlarged graph goes back to the grid.
        zoomPanel.setOnClickListener(v -> exitZoom());
        gvZoom.setOnClickListener(v -> exitZoom());

        findViewById(R.id.btnCancel).setOnClickListener(v -> finish());

        View btnApprove = findViewById(R.id.btnApprove);
        btnApprove.setOnClickListener(v -> {
            // Approval needs live data in the store. This holds even when the button was enabled
            // only because saved images exist.
            if (!ClassicSignatureStore.get().hasSignature()) {
                Toast.makeText(this,
                        "No signature data yet.\nReturn to Compare screen and tap Record Hit.",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Graphs must be laid out before they can be rendered to bitmaps
            int w1 = gv1.getWidth();
            int w2 = gv2.getWidth();
            int w3 = gv3.getWidth();
            int w4 = gv4.getWidth();
            // A width of 0 or 1 means the graph has not been laid out yet. renderToBitmap would
            // then produce an almost empty 1-pixel image.
            if (w1 <= 1 || w2 <= 1 || w3 <= 1 || w4 <= 1) {
                Toast.makeText(this, "Please wait a moment for graphs to finish loading.", Toast.LENGTH_SHORT).show();
                return;
            }

            // The approved flag is set only after every image has been written. On failure the
            // flag is left as it was and the screen stays open.
            boolean okExport = exportSignatureImages();
            if (okExport) {
                CalibrationReportDraftStore.signature().approved = true;
                Toast.makeText(this, "Signature approved and saved.", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(this, "Failed to save signature images.", Toast.LENGTH_LONG).show();
            }
        });


        View content = findViewById(android.R.id.content);
        // Posting queues the binding on the UI thread so it runs after onCreate returns, rather
        // than during view creation.
        content.post(this::bindSignatureToGraphs);

        // The enabled state is computed once here and is not re-evaluated while the screen is
        // open.
        btnApprove.setEnabled(ClassicSignatureStore.get().hasSignature() || hasSavedSignatureImages());

    }

    /**
     * Sources are tried in priority order: live store data first, then saved PNGs, then empty
     * graphs. Backgrounds are cleared before live plotting so a saved image does not show
     * underneath the series.
     */
    private void bindSignatureToGraphs() {
        if (ClassicSignatureStore.get().hasSignature()) {
            gv1.setBackground(null);
            gv2.setBackground(null);
            gv3.setBackground(null);
            gv4.setBackground(null);

            float[] x = ClassicSignatureStore.get().getX();
            setupGraph(gv1, x, ClassicSignatureStore.get().getY(1), ClassicSignatureStore.get().getCcmY(1));
            setupGraph(gv2, x, ClassicSignatureStore.get().getY(2), ClassicSignatureStore.get().getCcmY(2));
            setupGraph(gv3, x, ClassicSignatureStore.get().getY(3), ClassicSignatureStore.get().getCcmY(3));
            setupGraph(gv4, x, ClassicSignatureStore.get().getY(4), ClassicSignatureStore.get().getCcmY(4));
            return;
        }

        if (restoreSavedSignatureImagesToGraphs()) {
            return;
        }

        // Neither live data nor any readable saved image exists, so any leftover series are
        // removed.
        gv1.removeAllSeries();
        gv2.removeAllSeries();
        gv3.removeAllSeries();
        gv4.removeAllSeries();
    }

    private boolean hasSavedSignatureImages() {
        CalibrationReportDraftStore.SignatureInfo s = CalibrationReportDraftStore.signature();
        // True if at least one of the four channel images is present.
        return fileExists(s.pngCh1) || fileExists(s.pngCh2) || fileExists(s.pngCh3) || fileExists(s.pngCh4);
    }

    private boolean restoreSavedSignatureImagesToGraphs() {
        CalibrationReportDraftStore.SignatureInfo s = CalibrationReportDraftStore.signature();
        // The non-short-circuit |= makes sure all four channels are attempted even after an
        // earlier one succeeds.
        boolean any = false;
        any |= applySavedSignatureImage(gv1, s.pngCh1);
        any |= applySavedSignatureImage(gv2, s.pngCh2);
        any |= applySavedSignatureImage(gv3, s.pngCh3);
        any |= applySavedSignatureImage(gv4, s.pngCh4);
        return any;
    }

    /**
     * Replaces the graph's series with the decoded bitmap as its background and hides labels and
     * grid so only the image shows. Returns false for a missing or undecodable file, or for any
     * throwable.
     */
    private boolean applySavedSignatureImage(GraphView gv, String path) {
        if (!fileExists(path)) return false;
        try {
            Bitmap bmp = BitmapFactory.decodeFile(path);
            if (bmp == null) return false;

            gv.removeAllSeries();
            Drawable d = new BitmapDrawable(getResources(), bmp);
            gv.setBackground(d);

            gv.getGridLabelRenderer().setHorizontalLabelsVisible(false);
            gv.getGridLabelRenderer().setVerticalLabelsVisible(false);
            gv.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.NONE);

            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    private boolean fileExists(String path) {
        if (path == null || path.trim().isEmpty()) return false;
        try {
            File f = new File(path);
            // Only non-empty regular files count, so a zero-length file is treated the same as a
            // missing one.
            return f.exists() && f.isFile() && f.length() > 0;
        } catch (Throwable t) {
            return false;
        }
    }


    /**
     * Plots tons against x, adds an optional red ccm series, fixes Y bounds with headroom, picks
     * an X window and frames the plot with grey border lines.
     */
    private void setupGraph(GraphView gv, float[] x, float[] tonsY, float[] ccmY) {
        gv.removeAllSeries();

        // These styles are applied before the early return so an empty graph is still styled. When
        // data is present they are overwritten further down.
        gv.getGridLabelRenderer().setTextSize(sp(9));
        gv.getGridLabelRenderer().setPadding(6);

        gv.getGridLabelRenderer().setHorizontalAxisTitle(null);
        gv.getGridLabelRenderer().setVerticalAxisTitle(null);

        if (x == null || tonsY == null || x.length == 0 || tonsY.length == 0) return;

        // Points are paired up to the shorter array. For example, 100 x values and 90 tons values
        // give 90 points.
        int n = Math.min(x.length, tonsY.length);

        DataPoint[] pts = new DataPoint[n];
        for (int i = 0; i < n; i++) pts[i] = new DataPoint(x[i], tonsY[i]);

        LineGraphSeries<DataPoint> sig = new LineGraphSeries<>(pts);
        sig.setThickness(3);
        sig.setDrawDataPoints(false);
        gv.addSeries(sig);

        // maxOf starts from 0, so data that is entirely negative yields 0 here.
        float maxY = maxOf(tonsY, n);
        if (ccmY != null && ccmY.length > 0) {
            int m = Math.min(x.length, ccmY.length);
            DataPoint[] cpts = new DataPoint[m];
            for (int i = 0; i < m; i++) cpts[i] = new DataPoint(x[i], ccmY[i]);

            LineGraphSeries<DataPoint> ccm = new LineGraphSeries<>(cpts);
            ccm.setThickness(2);
            ccm.setColor(0xFFCC3333);
            gv.addSeries(ccm);

            float ccMax = maxOf(ccmY, m);
            if (ccMax > maxY) maxY = ccMax;
        }

        // A non-positive peak becomes 1 so the Y range is never empty; it then spans -0.25 to
        // 1.25.
        if (maxY <= 0) maxY = 1f;

        // The range adds a quarter of the peak below zero and above the peak. For example, maxY 8
        // gives yMin -2 and yMax 10.
        double yMin = -0.25 * maxY;
        double yMax =  1.25 * maxY;

        gv.getViewport().setYAxisBoundsManual(true);
        gv.getViewport().setMinY(yMin);
        gv.getViewport().setMaxY(yMax);


        // A fixed grey vertical guide at x = 180 spans the whole Y range.
        addVLine(gv, 180.0, yMin, yMax);

        // The X extent is scanned over the full x array, not just the n plotted points.
        double minX = x[0], maxX = x[0];
        for (int i = 1; i < x.length; i++) {
            if (x[i] < minX) minX = x[i];
            if (x[i] > maxX) maxX = x[i];
        }

        double xLo = minX, xHi = maxX;
        // Data inside 20..290 gets a fixed 50..280 window, and data ending at or below 360 gets
        // 0..360; otherwise the data's own extent is used. For example, x from 30 to 270 shows
        // 50..280 and hides points below 50, while x from 10 to 400 shows 10..400.
        if (minX >= 20 && maxX <= 290) {
            xLo = 50;
            xHi = 280;
        } else if (maxX <= 360) {
            xLo = 0;
            xHi = 360;
        }

        gv.getViewport().setXAxisBoundsManual(true);
        gv.getViewport().setMinX(xLo);
        gv.getViewport().setMaxX(xHi);


        GridLabelRenderer gl = gv.getGridLabelRenderer();
        gl.setTextSize(sp(8));
        gl.setPadding(4);

        gl.setNumHorizontalLabels(5);
        gl.setNumVerticalLabels(5);
        gl.setHorizontalLabelsAngle(0);
        gl.setLabelVerticalWidth(48);

        // These four grey series are ordinary data series placed on the viewport edges, so they
        // frame the plot and are included when it is rendered to PNG.
        addVLine(gv, xLo, yMin, yMax);
        addVLine(gv, xHi, yMin, yMax);
        addHLine(gv, yMin, xLo, xHi);
        addHLine(gv, yMax, xLo, xHi);

    }

    /**
     * Builds a two-point grey series from (xDeg, yMin) to (xDeg, yMax).
     */
    private static void addVLine(GraphView graph, double xDeg, double yMin, double yMax) {
        LineGraphSeries<DataPoint> v = new LineGraphSeries<>(new DataPoint[]{
                new DataPoint(xDeg, yMin),
                new DataPoint(xDeg, yMax)
        });
        v.setThickness(2);
        v.setDrawDataPoints(false);
        v.setColor(0xFF888888);
        graph.addSeries(v);
    }
    private void addHLine(GraphView gv, double y, double xMin, double xMax) {
        LineGraphSeries<DataPoint> h = new LineGraphSeries<>(new DataPoint[]{
                new DataPoint(xMin, y),
                new DataPoint(xMax, y)
        });
        h.setThickness(1);
        h.setDrawDataPoints(false);
        h.setColor(0xFF888888);
        gv.addSeries(h);
    }

    /**
     * The result is never below 0, and the scan stops at whichever is smaller, n or the array
     * length.
     */
    private float maxOf(float[] a, int n) {
        float m = 0f;
        int end = Math.min(n, a.length);
        for (int i = 0; i < end; i++) if (a[i] > m) m = a[i];
        return m;
    }


    /**
     * Any exception from creating the directory, rendering or writing aborts the export and
     * returns false. The stored paths are updated only after all five files are written, so on
     * failure the previous paths stay.
     */
    private boolean exportSignatureImages() {
        try {
            File outDir = new File(getFilesDir(), "calibration");
            // The mkdirs result is not checked; if the directory is missing, the error surfaces
            // when FileOutputStream throws.
            if (!outDir.exists()) outDir.mkdirs();

            Bitmap b1 = renderToBitmap(gv1);
            Bitmap b2 = renderToBitmap(gv2);
            Bitmap b3 = renderToBitmap(gv3);
            Bitmap b4 = renderToBitmap(gv4);

            File f1 = new File(outDir, "sig_CH1.png");
            File f2 = new File(outDir, "sig_CH2.png");
            File f3 = new File(outDir, "sig_CH3.png");
            File f4 = new File(outDir, "sig_CH4.png");

            savePng(f1, b1);
            savePng(f2, b2);
            savePng(f3, b3);
            savePng(f4, b4);

            // Each cell takes the largest width and height of the four bitmaps, so every image
            // fits. Smaller ones sit at the top-left of their cell.
            int w = Math.max(Math.max(b1.getWidth(), b2.getWidth()), Math.max(b3.getWidth(), b4.getWidth()));
            int h = Math.max(Math.max(b1.getHeight(), b2.getHeight()), Math.max(b3.getHeight(), b4.getHeight()));
            int gap = dp(8);

            // With w = 300, h = 200 and gap = 16, the image is 648x448 and the cells start at
            // (16,16), (332,16), (16,232) and (332,232).
            Bitmap combo = Bitmap.createBitmap(w * 2 + gap * 3, h * 2 + gap * 3, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(combo);
            // The white fill keeps the gaps and any unpainted areas white in the PNG.
            c.drawARGB(255, 255, 255, 255);

            c.drawBitmap(b1, gap, gap, null);
            c.drawBitmap(b2, gap * 2 + w, gap, null);
            c.drawBitmap(b3, gap, gap * 2 + h, null);
            c.drawBitmap(b4, gap * 2 + w, gap * 2 + h, null);

            File fCombo = new File(outDir, "sig_2x2.png");
            savePng(fCombo, combo);

            CalibrationReportDraftStore.SignatureInfo si = CalibrationReportDraftStore.signature();
            si.pngCh1 = f1.getAbsolutePath();
            si.pngCh2 = f2.getAbsolutePath();
            si.pngCh3 = f3.getAbsolutePath();
            si.pngCh4 = f4.getAbsolutePath();
            si.png2x2 = fCombo.getAbsolutePath();

            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * The bitmap is at least 1x1 and is pre-filled white. draw includes the view's background, so
     * a restored saved image is captured as well.
     */
    private Bitmap renderToBitmap(View v) {
        int w = Math.max(1, v.getWidth());
        int h = Math.max(1, v.getHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawARGB(255, 255, 255, 255);
        v.draw(c);
        return b;
    }

    /**
     * The stream is flushed and closed in finally even if compress throws. PNG is lossless, so the
     * quality value of 100 has no effect.
     */
    private void savePng(File f, Bitmap b) throws Exception {
        FileOutputStream fos = new FileOutputStream(f);
        try { b.compress(Bitmap.CompressFormat.PNG, 100, fos); }
        finally { fos.flush(); fos.close(); }
    }

    /**
     * Converts dp to whole pixels with rounding. For example, 8 dp at density 2.0 gives 16 px.
     */
    private int dp(int dp) {
        float d = getResources().getDisplayMetrics().density;
        return Math.round(dp * d);
    }

    /**
     * Unlike dp, the result is not rounded, and it uses the font-scaled density.
     */
    private float sp(int sp) {
        float d = getResources().getDisplayMetrics().scaledDensity;
        return sp * d;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Tapping the channel that is already zoomed returns to the grid; any other channel is zoomed
     * in its place.
     */
    private void toggleZoom(int ch) {
        if (zoomedChannel == ch) exitZoom();
        else enterZoom(ch);
    }

    /**
     * The zoom graph is rebuilt on every entry from the same sources, in the same priority, as the
     * grid.
     */
    private void enterZoom(int ch) {
        zoomedChannel = ch;

        if (grid2x2 != null) grid2x2.setVisibility(View.GONE);
        if (zoomPanel != null) zoomPanel.setVisibility(View.VISIBLE);

        String title;
        switch (ch) {
            case 1: title = "CH1 (LR)"; break;
            case 2: title = "CH2 (RR)"; break;
            case 3: title = "CH3 (LF)"; break;
            case 4: title = "CH4 (RF)"; break;
            default: title = "Channel"; break;
        }
        // The field is declared as View, so the text is set only if the layout actually supplies a
        // TextView.
        if (tvZoomTitle instanceof TextView) {
            ((TextView) tvZoomTitle).setText(title + "  (tap to return)");
        }

        if (ClassicSignatureStore.get().hasSignature()) {
            gvZoom.setBackground(null);
            float[] x = ClassicSignatureStore.get().getX();
            setupGraph(gvZoom, x, ClassicSignatureStore.get().getY(ch), ClassicSignatureStore.get().getCcmY(ch));
        } else {
            String p = getSavedSignaturePathForChannel(ch);
            boolean ok = applySavedSignatureImage(gvZoom, p);
            // With no usable saved image, the enlarged graph is cleared so it does not keep the
            // previous channel's image or series.
            if (!ok) {
                gvZoom.setBackground(null);
                gvZoom.removeAllSeries();
            }
        }
    }

    private void exitZoom() {
        zoomedChannel = 0;

        if (zoomPanel != null) zoomPanel.setVisibility(View.GONE);
        if (grid2x2 != null) grid2x2.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (zoomedChannel != 0) {
            exitZoom();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Channels outside 1 to 4 return null, which fileExists treats as missing.
     */
    private String getSavedSignaturePathForChannel(int ch) {
        CalibrationReportDraftStore.SignatureInfo s = CalibrationReportDraftStore.signature();
        switch (ch) {
            case 1: return s.pngCh1;
            case 2: return s.pngCh2;
            case 3: return s.pngCh3;
            case 4: return s.pngCh4;
            default: return null;
        }
    }

}
