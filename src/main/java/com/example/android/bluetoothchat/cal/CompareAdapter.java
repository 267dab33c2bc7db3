/*
 * Binds a positional list of comparison rows into a RecyclerView, one row per corner, with the BLE
 * sensor name and tonnage on one side and the fixed classic channel label and tonnage on the
 * other. Callers build Row objects and pass the whole list to submit, which replaces the contents
 * and redraws every row. Each bind reads the decimal places from ClassicChannelsStore at that
 * moment, so tonnage precision follows that store's current setting.
 */
package com.example.android.bluetoothchat.cal;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.android.bluetoothchat.R;
import com.example.android.bluetoothchat.classic.ClassicChannelsStore;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Row model: corner is known up front so the list stays stable and positional.
 */
public class CompareAdapter extends RecyclerView.Adapter<CompareAdapter.VH> {

    /**
     * Immutable snapshot of one corner's readings. NaN in either tons field means there is no
     * value, and the row then shows a dash placeholder followed by " tons".
     */
    public static class Row {
        public final Corner corner;       // LR, RR, LF, RF
        public final String bleName;      // corner's BLE name, or null if unassigned/empty
        public final float  bleTons;      // NaN if none
        public final float  classicTons;  // NaN if none

        public Row(Corner corner, String bleName, float bleTons, float classicTons) {
            this.corner = corner;
            this.bleName = bleName;
            this.bleTons = bleTons;
            this.classicTons = classicTons;
        }
    }

    private final List<Row> rows = new ArrayList<>();
    private final DecimalFormat df2 = new DecimalFormat("0.00");
    private int classicDp = 2;

    /**
     * Copies newRows into the adapter's own list instead of keeping the caller's list, then
     * rebinds everything. There is no diffing, so rows appear exactly in the order given.
     */
    public void submit(List<Row> newRows) {
        rows.clear();
        rows.addAll(newRows);
        notifyDataSetChanged();
    }

    @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_cal_compare, parent, false);
        return new VH(v);
    }

    /**
     * The position indexes straight into rows, so the badge, the BLE side and the classic side of
     * a view always come from the same Row.
     */
    @Override public void onBindViewHolder(VH h, int pos) {
        Row r = rows.get(pos);

        h.cornerBadge.setText(r.corner.label());

        // Left: BLE name + tons
        h.bleName.setText((r.bleName != null && !r.bleName.isEmpty()) ? r.bleName : "BLE \u2014");
        // A finite bleTons is formatted with the store's decimal places and " tons" is appended;
        // NaN skips formatting entirely. A null or empty BLE name above falls back to the "BLE"
        // dash label.
        h.bleValue.setText(Float.isNaN(r.bleTons) ? "\u2014 tons" : (TonsFormat.format(r.bleTons, ClassicChannelsStore.get().getTonDp()) + " tons"));

        // Right: fixed channel label + tons
        String chLabel = channelLabelFor(r.corner);
        // The classic label depends only on the corner, never on the row's readings.
        h.classicLabel.setText(chLabel);
        h.classicValue.setText(Float.isNaN(r.classicTons) ? "\u2014 tons" : (TonsFormat.format(r.classicTons, ClassicChannelsStore.get().getTonDp()) + " tons"));
    }

    @Override public int getItemCount() { return rows.size(); }

    /**
     * Holds the five TextViews looked up once per inflated row, so binding a recycled view does
     * not repeat the lookups.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView cornerBadge, bleName, bleValue, classicLabel, classicValue;
        VH(View itemView) {
            super(itemView);
            cornerBadge = itemView.findViewById(R.id.cornerBadge);
            bleName = itemView.findViewById(R.id.bleName);
            bleValue = itemView.findViewById(R.id.bleValue);
            classicLabel = itemView.findViewById(R.id.classicLabel);
            classicValue = itemView.findViewById(R.id.classicValue);
        }
    }

    /** Fixed mapping: LR->CH1, RR->CH2, LF->CH3, RF->CH4. */
    static String channelLabelFor(Corner c) {
        // UNASSIGNED, or any corner not listed, falls to the default and shows a bare dash.
        switch (c) {
            case LR: return "CH1 (LR)";
            case RR: return "CH2 (RR)";
            case LF: return "CH3 (LF)";
            case RF: return "CH4 (RF)";
            default: return "\u2014";
        }
    }

    /**
     * Clamps to 0..3, so 5 becomes 3 and -1 becomes 0. It triggers a full rebind only when the
     * clamped value differs from the stored one.
     */
    public void setClassicDp(int dp) {
        if (dp < 0) dp = 0;
        if (dp > 3) dp = 3;
        if (this.classicDp != dp) {
            this.classicDp = dp;
            notifyDataSetChanged();
        }
    }
}
