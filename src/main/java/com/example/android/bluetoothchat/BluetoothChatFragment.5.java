/*
 * Fragment that talks to a connected device over BluetoothChatService and shows its channel
 * readings or a stored signature. sendMessage and sendSearch build fixed request frames, put the
 * target address into the first byte and pass them to writeToDevice. Shared flags steer the work:
 * bRV2 and bViewInner choose which frame family is sent, tonMaxChan decides how many channel views
 * updateView shows, and bViewSig switches between the readings page and the signature page.
 * Signature bytes in sigBuf are saved to and loaded from the app's private signatures folder.
 * Tonnage records are appended as CSV rows to a per-day file in external storage.
 */
package com.example.android.bluetoothchat;

import android.app.ActionBar;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

public class BluetoothChatFragment extends Fragment {

    // Layout Views
    private ToggleButton mCommsToggleButton;
    private Button mSigButton;
    private Button mSlideBackButton;
    private Button mSlideNextButton;
    private Button mChgSlidesButton;
    private TextView ch0lbl;
    private TextView ch1lbl;
    private TextView ch1text;
    private TextView ch2lbl;
    private TextView ch2text;
    private TextView ch3lbl;
    private TextView ch3text;
    private TextView ch4lbl;
    private TextView ch4text;
    private ConstraintLayout tonLayout, sigLayout;

    // Member fields
    public BluetoothChatService mChatService;
    /**
     * Emptied after each sendMessage call; nothing shown here writes to it.
     */
    private StringBuffer mOutStringBuffer;
    /**
     * Device that sendSearch writes to; sendMessage instead writes to whatever address its caller
     * passes in.
     */
    private String macAddress;
    /**
     * Looked up by device address in sendMessage, but the value it returns is not used there.
     */
    private final Map<String, DeviceData> deviceDataMap;

    /**
     * Set to false when a stored signature is opened, together with stopping the repeating task
     * and unchecking the comms toggle.
     */
    private boolean isPolling;
    /**
     * When true, sendMessage uses searchAddress instead of mAddress as the offset it adds to the
     * first frame byte.
     */
    private boolean isSearching;
    /**
     * True shows the signature layout and hides the tonnage layout in updateView; false does the
     * reverse.
     */
    private boolean bViewSig;
    /**
     * Raw signature bytes, written to a file as they are by saveSigToInternalMemory and replaced
     * as a whole by openSigFromInternalMemory.
     */
    private byte[] sigBuf;
    /**
     * Guards the redraw in updateView, so RefreshSig and DrawGraph only run once a signature is
     * present.
     */
    private boolean bSigLoaded;
    private String mConnectedDeviceName;
    private Integer mAddress;
    private Integer searchAddress;
    private Integer currentSig;
    /**
     * Channel count that picks the layout in updateView (1 or less, 2, 3 to 4, more than 4) and
     * picks the 8-channel signature request when above 4.
     */
    private Integer tonMaxChan;
    /**
     * Only indexes 1 to 4 are read, each split into two bytes of the set frame in sendMessage;
     * index 0 is ignored there.
     */
    private Integer[] calPPTnew;
    /**
     * Chooses between the short 9-byte request frames and the longer frames that end in 0x5F 0x5F.
     */
    private boolean bRV2;
    /**
     * Selects the inner channel names and the inner variants of the peak, alarm and setpoint
     * requests; when false the outer ones are used.
     */
    private boolean bViewInner;

    /**
     * One logged reading: DP sets the decimal places, the tm fields form the timestamp, and
     * MaxChan is the highest channel index written out.
     */
    private class TonnageRecord {
        Integer DP;
        Integer tmYear;
        Integer tmMon;
        Integer tmDay;
        Integer tmHour;
        Integer tmMin;
        Integer tmSec;
        Integer JobNo;
        Integer MaxChan;
        /**
         * saveTonRecToExtMemory writes indexes 0 through MaxChan, so MaxChan must stay at 9 or
         * below.
         */
        double dblTonVal[] = new double[10];    // Maximum of 10 channels, 0-9
    }

