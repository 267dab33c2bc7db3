/*
 * Hub screen for a calibration job: each button opens a sub-screen. On every resume, six module
 * labels are rebuilt from their original text, plus a checkmark when the draft store shows that
 * module complete. onCreate must run first, because it caches the buttons and captures their
 * untouched labels, which updateCompletionIndicators depends on. Report export and session saving
 * each run on a new background thread and return their result or error to the UI thread as a
 * dialog or toast. Saving either updates the active session or saves under a new label built from
 * the customer and press details.
 */
package com.example.android.bluetoothchat.cal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.example.android.bluetoothchat.R;

public class CompleteCalibrationActivity extends AppCompatActivity {

    // Cached button refs (for checkmark indicators)
    private Button btnCustomerPressInfo;
    private Button btnTonnageMonitor;
    private Button btnTonnageSensors;
    private Button btnLoadcellInfo;
    private Button btnCalibrationChecklist;
    private Button btnReviewSignature;

    // Keep original button text so we can append the checkmark without nesting it repeatedly.
    private CharSequence baseCustomerPressText;
    private CharSequence baseTonnageMonitorText;
    private CharSequence baseTonnageSensorsText;
    private CharSequence baseLoadcellInfoText;
    private CharSequence baseCalibrationChecklistText;
    private CharSequence baseReviewSignatureText;

