/*
 * Edits the tonnage-monitor part of a calibration report draft that
 * CalibrationReportDraftStore.tonnageMonitor() returns. onCreate binds the widgets, fills each
 * spinner with a fixed option list, copies the draft's values into the widgets, and then shows
 * only the sections that fit the selected monitor model. Visibility is recomputed whenever the
 * model changes. Save copies every widget back into the draft object and closes the screen only
 * when model and serial are non-empty; Cancel and the up arrow close without copying anything.
 */
package com.example.android.bluetoothchat.cal;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.android.bluetoothchat.R;

public class TonnageMonitorActivity extends AppCompatActivity {

    private EditText etMonitorMfg, etMonitorSerial, etNotes, etOtherSettings;
    private Spinner spMonitorModel, spStatus;

    private LinearLayout secSensorSignal, secZtMode, secResolver, secTtMode;

    /**
     * Indexed [row][column], with 3 rows of 4 boxes, and mirrored one-to-one onto d.sensorSignal
     * by the load and save loops, which therefore need that array to be at least 3 by 4.
     */
    private final CheckBox[][] cbSignal = new CheckBox[3][4];

    private Spinner spThHL, spOffAz, spOffPrb, spTrkPeak, spZroGain;
    private Spinner spMstrSlv, spRot4;
    private Spinner spStat12, spStat13, spStat15, spStat22, spStat23, spStat25;
    private Spinner spRunCal, spGainZro, spTrkPk, spNcNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonnage_monitor);
        setTitle("Tonnage Monitor");

        // Any failure while enabling the up arrow is swallowed, so the form still builds when no
        // action bar is available.
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } catch (Throwable ignore) { }

        // The order matters: the spinners must exist before they get adapters, and selectSpinner
        // can only find a stored value after the adapters hold their items; visibility runs last
        // so it reflects the model just loaded.
        bindViews();
        setupSpinners();
        loadDraftIntoUi();
        applyVisibilityForModel(sel(spMonitorModel));

        // The direct call above sets the first state; this listener recomputes the section
        // visibility on every later model choice.
        spMonitorModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyVisibilityForModel(sel(spMonitorModel));
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });

        // A failed validation leaves the screen open with a toast and focus on the missing field;
        // only a passing one finishes.
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            if (saveUiIntoDraft()) {
                Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(v -> finish());
    }

    private void bindViews() {
        etMonitorMfg = findViewById(R.id.etMonitorMfg);
        spMonitorModel = findViewById(R.id.spMonitorModel);
        etMonitorSerial = findViewById(R.id.etMonitorSerial);

        spStatus = findViewById(R.id.spStatus);
        etNotes = findViewById(R.id.etNotes);

        secZtMode = findViewById(R.id.secZtMode);
        secResolver = findViewById(R.id.secResolver);
        secSensorSignal = findViewById(R.id.secSensorSignal);
        secTtMode = findViewById(R.id.secTtMode);

        // checkbox IDs: row0=Vc1..Vc4, row1=Lg1..Lg4, row2=Fil1..Fil4
        cbSignal[0][0] = findViewById(R.id.cbVc1);
        cbSignal[0][1] = findViewById(R.id.cbVc2);
        cbSignal[0][2] = findViewById(R.id.cbVc3);
        cbSignal[0][3] = findViewById(R.id.cbVc4);

        cbSignal[1][0] = findViewById(R.id.cbLg1);
        cbSignal[1][1] = findViewById(R.id.cbLg2);
        cbSignal[1][2] = findViewById(R.id.cbLg3);
        cbSignal[1][3] = findViewById(R.id.cbLg4);

        cbSignal[2][0] = findViewById(R.id.cbFil1);
        cbSignal[2][1] = findViewById(R.id.cbFil2);
        cbSignal[2][2] = findViewById(R.id.cbFil3);
        cbSignal[2][3] = findViewById(R.id.cbFil4);

        spThHL = findViewById(R.id.spThHL);
        spOffAz = findViewById(R.id.spOffAz);
        spOffPrb = findViewById(R.id.spOffPrb);
        spTrkPeak = findViewById(R.id.spTrkPeak);
        spZroGain = findViewById(R.id.spZroGain);

        spMstrSlv = findViewById(R.id.spMstrSlv);
        spRot4 = findViewById(R.id.spRot4);

        spStat12 = findViewById(R.id.spStat12);
        spStat13 = findViewById(R.id.spStat13);
        spStat15 = findViewById(R.id.spStat15);
        spStat22 = findViewById(R.id.spStat22);
        spStat23 = findViewById(R.id.spStat23);
        spStat25 = findViewById(R.id.spStat25);

        spRunCal = findViewById(R.id.spRunCal);
        spGainZro = findViewById(R.id.spGainZro);
        spTrkPk = findViewById(R.id.spTrkPk);
        spNcNo = findViewById(R.id.spNcNo);

        etOtherSettings = findViewById(R.id.etOtherSettings);
    }

    private void setupSpinners() {
        // These labels are the same strings that applyVisibilityForModel compares against; models
        // that match none of its checks, such as "PWI" or "OTHER", hide all four option sections.
        setSpinner(spMonitorModel, new String[]{
                "ZT-1/2/4", "ZT-SLIM", "SLM R2", "TTLM",
                "PWI", "QUIKLEARN", "TQM", "N260", "N600", "OTHER"
        });

        setSpinner(spStatus, new String[]{
                "WORKING CORRECTLY",
                "NEW INSTALL",
                "CORNER ISSUE, DESCRIBE IN NOTES",
                "VALUE ISSUE, DESCRIBE IN NOTES",
                "MONITOR ISSUE, DESCRIBE IN NOTES"
        });

        setSpinner(spThHL, new String[]{"Th.H", "Th.L"});
        setSpinner(spOffAz, new String[]{"OFF", "AZ"});
        setSpinner(spOffPrb, new String[]{"OFF", "PRB"});
        setSpinner(spTrkPeak, new String[]{"TRK", "PEAK"});
        setSpinner(spZroGain, new String[]{"ZRO", "GAIN"});

        setSpinner(spMstrSlv, new String[]{"MSTR", "SLV"});
        setSpinner(spRot4, new String[]{"OFF", "/4"});

        setSpinner(spStat12, new String[]{"OFF", "/2"});
        setSpinner(spStat13, new String[]{"OFF", "/3"});
        setSpinner(spStat15, new String[]{"OFF", "/5"});
        setSpinner(spStat22, new String[]{"OFF", "/2"});
        setSpinner(spStat23, new String[]{"OFF", "/3"});
        setSpinner(spStat25, new String[]{"OFF", "/5"});

        setSpinner(spRunCal, new String[]{"RUN", "CAL"});
        setSpinner(spGainZro, new String[]{"GAIN", "ZRO"});
        setSpinner(spTrkPk, new String[]{"TRK", "PK"});
        setSpinner(spNcNo, new String[]{"N.C.", "N.O."});
    }

    /**
     * The items are plain strings, so sel later returns exactly one of these labels (trimmed).
     */
    private void setSpinner(Spinner sp, String[] items) {
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(ad);
    }

    /**
     * Worked cases: "ZT-SLIM" makes isZtSlim true and shows the sensor, ZT-mode and resolver
     * sections but hides TT; "N260" shows only the resolver; "TTLM" shows only the TT section;
     * "ZT-1/2/4" shows sensor and ZT mode only.
     */
    private void applyVisibilityForModel(String model) {
        boolean isZt124 = isModel(model, "ZT-1/2/4");
        boolean isZtSlim = isModel(model, "ZT-SLIM") || isModel(model, "ZT-SLM");

        boolean showResolver = isModel(model, "SLM R2") || isModel(model, "N260") || isZtSlim;
        boolean showZtMode = isZt124 || isZtSlim;
        boolean showSensor = isZt124 || isZtSlim;
        boolean showTtMode = isModel(model, "TTLM");

        // Each section is null-checked, so a layout without one of them skips it instead of
        // crashing.
        if (secSensorSignal != null) secSensorSignal.setVisibility(showSensor ? View.VISIBLE : View.GONE);
        if (secZtMode != null) secZtMode.setVisibility(showZtMode ? View.VISIBLE : View.GONE);
        if (secResolver != null) secResolver.setVisibility(showResolver ? View.VISIBLE : View.GONE);
        if (secTtMode != null) secTtMode.setVisibility(showTtMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Null on either side gives false; otherwise both sides are trimmed and compared without case,
     * so " zt-slim " matches "ZT-SLIM".
     */
    private static boolean isModel(String selected, String target) {
        if (selected == null || target == null) return false;
        return selected.trim().equalsIgnoreCase(target.trim());
    }

    /**
     * Pulls the draft object and pushes every field into its widget; a stored spinner value that
     * is null or not among the options leaves that spinner on its current, first item.
     */
    private void loadDraftIntoUi() {
        CalibrationReportDraftStore.TonnageMonitorInfo d = CalibrationReportDraftStore.tonnageMonitor();

        etMonitorMfg.setText(CalibrationReportDraftStore.nz(d.monitorMfg));
        selectSpinner(spMonitorModel, d.monitorModel);
        etMonitorSerial.setText(CalibrationReportDraftStore.nz(d.monitorSerial));

        selectSpinner(spStatus, d.statusUponArrival);
        etNotes.setText(CalibrationReportDraftStore.nz(d.notes));

        // Copies the 3-by-4 boolean grid straight into the matching checkboxes.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 4; c++)
                cbSignal[r][c].setChecked(d.sensorSignal[r][c]);

        selectSpinner(spThHL, d.ztThHL);
        selectSpinner(spOffAz, d.ztOffAz);
        selectSpinner(spOffPrb, d.ztOffPrb);
        selectSpinner(spTrkPeak, d.ztTrkPeak);
        selectSpinner(spZroGain, d.ztZroGain);

        selectSpinner(spMstrSlv, d.resMstrSlv);
        selectSpinner(spRot4, d.resRot4);

        selectSpinner(spStat12, d.resStat12);
        selectSpinner(spStat13, d.resStat13);
        selectSpinner(spStat15, d.resStat15);
        selectSpinner(spStat22, d.resStat22);
        selectSpinner(spStat23, d.resStat23);
        selectSpinner(spStat25, d.resStat25);

        selectSpinner(spRunCal, d.ttRunCal);
        selectSpinner(spGainZro, d.ttGainZro);
        selectSpinner(spTrkPk, d.ttTrkPk);
        selectSpinner(spNcNo, d.ttNcNo);

        etOtherSettings.setText(CalibrationReportDraftStore.nz(d.otherSettings));
    }

    /**
     * All fields are written into the draft object before any check runs, so the object returned
     * by tonnageMonitor() holds the edited values even when this returns false.
     */
    private boolean saveUiIntoDraft() {
        CalibrationReportDraftStore.TonnageMonitorInfo d = CalibrationReportDraftStore.tonnageMonitor();

        d.monitorMfg = s(etMonitorMfg);
        d.monitorModel = sel(spMonitorModel);
        d.monitorSerial = s(etMonitorSerial);

        d.statusUponArrival = sel(spStatus);
        d.notes = s(etNotes);

        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 4; c++)
                d.sensorSignal[r][c] = cbSignal[r][c].isChecked();

        d.ztThHL = sel(spThHL);
        d.ztOffAz = sel(spOffAz);
        d.ztOffPrb = sel(spOffPrb);
        d.ztTrkPeak = sel(spTrkPeak);
        d.ztZroGain = sel(spZroGain);

        d.resMstrSlv = sel(spMstrSlv);
        d.resRot4 = sel(spRot4);

        d.resStat12 = sel(spStat12);
        d.resStat13 = sel(spStat13);
        d.resStat15 = sel(spStat15);
        d.resStat22 = sel(spStat22);
        d.resStat23 = sel(spStat23);
        d.resStat25 = sel(spStat25);

        d.ttRunCal = sel(spRunCal);
        d.ttGainZro = sel(spGainZro);
        d.ttTrkPk = sel(spTrkPk);
        d.ttNcNo = sel(spNcNo);

        d.otherSettings = s(etOtherSettings);

        // Model is checked before serial, so when both are empty only the model message appears
        // and focus goes to the model spinner.
        if (TextUtils.isEmpty(d.monitorModel)) {
            toast("Monitor Model is required");
            spMonitorModel.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(d.monitorSerial)) {
            toast("Monitor Serial # is required");
            etMonitorSerial.requestFocus();
            return false;
        }
        return true;
    }

    // helpers
    private void selectSpinner(Spinner sp, String value) {
        if (value == null) return;
        for (int i = 0; i < sp.getCount(); i++) {
            if (value.equalsIgnoreCase(String.valueOf(sp.getItemAtPosition(i)))) {
                sp.setSelection(i);
                return;
            }
        }
    }

    /**
     * Returns trimmed text, or "" when the field has no text, so the required-field checks treat
     * blank input as empty.
     */
    private static String s(EditText e) {
        return e.getText() == null ? "" : e.getText().toString().trim();
    }

    /**
     * Returns "" when nothing is selected; otherwise the item's string form, trimmed.
     */
    private static String sel(Spinner sp) {
        Object o = sp.getSelectedItem();
        return o == null ? "" : String.valueOf(o).trim();
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
