/*
 * Lets the user fill in a calibration checklist made of fixed-choice spinners and free-text
 * fields, backed by the draft object returned by
 * CalibrationReportDraftStore.calibrationChecklist(). onCreate binds the views, gives each spinner
 * its choices, then copies the draft values into the widgets. Save copies the widgets back into
 * the draft, marks it completed and closes the screen. Cancel and the Up arrow close without
 * writing anything. The spinners must have their adapters before the draft is loaded, because a
 * stored value is selected by searching the adapter's items.
 */
package com.example.android.bluetoothchat.cal;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.android.bluetoothchat.R;

public class CalibrationChecklistActivity extends AppCompatActivity {

    private Spinner spSensorsTorqued, spTrigger, spPressStops, spInsertFilled, spStickerApplied, spSignature;
    private Spinner spCalMethod;
    private EditText etTriggerSetting, etDelaySetting, etComAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_checklist);
        setTitle("Calibration Checklist");

        try {
            // getSupportActionBar() can return null, so the Up arrow is only enabled when a bar
            // exists; any Throwable is swallowed so the screen still opens without it.
            if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Throwable ignored) {}

        bindViews();
        // Must run before loadDraftIntoUi: with no adapter, getCount() is 0 and no stored value
        // could be selected.
        setupSpinners();
        loadDraftIntoUi();

        findViewById(R.id.btnCancel).setOnClickListener(v -> finish());
        // The draft is written before finish(), so whatever reads the store next sees the saved
        // values.
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            saveUiIntoDraft();
            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    private void bindViews() {
        spSensorsTorqued = findViewById(R.id.spSensorsTorqued);
        spTrigger        = findViewById(R.id.spTrigger);
        spPressStops     = findViewById(R.id.spPressStops);
        spInsertFilled   = findViewById(R.id.spInsertFilled);
        spStickerApplied = findViewById(R.id.spStickerApplied);
        spSignature      = findViewById(R.id.spSignature);

        etTriggerSetting = findViewById(R.id.etTriggerSetting);
        etDelaySetting   = findViewById(R.id.etDelaySetting);

        spCalMethod = findViewById(R.id.spCalMethod);
        etComAddress = findViewById(R.id.etComAddress);
    }

    private void setupSpinners() {
        // Every list starts with "", which a new adapter selects by default, so an unanswered
        // question reads back as an empty string rather than null.
        setSpinner(spSensorsTorqued, new String[]{"", "YES-NEW", "NO-EXISTING", "YES-RETORQUE"});
        setSpinner(spTrigger,        new String[]{"", "PROBE", "THRESHOLD", "RESOLVER", "OTHER"});
        setSpinner(spPressStops,     new String[]{"", "NO", "YES, TOP STOP", "YES, IMM STOP"});
        setSpinner(spInsertFilled,   new String[]{"", "YES", "NO"});
        setSpinner(spStickerApplied, new String[]{"", "YES", "NO"});
        setSpinner(spSignature,      new String[]{"", "YES", "N/A"});

        setSpinner(spCalMethod,      new String[]{"", "ANALOG (POTS)", "DIGITAL (PPT)"});
    }

    private void setSpinner(Spinner sp, String[] items) {
        ArrayAdapter<String> ad = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, items);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(ad);
    }

    /**
     * Loads the draft into the widgets; spinner values are matched by text, and free-text fields
     * go through nz before setText.
     */
    private void loadDraftIntoUi() {
        CalibrationReportDraftStore.CalibrationChecklistInfo d =
                CalibrationReportDraftStore.calibrationChecklist();

        selectSpinner(spSensorsTorqued, d.sensorsTorqued);
        selectSpinner(spTrigger,        d.trigger);
        selectSpinner(spPressStops,     d.pressStopsWithAlarm);
        selectSpinner(spInsertFilled,   d.calibrationInsertFilledOut);
        selectSpinner(spStickerApplied, d.calibrationStickerApplied);
        selectSpinner(spSignature,      d.signatureCapturedAttached);

        etTriggerSetting.setText(CalibrationReportDraftStore.nz(d.triggerSetting));
        etDelaySetting.setText(CalibrationReportDraftStore.nz(d.delaySetting));

        selectSpinner(spCalMethod, d.calMethod);
        etComAddress.setText(CalibrationReportDraftStore.nz(d.comAddress));
    }

    /**
     * Overwrites every checklist field from the widgets, including blanks, so clearing a field in
     * the UI clears it in the draft.
     */
    private void saveUiIntoDraft() {
        CalibrationReportDraftStore.CalibrationChecklistInfo d =
                CalibrationReportDraftStore.calibrationChecklist();

        d.sensorsTorqued              = selectedItemText(spSensorsTorqued);
        d.trigger                     = selectedItemText(spTrigger);
        d.pressStopsWithAlarm         = selectedItemText(spPressStops);
        d.calibrationInsertFilledOut  = selectedItemText(spInsertFilled);
        d.calibrationStickerApplied   = selectedItemText(spStickerApplied);
        d.signatureCapturedAttached   = selectedItemText(spSignature);

        d.triggerSetting = readTrimmedText(etTriggerSetting);
        d.delaySetting   = readTrimmedText(etDelaySetting);

        d.calMethod      = selectedItemText(spCalMethod);
        d.comAddress     = readTrimmedText(etComAddress);

        d.completed      = true; // Save == completed
    }

    // ---- Helpers ----
    private static String readTrimmedText(EditText e) {
        // A null Editable becomes ""; otherwise surrounding spaces are cut, e.g. "  12.5 " is
        // stored as "12.5".
        return e.getText() == null ? "" : e.getText().toString().trim();
    }
    private static String selectedItemText(Spinner sp) {
        Object o = sp.getSelectedItem();
        return o == null ? "" : String.valueOf(o).trim();
    }
    /**
     * Selects the first item equal to the value ignoring case, e.g. a stored "yes" selects "YES".
     * Null is treated as "", which matches the blank first item; a value not in the list leaves
     * the current selection unchanged.
     */
    private void selectSpinner(Spinner sp, String value) {
        if (value == null) value = "";
        for (int i = 0; i < sp.getCount(); i++) {
            String it = String.valueOf(sp.getItemAtPosition(i));
            if (value.equalsIgnoreCase(it)) { sp.setSelection(i); return; }
        }
    }

    /**
     * Up acts like Cancel: it closes without saving the draft.
     */
    @Override public boolean onSupportNavigateUp() { finish(); return true; }
}