    /**
     * Writes sigBuf to a new file in filesDir/signatures/, named by the current date-time text,
     * creating the folder on first use.
     */
    private void saveSigToInternalMemory() {
        String filename;
        filename = getCurrentDateTime();
        File myDir = getContext().getFilesDir();
        try {
            File SignatureFile = new File(myDir + "/signatures/", filename);
            Toast.makeText(getActivity(), getResources().getString(R.string.save_sig_saving) + filename + "...", Toast.LENGTH_LONG).show();
            if (!SignatureFile.getParentFile().exists()) {
                SignatureFile.getParentFile().mkdirs();
            }
            // The stream is opened without append, so if a file of the same name exists its
            // contents are replaced by sigBuf.
            SignatureFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(SignatureFile);
            fos.write(sigBuf);
            fos.flush();
            fos.close();
            Toast.makeText(getActivity(), R.string.msg_done, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the named file from filesDir/signatures/ into sigBuf and then pauses polling so live
     * data does not replace the loaded signature.
     */
    private void openSigFromInternalMemory(String filename) {
        File myDir = getContext().getFilesDir();
        try {
            File SignatureFile = new File(myDir + "/signatures/", filename);
            InputStream myInputStream = new BufferedInputStream(new FileInputStream(SignatureFile));
            // The buffer size comes from available() on the newly opened stream, and one read call
            // fills it.
            Integer size = myInputStream.available();
            byte[] fileReadBuf = new byte[size];
            myInputStream.read(fileReadBuf, 0, size);
            myInputStream.close();
            // The new array is assigned only after the read succeeds, so a failed open leaves the
            // previous sigBuf and the polling state unchanged.
            sigBuf = fileReadBuf;
            // pause polling while the loaded signature is shown
            stopRepeatingTask();
            isPolling = false;
            mCommsToggleButton.setChecked(false);
            Toast.makeText(getActivity(), getResources().getString(R.string.save_sig_signature) + filename + getResources().getString(R.string.save_sig_opened), Toast.LENGTH_SHORT).show();
            Toast.makeText(getActivity(), R.string.sig_comms_paused, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the named file from filesDir/signatures/ and reports either success or failure in a
     * toast, using File.delete's boolean result.
     */
    private void deleteSigFromInternalMemory(String filename) {
        File myDir = getContext().getFilesDir();
        try {
            File SignatureFile = new File(myDir + "/signatures/", filename);
            if (SignatureFile.delete()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.save_sig_signature) + filename + getResources().getString(R.string.save_sig_deleted), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.save_sig_unable_to_delete) + filename + ".", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the signatures folder under filesDir; the list GetFiles returns is not used here, so
     * this call only creates the folder if it is missing.
     */
    private void listSigFiles() {
        try {
            GetFiles(getContext().getFilesDir().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the names of the files in DirectoryPath/signatures/ in the order listFiles gives
     * them, or null when the folder is empty, so callers must check for null before iterating.
     */
    public ArrayList<String> GetFiles(String DirectoryPath) {
        ArrayList<String> MyFiles = new ArrayList<String>();
        File f = new File(DirectoryPath + "/signatures/");
        // Creating the folder first means a fresh install gets an empty folder rather than a
        // missing one.
        f.mkdirs();
        File[] files = f.listFiles();
        if (files.length == 0)
            return null;
        else {
            for (int i = 0; i < files.length; i++)
                MyFiles.add(files[i].getName());
        }
        return MyFiles;
    }

    /**
     * Appends one CSV row for recToSave to external storage under TTForceView/Load Data
     * Log/<connected device name>/, one file per record day.
     */
    private void saveTonRecToExtMemory(TonnageRecord recToSave, boolean bActualDateTime) {
        String myPath = Environment.getExternalStorageDirectory().getPath();
        String strActual, recOut;
        // The first column is "A" when bActualDateTime is true and "D" otherwise.
        if (bActualDateTime) strActual = "A";
        else strActual = "D";
        DecimalFormat precision;
        // DP 1 to 3 gives that many fixed decimals, and any other DP gives whole numbers; for
        // example DP 2 formats 3.14159 as "3.14".
        if (recToSave.DP == 1) precision = new DecimalFormat("0.0");
        else if (recToSave.DP == 2) precision = new DecimalFormat("0.00");
        else if (recToSave.DP == 3) precision = new DecimalFormat("0.000");
        else precision = new DecimalFormat("0");
        // Date parts are written with Integer.toString and no zero padding, so month 3 appears as
        // "3" in both the file name and the timestamp column.
        String filename = recToSave.tmYear.toString() + "-" + recToSave.tmMon.toString() + "-" + recToSave.tmDay.toString() + ".csv";
        try {
            File TonRecFile = new File(myPath + "/TTForceView/Load Data Log/" + mConnectedDeviceName, filename);
            if (!TonRecFile.getParentFile().exists()) {
                TonRecFile.getParentFile().mkdirs();
            }
            TonRecFile.createNewFile();
            // Opened in append mode, so each call adds a line to that day's file instead of
            // replacing it.
            FileOutputStream fos = new FileOutputStream(TonRecFile, true);
            // The row is flag, "year-mon-day hour:min:sec", one formatted value for each channel
            // 0..MaxChan, then JobNo; with MaxChan 1 that is five fields ending in a newline.
            recOut = strActual + "," + recToSave.tmYear.toString() + "-" + recToSave.tmMon.toString() + "-" + recToSave.tmDay.toString() + " " +
                    recToSave.tmHour.toString() + ":" + recToSave.tmMin.toString() + ":" + recToSave.tmSec.toString() + ",";
            for(int i=0; i <= recToSave.MaxChan; i++) {
                recOut = recOut + precision.format(recToSave.dblTonVal[i]) + ",";
            }
            recOut = recOut + recToSave.JobNo.toString() + "\n";
            // getBytes uses the platform default charset; the text here is digits, separators and
            // the device-name-free row only.
            byte[] b = recOut.getBytes();
            fos.write(b);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies bViewSig and tonMaxChan to the views; it does nothing when the fragment has no view
     * yet, so it is safe to call before the layout exists.
     */
    private void updateView() {
        View view = getView();
        if (null != view) {
            // Hide or show views
            if (bViewSig) {
                tonLayout.setVisibility(View.INVISIBLE);
                sigLayout.setVisibility(View.VISIBLE);
                mSigButton.setText(R.string.page_name_peakload);
                // repaint current sig here
                if (bSigLoaded) {
                    RefreshSig();
                    // Redraws from the current signature data whenever the signature page is shown
                    // again.
                    DrawGraph(currentSig);
                }
            } else {
                tonLayout.setVisibility(View.VISIBLE);
                sigLayout.setVisibility(View.INVISIBLE);
                // One channel or fewer: only the ch0 row stays visible and the slide buttons are
                // hidden.
                if (tonMaxChan <= 1) {
                    ch1lbl.setVisibility(View.INVISIBLE);
                    ch2lbl.setVisibility(View.INVISIBLE);
                    ch3lbl.setVisibility(View.INVISIBLE);
                    ch4lbl.setVisibility(View.INVISIBLE);
                    ch1text.setVisibility(View.INVISIBLE);
                    ch2text.setVisibility(View.INVISIBLE);
                    ch3text.setVisibility(View.INVISIBLE);
                    ch4text.setVisibility(View.INVISIBLE);
                    mSlideBackButton.setVisibility(View.INVISIBLE);
                    mSlideNextButton.setVisibility(View.INVISIBLE);
                    mChgSlidesButton.setVisibility(View.INVISIBLE);
                } else if (tonMaxChan <= 2) {
                    ch1lbl.setVisibility(View.INVISIBLE);
                    ch2lbl.setVisibility(View.INVISIBLE);
                    ch3lbl.setVisibility(View.VISIBLE);
                    ch4lbl.setVisibility(View.VISIBLE);
                    ch3lbl.setText(R.string.ch_left_name);
                    ch4lbl.setText(R.string.ch_right_name);
                    ch1text.setVisibility(View.INVISIBLE);
                    ch2text.setVisibility(View.INVISIBLE);
                    ch3text.setVisibility(View.VISIBLE);
                    ch4text.setVisibility(View.VISIBLE);
                    mSlideBackButton.setVisibility(View.INVISIBLE);
                    mSlideNextButton.setVisibility(View.INVISIBLE);
                    mChgSlidesButton.setVisibility(View.INVISIBLE);
                } else {
                    ch1lbl.setVisibility(View.VISIBLE);
                    ch2lbl.setVisibility(View.VISIBLE);
                    ch3lbl.setVisibility(View.VISIBLE);
                    ch4lbl.setVisibility(View.VISIBLE);
                    ch1text.setVisibility(View.VISIBLE);
                    ch2text.setVisibility(View.VISIBLE);
                    ch3text.setVisibility(View.VISIBLE);
                    ch4text.setVisibility(View.VISIBLE);
                    // More than four channels are shown five at a time, with bViewInner choosing
                    // the inner names (ch5 to ch9) or the outer names (ch0 to ch4), and the slide
                    // buttons shown to switch between them.
                    if (tonMaxChan > 4) {
                        if (bViewInner) {
                            ch0lbl.setText(R.string.ch5_name_inner);
                            ch1lbl.setText(R.string.ch6_name_inner);
                            ch2lbl.setText(R.string.ch7_name_inner);
                            ch3lbl.setText(R.string.ch8_name_inner);
                            ch4lbl.setText(R.string.ch9_name_inner);
                        } else {
                            ch0lbl.setText(R.string.ch0_name_outer);
                            ch1lbl.setText(R.string.ch1_name_outer);
                            ch2lbl.setText(R.string.ch2_name_outer);
                            ch3lbl.setText(R.string.ch3_name_outer);
                            ch4lbl.setText(R.string.ch4_name_outer);
                        }
                        mSlideBackButton.setVisibility(View.VISIBLE);
                        mSlideNextButton.setVisibility(View.VISIBLE);
                        mChgSlidesButton.setVisibility(View.VISIBLE);
                    } else {
                        // Three or four channels use the plain names for rows 1 to 4; ch0lbl keeps
                        // whatever text it had before.
                        ch1lbl.setText(R.string.ch1_name);
                        ch2lbl.setText(R.string.ch2_name);
                        ch3lbl.setText(R.string.ch3_name);
                        ch4lbl.setText(R.string.ch4_name);
                        mSlideBackButton.setVisibility(View.INVISIBLE);
                        mSlideNextButton.setVisibility(View.INVISIBLE);
                        mChgSlidesButton.setVisibility(View.INVISIBLE);
                    }
                }
                // On the readings page the button is labelled to go to the signature page, and on
                // the signature page it is labelled to go back to the readings page.
                mSigButton.setText(R.string.page_name_signature);
            }
        }
    }

    /**
     * Builds the request frame for message code 1 to 10 or 21 and writes it to deviceAddress; any
     * other code sends the count request.
     */
    private void sendMessage(String deviceAddress, Integer message) {
        // 3: connected
        if (mChatService.getState() != 3) {
            Toast.makeText(getActivity(), R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // All frames are rebuilt from literals on every call, so patching bytes and incrementing
        // send[0] below never changes later calls.
        byte[] getCount = {(byte) 0x30, (byte) 0x2B, (byte) 0x5E, (byte) 0x27, (byte) 0x28, (byte) 0x3F, (byte) 0x3F, (byte) 0x29, (byte) 0x0D};
        byte[] getPeak = {(byte) 0x30, (byte) 0x2B, (byte) 0x4E, (byte) 0x27, (byte) 0x28, (byte) 0x3F, (byte) 0x3F, (byte) 0x29, (byte) 0x0D};
        byte[] getSig = {(byte) 0x30, (byte) 0x2B, (byte) 0x4E, (byte) 0x26, (byte) 0x28, (byte) 0x3F, (byte) 0x3F, (byte) 0x29, (byte) 0x0D};
        byte[] getCap = {(byte) 0x30, (byte) 0x2B, (byte) 0x43, (byte) 0x27, (byte) 0x28, (byte) 0x3F, (byte) 0x3F, (byte) 0x29, (byte) 0x0D};
        byte[] getHiSetpoint = {(byte) 0x30, (byte) 0x2B, (byte) 0x48, (byte) 0x27, (byte) 0x28, (byte) 0x3F, (byte) 0x3F, (byte) 0x29, (byte) 0x0D};
        byte[] getLoSetpoint = {(byte) 0x30, (byte) 0x2B, (byte) 0x4C, (byte) 0x27, (byte) 0x28, (byte) 0x3F, (byte) 0x3F, (byte) 0x29, (byte) 0x0D};
        byte[] getTonRec = {(byte) 0x30, (byte) 0x2B, (byte) 0x4E, (byte) 0x24, (byte) 0x28, (byte) 0x3F, (byte) 0x3F, (byte) 0x29, (byte) 0x0D};
        byte[] checkRV2 = {(byte) 0xFF, (byte) 0x41, (byte) 0x01, (byte) 0x00, (byte) 0x5F, (byte) 0x5F};
        byte[] getPeakRV2 = {(byte) 0x00, (byte) 0x41, (byte) 0x01, (byte) 0x04, (byte) 0x02, (byte) 0x60, (byte) 0x32, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x02, (byte) 0x60, (byte) 0x2A, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x02, (byte) 0x60, (byte) 0x0A, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x02, (byte) 0x60, (byte) 0x0E, (byte) 0x0C, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x5F, (byte) 0x5F};
        byte[] getAlarmStatusRV2 = {(byte) 0x00, (byte) 0x41, (byte) 0x01, (byte) 0x07, (byte) 0x02, (byte) 0x60, (byte) 0x24, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x02, (byte) 0x60, (byte) 0x26, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x02, (byte) 0x60, (byte) 0x5C, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte)0x02, (byte) 0x60, (byte) 0x5E, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x02, (byte) 0x60, (byte) 0x25, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x02, (byte) 0x60, (byte) 0x27, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte)0x02, (byte) 0x60, (byte) 0x5F, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x5F, (byte) 0x5F};
        byte[] getSigRV2 = {(byte) 0x00, (byte) 0x41, (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x06, (byte) 0x46, (byte) 0x05, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0xF4, (byte) 0x00, (byte) 0x03, (byte) 0x66, (byte) 0x46, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0xF4, (byte) 0x00, (byte) 0x5F, (byte) 0x5F};
        byte[] getCapRV2 = {(byte) 0x00, (byte) 0x41, (byte) 0x01, (byte) 0x01, (byte) 0x02, (byte) 0x60, (byte) 0x2A, (byte) 0x0A, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x5F, (byte) 0x5F};
        byte[] getHiSetpointRV2 = {(byte) 0x00, (byte) 0x41, (byte) 0x01, (byte) 0x01, (byte) 0x02, (byte) 0x60, (byte) 0x2C, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x04, (byte) 0x5F, (byte) 0x5F};
        byte[] getLoSetpointRV2 = {(byte) 0x00, (byte) 0x41, (byte) 0x01, (byte) 0x01, (byte) 0x02, (byte) 0x60, (byte) 0x2E, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x04, (byte) 0x5F, (byte) 0x5F};
        byte[] getPptRV2 = {(byte) 0x00, (byte) 0x41, (byte) 0x01, (byte) 0x01, (byte) 0x02, (byte) 0x60, (byte) 0x12, (byte) 0x0A, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x5F, (byte) 0x5F};
        byte[] getPeakInnerRV2 = {(byte) 0x00, (byte) 0x41, (byte) 0x01, (byte) 0x04, (byte) 0x02, (byte) 0x65, (byte) 0x32, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x02, (byte) 0x65, (byte) 0x2A, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x02, (byte) 0x60, (byte) 0x0A, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x02, (byte) 0x60, (byte) 0x0E, (byte) 0x02, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x5F, (byte) 0x5F};
        byte[] getAlarmStatusInnerRV2 = {(byte) 0x00, (byte) 0x41, (byte) 0x01, (byte) 0x07, (byte) 0x02, (byte) 0x65, (byte) 0x24, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x02, (byte) 0x65, (byte) 0x26, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x02, (byte) 0x65, (byte) 0x5C, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte)0x02, (byte) 0x65, (byte) 0x5E, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x02, (byte) 0x65, (byte) 0x25, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x02, (byte) 0x65, (byte) 0x27, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte)0x02, (byte) 0x65, (byte) 0x5F, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x5F, (byte) 0x5F};
        byte[] getSig8ChanRV2 = {(byte) 0x00, (byte) 0x41, (byte) 0x01, (byte) 0x04, (byte) 0x03, (byte) 0x06, (byte) 0x46, (byte) 0x05, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0xF4, (byte) 0x00, (byte) 0x03, (byte) 0x66, (byte) 0x46, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0xF4, (byte) 0x00, (byte) 0x03, (byte) 0x87, (byte) 0x46, (byte) 0x05, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0xF4, (byte) 0x00, (byte) 0x03, (byte) 0xE7, (byte) 0x46, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0xF4, (byte) 0x00, (byte) 0x5F, (byte) 0x5F};
        byte[] getHiSetpointInnerRV2 = {(byte) 0x00, (byte) 0x41, (byte) 0x01, (byte) 0x01, (byte) 0x02, (byte) 0x65, (byte) 0x2C, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x04, (byte) 0x5F, (byte) 0x5F};
        byte[] getLoSetpointInnerRV2 = {(byte) 0x00, (byte) 0x41, (byte) 0x01, (byte) 0x01, (byte) 0x02, (byte) 0x65, (byte) 0x2E, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x04, (byte) 0x5F, (byte) 0x5F};
        byte[] setPptRV2 = {(byte) 0x00, (byte) 0x42, (byte) 0x01, (byte) 0x01, (byte) 0x02, (byte) 0x61, (byte) 0x12, (byte) 0x04, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x5F, (byte) 0x5F};

        // Count request is the default, so an unknown message code still sends a valid frame.
        byte[] send = getCount;
        DeviceData data = deviceDataMap.get(deviceAddress);
        if (message == 1) {
            if (bRV2) {
                send = getPeakRV2;
            } else {
                send = getPeak;
            }
        } else if (message == 2) {
            if (bRV2) {
                if (bViewInner) {
                    send = getPeakInnerRV2;
                } else {
                    send = getPeakRV2;
                }
            } else {
                send = getPeak;
            }
        } else if (message == 3) {
            if (bRV2) {
                // With more than four channels the RV2 signature request asks for four blocks
                // instead of two.
                if (tonMaxChan > 4) {
                    send = getSig8ChanRV2;
                } else {
                    send = getSigRV2;
                }
            } else {
                send = getSig;
            }
        } else if (message == 4) {
            if (bRV2) {
                send = getCapRV2;
            } else {
                send = getCap;
            }
        } else if (message == 5) {
            if (bRV2) {
                if (bViewInner) {
                    send = getHiSetpointInnerRV2;
                } else {
                    send = getHiSetpointRV2;
                }
            } else {
                send = getHiSetpoint;
            }
        } else if (message == 6) {
            if (bRV2) {
                if (bViewInner) {
                    send = getLoSetpointInnerRV2;
                } else {
                    send = getLoSetpointRV2;
                }
            } else {
                send = getLoSetpoint;
            }
        } else if (message == 7) {
            send = getTonRec;
        } else if (message == 8) {
            send = checkRV2;
        } else if (message == 9) {
            if (bViewInner) {
                send = getAlarmStatusInnerRV2;
            } else {
                send = getAlarmStatusRV2;
            }
        } else if (message == 10) {
            send = getPptRV2;
        } else if (message == 21) {
            send = setPptRV2;
            send[14] = (byte) (calPPTnew[1] >> 8);
            send[15] = (byte) (calPPTnew[1] & 0x00FF);
            send[16] = (byte) (calPPTnew[2] >> 8);
            send[17] = (byte) (calPPTnew[2] & 0x00FF);
            send[18] = (byte) (calPPTnew[3] >> 8);
            send[19] = (byte) (calPPTnew[3] & 0x00FF);
            send[20] = (byte) (calPPTnew[4] >> 8);
            send[21] = (byte) (calPPTnew[4] & 0x00FF);
        }
        // The address is added to the first byte one step at a time; for example mAddress 5 turns
        // 0x30 into 0x35 and 0x00 into 0x05, and a byte at 0xFF wraps to 0x00 on the next step.
        if (isSearching) {
            if (searchAddress > 0) {
                for (Integer i = 0; i < searchAddress; ++i) {
                    send[0]++;
                }
            }
        } else {
            if (mAddress > 0) {
                for (Integer i = 0; i < mAddress; ++i) {
                    send[0]++;
                }
            }
        }
        // This null check comes after getState has already been called on mChatService at the
        // start of the method.
        if (mChatService != null) {
            mChatService.writeToDevice(deviceAddress, send);
        }
        // Reset out string buffer to zero
        mOutStringBuffer.setLength(0);
    }

    /**
     * Sends the search request to macAddress with addrToTry encoded in the first byte.
     */
    private void sendSearch(Integer addrToTry) {
        // 3: connected
        if (mChatService.getState() != 3) {
            Toast.makeText(getActivity(), R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        byte[] send = {(byte) 0x30, (byte) 0x2B, (byte) 0x5C, (byte) 0x27, (byte) 0x28, (byte) 0x3F, (byte) 0x3F, (byte) 0x29, (byte) 0x0D}; // search request
        // Values 0 to 31 map to 0x30 plus the value, so 10 gives 0x3A and 31 gives 0x4F; any other
        // value keeps the literal 0x30, the same as address 0.
        if (addrToTry == 0) send[0] = (byte) 0x30;
        else if (addrToTry == 1) send[0] = (byte) 0x31;
        else if (addrToTry == 2) send[0] = (byte) 0x32;
        else if (addrToTry == 3) send[0] = (byte) 0x33;
        else if (addrToTry == 4) send[0] = (byte) 0x34;
        else if (addrToTry == 5) send[0] = (byte) 0x35;
        else if (addrToTry == 6) send[0] = (byte) 0x36;
        else if (addrToTry == 7) send[0] = (byte) 0x37;
        else if (addrToTry == 8) send[0] = (byte) 0x38;
        else if (addrToTry == 9) send[0] = (byte) 0x39;
        else if (addrToTry == 10) send[0] = (byte) 0x3A;
        else if (addrToTry == 11) send[0] = (byte) 0x3B;
        else if (addrToTry == 12) send[0] = (byte) 0x3C;
        else if (addrToTry == 13) send[0] = (byte) 0x3D;
        else if (addrToTry == 14) send[0] = (byte) 0x3E;
        else if (addrToTry == 15) send[0] = (byte) 0x3F;
        else if (addrToTry == 16) send[0] = (byte) 0x40;
        else if (addrToTry == 17) send[0] = (byte) 0x41;
        else if (addrToTry == 18) send[0] = (byte) 0x42;
        else if (addrToTry == 19) send[0] = (byte) 0x43;
        else if (addrToTry == 20) send[0] = (byte) 0x44;
        else if (addrToTry == 21) send[0] = (byte) 0x45;
        else if (addrToTry == 22) send[0] = (byte) 0x46;
        else if (addrToTry == 23) send[0] = (byte) 0x47;
        else if (addrToTry == 24) send[0] = (byte) 0x48;
        else if (addrToTry == 25) send[0] = (byte) 0x49;
        else if (addrToTry == 26) send[0] = (byte) 0x4A;
        else if (addrToTry == 27) send[0] = (byte) 0x4B;
        else if (addrToTry == 28) send[0] = (byte) 0x4C;
        else if (addrToTry == 29) send[0] = (byte) 0x4D;
        else if (addrToTry == 30) send[0] = (byte) 0x4E;
        else if (addrToTry == 31) send[0] = (byte) 0x4F;
        // Unlike sendMessage, this call does not check mChatService for null and ignores
        // isSearching and mAddress.
        mChatService.writeToDevice(macAddress, send);
    }

    /**
     * Updates the status on the action bar.
     *
     * @param resId a string resource ID
     */
    private void setStatus(int resId) {
        // Either step can be null when the fragment is detached or the activity has no action bar,
        // and in those cases the status is dropped instead of throwing.
        final FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }
        final ActionBar actionBar = activity.getActionBar();
        if (null == actionBar) {
            return;
        }
        actionBar.setSubtitle(resId);
    }
}
