/*
 * Connects to Bluetooth devices that the user picks from a device list, and keeps per-device state
 * for each connected address. Menu items launch the device picker and other activities. Their
 * results come back to onActivityResult, which routes them by request code to connection,
 * Bluetooth setup, or loading and deleting a signature file. connectDevice asks mChatService to
 * connect, then registers the address in connectedDeviceAddresses and deviceDataMap. Two
 * address-search routines send a query once per second, changing its first byte for each address
 * from 0 to 31. They share bSearching, bSearchSuccess, mAddress and mChatService with the rest of
 * the fragment.
 */
package com.example.android.bluetoothchat;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;

import com.example.android.bluetoothchat.cal.BleConfigActivity;
import com.example.android.common.logger.Log;
import com.jjoe64.graphview.GraphView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BluetoothChatFragment extends Fragment {

    /**
     * Connected addresses in connection order; onDeviceConnected adds each address once and
     * dereferences this list, so it must be non-null before any connection is made.
     */
    private List<String> connectedDeviceAddresses;
    private String selectedDeviceAddress;


    /**
     * Signature data that RetrieveSignature passes to DrawGraph after RefreshSig has run.
     */
    private Integer currentSig;

    /**
     * Becomes true only after a signature file has been opened, refreshed and drawn.
     */
    private boolean      bSigLoaded;


    // MAC address of the connected device
    private String macAddress;
    /**
     * Read through toString in both search success messages, so it must be non-null by the time a
     * search reports success.
     */
    private Integer mAddress;

    // Member object for the chat services
    public BluetoothChatService mChatService = null;
    /**
     * Used by connectDevice to turn a picked address string into a BluetoothDevice.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /** message data structures */
    private Integer tonCap[];
    /**
     * Ten per-channel entries each; as Integer arrays their elements stay null until assigned.
     */
    private Integer tonHiSetpoint[] = new Integer[10];
    private Integer tonLoSetpoint[] = new Integer[10];
    private byte hiLEDs[] = new byte[4];
    private byte loLEDs[] = new byte[4];
    private Integer trueCap[];

    /**
     * Set true when the timed address search succeeds and startRepeatingTask has been called.
     */
    private boolean isPolling = false;
    // Addresses of the first and second connected devices
    private String strDevice1;
    /**
     * connectDevice fills strDevice1 on the first connection and strDevice2 on every later one, so
     * a third device replaces the second.
     */
    private String strDevice2;

    private GraphView  mGraph;

    /* views */
    private ToggleButton mCommsToggleButton;


    /**
     * Search flags: bSearching is cleared to stop a search, and bSearchSuccess is cleared at the
     * start of a search and checked after every query.
     */
    private boolean bSearching;
    private boolean bSearchSuccess;



    /**
     * Per-device state kept in deviceDataMap. onDeviceConnected creates one fresh instance per new
     * address, with tonMaxChan 4, waitCntMax 5, null-filled Integer arrays of ten and zeroed LED
     * bytes of four.
     */
    public static class DeviceData {
        public boolean bRV2            = false;
        public Integer mAddress        = 0;
        public Integer[] tonCap        = new Integer[10];
        public Integer[] tonHiSetpoint = new Integer[10];
        public Integer[] tonLoSetpoint = new Integer[10];
        public Integer tonMaxChan      = 4;
        public Integer tonDP           = 0;
        public boolean bConfigChanged  = false;
        public byte[] hiLEDs           = new byte[4];
        public byte[] loLEDs           = new byte[4];
        public Integer runMode         = 0;
        public Integer[] trueCap       = new Integer[10];
        public boolean bWaitingForReply = false;

        public boolean bCheckForRV2 = true;
        public boolean bViewSig     = false;
        public boolean bGetCap      = false;
        public boolean bGetTonRec   = false;
        public boolean bGetAlarmStatus = false;
        public Integer iSendMssg    = 0;
        public int waitCnt       = 0;
        public int waitCntMax    = 5;

        public String alarmType;
        public boolean bAlarmed;
        /**
         * Stays null until a view is assigned; nothing in the constructor creates it.
         */
        public TextView debugvalue;
    }

    // Dictionary to store all the data associated with device addresses
    private final Map<String, DeviceData> deviceDataMap = new HashMap<>();




    /**
     * Halves all four current viewport bounds, which scales the window toward zero rather than
     * around its centre: x 0..100 becomes 0..50 and y -20..80 becomes -10..40.
     */
    private void ZoomGraph(double touch_x, double touch_y){
        double min_x = mGraph.getViewport().getMinX(false);
        double max_x = mGraph.getViewport().getMaxX(false);
        double min_y = mGraph.getViewport().getMinY(false);
        double max_y = mGraph.getViewport().getMaxY(false);

        // set min and max x value
        mGraph.getViewport().setMinX(min_x/2);
        mGraph.getViewport().setMaxX(max_x/2);

        mGraph.getViewport().setMinY(min_y/2);
        mGraph.getViewport().setMaxY(max_y/2);

    }





    /**
     * Establish connection with other device
     *
     * @param data   An {@link Intent} with {@link DeviceListActivity#EXTRA_DEVICE_ADDRESS} extra.
     * @param secure Socket Security type - Secure (true) , Insecure (false)
     */
    private void connectDevice(Intent data, boolean secure) {
       // Get the device MAC address
     String address = data.getExtras()
                .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
     // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);


        // Skips a second connect to an address mChatService already reports as connected and shows
        // a toast instead.
        if (!mChatService.isConnectedTo(address)) {

            // Attempt to connect to the device
            mChatService.connect(device, secure);
            // Records the address that the timed search writes its queries to.
            macAddress = address;
           // The address is registered as soon as connect is called, without waiting for any
           // connection result.
           onDeviceConnected(macAddress);
            selectedDeviceAddress = macAddress;
            // Decides which of the two device slots receives this address.
            if (strDevice1 == "")
                strDevice1 = selectedDeviceAddress;
            else
                strDevice2 = selectedDeviceAddress;

        } else
            Toast.makeText(getActivity(), "Already connected to this device", Toast.LENGTH_SHORT).show();
    }

    // Call this when a device successfully connects
    public void onDeviceConnected(String deviceAddress) {
        // Check if the device is not already in the list, then add it
        if (!connectedDeviceAddresses.contains(deviceAddress)) {
            connectedDeviceAddresses.add(deviceAddress);
            // Initialize data for the new device
            deviceDataMap.put(deviceAddress, new DeviceData());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu1, MenuInflater inflater) {
        // Inflates the fragment's menu into the menu passed in by the host.
        inflater.inflate(R.menu.bluetooth_chat, menu1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Request codes used here: 1 for a secure connection, 2 for an insecure one;
        // onActivityResult must use the same numbers.
        int id = item.getItemId();
        Intent i;

        if (id == R.id.secure_connect_scan) {
            // Launch the DeviceListActivity to see devices and do scan (secure connection request)
            Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
            startActivityForResult(serverIntent, 1);
            return true;
        } else if (id == R.id.insecure_connect_scan) {
            // Launch the DeviceListActivity to see devices and do scan (insecure connection request)
            Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
            startActivityForResult(serverIntent, 2);
            return true;
        } else if (id == R.id.findBLEdevices) {
            i = new Intent(getActivity(), SensorActivity.class);
            startActivity(i);
            return true;
        } else if (id == R.id.calibrate) {
            i = new Intent(getActivity(), CalibrationHomeActivity.class);
            startActivity(i);
            return true;
        } else if (id == R.id.cfgBLEdevices) {
            i = new Intent(getActivity(), BleConfigActivity.class);
            startActivity(i);
            return true;
        }

        // Returning false leaves ids not handled here to other handlers.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Request codes: 1 secure pick, 2 insecure pick, 3 Bluetooth enable request, 4 signature
        // file. A pick that was not RESULT_OK does nothing.
        switch (requestCode) {
            case 1:
                // When DeviceListActivity returns with a device to connect securely
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, true);
                }
                break;

            case 3:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a chat session
                    setupChat();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d("BluetoothChatFragment", "BT not enabled");
                    Toast.makeText(getActivity(), R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    // Without Bluetooth the fragment cannot work, so the host activity is closed.
                    getActivity().finish();
                }
                break;

            case 2:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, false);
                }
                break;

            case 4:
                // Signature file chosen: load it, or delete it on result code 1
                if (resultCode == Activity.RESULT_OK) {
                    RetrieveSignature(data);
                } else if (resultCode == 1) {
                    DeleteSignature(data);
                }
                break;
        }
    }

    /**
     * The order matters: the file must be read and refreshed before currentSig is drawn, and
     * bSigLoaded is set only after drawing.
     */
    private void RetrieveSignature(Intent data) {
        String fileName = data.getExtras().getString(FileListActivity.EXTRA_FILE_NAME);
        // read bytes from file and decode them here...
        openSigFromInternalMemory(fileName);
        RefreshSig();
        DrawGraph(currentSig);
        bSigLoaded = true;
    }

    private void DeleteSignature(Intent data) {
        // The file name comes from the same FileListActivity extra that RetrieveSignature reads.
        String fileName = data.getExtras().getString(FileListActivity.EXTRA_FILE_NAME);
        // Code to delete the selected file
        deleteSigFromInternalMemory(fileName);

    }


    /**
     * Formats the current moment with a 24-hour pattern in the default locale, and returns null
     * only if formatting throws.
     */
    public static String getCurrentDateTime() {
        final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat dateFormat = null;

        try {
            dateFormat = new SimpleDateFormat(DATETIME_FORMAT, Locale.getDefault());

            return dateFormat.format(new java.util.Date());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * One timestamped reading: calendar fields, channel count, decimal places, job number and up
     * to ten channel values.
     */
    private class TonnageRecord {
        Integer tmMon;
        Integer tmDay;
        Integer tmYear;
        Integer tmMin;
        Integer tmSec;
        Integer tmHour;
        Integer MaxChan;
        Integer DP;
        Integer JobNo;

        double dblTonVal[] = new double[10];
    }

    /**
     * Fills only the date and time fields; MaxChan, DP and JobNo stay null and dblTonVal stays all
     * 0.0.
     */
    public TonnageRecord getCurrentDTTonnageRecord() {
        TonnageRecord myTR = new TonnageRecord();

        try {
            myTR.tmYear = Calendar.getInstance().get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, so one is added to give 1 to 12.
            myTR.tmMon  = Calendar.getInstance().get(Calendar.MONTH)+1;
            myTR.tmDay  = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

            myTR.tmHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            myTR.tmMin  = Calendar.getInstance().get(Calendar.MINUTE);
            myTR.tmSec  = Calendar.getInstance().get(Calendar.SECOND);

            return myTR;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }


    /**
     * Activity whose search button starts or stops a timed scan of addresses 0 to 31, sending one
     * query per second.
     */
    private class SearchActivity extends Activity {

        Integer addrToTry = 0;
        /**
         * This field shadows the fragment's bSearching, so the runnable and the click listener use
         * this one rather than the fragment's.
         */
        Boolean bSearching = false;

        Handler timerHandler = new Handler();
        /**
         * Runs once per tick: builds a query for addrToTry, sends it, schedules the next tick, and
         * then decides whether to stop.
         */
        Runnable timerRunnable = new Runnable() {

            @Override
            public void run() {
                byte[] addrQry = new byte[] {(byte)0x30, (byte)0x2B, (byte)0x5C, (byte)0x27, (byte)0x28, (byte)0x3F, (byte)0x3F, (byte)0x29, (byte)0x0D};

                // first byte of the query carries the address to try
                if (addrToTry == 0 ){
                    addrQry[0] = (byte)0x30;
                } else if (addrToTry == 1 ){
                    addrQry[0] = (byte)0x31;
                } else if (addrToTry == 2 ) {
                    addrQry[0] = (byte)0x32;
                } else if (addrToTry == 3) {
                    addrQry[0] = (byte)0x33;
                } else if (addrToTry == 4) {
                    addrQry[0] = (byte)0x34;
                } else if (addrToTry == 5) {
                    addrQry[0] = (byte)0x35;
                } else if (addrToTry == 6) {
                    addrQry[0] = (byte)0x36;
                } else if (addrToTry == 7) {
                    addrQry[0] = (byte)0x37;
                } else if (addrToTry == 8) {
                    addrQry[0] = (byte)0x38;
                } else if (addrToTry == 9) {
                    addrQry[0] = (byte)0x39;
                } else if (addrToTry == 10) {
                    addrQry[0] = (byte)0x3A;
                } else if (addrToTry == 11) {
                    addrQry[0] = (byte)0x3B;
                } else if (addrToTry == 12) {
                    addrQry[0] = (byte)0x3C;
                } else if (addrToTry == 13) {
                    addrQry[0] = (byte)0x3D;
                } else if (addrToTry == 14) {
                    addrQry[0] = (byte)0x3E;
                } else if (addrToTry == 15) {
                    addrQry[0] = (byte)0x3F;
                } else if (addrToTry == 16) {
                    addrQry[0] = (byte)0x40;
                } else if (addrToTry == 17) {
                    addrQry[0] = (byte)0x41;
                } else if (addrToTry == 18) {
                    addrQry[0] = (byte)0x42;
                } else if (addrToTry == 19) {
                    addrQry[0] = (byte)0x43;
                } else if (addrToTry == 20) {
                    addrQry[0] = (byte)0x44;
                } else if (addrToTry == 21) {
                    addrQry[0] = (byte)0x45;
                } else if (addrToTry == 22) {
                    addrQry[0] = (byte)0x46;
                } else if (addrToTry == 23) {
                    addrQry[0] = (byte)0x47;
                } else if (addrToTry == 24) {
                    addrQry[0] = (byte)0x48;
                } else if (addrToTry == 25) {
                    addrQry[0] = (byte)0x49;
                } else if (addrToTry == 26) {
                    addrQry[0] = (byte)0x4A;
                } else if (addrToTry == 27) {
                    addrQry[0] = (byte)0x4B;
                } else if (addrToTry == 28) {
                    addrQry[0] = (byte)0x4C;
                } else if (addrToTry == 29) {
                    addrQry[0] = (byte)0x4D;
                } else if (addrToTry == 30) {
                    addrQry[0] = (byte)0x4E;
                } else if (addrToTry == 31) {
                    addrQry[0] = (byte)0x4F;
                }

                mChatService.writeToDevice(macAddress, addrQry);
                // The next tick is posted before the result check, so both stop paths below must
                // remove that pending callback.
                timerHandler.postDelayed(this, 1000);

                // Success found here reflects replies to earlier queries; the address shown comes
                // from mAddress, not from addrToTry.
                if (bSearchSuccess) {
                    timerHandler.removeCallbacks(this);
                    bSearching = false;

                    android.widget.Toast.makeText(getActivity(), "Load monitor found on address " + mAddress.toString() + "!", android.widget.Toast.LENGTH_SHORT).show();
                    mCommsToggleButton.setChecked(true);
                    startRepeatingTask();
                    isPolling = true;

                } else {
                    // After address 31 the search stops, so a full search sends 32 queries over
                    // about 32 seconds.
                    addrToTry++;
                    if (addrToTry > 31) {  // number should be 31!
                        timerHandler.removeCallbacks(this);
                        bSearching = false;
                        android.widget.Toast.makeText(getActivity(), "No load monitor found...", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            // One button toggles the search: the first press starts it and a second press cancels
            // the pending tick.
            final Button b = (Button) findViewById(R.id.btnSearch);

            bSearching = false;

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!bSearching) {
                            android.widget.Toast.makeText(getActivity(), "Searching for load monitor...", Toast.LENGTH_SHORT).show();
                            bSearching = true;
                            bSearchSuccess = false;
                            // A delay of zero runs the first query on the handler's next pass
                            // rather than inside the click.
                            timerHandler.postDelayed(timerRunnable, 0);
                    } else {

                        timerHandler.removeCallbacks(timerRunnable);
                        bSearching = false;
                    }

                }

            });
        }

        @Override
        public void onPause() {
            super.onPause(); // Always call the superclass method first

            // Stops scheduled queries while the activity is paused, and clears the flag so the
            // next press starts a new search.
            timerHandler.removeCallbacks(timerRunnable);
            bSearching = false;

        }



    }


    /**
     * Background version of the address search: it sends the query to selectedDeviceAddress up to
     * 32 times, one second apart, and stops early once the fragment's bSearching is cleared.
     */
    private class TimeoutOperation extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            byte[] addrQry = new byte[] {(byte)0x30, (byte)0x2B, (byte)0x5C, (byte)0x27, (byte)0x28, (byte)0x3F, (byte)0x3F, (byte)0x29, (byte)0x0D};
            Integer tryAddr;

            // Bounded at 32 tries, matching addresses 0 to 31.
            for(tryAddr = 0; tryAddr<32; tryAddr++){
                 if (selectedDeviceAddress != null) {
                     mChatService.writeToDevice(selectedDeviceAddress, addrQry);
                 } else {
                     Toast.makeText(getContext(), "No device selected", Toast.LENGTH_SHORT).show();
                 }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // A cleared flag means the search ended during the sleep, so the loop exits
                // without moving to the next address.
                if (!bSearching) {
                    break;
                } else {
                    // Moves the first byte to the next address, from 0x30 on the first try to 0x4F
                    // on the 32nd.
                    addrQry[0] += 1;
                }
            }

            // If the flag is still set after every try, no device answered, so the flag is cleared
            // here.
            if (bSearching) {
                Toast.makeText(getActivity(), "No tonnage monitor found...", Toast.LENGTH_SHORT).show();
                bSearching = false;
            } else {
                Toast.makeText(getActivity(), "Tonnage monitor found on address " + mAddress.toString() +"!", Toast.LENGTH_SHORT).show();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // No work after the background loop beyond the default handling.
            super.onPostExecute(result);
        }
    }




}
