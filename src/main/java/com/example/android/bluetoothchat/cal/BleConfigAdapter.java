/*
 * Lists devices with their configuration and turns each row's overflow-menu choice into a Listener
 * call. The activity replaces the whole list through submit. Each row shows the display name or
 * the address, the address itself, and capacity, DP and mode, with dashes until a config is known.
 * Edit and write do nothing while a row's config is still null, and refresh always goes through.
 */
package com.example.android.bluetoothchat.cal;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.example.android.bluetoothchat.R;

import java.util.ArrayList;
import java.util.List;

public class BleConfigAdapter extends RecyclerView.Adapter<BleConfigAdapter.VH> {

    public static final class Row {
        public final String address;         // "AA:BB:CC..."
        public final String displayName;     // HW address or friendly name
        public final DeviceConfig cfg;       // may be null until config is read

        /**
         * A row only holds references; the adapter never changes them, and the activity builds
         * fresh rows on each rebuild.
         */
        public Row(String address, String displayName, DeviceConfig cfg) {
            this.address = address;
            this.displayName = displayName;
            this.cfg = cfg;
        }
    }

    public interface Listener {
        void onRefresh(String address);                 // device's row "Refresh config"
        void onEdit(String address, DeviceConfig current); // open parameters editor
        void onWrite(String address, DeviceConfig pending);// pending changes -> write
    }

    private final List<Row> items = new ArrayList<>();
    private Listener listener;

    public void setListener(Listener l) {
        this.listener = l;
    }

    /**
     * The rows are copied into this adapter's own list and every row is redrawn, so later changes
     * to the caller's list show only after the next submit.
     */
    public void submit(List<Row> rows) {
        items.clear();
        items.addAll(rows);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ble_config, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int i) {
        // The menu lambda keeps the row bound here, and each rebind sets a new click listener, so
        // a menu always acts on the row currently shown in that view.
        Row r = items.get(i);

        // Name
        h.name.setText(r.displayName != null && !r.displayName.isEmpty() ? r.displayName : r.address);

        // Address (small)
        h.addr.setText(r.address);

        // Params (Cap / Dp / Mode if known)
        String cap = r.cfg != null ? TonsFormat.formatScaled(r.cfg.capacity, r.cfg.dp) : "—";
        String dp  = r.cfg != null ? String.valueOf(r.cfg.dp) : "—";
        String md  = r.cfg != null ? String.valueOf(r.cfg.mode) : "—";
        h.params.setText("Cap: " + cap + "  •  DP: " + dp + "  •  Mode: " + md);

        // Overflow
        h.more.setOnClickListener(v -> {
            PopupMenu pm = new PopupMenu(v.getContext(), v);
            pm.getMenuInflater().inflate(R.menu.menu_ble_config_row, pm.getMenu());
            // Returning true marks a known item as handled; any other id returns false so the
            // menu's default handling applies.
            pm.setOnMenuItemClickListener(item -> {
                int id = item.getItemId();
                if (id == R.id.action_refresh) {
                    if (listener != null) listener.onRefresh(r.address);
                    return true;
                } else if (id == R.id.action_edit) {
                    // The editor needs a config to prefill from
                    if (listener != null && r.cfg != null) listener.onEdit(r.address, r.cfg);
                    return true;
                } else if (id == R.id.action_write) {
                    // Forward the row's current config
                    if (listener != null && r.cfg != null) listener.onWrite(r.address, r.cfg);
                    return true;
                }
                return false;
            });
            pm.show();
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's views once per inflated row, so binding only sets text and listeners.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView name, addr, params;
        final ImageButton more;

        VH(@NonNull View v) {
            super(v);
            name   = v.findViewById(R.id.tvName);
            addr   = v.findViewById(R.id.tvAddr);
            params = v.findViewById(R.id.tvParams);
            more   = v.findViewById(R.id.btnOverflow);
        }
    }
}