    // Export & Save
    private Button btnReport;
    private Button btnSaveCalibration;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_calibration);
        setTitle("Complete Calibration");

        // Enable Up navigation to return to the prior screen.
        try { if (getSupportActionBar()!=null) getSupportActionBar().setDisplayHomeAsUpEnabled(true); } catch (Throwable ignore) {}

        // Wire buttons to existing destinations
        wireButton(R.id.btnPlotLinearity, PlotLinearityActivity.class);
        // wireButton both attaches the launch listener and returns the view, so the same call
        // caches it. It returns null when the layout lacks the id, and every later use of these
        // fields checks for null first. The linearity button is not kept because it carries no
        // completion mark.
        btnReviewSignature = wireButton(R.id.btnReviewSignature, ReviewSignatureActivity.class);
        btnCustomerPressInfo = wireButton(R.id.btnCustomerPressInfo, CustomerPressInfoActivity.class);
        btnTonnageMonitor = wireButton(R.id.btnTonnageMonitor, TonnageMonitorActivity.class);
        btnTonnageSensors = wireButton(R.id.btnTonnageSensors, TonnageSensorsActivity.class);
        btnLoadcellInfo = wireButton(R.id.btnLoadcellInfo, LoadcellInfoActivity.class);
        btnCalibrationChecklist = wireButton(R.id.btnCalibrationChecklist, CalibrationChecklistActivity.class);

        // Export & Save controls
        btnReport = findViewById(R.id.btnReport);
        // These two are looked up directly rather than through wireButton, because they run
        // actions on this screen instead of opening another activity.
        btnSaveCalibration = findViewById(R.id.btnSaveCalibration);

        // Capture base labels as shipped in XML (so we can append/refresh checkmarks safely)
        if (btnCustomerPressInfo != null) baseCustomerPressText = btnCustomerPressInfo.getText();
        // This capture happens in onCreate, before the first onResume appends any checkmark, so
        // the stored text is always the clean XML label.
        if (btnTonnageMonitor != null) baseTonnageMonitorText = btnTonnageMonitor.getText();
        if (btnTonnageSensors != null) baseTonnageSensorsText = btnTonnageSensors.getText();
        if (btnLoadcellInfo != null) baseLoadcellInfoText = btnLoadcellInfo.getText();
        if (btnCalibrationChecklist != null) baseCalibrationChecklistText = btnCalibrationChecklist.getText();
        if (btnReviewSignature != null) baseReviewSignatureText = btnReviewSignature.getText();

        // Export & Save hooks
        if (btnReport != null) {
            // Export is bound to the report button here. The work itself leaves the UI thread
            // inside exportReportXlsm.
            btnReport.setOnClickListener(v -> exportReportXlsm());
        }
        if (btnSaveCalibration != null) {
            btnSaveCalibration.setOnClickListener(v -> showSaveCalibrationDialog());
        }
    }

    /**
     * Runs each time the user comes back from a sub-screen, so checkmarks reflect whatever was
     * just edited there.
     */
    @Override protected void onResume() {
        super.onResume();
        updateCompletionIndicators();
    }

    /**
     * Each label is rebuilt from its base text rather than from its current text. Repeated calls
     * therefore never stack checkmarks, and a module that stops being complete loses its mark. A
     * button is skipped when either the view or its base text is missing.
     */
    private void updateCompletionIndicators() {
        // "Done means filled": validate the required fields for each module.
        // If a module is "done", append a checkmark to its visible label.
        if (btnCustomerPressInfo != null && baseCustomerPressText != null) {
            btnCustomerPressInfo.setText(isCustomerPressInfoComplete() ? (baseCustomerPressText + "  \u2713") : baseCustomerPressText);
        }
        if (btnCalibrationChecklist != null && baseCalibrationChecklistText != null) {
            boolean done = isCalibrationChecklistComplete();
            btnCalibrationChecklist.setText(done ? (baseCalibrationChecklistText + "  \u2713") : baseCalibrationChecklistText);
        }
        if (btnTonnageMonitor != null && baseTonnageMonitorText != null) {
            btnTonnageMonitor.setText(isTonnageMonitorComplete() ? (baseTonnageMonitorText + "  \u2713") : baseTonnageMonitorText);
        }
        if (btnTonnageSensors != null && baseTonnageSensorsText != null) {
            btnTonnageSensors.setText(isTonnageSensorsComplete() ? (baseTonnageSensorsText + "  \u2713") : baseTonnageSensorsText);
        }
        if (btnLoadcellInfo != null && baseLoadcellInfoText != null) {
            btnLoadcellInfo.setText(isLoadcellInfoComplete() ? (baseLoadcellInfoText + "  \u2713") : baseLoadcellInfoText);
        }
        if (btnReviewSignature != null && baseReviewSignatureText != null) {
            boolean done = isReviewSignatureComplete();
            btnReviewSignature.setText(done ? (baseReviewSignatureText + "  \u2713") : baseReviewSignatureText);
        }
    }

    /**
     * All three fields must hold non-whitespace text. For example, a company of "   " fails
     * notBlank, so the module stays unmarked.
     */
    private boolean isCustomerPressInfoComplete() {
        CalibrationReportDraftStore.CustomerPressInfo d = CalibrationReportDraftStore.customerPress();
        return notBlank(d.company) && notBlank(d.calibratedBy) && notBlank(d.dateIso);
    }

    /**
     * Only model and serial are required; any other monitor fields do not affect the checkmark.
     */
    private boolean isTonnageMonitorComplete() {
        CalibrationReportDraftStore.TonnageMonitorInfo d = CalibrationReportDraftStore.tonnageMonitor();
        return notBlank(d.monitorModel) && notBlank(d.monitorSerial);
    }



    /**
     * These modules rely on a completed flag set elsewhere rather than on field checks. A null
     * draft counts as not done.
     */
    private boolean isTonnageSensorsComplete() {
        CalibrationReportDraftStore.TonnageSensorsInfo d = CalibrationReportDraftStore.tonnageSensors();
        return d != null && d.completed;
    }

    private boolean isLoadcellInfoComplete() {
        CalibrationReportDraftStore.LoadcellInfo d = CalibrationReportDraftStore.loadcellInfo();
        return d != null && d.completed;
    }


    private boolean isCalibrationChecklistComplete() {
        CalibrationReportDraftStore.CalibrationChecklistInfo d = CalibrationReportDraftStore.calibrationChecklist();
        return d != null && d.completed;
    }

    private boolean isReviewSignatureComplete() {
        // Review/signature is treated as "done" only once the draft store marks it approved.
        return CalibrationReportDraftStore.signature().approved;
    }

    /**
     * Trims before measuring, so null, "" and "  " all count as blank.
     */
    private static boolean notBlank(String s) { return s != null && s.trim().length() > 0; }

