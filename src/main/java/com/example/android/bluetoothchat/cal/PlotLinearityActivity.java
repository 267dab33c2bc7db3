/*
 * Plots each recorded hit as its BLE channel-0 total (x) against its classic channel-0 total (y),
 * with dots on a connecting line, plus a dashed red y = x reference from the origin. Both axes are
 * fixed from 0 to 5% beyond the largest value on either axis, so the reference line runs at 45°.
 * When there are no hits, only NaN totals, or an exception while plotting, the screen shows a
 * toast and blank 0–100 axes. Up navigation closes the screen.
 */
package com.example.android.bluetoothchat.cal;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.android.bluetoothchat.R;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Plots linearity data from collected hit samples.
 */
public class PlotLinearityActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate before any plotting; both configureEmptyGraph and plot dereference it.
     */
    private GraphView graph;

    /**
     * Method: onCreate
     * Description: Configures UI controls and dependencies.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plot_linearity);
        setTitle("Plot Linearity");

        // Never crash if no ActionBar
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } catch (Throwable ignored) {
        }

        graph = findViewById(R.id.graphLinearity);

        // Hits are read once at creation, so hits recorded later appear only when the screen is
        // opened again.
        List<CalibrationHit> hits = CalibrationSessionStore.getHits();
        if (hits == null || hits.isEmpty()) {
            // Still initialize axes so the screen doesn't look blank
            Toast.makeText(this, "No hits available. Record hits first.", Toast.LENGTH_LONG).show();
            configureEmptyGraph();
            return;
        }

        try {
            // Any Throwable from plot is caught; the toast shows only the exception's simple class
            // name.
            plot(hits);
        } catch (Throwable t) {
            Toast.makeText(this, "Plot failed: " + t.getClass().getSimpleName(), Toast.LENGTH_LONG).show();
            configureEmptyGraph();
        }
    }

    /**
     * Method: configureEmptyGraph
     * Description: Clears the graph and sets default axes.
     */
    private void configureEmptyGraph() {
        // Removes any series added before a failure, so a partial plot never stays on screen.
        graph.removeAllSeries();
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setYAxisBoundsManual(true);
        graph.getViewport().setMinX(0);
        graph.getViewport().setMaxX(100);
        graph.getViewport().setMinY(0);
        graph.getViewport().setMaxY(100);
        graph.getGridLabelRenderer().setHorizontalAxisTitle("Load Cells Total (tons)");
        graph.getGridLabelRenderer().setVerticalAxisTitle("Monitor Total (tons)");
    }

    /**
     * Method: plot
     * Description: Builds the linearity series and renders it to the graph.
     */
    private void plot(List<CalibrationHit> hits) {
        // Collect points and compute bounds
        ArrayList<Pt> ptsIn = new ArrayList<>();
        // The maxima start at 0, so the bounds always include the origin even when all values are
        // negative.
        double maxX = 0, maxY = 0;

        for (CalibrationHit h : hits) {
            // A hit with either total NaN is dropped entirely rather than plotted with one
            // coordinate.
            if (Float.isNaN(h.bleTotalCh0) || Float.isNaN(h.classicTotalCh0)) continue;
            double x = h.bleTotalCh0;
            double y = h.classicTotalCh0;
            ptsIn.add(new Pt(x, y));
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
        }

        if (ptsIn.isEmpty()) {
            Toast.makeText(this, "Hits have no totals to plot.", Toast.LENGTH_LONG).show();
            configureEmptyGraph();
            return;
        }

        // Sort by X.
        ptsIn.sort(Comparator.comparingDouble(p -> p.x));

        // Ensure we always have some positive range (handles cases like all zeros).
        double maxRange = Math.max(maxX, maxY);
        // Using one range for both axes keeps the plot square; for example, maxX 120 and maxY 118
        // give 120, and all-zero data gives the 1.0 floor.
        if (maxRange < 1.0) maxRange = 1.0;

        // Enforce strictly increasing Xs.
        double eps = Math.max(1e-9, maxRange * 1e-6);
        // eps is one millionth of the range, with a floor of 1e-9; a range of 120 gives 1.2e-4.
        DataPoint[] pts = new DataPoint[ptsIn.size()];
        double prevX = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < ptsIn.size(); i++) {
            Pt p = ptsIn.get(i);
            double x = p.x;
            // Repeated x values are nudged forward so no two points share an x; for example, 50,
            // 50, 50 become 50, 50.00012, 50.00024 while y stays unchanged.
            if (x <= prevX) x = prevX + eps;
            pts[i] = new DataPoint(x, p.y);
            prevX = x;
        }

        LineGraphSeries<DataPoint> sData = new LineGraphSeries<>(pts);
        sData.setTitle("TOTAL");
        sData.setDrawDataPoints(true);
        sData.setDataPointsRadius(10);

        // The reference line goes from the origin to (maxRange, maxRange).
        LineGraphSeries<DataPoint> sIdeal = new LineGraphSeries<>(new DataPoint[]{
                new DataPoint(0, 0),
                new DataPoint(maxRange, maxRange)
        });
        sIdeal.setTitle("IDEAL LINEARITY");
        sIdeal.setColor(0xFFFF0000); // RED
        Paint idealPaint = new Paint();
        idealPaint.setStyle(Paint.Style.STROKE);
        idealPaint.setStrokeWidth(4);
        idealPaint.setColor(0xFFFF0000);
        // Dashes of 10 px separated by 10 px gaps, starting at phase 0.
        idealPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        sIdeal.setCustomPaint(idealPaint);

        // Clears any earlier series so a repeat call replaces the plot instead of layering over
        // it.
        graph.removeAllSeries();
        graph.addSeries(sData);
        graph.addSeries(sIdeal);

        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setYAxisBoundsManual(true);
        graph.getViewport().setMinX(0);
        graph.getViewport().setMinY(0);
        // 5% headroom keeps the largest point off the edge; for example, a range of 120 gives axes
        // up to 126.
        graph.getViewport().setMaxX(maxRange * 1.05);
        graph.getViewport().setMaxY(maxRange * 1.05);

        graph.getGridLabelRenderer().setHorizontalAxisTitle("Load Cells Total (tons)");
        graph.getGridLabelRenderer().setVerticalAxisTitle("Monitor Total (tons)");

        graph.getLegendRenderer().setVisible(true);
        graph.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.BOTTOM);
    }

    /**
     * Method: onSupportNavigateUp
     * Description: Closes the screen on up navigation.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private static final class Pt {
        /**
         * Holds the raw totals before the x-nudging step; only the DataPoint copies carry adjusted
         * x values.
         */
        final double x, y;

        Pt(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
