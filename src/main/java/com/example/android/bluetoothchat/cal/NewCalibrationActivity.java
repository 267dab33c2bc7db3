/*
 * Landing screen for calibration. It wires three utility buttons to their pages, and on every
 * resume it adds a check mark to each button whose draft data in CalibrationReportDraftStore is
 * filled in. Start Calibration first wipes the previous run data and the active session. It then
 * opens the stacked comparison screen only if every relevant autocell address has a corner in
 * CornerStore; otherwise it shows a toast and opens CalibrationActivity so cells can be assigned.
 * Button labels are captured once so the indicator pass can always rebuild them from the original
 * text.
 */
package com.example.android.bluetoothchat.cal;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.android.bluetoothchat.BleOrchestrator;
import com.example.android.bluetoothchat.CalibrationActivity;
import com.example.android.bluetoothchat.MyApp;
import com.example.android.bluetoothchat.R;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Calibration landing page.
 *
 * <p>This page stays minimal: utility entry buttons plus a single
 * Start Calibration action.
 */
public class NewCalibrationActivity extends AppCompatActivity {

    private Button btnCustomerPressInfo;
    private Button btnTonnageMonitor;
    private Button btnLoadcellInfo;
    private Button btnStartCalibration;

    /**
     * Untouched labels from the layout; every indicator update starts from these, so repeated
     * resumes never stack more than one check mark.
     */
    private CharSequence baseCustomerPressText;
    private CharSequence baseTonnageMonitorText;
    private CharSequence baseLoadcellInfoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_calibration);

        setTitle("Calibration");
        // The action-bar call is guarded so a failure there cannot stop the buttons below from
        // being wired.
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } catch (Throwable ignored) {
            // never crash on UI chrome
        }

        // Buttons that route to utility pages.
        btnCustomerPressInfo = wireButton(R.id.btnCustomerPressInfo, CustomerPressInfoActivity.class);
        btnTonnageMonitor = wireButton(R.id.btnTonnageMonitor, TonnageMonitorActivity.class);
        btnLoadcellInfo = wireButton(R.id.btnLoadcellInfo, LoadcellInfoActivity.class);

        btnStartCalibration = findViewById(R.id.btnStartCalibration);
        if (btnStartCalibration != null) {
            // Start Calibration always opens a fresh run.
            btnStartCalibration.setOnClickListener(v -> startCalibrationFlow());
        }

        // Captured after wiring; a button missing from the layout leaves its base text null, and
        // the indicator pass then skips it.
        if (btnCustomerPressInfo != null) baseCustomerPressText = btnCustomerPressInfo.getText();
        if (btnTonnageMonitor != null) baseTonnageMonitorText = btnTonnageMonitor.getText();
        if (btnLoadcellInfo != null) baseLoadcellInfoText = btnLoadcellInfo.getText();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time this screen returns to the foreground, so edits saved on a utility page
        // show as soon as the user comes back.
        updateCompletionIndicators();
    }

    /**
     * Show completion state for utility pages on the landing page.
     */
    private void updateCompletionIndicators() {
        if (btnCustomerPressInfo != null && baseCustomerPressText != null) {
            // When complete, "Customer Press Info" becomes "Customer Press Info" plus two spaces
            // and a check mark; otherwise the base text is restored, so clearing a field removes
            // the mark again.
            btnCustomerPressInfo.setText(isCustomerPressInfoComplete() ? (baseCustomerPressText + "  \u2713") : baseCustomerPressText);
        }
        if (btnTonnageMonitor != null && baseTonnageMonitorText != null) {
            btnTonnageMonitor.setText(isTonnageMonitorComplete() ? (baseTonnageMonitorText + "  \u2713") : baseTonnageMonitorText);
        }
        if (btnLoadcellInfo != null && baseLoadcellInfoText != null) {
            btnLoadcellInfo.setText(isLoadcellInfoComplete() ? (baseLoadcellInfoText + "  \u2713") : baseLoadcellInfoText);
        }
    }

    private boolean isCustomerPressInfoComplete() {
        CalibrationReportDraftStore.CustomerPressInfo d = CalibrationReportDraftStore.customerPress();
        // Complete only when company, calibratedBy and dateIso all contain non-whitespace text.
        return notBlank(d.company) && notBlank(d.calibratedBy) && notBlank(d.dateIso);
    }

    private boolean isTonnageMonitorComplete() {
        CalibrationReportDraftStore.TonnageMonitorInfo d = CalibrationReportDraftStore.tonnageMonitor();
        return notBlank(d.monitorModel) && notBlank(d.monitorSerial);
    }

    private boolean isLoadcellInfoComplete() {
        CalibrationReportDraftStore.LoadcellInfo d = CalibrationReportDraftStore.loadcellInfo();
        // Unlike the other two checks, this one depends only on the stored completed flag, not on
        // any field contents.
        return d != null && d.completed;
    }

    private static boolean notBlank(String s) {
        // A value of only spaces trims to length 0 and counts as blank.
        return s != null && s.trim().length() > 0;
    }

    private Button wireButton(int id, Class<?> cls) {
        Button b = findViewById(id);
        if (b != null) {
            // Each click starts a new instance of the target page on top of this one; the page's
            // back navigation returns here and triggers onResume.
            b.setOnClickListener(v -> startActivity(new Intent(this, cls)));
        }
        return b;
    }

    /**
     * Kickoff handler. Clears previous run data so a new hit collection starts.
     */
    private void startCalibrationFlow() {
        // Clearing happens before the readiness check, so old run data is gone even when the user
        // is sent to the assignment screen instead.
        CalibrationReportDraftStore.clearRunData();
        CalibrationSessionManager.clearActiveSession(this);
        if (isAutocellAssignmentReady()) {
            startActivity(new Intent(this, CalibrationCompareStackedActivity.class));
        } else {
            Toast.makeText(this, "Assign autocells before starting calibration.", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, CalibrationActivity.class));
        }
    }

    /**
     * Method: isAutocellAssignmentReady
     * Description: Checks that all connected autocells are assigned to a corner
     * before continuing into calibration collection flow.
     */
    private boolean isAutocellAssignmentReady() {
        // Persisted corner assignments, looked up below by the normalized address.
        CornerStore store = new CornerStore(getApplicationContext());
        // Insertion-ordered set, so an address reported twice, or in different case or padding, is
        // checked only once.
        LinkedHashSet<String> relevant = new LinkedHashSet<>();

        BleOrchestrator ble = MyApp.getBle();
        if (ble != null) {
            // Any exception from the BLE layer is swallowed, leaving whatever addresses were added
            // before it; the fallback below runs only if none were.
            try {
                List<String> connected = ble.getConnectedAddresses();
                if (connected != null) {
                    for (String a : connected) {
                        if (a == null) continue;
                        String t = a.trim();
                        // Trimmed and upper-cased with Locale.US, so " aa:bb " and "AA:BB" become
                        // the same entry, which is also the key passed to store.get.
                        if (!t.isEmpty()) relevant.add(t.toUpperCase(Locale.US));
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // Fallback: if no connected addresses are available, consider persisted cells.
        if (relevant.isEmpty()) {
            // Used only when no connected address was found; once any cell is connected, stored
            // but unconnected cells are not checked.
            try {
                Map<String, Corner> all = store.getAll();
                if (all != null) {
                    for (String a : all.keySet()) {
                        if (a == null) continue;
                        String t = a.trim();
                        if (!t.isEmpty()) relevant.add(t.toUpperCase(Locale.US));
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // With no known cells at all the answer is false, which sends the user to assign cells.
        if (relevant.isEmpty()) return false;
        for (String addr : relevant) {
            Corner c = store.get(addr);
            // One unknown or UNASSIGNED address fails the whole check; for example, with A
            // assigned and B absent from the store, the result is false.
            if (c == null || c == Corner.UNASSIGNED) return false;
        }
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
