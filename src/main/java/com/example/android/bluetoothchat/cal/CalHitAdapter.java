/*
 * Shows calibration hits as rows, each with a numbered time title and one line comparing BLE tons
 * with classic tons for the total and for the corners LR, RR, LF and RF. Classic values use the
 * decimal places from the shared ClassicChannelsStore. BLE values use per-corner decimal places
 * from an optional BleDpResolver and fall back to the classic value without one. Setting the
 * resolver or submitting new hits redraws every row.
 */
package com.example.android.bluetoothchat.cal;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.android.bluetoothchat.R;
import com.example.android.bluetoothchat.classic.ClassicChannelsStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CalHitAdapter extends RecyclerView.Adapter<CalHitAdapter.VH> {

    public interface BleDpResolver {
        int dpForCorner(Corner c);
    }
    private BleDpResolver bleDpResolver;

    private final List<CalibrationHit> hits = new ArrayList<>();
    /**
     * Formats hit times as local hours, minutes and seconds, with the zone fixed to the device
     * default when the adapter is created.
     */
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
    {
        timeFmt.setTimeZone(TimeZone.getDefault());
    }
    /**
     * A new resolver can change how every row is formatted, so all rows are redrawn.
     */
    public void setBleDpResolver(BleDpResolver resolver) {
        this.bleDpResolver = resolver;
        notifyDataSetChanged();
    }
    public CalHitAdapter() {
    }

    public void submit(List<CalibrationHit> newHits) {
        hits.clear();
        hits.addAll(newHits);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_cal_hit, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int i) {
        // Each screen numbers its hits as it records them, whatever order it lists them in.
        CalibrationHit hit = hits.get(i);

        h.title.setText("Hit " + hit.hitNumber + " • " + timeFmt.format(new Date(hit.timestampMs)));

        // Read current decimal places (0..4)
        int dpClassic = clampDp(ClassicChannelsStore.get().getTonDp());
        // The total's BLE decimal places start at the classic value and rise to the largest
        // clamped corner value, e.g. classic 1 and corners 0, 2, 1, 3 give 3. A resolver that
        // throws for a corner leaves that corner out.
        int dpBle = dpClassic;
        if (bleDpResolver != null) {
            // Total uses the widest dp across the four corners
            for (Corner c : new Corner[]{Corner.LR, Corner.RR, Corner.LF, Corner.RF}) {
                try {
                    dpBle = Math.max(dpBle, clampDp(bleDpResolver.dpForCorner(c)));
                } catch (Throwable ignore) {
                }
            }
        }
        StringBuilder sb = new StringBuilder();

        // ===== Total =====
        String bTot = Float.isNaN(hit.bleTotalCh0) ? "—" : TonsFormat.format(hit.bleTotalCh0, dpBle);
        String kTot = Float.isNaN(hit.classicTotalCh0) ? "—" : TonsFormat.format(hit.classicTotalCh0, dpClassic);
        sb.append("Tot ").append(bTot).append(" / ").append(kTot);

        // ===== Per-corner (4-up) =====
        for (Corner c : new Corner[]{Corner.LR, Corner.RR, Corner.LF, Corner.RF}) {
            // A corner missing from either map (null), or holding NaN, is shown as a dash on that
            // side.
            Float b = hit.bleTonsByCorner.get(c);
            Float k = hit.classicTonsByCorner.get(c);
            // Each corner's BLE value uses that corner's own decimal places when the resolver
            // answers, else the total's; classic values always use the classic decimal places.
            int cornerBleDp = dpBle;
            if (bleDpResolver != null) {
                try {
                    cornerBleDp = clampDp(bleDpResolver.dpForCorner(c));
                } catch (Throwable ignore) {
                }
            }
            String bStr = (b != null && !b.isNaN()) ? TonsFormat.format(b, cornerBleDp) : "—";
            String kStr = (k != null && !k.isNaN()) ? TonsFormat.format(k, dpClassic) : "—";
            sb.append("    ").append(c.label()).append(" ").append(bStr).append(" / ").append(kStr);
        }

        h.values.setText(sb.toString());
    }

    @Override
    public int getItemCount() {
        return hits.size();
    }

    /**
     * Keeps decimal places within 0..4, e.g. -1 becomes 0 and 7 becomes 4, so every format call in
     * this adapter gets a value in that range.
     */
    private static int clampDp(int dp) {
        if (dp < 0) return 0;
        if (dp > 4) return 4;
        return dp;
    }

    /**
     * Looks up the title and values views once per inflated row.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView title, values;

        VH(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tvHitTitle);
            values = itemView.findViewById(R.id.tvHitValues);
        }
    }
}
