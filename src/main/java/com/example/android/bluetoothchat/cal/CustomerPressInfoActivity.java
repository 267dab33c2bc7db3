/*
 * Edits the customer and press part of the shared draft returned by
 * CalibrationReportDraftStore.customerPress(). onCreate copies the draft into the form, and Save
 * copies the form back, checks it, and only when it passes stores the address block in
 * LastCustomerStore and closes. "Use last customer" overwrites the draft's address fields from
 * LastCustomerStore and then reloads the whole form from the draft, so unsaved edits in the other
 * fields are replaced by their draft values. The date field holds yyyy-MM-dd text and can be
 * changed only through a date picker.
 */
package com.example.android.bluetoothchat.cal;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.android.bluetoothchat.R;

import java.util.Calendar;
import java.util.Locale;

public class CustomerPressInfoActivity extends AppCompatActivity {

    // Company / address
    private EditText etCompany, etAddress, etCity, etState, etZip, etContact, etPhone;

    // Service block
    private EditText etServiceOrder, etCalibratedBy, etDate;

    // Press info
    private EditText etPressMfg, etPressNum, etPressModel, etPressCapValue;
    private Spinner spPressCapUnit;

    private LastCustomerStore lastCustomerStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_press_info);
        
        lastCustomerStore = new LastCustomerStore(this);

        // The setup calls below run in a fixed order. Views are bound before anything touches
        // them. The spinner gets its items before loadDraftIntoUi looks up the draft's unit label
        // among them; with no adapter, getCount would be 0 and no unit would be selected.
        setTitle("Customer/Press Info");
        
        // Enable up navigation in the action bar
        try {
            // The action bar is null when the theme has none. The catch swallows any failure, so
            // missing up navigation never stops the screen from opening.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } catch (Throwable ignored) {}

        // Bind views
        bindViews();

        // Capacity unit spinner
        setupCapacitySpinner();

        // Load current draft → UI
        loadDraftIntoUi();

        // Date picker
        etDate.setKeyListener(null);
        // With no key listener and no focus the keyboard cannot edit the date, so the click
        // handler that opens the picker is the only way to change it.
        etDate.setFocusable(false);
        etDate.setOnClickListener(v -> showDatePicker());

        // Buttons
        Button btnSave = findViewById(R.id.btnSave);
        Button btnCancel = findViewById(R.id.btnCancel);
        Button btnUseLastCustomer = findViewById(R.id.btnUseLastCustomer);
        
        // Save
        btnSave.setOnClickListener(v -> {
            // saveUiIntoDraft writes every field into the draft before it checks anything, so a
            // failed save still leaves the typed values in the draft. Only a passing save copies
            // the address block to LastCustomerStore and closes the screen.
            if (saveUiIntoDraft()) {
                // Save to last customer store
                lastCustomerStore.saveFrom(CalibrationReportDraftStore.customerPress());
                Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        
        // Cancel
        btnCancel.setOnClickListener(v -> finish());
        
        // Use Last Customer
        btnUseLastCustomer.setOnClickListener(v -> {
            // hasData is true when any one stored address field is non-blank, so a store holding
            // only a phone number still counts as data.
            if (!lastCustomerStore.hasData()) {
                toast("No saved customer data found");
                return;
            }
            
            CalibrationReportDraftStore.CustomerPressInfo d = CalibrationReportDraftStore.customerPress();
            // applyTo overwrites company through phone in the shared draft and leaves the service
            // order, date and press fields alone. loadDraftIntoUi then refreshes every field on
            // the form from the draft.
            lastCustomerStore.applyTo(d);
            loadDraftIntoUi();
            toast("Last customer loaded");
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation closes without copying the form into the draft, the same as Cancel.
        finish();
        return true;
    }

    private void bindViews() {
        etCompany = findViewById(R.id.etCompany);
        etAddress = findViewById(R.id.etAddress);
        etCity    = findViewById(R.id.etCity);
        etState   = findViewById(R.id.etState);
        etZip     = findViewById(R.id.etZip);
        etContact = findViewById(R.id.etContact);
        etPhone   = findViewById(R.id.etPhone);

        etServiceOrder  = findViewById(R.id.etServiceOrder);
        etCalibratedBy  = findViewById(R.id.etCalibratedBy);
        etDate          = findViewById(R.id.etDate);

        etPressMfg      = findViewById(R.id.etPressMfg);
        etPressNum      = findViewById(R.id.etPressNum);
        etPressModel    = findViewById(R.id.etPressModel);
        etPressCapValue = findViewById(R.id.etPressCapValue);
        spPressCapUnit  = findViewById(R.id.spPressCapUnit);
    }

    /**
     * The spinner shows these three labels in this order. Loading and saving match the unit by
     * label text, so the strings must equal the CapacityUnit labels.
     */
    private void setupCapacitySpinner() {
        // Keep in sync with CapacityUnit labels
        String[] items = new String[] {
                CalibrationReportDraftStore.CapacityUnit.US_TONS.label,
                CalibrationReportDraftStore.CapacityUnit.METRIC_TONS.label,
                CalibrationReportDraftStore.CapacityUnit.KN.label
        };
        ArrayAdapter<String> ad = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, items);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPressCapUnit.setAdapter(ad);
    }

    // Draft → UI
    private void loadDraftIntoUi() {
        CalibrationReportDraftStore.CustomerPressInfo d = CalibrationReportDraftStore.customerPress();

        etCompany.setText(d.company);
        etAddress.setText(d.address);
        etCity.setText(d.city);
        etState.setText(d.state);
        etZip.setText(d.zip);
        etContact.setText(d.contact);
        etPhone.setText(d.phone);

        etServiceOrder.setText(d.serviceOrder);
        etCalibratedBy.setText(d.calibratedBy);

        // Pre-fill date if empty
        if (TextUtils.isEmpty(d.dateIso)) d.dateIso = todayIso();
        // An empty draft date is replaced with today's date in the draft itself, not only in the
        // field, so the draft keeps that date even if the user then cancels.
        etDate.setText(d.dateIso);

        etPressMfg.setText(d.pressMfg);
        etPressNum.setText(d.pressNumber);
        etPressModel.setText(d.pressModel);
        etPressCapValue.setText(d.pressCapacityValue);

        // Select capacity unit by label
        String unitLabel = d.pressCapacityUnit.label;
        // The match ignores case. If no item matches, the spinner keeps whatever it had selected
        // before.
        for (int i = 0; i < spPressCapUnit.getCount(); i++) {
            if (unitLabel.equalsIgnoreCase(String.valueOf(spPressCapUnit.getItemAtPosition(i)))) {
                spPressCapUnit.setSelection(i);
                break;
            }
        }
    }

    // UI → Draft (returns false if validation fails)
    private boolean saveUiIntoDraft() {
        CalibrationReportDraftStore.CustomerPressInfo d = CalibrationReportDraftStore.customerPress();

        // textOf trims each value, so a field holding only spaces is stored as empty and fails the
        // required checks below. Those checks run in the order company, Calibrated By, date, and
        // stop at the first empty one, which gets a toast and focus.
        d.company = textOf(etCompany);
        d.address = textOf(etAddress);
        d.city    = textOf(etCity);
        d.state   = textOf(etState);
        d.zip     = textOf(etZip);
        d.contact = textOf(etContact);
        d.phone   = textOf(etPhone);

        d.serviceOrder   = textOf(etServiceOrder);
        d.calibratedBy   = textOf(etCalibratedBy);
        d.dateIso        = textOf(etDate);

        d.pressMfg           = textOf(etPressMfg);
        d.pressNumber        = textOf(etPressNum);
        d.pressModel         = textOf(etPressModel);
        d.pressCapacityValue = textOf(etPressCapValue);

        d.pressCapacityUnit  = CalibrationReportDraftStore.CapacityUnit.fromLabel(
                String.valueOf(spPressCapUnit.getSelectedItem()));

        // simple validation
        if (TextUtils.isEmpty(d.company)) { toast("Company is required"); etCompany.requestFocus(); return false; }
        if (TextUtils.isEmpty(d.calibratedBy)) { toast("Calibrated By is required"); etCalibratedBy.requestFocus(); return false; }
        if (TextUtils.isEmpty(d.dateIso)) { toast("Date is required"); etDate.requestFocus(); return false; }

        return true;
    }

    // Date picker
    private void showDatePicker() {
        // The picker starts on today. A field already in yyyy-MM-dd form overrides that, with the
        // month shifted to Calendar's zero-based numbering: "03" becomes 2.
        Calendar c = Calendar.getInstance();
        String existing = textOf(etDate);
        if (!TextUtils.isEmpty(existing) && existing.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                int y = Integer.parseInt(existing.substring(0,4));
                int m = Integer.parseInt(existing.substring(5,7)) - 1;
                int d = Integer.parseInt(existing.substring(8,10));
                c.set(y, m, d);
            } catch (Throwable ignore) {}
        }
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dlg = new DatePickerDialog(this, (view, y, m, d) -> {
            // The picker reports a zero-based month, so m + 1 is written back. Locale.US keeps the
            // digits ASCII, so the pattern check in showDatePicker accepts the text the next time.
            String iso = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d);
            etDate.setText(iso);
        }, year, month, day);

        dlg.show();
    }

    // Helpers
    private static String todayIso() {
        // The output uses the same zero-padded format as the picker, with MONTH + 1 for the same
        // zero-based reason.
        Calendar c = Calendar.getInstance();
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
    }
    private static String textOf(EditText et) {
        // Text is trimmed, and a null Editable is read as an empty string.
        return et.getText()==null? "" : et.getText().toString().trim();
    }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