/**
 * Starts cls as a new activity from this screen on click. It returns the button, or null when the
 * id is absent, in which case no listener is set.
 */
private Button wireButton(int id, Class<?> cls) {
        Button b = findViewById(id);
        if (b != null) b.setOnClickListener(v -> startActivity(new Intent(this, cls)));
        return b;
    }

    /**
     * Binds a button to a short toast showing msg instead of opening a screen.
     */
    private void wireButtonPlaceholder(int id, String msg) {
        Button b = findViewById(id);
        if (b != null) b.setOnClickListener(v -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    // =========================================================
// Export report (.xlsm + PDF)
// =========================================================

    private void exportReportXlsm() {
        // Runs the export on a fresh worker thread. Its outcome is posted back through
        // runOnUiThread, because dialogs and toasts must be shown on the main thread.
        new Thread(() -> {
            try {
                // Builds the workbook from the named asset template with the given output base
                // name. The returned result carries both the xlsm and the pdf files.
                XlsmExport.ExportResult r = XlsmExport.exportFromAssetsWithPdf(
                        this,
                        "Tonnage Calibration Form - Updated.xlsm",
                        "Tonnage_Calibration_Export",
                        null
                );

                runOnUiThread(() -> {
                    // Lists both absolute paths. Choosing Share passes both files on, and
                    // shareFiles drops any that are null or no longer exist.
                    String msg = "Exported:\n" + r.xlsm.getAbsolutePath() + "\n\n" + r.pdf.getAbsolutePath();
                    new androidx.appcompat.app.AlertDialog.Builder(this)
                            .setTitle("Report exported")
                            .setMessage(msg)
                            .setPositiveButton("Share", (d, w) -> shareFiles(r.xlsm, r.pdf))
                            .setNegativeButton("Close", null)
                            .show();
                });
            } catch (Exception e) {
                // Any exception from the export ends here, and its message is shown in a long
                // toast.
                runOnUiThread(() -> Toast.makeText(this, "Export failed: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Converts each existing file into a content URI through FileProvider. The authority is the
     * package name plus ".fileprovider", which must match the provider declared for the app.
     */
    private void shareFiles(java.io.File... files) {
        java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
        for (java.io.File f : files) {
            if (f == null || !f.exists()) continue;
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
            uris.add(uri);
        }
        // If every file was null or missing, no chooser is opened.
        if (uris.isEmpty()) {
            Toast.makeText(this, "Nothing to share (files missing).", Toast.LENGTH_LONG).show();
            return;
        }

        Intent share;
        // A single file gets ACTION_SEND with a type guessed from its extension. Several files get
        // ACTION_SEND_MULTIPLE with the wildcard type, since they may differ, such as a workbook
        // and a PDF.
        if (uris.size() == 1) {
            share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            share.setType(guessMimeType(uris.get(0)));
        } else {
            share = new Intent(Intent.ACTION_SEND_MULTIPLE);
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            share.setType("*/*");
        }
        // Grants the receiving app temporary read access to the content URIs; it needs this to
        // open them.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, "Share report"));
    }

    /**
     * Takes the extension from the URI text and lowercases it before the lookup. It returns the
     * wildcard type when there is no extension or the type is unknown; for example "report.PDF"
     * becomes "pdf" and then the PDF type.
     */
    private String guessMimeType(Uri uri) {
        String ext = android.webkit.MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (ext == null) return "*/*";
        ext = ext.toLowerCase();
        String mt = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mt != null ? mt : "*/*";
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    // =========================================================
// Save Calibration (per-session JSON)
// - If a session is already loaded, prompt Update Current vs Save As
// - Otherwise, prompt Save As
// =========================================================

    private void showSaveCalibrationDialog() {
        // A stored session id counts as active only when it is not null and not whitespace-only.
        // That choice decides between two or three dialog buttons.
        final String activeId = CalibrationSessionManager.getActiveSessionId(this);
        final boolean hasActive = (activeId != null && !activeId.trim().isEmpty());

        final android.widget.EditText et = new android.widget.EditText(this);
        et.setSingleLine(true);
        et.setText(buildDefaultSessionLabel());
        // Pre-fills the generated label and places the cursor at its end, so the user can append
        // to it or edit it.
        et.setSelection(et.getText().length());

        android.app.AlertDialog.Builder b =
                new android.app.AlertDialog.Builder(this)
                        .setTitle("Save Calibration")
                        .setMessage(hasActive
                                ? "Update the currently loaded session, or save as a new session."
                                : "Save this calibration as a new session.")
                        .setView(et)
                        .setNegativeButton("Cancel", null);

        if (hasActive) {
            // Update Current ignores the text field. It passes the trimmed active id and a null
            // label, so the existing session is overwritten under the same id.
            b.setNeutralButton("Update Current", (d, w) -> saveSessionAsync(activeId.trim(), null));
            b.setPositiveButton("Save As", (d, w) -> {
                String label = et.getText().toString();
                // The typed text is passed as-is. An empty field arrives as an empty string, not
                // null, so the generated default is substituted only when null is passed.
                saveSessionAsync(null, label);
            });
        } else {
            b.setPositiveButton("Save", (d, w) -> {
                String label = et.getText().toString();
                saveSessionAsync(null, label);
            });
        }

        b.show();
    }

    private String buildDefaultSessionLabel() {
        // Format: yyyyMMdd_HHmmss[_company][_pressMfg][_pressNumber]
        String ts = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(new java.util.Date());

        // Each part starts empty, so missing customer data simply drops that suffix.
        String company = "";
        String pressMfg = "";
        String pressNum = "";

        CalibrationReportDraftStore.CustomerPressInfo cp = CalibrationReportDraftStore.customerPress();
        CalibrationReportDraftStore.tonnageMonitor();
        // Without a customer/press draft, the label is the timestamp alone.
        if (cp != null) {
            company = safe(cp.company);
            pressMfg = safe(cp.pressMfg);
            pressNum = safe(cp.pressNumber);
        }

        // Each part is appended with an underscore only when it is non-empty. For example, a
        // timestamp with company "A  B", an empty manufacturer and press number "7" gives
        // timestamp_A B_7; the spaces remain in the label.
        String label = ts;
        if (!company.isEmpty()) label += "_" + company;
        if (!pressMfg.isEmpty()) label += "_" + pressMfg; if (!pressNum.isEmpty()) label += "_" + pressNum;
        return label;
    }

    /**
     * Null becomes "". Otherwise the text is trimmed and every run of whitespace, including tabs
     * or newlines, is collapsed to a single space.
     */
    private static String safe(String s) {
        if (s == null) return "";
        return s.trim().replaceAll("\\s+", " ");
    }

    /**
     * Callers pass exactly one of the two: an id to update or a label to save as. The file work
     * runs on a new thread, and the outcome is posted back as a toast.
     */
    private void saveSessionAsync(String updateSessionId, String saveAsLabel) {
        new Thread(() -> {
            try {
                java.io.File outJson;

                if (updateSessionId != null) {
                    // Update current: keep same sessionId, just overwrite the file
                    outJson = CalibrationSessionManager.saveSession(this, updateSessionId, null);
                } else {
                    // Save As: create (or overwrite) the provided label
                    String label = (saveAsLabel == null) ? buildDefaultSessionLabel() : saveAsLabel;
                    // The session id is derived from the label by CalibrationSessionManager, while
                    // the unaltered label is passed alongside it.
                    String sessionId = CalibrationSessionManager.sanitizeSessionId(label);
                    outJson = CalibrationSessionManager.saveSession(this, sessionId, label);
                }

                // The message is built on the worker thread and only the toast is posted back, so
                // the UI thread does no file work.
                final String msg = "Saved: " + outJson.getAbsolutePath();
                runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());

            } catch (Exception e) {
                // Any failure from either save path is reported with the exception message rather
                // than thrown.
                runOnUiThread(() ->
                        Toast.makeText(this, "Save failed: " + e.getMessage(), Toast.LENGTH_LONG).show()
                );
            }
        }).start();
    }

}
