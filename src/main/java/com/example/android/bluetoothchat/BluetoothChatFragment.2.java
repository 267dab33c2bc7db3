package com.example.android.bluetoothchat;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.example.android.bluetoothchat.classic.ClassicChannelsStore;
import com.example.android.bluetoothchat.classic.ClassicSignatureStore;
import com.example.android.common.logger.Log;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This fragment controls Bluetooth to communicate with other devices.
 */
public class BluetoothChatFragment extends Fragment {

    // Layout Views

    private Spinner mAddrSpinner;
    private TextView mRecordRead;
    private ArrayAdapter<String> mConversationArrayAdapter;
    private boolean bViewSig = false;        // view graph flag
    private boolean bGetTonRec = false;      // get tonnage log flag
    private Integer iTonRecordsReceived  = 0;
    private boolean bCheckForRV2 = true;
    private boolean bGetCap = false;
    private boolean bGetAlarmStatus = false;
    private boolean bGetCalPPT = false;
    private boolean bGetInnerSig = false;
    private boolean bSearching =false;
    private boolean bSearchSuccess = false;
    private boolean bTryNext = false;

    private Integer mPage = 0;
    private Integer iSendMssg = 0;             // send message numeric identifier
    private boolean bFullGraphDrawn = false;
    private boolean bRV2 = false;            // flag for firmware revision 2 or higher
    private boolean bSigLoaded = false;

    private Integer[] tonCap = new Integer[10];
    private Integer[] tonHiSetpoint = new Integer[10];
    private Integer[] tonLoSetpoint = new Integer[10];
    private Integer tonMaxChan = 4;
    private Integer tonDP = 0;
    private Integer calMode = 0;
    private boolean bConfigChanged = false;

    private byte[] hiLEDs = new byte[4];
    private byte[] loLEDs = new byte[4];

    private Integer runMode = 0;

    private ToggleButton mCommsToggleButton;
    private Button mGetTonLogButton;

    private TextView ch0text;
    private TextView ch1text;
    private TextView ch2text;
    private TextView ch3text;
    private TextView ch4text;
    private boolean bViewInner = false;   // true if inner ring is selected for display

    // Name of the connected device
    private String mConnectedDeviceName = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    public BluetoothChatService mChatService = null;

    private Integer mAddress;
    private Integer searchAddress;
    private Integer[] trueCap = new Integer[10];
    private Integer[] calPPT = new Integer[10];
    private Integer[] calPPTnew = new Integer[10];

    private ProgressBar mProgBarSearching;
    private ProgressBar mProgBarDownloadLog;

    private SearchActivity mSearch = null;

    private Integer sigMaxChan;
    private Integer sigDP;
    private Integer sigCap0;
    private Integer sigCap1;
    private Integer sigCap2;
    private Integer sigCap3;
    private Integer sigCap4;
    private Integer sigCap5;
    private Integer sigCap6;
    private Integer sigCap7;
    private Integer sigCap8;
    private Integer sigCap9;
    private byte[] ccmCurve = new byte[250];
    private byte[] sigCH0 = new byte[250];
    private byte[] sigCH1 = new byte[250];
    private byte[] sigCH2 = new byte[250];
    private byte[] sigCH3 = new byte[250];
    private byte[] sigCH4 = new byte[250];
    private byte[] ccmCurveInner = new byte[250];
    private byte[] sigCH5 = new byte[250];
    private byte[] sigCH6 = new byte[250];
    private byte[] sigCH7 = new byte[250];
    private byte[] sigCH8 = new byte[250];
    private byte[] sigCH9 = new byte[250];
    private Integer sigSampleRate;
    private Integer sigNumPoints;
    private byte[] sigBuf;
    private Integer sigLostSamples;
    private Integer currentSig;


    //BT Polling
    private boolean isPolling = false;
    private int interval = 2000; // Interval for polling in milliseconds
    private boolean bWaitingForReply = false;
    private int waitCnt = 0;
    private int waitCntMax = 5;
    private String macAddress = "";



    private List<String> connectedDeviceAddresses = new ArrayList<>(); // List to hold device addresses
    private String selectedDeviceAddress = null;
    private int pollingIndex = 0;
    private final Map<String, DeviceData> deviceDataMap = new HashMap<>(); // Map to hold device data


    private String strDevice1 = "";
    private String strDevice2 = "";

    /**
     * One record of the tonnage log.
     */
    private class TonnageRecord {
        Integer DP;
        Integer JobNo;
        Integer MaxChan;
        Integer tmDay;
        Integer tmHour;
        Integer tmMin;
        Integer tmMon;
        Integer tmSec;
        Integer tmYear;
        double[] dblTonVal = new double[10];
    }

    public BluetoothChatFragment() {
    }

    // Handler to trigger polling
    private Handler handler = new Handler();
    private final Runnable pollingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mChatService != null) {
                String deviceAddress = mChatService.getNextDeviceAddress();  // Time-share devices
                if (deviceAddress != null) {
                    DeviceData deviceData = deviceDataMap.get(deviceAddress);

                    if (bGetTonRec) {
                        waitCntMax = 50;
                    } else {
                        waitCntMax = 3;
                    }
                    int commState = mChatService.getCommState(deviceAddress);
                    if (commState == 0) { // idle
                        // Pull any pending PPT set request
                        float[] pendingPpts = ClassicChannelsStore.get().consumePptWritePending();

                        // One-time signature request has priority
                        if (ClassicSignatureStore.get().consumeRequest(deviceAddress)) {
                            Log.d("BluetoothChatFragment", "Sending TX_REQUEST_SIG due to ClassicSignatureStore request");
                            iSendMssg = 3; // request signature
                        } else if (bViewSig) {
                            iSendMssg = 3; // request signature
                        } else if (pendingPpts != null) {
                            // Convert pending PPT values to raw values, keeping the current ones where none are given
                            calPPTnew[0] = toPptRaw10(pendingPpts[0], calPPT[0]);
                            calPPTnew[1] = toPptRaw10(pendingPpts[1], calPPT[1]);
                            calPPTnew[2] = toPptRaw10(pendingPpts[2], calPPT[2]);
                            calPPTnew[3] = toPptRaw10(pendingPpts[3], calPPT[3]);
                            calPPTnew[4] = toPptRaw10(pendingPpts[4], calPPT[4]);
                            iSendMssg = 21; // write PPT
                        } else if (ClassicChannelsStore.get()
                                .consumePptReadRequested()) {
                            iSendMssg = 10; // request PPT
                        } else if (bGetTonRec) {
                            iSendMssg = 7; // request tonnage log
                        } else if (bCheckForRV2) {
                            iSendMssg = 8; // check firmware revision
                        } else if (bGetCap) {
                            iSendMssg = 4; // request capacities
                        } else if (bGetAlarmStatus) {
                            iSendMssg = 9; // request alarm mask
                        } else {
                            iSendMssg = 2; // request tonnage readings
                        }
                        sendMessage(deviceAddress, iSendMssg);
                        if (iSendMssg == 21) {
                            // PPT write expects no reply
                            bWaitingForReply = false;
                        } else {
                            bWaitingForReply = true;
                        }
                        waitCnt = 0;
                    }else if (bWaitingForReply && commState == 3) { // waiting for response
                        if (waitCnt < waitCntMax) {
                            waitCnt++;
                        }
                        if (waitCnt == waitCntMax) {  // No reply after waitCntMax polls, so reset state to idle
                            bWaitingForReply = false;
                            waitCnt = 0;
                            if (bCheckForRV2) { // if we didn't hear a reply before the timeout period, assume RV1
                                bCheckForRV2 = false;
                                bRV2 = false;
                            }
                            mChatService.setCommState(deviceAddress, 0);
                        }
                    }else if (commState == 2) { // got response
                        // Response handled, return to idle
                        mChatService.setCommState(deviceAddress, 0);
                    }
                }
            }
            handler.postDelayed(this, interval);  // Schedule the next poll
        }
    };




    private boolean isSearching = false;
    private final int searchInterval = 1000; // Interval for searching in milliseconds
    final Handler searchHandler = new Handler(); // Handler to trigger searching

    final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (connectedDeviceAddresses.isEmpty()) return;

            String deviceAddress = connectedDeviceAddresses.get(pollingIndex % connectedDeviceAddresses.size());
            if (bSearchSuccess) {
                // Search was successful, update UI
                Toast.makeText(getActivity(), getResources().getString(R.string.search_monitor_found_msg) + mAddress.toString() + "!", Toast.LENGTH_SHORT).show();
                isSearching = false;
                mProgBarSearching.setProgress(0);
                mProgBarSearching.setVisibility(getView().INVISIBLE);
                // set spinner control to discovered address
                mAddrSpinner.setSelection(mAddress);
                mCommsToggleButton.setChecked(true);
                startRepeatingTask();
                isPolling = true;
            } else if (searchAddress >= mProgBarSearching.getMax()) {
                // All addresses tried without a reply
                Toast.makeText(getActivity(), R.string.search_monitor_not_found_msg, Toast.LENGTH_SHORT).show();
                isSearching = false;
                mProgBarSearching.setProgress(0);
                mProgBarSearching.setVisibility(getView().INVISIBLE);
            } else {
                // Continue searching
                iSendMssg = 1; // Send search message
                sendMessage(deviceAddress, iSendMssg);
                searchAddress++;
                mProgBarSearching.setProgress(searchAddress);
                searchHandler.postDelayed(searchRunnable, searchInterval);  // Schedule the next poll
            }
        }
    };

    private final BroadcastReceiver bleForceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"com.example.android.bluetoothchat.ACTION_BLE_FORCE".equals(intent.getAction())) {
                return;
            }
        }
    };


    /**
     * The Handler that gets information back from the BluetoothChatService
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final FragmentActivity activity = getActivity();
            switch (msg.what) {
                case 1: // state change
                    switch (msg.arg1) {
                        case 0:
                        case 1:
                            setStatus(R.string.title_not_connected);
                            break;
                        case 2: // connecting
                            setStatus(R.string.title_connecting);
                            break;
                        case 3: // connected
                            setStatus(getString(R.string.title_connected_to, BluetoothChatService.connectedDeviceName));
                            mConversationArrayAdapter.clear();
                            mCommsToggleButton.setChecked(true);
                            startRepeatingTask();
                            isPolling = true; // Flag that polling is running
                            break;
                    }
                    break;
                case 3: // message written
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    mConversationArrayAdapter.add("Me:  " + writeMessage);
                    break;
                case 2: // message read
                    byte[] readBuf = (byte[]) msg.obj;
                    // Get the device address from the message bundle
                    String deviceAddress = msg.getData().getString("device_address");
                    if (deviceAddress != null && deviceDataMap.containsKey(deviceAddress)) {
                        DeviceData deviceData = deviceDataMap.get(deviceAddress);
                        // Process response from each device based on iSendMssg;
                        // only tonnage, signature and log replies are echoed to the conversation
                        if (iSendMssg == 1) { // Received reply to search message
                            if (bRV2) {
                                mAddress = new Integer(readBuf[0]);
                            } else {
                                mAddress = readBuf[0] - 48;
                            }
                            bSearchSuccess = true; // reply received with slave address
                            bWaitingForReply = false; // Received reply, so clear wait state
                            break;
                        } else if (iSendMssg == 8) {  // received response to revision check, with address
                            mAddress = new Integer(readBuf[0]);
                            bWaitingForReply = false;
                            bCheckForRV2 = false;
                            bRV2 = true;
                            bGetCap = true;
                            break;
                        } else if (iSendMssg == 9) { // alarm mask
                            int AlarmHi = 0;
                            int AlarmLo = 0;

                            hiLEDs[0] = 0; // Reset all LEDs first
                            hiLEDs[1] = 0;
                            hiLEDs[2] = 0;
                            hiLEDs[3] = 0;
                            loLEDs[0] = 0;
                            loLEDs[1] = 0;
                            loLEDs[2] = 0;
                            loLEDs[3] = 0;

                            // A channel is in alarm when any of its status bytes has both bits of 0x05 set
                            for (int ch = 0; ch < 5; ch++) {
                                boolean ccmAlarm = false;
                                boolean crmAlarm = false;

                                // Parse CCM alarm (channels 0-4, readBuf[74-93])
                                int CCMSamplesAbove = byteToUnsignedByte(readBuf[74 + ch]);
                                if ((CCMSamplesAbove & 0x05) == 0x05) ccmAlarm = true;

                                CCMSamplesAbove = byteToUnsignedByte(readBuf[79 + ch]);
                                if ((CCMSamplesAbove & 0x05) == 0x05) ccmAlarm = true;

                                CCMSamplesAbove = byteToUnsignedByte(readBuf[84 + ch]);
                                if ((CCMSamplesAbove & 0x05) == 0x05) ccmAlarm = true;

                                CCMSamplesAbove = byteToUnsignedByte(readBuf[89 + ch]);
                                if ((CCMSamplesAbove & 0x05) == 0x05) ccmAlarm = true;

                                if (ccmAlarm) AlarmHi |= (1 << ch);

                                // Parse CRM alarm (channels 0-4, readBuf[94-108])
                                int CRMSamplesAbove = byteToUnsignedByte(readBuf[94 + ch]);
                                if ((CRMSamplesAbove & 0x05) == 0x05) crmAlarm = true;

                                CRMSamplesAbove = byteToUnsignedByte(readBuf[99 + ch]);
                                if ((CRMSamplesAbove & 0x05) == 0x05) crmAlarm = true;

                                CRMSamplesAbove = byteToUnsignedByte(readBuf[104 + ch]);
                                if ((CRMSamplesAbove & 0x05) == 0x05) crmAlarm = true;

                                if (crmAlarm) AlarmLo |= (1 << ch);
                            }

                            // Map alarm bits to LED arrays
                            // hiLEDs holds the CCM alarm indicators, loLEDs the CRM alarm indicators
                            hiLEDs[3] = (byte) (AlarmHi & 0x0F);  // bits 0-3 for channels 0-3
                            hiLEDs[2] = (byte) ((AlarmHi & 0xF0) >> 4);  // bit 0 for channel 4
                            loLEDs[3] = (byte) (AlarmLo & 0x0F);
                            loLEDs[2] = (byte) ((AlarmLo & 0xF0) >> 4);

                            bWaitingForReply = false; // Received reply, so clear wait state
                            bGetAlarmStatus = false;
                            break;
                        } else if (iSendMssg == 2) { // Received response to tonnage request
                            if (bRV2) { // get tonnage readings, capacities, etc. from binary reply
                                int ch0 = byteToUnsignedByte(readBuf[44]) * 256 + byteToUnsignedByte(readBuf[45]);
                                int ch1 = byteToUnsignedByte(readBuf[46]) * 256 + byteToUnsignedByte(readBuf[47]);
                                int ch2 = byteToUnsignedByte(readBuf[48]) * 256 + byteToUnsignedByte(readBuf[49]);
                                int ch3 = byteToUnsignedByte(readBuf[50]) * 256 + byteToUnsignedByte(readBuf[51]);
                                int ch4 = byteToUnsignedByte(readBuf[52]) * 256 + byteToUnsignedByte(readBuf[53]);

                                tonCap[0] = byteToUnsignedByte(readBuf[54]) * 256 + byteToUnsignedByte(readBuf[55]);
                                tonCap[1] = byteToUnsignedByte(readBuf[56]) * 256 + byteToUnsignedByte(readBuf[57]);
                                tonCap[2] = byteToUnsignedByte(readBuf[58]) * 256 + byteToUnsignedByte(readBuf[59]);
                                tonCap[3] = byteToUnsignedByte(readBuf[60]) * 256 + byteToUnsignedByte(readBuf[61]);
                                tonCap[4] = byteToUnsignedByte(readBuf[62]) * 256 + byteToUnsignedByte(readBuf[63]);

                                Integer mode = byteToUnsignedByte(readBuf[64]);
                                mode = mode & 0x60;
                                if (mode != runMode) { // run mode changed
                                    bGetAlarmStatus = true;
                                } else {
                                    bGetAlarmStatus = false;
                                }
                                runMode = mode;

                                Integer numch = byteToUnsignedByte(readBuf[66]);
                                if (numch != tonMaxChan) {
                                    bConfigChanged = true;
                                } else {
                                    bConfigChanged = false;
                                }
                                tonMaxChan = numch;// Total number of channels
                                tonDP = byteToUnsignedByte(readBuf[69]);
                                // Update ClassicChannelsStore with device-reported DP once per poll
                                ClassicChannelsStore.get().setTonDp(tonDP);
                                DecimalFormat precis;
                                if (tonDP == 1) {
                                    precis = new DecimalFormat("0.0");
                                } else if (tonDP == 2) {
                                    precis = new DecimalFormat("0.00");
                                } else if (tonDP == 3) {
                                    precis = new DecimalFormat("0.000");
                                } else {
                                    precis = new DecimalFormat("0");
                                }
                                calMode = byteToUnsignedByte(readBuf[88]);
                                ClassicChannelsStore.get().setTonCalMode(calMode);

                                ClassicChannelsStore.get().updateCaps(0, (float) (Double.valueOf(tonCap[0]) / Math.pow(10, tonDP)));
                                ClassicChannelsStore.get().updateCaps(1, (float) (Double.valueOf(tonCap[1]) / Math.pow(10, tonDP)));
                                ClassicChannelsStore.get().updateCaps(2, (float) (Double.valueOf(tonCap[2]) / Math.pow(10, tonDP)));
                                ClassicChannelsStore.get().updateCaps(3, (float) (Double.valueOf(tonCap[3]) / Math.pow(10, tonDP)));
                                ClassicChannelsStore.get().updateCaps(4, (float) (Double.valueOf(tonCap[4]) / Math.pow(10, tonDP)));

                                double ch0PPM = (Double.valueOf(ch0) * tonCap[0]) / 1024.0 / Math.pow(10, tonDP);
                                ch0text.setText(precis.format(ch0PPM));
                                ClassicChannelsStore.get().update(0, (float) ch0PPM);
                                if ((hiLEDs[3] & 0x01) != 0 || (loLEDs[3] & 0x01) != 0) {
                                    ch0text.setTextColor(Color.RED);
                                } else {
                                    ch0text.setTextColor(Color.BLACK);
                                }

                                if (tonMaxChan == 2) {
                                    double ch1PPM = (Double.valueOf(ch1) * tonCap[1]) / 1024.0 / Math.pow(10, tonDP);
                                    ch3text.setText(precis.format(ch1PPM));
                                    ClassicChannelsStore.get().update(1, (float) ch1PPM);
                                    if ((hiLEDs[3] & 0x02) != 0 || (loLEDs[3] & 0x02) != 0) {
                                        ch3text.setTextColor(Color.RED);
                                    } else {
                                        ch3text.setTextColor(Color.BLACK);
                                    }

                                    double ch2PPM = (Double.valueOf(ch2) * tonCap[2]) / 1024.0 / Math.pow(10, tonDP);
                                    ch4text.setText(precis.format(ch2PPM));
                                    ClassicChannelsStore.get().update(2, (float) ch2PPM);
                                    if ((hiLEDs[3] & 0x04) != 0 || (loLEDs[3] & 0x04) != 0) {
                                        ch4text.setTextColor(Color.RED);
                                    } else {
                                        ch4text.setTextColor(Color.BLACK);
                                    }
                                }

                                if (tonMaxChan >= 4) {
                                    double ch1PPM = (Double.valueOf(ch1) * tonCap[1]) / 1024.0 / Math.pow(10, tonDP);
                                    ch1text.setText(precis.format(ch1PPM));
                                    ClassicChannelsStore.get().update(1, (float) ch1PPM);
                                    if ((hiLEDs[3] & 0x02) != 0 || (loLEDs[3] & 0x02) != 0) {
                                        ch1text.setTextColor(Color.RED);
                                    } else {
                                        ch1text.setTextColor(Color.BLACK);
                                    }

                                    double ch2PPM = (Double.valueOf(ch2) * tonCap[2]) / 1024.0 / Math.pow(10, tonDP);
                                    ch2text.setText(precis.format(ch2PPM));
                                    ClassicChannelsStore.get().update(2, (float) ch2PPM);
                                    if ((hiLEDs[3] & 0x04) != 0 || (loLEDs[3] & 0x04) != 0) {
                                        ch2text.setTextColor(Color.RED);
                                    } else {
                                        ch2text.setTextColor(Color.BLACK);
                                    }

                                    double ch3PPM = (Double.valueOf(ch3) * tonCap[3]) / 1024.0 / Math.pow(10, tonDP);
                                    ch3text.setText(precis.format(ch3PPM));
                                    ClassicChannelsStore.get().update(3, (float) ch3PPM);
                                    if ((hiLEDs[3] & 0x08) != 0 || (loLEDs[3] & 0x08) != 0) {
                                        ch3text.setTextColor(Color.RED);
                                    } else {
                                        ch3text.setTextColor(Color.BLACK);
                                    }

                                    double ch4PPM = (Double.valueOf(ch4) * tonCap[4]) / 1024.0 / Math.pow(10, tonDP);
                                    ch4text.setText(precis.format(ch4PPM));
                                    ClassicChannelsStore.get().update(4, (float) ch4PPM);
                                    if ((hiLEDs[2] & 0x01) != 0 || (loLEDs[2] & 0x01) != 0) {
                                        ch4text.setTextColor(Color.RED);
                                    } else {
                                        ch4text.setTextColor(Color.BLACK);
                                    }
                                }
                            } else {
                                /* Text reply of the older protocol. Short strings are not parsed.
                                        */
                                if (readBuf != null) {  // readBuf may be null
                                    if (readBuf.length >= 40) {
                                        Integer numch = Integer.parseInt(new String(readBuf, 4, 1));
                                        if (numch != tonMaxChan) {
                                            bConfigChanged = true;
                                        } else {
                                            bConfigChanged = false;
                                        }
                                        tonMaxChan = numch;// Total number of channels
                                        tonDP = Integer.parseInt(new String(readBuf, 5, 1));
                                        // Update ClassicChannelsStore with device-reported DP (text protocol v0)
                                        ClassicChannelsStore.get().setTonDp(tonDP);
                                        DecimalFormat precis;
                                        if (tonDP == 1) {
                                            precis = new DecimalFormat("0.0");
                                        } else if (tonDP == 2) {
                                            precis = new DecimalFormat("0.00");
                                        } else if (tonDP == 3) {
                                            precis = new DecimalFormat("0.000");
                                        } else {
                                            precis = new DecimalFormat("0");
                                        }
                                        //Alarm mask code
                                        hiLEDs[0] = Byte.parseByte(new String(readBuf, 12, 1));
                                        hiLEDs[1] = Byte.parseByte(new String(readBuf, 13, 1));
                                        hiLEDs[2] = Byte.parseByte(new String(readBuf, 14, 1));
                                        hiLEDs[3] = Byte.parseByte(new String(readBuf, 15, 1));
                                        loLEDs[0] = Byte.parseByte(new String(readBuf, 16, 1));
                                        loLEDs[1] = Byte.parseByte(new String(readBuf, 17, 1));
                                        loLEDs[2] = Byte.parseByte(new String(readBuf, 18, 1));
                                        loLEDs[3] = Byte.parseByte(new String(readBuf, 19, 1));
                                        // Parse channel tonnage readings with zero-padding removal
                                        // Channel 0: bytes 20-23
                                        Integer start_ix = 20;
                                        Integer num_digits = 4;
                                        while ((num_digits > 1) && (readBuf[start_ix] == 0x30)) {
                                            num_digits--;
                                            start_ix++;
                                        }
                                        String ch0raw = new String(readBuf, start_ix, num_digits);

                                        // Channel 1: bytes 24-27, skip leading zeros
                                        start_ix = 24;
                                        num_digits = 4;
                                        while ((num_digits > 1) && (readBuf[start_ix] == 0x30)) {
                                            num_digits--;
                                            start_ix++;
                                        }
                                        String ch1raw = new String(readBuf, start_ix, num_digits);

                                        // Channel 2: bytes 28-31, skip leading zeros
                                        start_ix = 28;
                                        num_digits = 4;
                                        while ((num_digits > 1) && (readBuf[start_ix] == 0x30)) {
                                            num_digits--;
                                            start_ix++;
                                        }
                                        String ch2raw = new String(readBuf, start_ix, num_digits);

                                        // Channel 3: bytes 32-35, skip leading zeros
                                        start_ix = 32;
                                        num_digits = 4;
                                        while ((num_digits > 1) && (readBuf[start_ix] == 0x30)) {
                                            num_digits--;
                                            start_ix++;
                                        }
                                        String ch3raw = new String(readBuf, start_ix, num_digits);

                                        // Channel 4: bytes 36-39, skip leading zeros
                                        start_ix = 36;
                                        num_digits = 4;
                                        while ((num_digits > 1) && (readBuf[start_ix] == 0x30)) {
                                            num_digits--;
                                            start_ix++;
                                        }
                                        String ch4raw = new String(readBuf, start_ix, num_digits);

                                        double ch0PPM = Double.valueOf(ch0raw) / Math.pow(10, tonDP);
                                        ch0text.setText(precis.format(ch0PPM));
                                        ClassicChannelsStore.get().update(0, (float) ch0PPM);
                                        if ((hiLEDs[3] & 0x01) != 0 || (loLEDs[3] & 0x01) != 0) {
                                            ch0text.setTextColor(Color.RED);
                                        } else {
                                            ch0text.setTextColor(Color.BLACK);
                                        }

                                        if (tonMaxChan == 2) {
                                            double ch1PPM = Double.valueOf(ch1raw) / Math.pow(10, tonDP);
                                            ch3text.setText(precis.format(ch1PPM));
                                            ClassicChannelsStore.get().update(1, (float) ch1PPM);
                                            if ((hiLEDs[3] & 0x02) != 0 || (loLEDs[3] & 0x02) != 0) {
                                                ch3text.setTextColor(Color.RED);
                                            } else {
                                                ch3text.setTextColor(Color.BLACK);
                                            }

                                            double ch2PPM = Double.valueOf(ch2raw) / Math.pow(10, tonDP);
                                            ch4text.setText(precis.format(ch2PPM));
                                            ClassicChannelsStore.get().update(2, (float) ch2PPM);
                                            if ((hiLEDs[3] & 0x04) != 0 || (loLEDs[3] & 0x04) != 0) {
                                                ch4text.setTextColor(Color.RED);
                                            } else {
                                                ch4text.setTextColor(Color.BLACK);
                                            }
                                        }

                                        if (tonMaxChan >= 4) {
                                            double ch1PPM = Double.valueOf(ch1raw) / Math.pow(10, tonDP);
                                            ch1text.setText(precis.format(ch1PPM));
                                            ClassicChannelsStore.get().update(1, (float) ch1PPM);
                                            if ((hiLEDs[3] & 0x02) != 0 || (loLEDs[3] & 0x02) != 0) {
                                                ch1text.setTextColor(Color.RED);
                                            } else {
                                                ch1text.setTextColor(Color.BLACK);
                                            }

                                            double ch2PPM = Double.valueOf(ch2raw) / Math.pow(10, tonDP);
                                            ch2text.setText(precis.format(ch2PPM));
                                            ClassicChannelsStore.get().update(2, (float) ch2PPM);
                                            if ((hiLEDs[3] & 0x04) != 0 || (loLEDs[3] & 0x04) != 0) {
                                                ch2text.setTextColor(Color.RED);
                                            } else {
                                                ch2text.setTextColor(Color.BLACK);
                                            }

                                            double ch3PPM = Double.valueOf(ch3raw) / Math.pow(10, tonDP);
                                            ch3text.setText(precis.format(ch3PPM));
                                            ClassicChannelsStore.get().update(3, (float) ch3PPM);
                                            if ((hiLEDs[3] & 0x08) != 0 || (loLEDs[3] & 0x08) != 0) {
                                                ch3text.setTextColor(Color.RED);
                                            } else {
                                                ch3text.setTextColor(Color.BLACK);
                                            }

                                            double ch4PPM = Double.valueOf(ch4raw) / Math.pow(10, tonDP);
                                            ch4text.setText(precis.format(ch4PPM));
                                            ClassicChannelsStore.get().update(4, (float) ch4PPM);
                                            if ((hiLEDs[2] & 0x01) != 0 || (loLEDs[2] & 0x01) != 0) {
                                                ch4text.setTextColor(Color.RED);
                                            } else {
                                                ch4text.setTextColor(Color.BLACK);
                                            }
                                        }
                                    } else {
                                        Log.w("BluetoothChatFragment", "Skipping short message: " + readBuf.length);
                                    }
                                } else {
                                    Log.w("BluetoothChatFragment", "Skipping null message");
                                }
                            }

                            if (bConfigChanged) {
                                updateView(); // Redraw for the new channel configuration
                            }

                            bWaitingForReply = false; // Received reply, so clear wait state
                        } else if (iSendMssg == 3) { // Received response from signature request
                            sigBuf = readBuf;

                            if (bRV2) {
                                sigMaxChan = tonMaxChan;
                                sigDP = tonDP;
                                sigLostSamples = 0; // The rest of the signature header fields don't apply to RV2
                                //todo: Setting capacities to tonnage cal values for now, eventually will want ADC values
                                sigCap0 = trueCap[0];
                                sigCap1 = trueCap[1];
                                sigCap2 = trueCap[2];
                                sigCap3 = trueCap[3];
                                sigCap4 = trueCap[4];
                                sigCap5 = trueCap[5];
                                sigCap6 = trueCap[6];
                                sigCap7 = trueCap[7];
                                sigCap8 = trueCap[8];
                                sigCap9 = trueCap[9];

                                int sigCHOffset = 24; // for more than 4 channels, start 20 bytes later
                                if (sigMaxChan > 4) {
                                    sigCHOffset = sigCHOffset + 20;
                                }
                                for (Integer ii = 0; ii < 250; ii++) {
                                    // Each sample is a big-endian 16-bit value, centred at 512 and scaled down by 8
                                    int cur;
                                    cur = byteToUnsignedByte(readBuf[(sigCHOffset + (2 * ii))]) * 256 + byteToUnsignedByte(readBuf[sigCHOffset + 1 + (2 * ii)]) - 512;
                                    cur = cur / 8;
                                    sigCH0[ii] = (byte) cur;
                                    cur = byteToUnsignedByte(readBuf[(sigCHOffset + 500 + (2 * ii))]) * 256 + byteToUnsignedByte(readBuf[sigCHOffset + 1 + 500 + (2 * ii)]) - 512;
                                    cur = cur / 8;
                                    sigCH1[ii] = (byte) cur;
                                    cur = byteToUnsignedByte(readBuf[(sigCHOffset + 1000 + (2 * ii))]) * 256 + byteToUnsignedByte(readBuf[sigCHOffset + 1 + 1000 + (2 * ii)]) - 512;
                                    cur = cur / 8;
                                    sigCH2[ii] = (byte) cur;
                                    cur = byteToUnsignedByte(readBuf[(sigCHOffset + 1500 + (2 * ii))]) * 256 + byteToUnsignedByte(readBuf[sigCHOffset + 1 + 1500 + (2 * ii)]) - 512;
                                    cur = cur / 8;
                                    sigCH3[ii] = (byte) cur;
                                    cur = byteToUnsignedByte(readBuf[(sigCHOffset + 2000 + (2 * ii))]) * 256 + byteToUnsignedByte(readBuf[sigCHOffset + 1 + 2000 + (2 * ii)]) - 512;
                                    cur = cur / 8;
                                    sigCH4[ii] = (byte) cur;
                                    cur = byteToUnsignedByte(readBuf[(sigCHOffset + 2500 + (2 * ii))]) * 256 + byteToUnsignedByte(readBuf[sigCHOffset + 1 + 2500 + (2 * ii)]) - 512;
                                    cur = cur / 8;
                                    ccmCurve[ii] = (byte) cur;
                                    if (sigMaxChan > 4) {
                                        cur = byteToUnsignedByte(readBuf[(sigCHOffset + 3000 + (2 * ii))]) * 256 + byteToUnsignedByte(readBuf[sigCHOffset + 1 + 3000 + (2 * ii)]) - 512;
                                        cur = cur / 8;
                                        sigCH5[ii] = (byte) cur;
                                        cur = byteToUnsignedByte(readBuf[(sigCHOffset + 3500 + (2 * ii))]) * 256 + byteToUnsignedByte(readBuf[sigCHOffset + 1 + 3500 + (2 * ii)]) - 512;
                                        cur = cur / 8;
                                        sigCH6[ii] = (byte) cur;
                                        cur = byteToUnsignedByte(readBuf[(sigCHOffset + 4000 + (2 * ii))]) * 256 + byteToUnsignedByte(readBuf[sigCHOffset + 1 + 4000 + (2 * ii)]) - 512;
                                        cur = cur / 8;
                                        sigCH7[ii] = (byte) cur;
                                        cur = byteToUnsignedByte(readBuf[(sigCHOffset + 4500 + (2 * ii))]) * 256 + byteToUnsignedByte(readBuf[sigCHOffset + 1 + 4500 + (2 * ii)]) - 512;
                                        cur = cur / 8;
                                        sigCH8[ii] = (byte) cur;
                                        cur = byteToUnsignedByte(readBuf[(sigCHOffset + 5000 + (2 * ii))]) * 256 + byteToUnsignedByte(readBuf[sigCHOffset + 1 + 5000 + (2 * ii)]) - 512;
                                        cur = cur / 8;
                                        sigCH9[ii] = (byte) cur;
                                        cur = byteToUnsignedByte(readBuf[(sigCHOffset + 5500 + (2 * ii))]) * 256 + byteToUnsignedByte(readBuf[sigCHOffset + 1 + 5500 + (2 * ii)]) - 512;
                                        cur = cur / 8;
                                        ccmCurveInner[ii] = (byte) cur;
                                    }
                                }
                            } else {
                                sigMaxChan = tonMaxChan;
                                sigDP = new Integer(readBuf[4001] & 0xff);
                                sigLostSamples = new Integer((readBuf[4046] & 0xff) * 256 + (readBuf[4047] & 0xff));
                                sigSampleRate = new Integer((readBuf[4048] & 0xff) * 256 + (readBuf[4049] & 0xff));
                                sigNumPoints = new Integer((readBuf[4050] & 0xff) * 256 + (readBuf[4051] & 0xff));
                                sigCap0 = new Integer((readBuf[4021] & 0xff) * 256 + (readBuf[4020] & 0xff));
                                sigCap1 = new Integer((readBuf[4023] & 0xff) * 256 + (readBuf[4022] & 0xff));
                                sigCap2 = new Integer((readBuf[4025] & 0xff) * 256 + (readBuf[4024] & 0xff));
                                sigCap3 = new Integer((readBuf[4027] & 0xff) * 256 + (readBuf[4026] & 0xff));
                                sigCap4 = new Integer((readBuf[4029] & 0xff) * 256 + (readBuf[4028] & 0xff));
                                for (Integer ii = 0; ii < 250; ii++) {
                                    // Samples are interleaved in 16-byte rows
                                    ccmCurve[ii] = readBuf[16 * ii + 3];
                                    sigCH0[ii] = readBuf[16 * ii + 4];
                                    sigCH1[ii] = readBuf[16 * ii + 5];
                                    sigCH2[ii] = readBuf[16 * ii + 6];
                                    sigCH3[ii] = readBuf[16 * ii + 7];
                                    sigCH4[ii] = readBuf[16 * ii + 8];
                                }
                            }

                            if (bFullGraphDrawn) {
                                UpdateGraph(currentSig);
                            } else {
                                DrawGraph(currentSig);
                            }
                            bSigLoaded = true;
                            // Publish current signature + capacities to the Classic store (best-effort)
                            try {
                                int dx = (sigLostSamples != null && sigLostSamples.intValue() > 1) ? sigLostSamples.intValue() : 1;
                                int cnt = 250;
                                float[] xArr = new float[cnt];
                                float[] y0 = new float[cnt], y1 = new float[cnt], y2 = new float[cnt], y3 = new float[cnt], y4 = new float[cnt];
                                float[] c0 = new float[cnt], c1 = new float[cnt], c2 = new float[cnt], c3 = new float[cnt], c4 = new float[cnt];
                                for (int k = 0; k < cnt; k++) {
                                    int x;
                                    if (bRV2) {
                                        x = (k + 35) * dx;
                                    } else {
                                        x = k * dx;
                                    }
                                    xArr[k] = x;
                                    int a0 = sigCH0[k] & 0xff;
                                    int a1 = sigCH1[k] & 0xff;
                                    int a2 = sigCH2[k] & 0xff;
                                    int a3 = sigCH3[k] & 0xff;
                                    int a4 = sigCH4[k] & 0xff;
                                    int a5 = ccmCurve[k] & 0xff;
                                    double scale = Math.pow(10, sigDP);
                                    y0[k] = (float) (((a0 - 64) * (sigCap0 / 128.0)) / scale);
                                    y1[k] = (float) (((a1 - 64) * (sigCap1 / 128.0)) / scale);
                                    y2[k] = (float) (((a2 - 64) * (sigCap2 / 128.0)) / scale);
                                    y3[k] = (float) (((a3 - 64) * (sigCap3 / 128.0)) / scale);
                                    y4[k] = (float) (((a4 - 64) * (sigCap4 / 128.0)) / scale);
                                    c0[k] = (float) (((a5 - 64) * (sigCap0 / 128.0)) / scale);
                                    c1[k] = (float) (((a5 - 64) * (sigCap1 / 128.0)) / scale);
                                    c2[k] = (float) (((a5 - 64) * (sigCap2 / 128.0)) / scale);
                                    c3[k] = (float) (((a5 - 64) * (sigCap3 / 128.0)) / scale);
                                    c4[k] = (float) (((a5 - 64) * (sigCap4 / 128.0)) / scale);
                                }
                                ClassicSignatureStore.get()
                                        .storeSignatureWithCcm(null, xArr, y0, y1, y2, y3, y4, c0, c1, c2, c3, c4, sigDP);
                            } catch (Throwable ignore) {}

                            bWaitingForReply = false; // Received reply, so clear wait state
                        } else if (iSendMssg == 4) { // Just for cap data
                            if (bRV2) {
                                trueCap[0] = byteToUnsignedByte(readBuf[14]) * 256 + byteToUnsignedByte(readBuf[15]);
                                trueCap[1] = byteToUnsignedByte(readBuf[16]) * 256 + byteToUnsignedByte(readBuf[17]);
                                trueCap[2] = byteToUnsignedByte(readBuf[18]) * 256 + byteToUnsignedByte(readBuf[19]);
                                trueCap[3] = byteToUnsignedByte(readBuf[20]) * 256 + byteToUnsignedByte(readBuf[21]);
                                trueCap[4] = byteToUnsignedByte(readBuf[22]) * 256 + byteToUnsignedByte(readBuf[23]);
                                trueCap[5] = byteToUnsignedByte(readBuf[24]) * 256 + byteToUnsignedByte(readBuf[25]);
                                trueCap[6] = byteToUnsignedByte(readBuf[26]) * 256 + byteToUnsignedByte(readBuf[27]);
                                trueCap[7] = byteToUnsignedByte(readBuf[28]) * 256 + byteToUnsignedByte(readBuf[29]);
                                trueCap[8] = byteToUnsignedByte(readBuf[30]) * 256 + byteToUnsignedByte(readBuf[31]);
                                trueCap[9] = byteToUnsignedByte(readBuf[32]) * 256 + byteToUnsignedByte(readBuf[33]);
                            } else { // Don't know what rev we're talking with, so assume worst case...
                                tonMaxChan = Integer.parseInt(new String(readBuf, 4, 1));
                                tonDP = Integer.parseInt(new String(readBuf, 5, 1));
                                // Update ClassicChannelsStore with device-reported DP (cap query helper)
                                ClassicChannelsStore.get().setTonDp(tonDP);
                                // Channel 0: bytes 20-23, skip leading zeros
                                Integer start_ix = 20;
                                Integer num_digits = 4;
                                while ((num_digits > 1) && (readBuf[start_ix] == 0x30)) {
                                    num_digits--;
                                    start_ix++;
                                }
                                String ch0raw = new String(readBuf, start_ix, num_digits);

                                // Channel 1: bytes 24-27, skip leading zeros
                                start_ix = 24;
                                num_digits = 4;
                                while ((num_digits > 1) && (readBuf[start_ix] == 0x30)) {
                                    num_digits--;
                                    start_ix++;
                                }
                                String ch1raw = new String(readBuf, start_ix, num_digits);

                                // Channel 2: bytes 28-31, skip leading zeros
                                start_ix = 28;
                                num_digits = 4;
                                while ((num_digits > 1) && (readBuf[start_ix] == 0x30)) {
                                    num_digits--;
                                    start_ix++;
                                }
                                String ch2raw = new String(readBuf, start_ix, num_digits);

                                // Channel 3: bytes 32-35, skip leading zeros
                                start_ix = 32;
                                num_digits = 4;
                                while ((num_digits > 1) && (readBuf[start_ix] == 0x30)) {
                                    num_digits--;
                                    start_ix++;
                                }
                                String ch3raw = new String(readBuf, start_ix, num_digits);

                                // Channel 4: bytes 36-39, skip leading zeros
                                start_ix = 36;
                                num_digits = 4;
                                while ((num_digits > 1) && (readBuf[start_ix] == 0x30)) {
                                    num_digits--;
                                    start_ix++;
                                }
                                String ch4raw = new String(readBuf, start_ix, num_digits);

                                try {
                                    tonCap[0] = Integer.parseInt(ch0raw);
                                } catch (NumberFormatException ignore) {

                                }

                                try {
                                    tonCap[1] = Integer.parseInt(ch1raw);
                                } catch (NumberFormatException ignore) {

                                }

                                try {
                                    tonCap[2] = Integer.parseInt(ch2raw);
                                } catch (NumberFormatException ignore) {

                                }

                                try {
                                    tonCap[3] = Integer.parseInt(ch3raw);
                                } catch (NumberFormatException ignore) {

                                }

                                try {
                                    tonCap[4] = Integer.parseInt(ch4raw);
                                } catch (NumberFormatException ignore) {

                                }
                            }
                            bWaitingForReply = false; // Received reply, so clear wait state
                            bGetCap = false;
                            break;
                        } else if (iSendMssg == 10) { // PPT request
                            // Binary PPT local storage; give Classic a snapshot via companion store
                            calPPT[0] = byteToUnsignedByte(readBuf[14]) * 256 + byteToUnsignedByte(readBuf[15]);
                            calPPT[1] = byteToUnsignedByte(readBuf[16]) * 256 + byteToUnsignedByte(readBuf[17]);
                            calPPT[2] = byteToUnsignedByte(readBuf[18]) * 256 + byteToUnsignedByte(readBuf[19]);
                            calPPT[3] = byteToUnsignedByte(readBuf[20]) * 256 + byteToUnsignedByte(readBuf[21]);
                            calPPT[4] = byteToUnsignedByte(readBuf[22]) * 256 + byteToUnsignedByte(readBuf[23]);
                            calPPT[5] = byteToUnsignedByte(readBuf[24]) * 256 + byteToUnsignedByte(readBuf[25]);
                            calPPT[6] = byteToUnsignedByte(readBuf[26]) * 256 + byteToUnsignedByte(readBuf[27]);
                            calPPT[7] = byteToUnsignedByte(readBuf[28]) * 256 + byteToUnsignedByte(readBuf[29]);
                            calPPT[8] = byteToUnsignedByte(readBuf[30]) * 256 + byteToUnsignedByte(readBuf[31]);
                            calPPT[9] = byteToUnsignedByte(readBuf[32]) * 256 + byteToUnsignedByte(readBuf[33]);

                            bWaitingForReply = false; // Received reply, so clear wait state
                            bGetCalPPT = false;
                            // PPT array for the store: index 0 NaN, others raw / 10
                            float[] pptRaw = new float[]{
                                    Float.NaN,
                                    calPPT[1] / 10f,
                                    calPPT[2] / 10f,
                                    calPPT[3] / 10f,
                                    calPPT[4] / 10f
                            };
                            ClassicChannelsStore.get().setPptAll(pptRaw);
                            break;
                        } else if (iSendMssg == 7) { // tonnage log
                            byte[] tonLogBuf = new byte[32];
                            TonnageRecord tonRec = new TonnageRecord();
                            TonnageRecord tonNow = getCurrentDTTonnageRecord();
                            boolean bGotDT = true;
                            Integer i;
                            Integer recNo;
                            for (recNo = 0; recNo < 128; recNo++) {
                                for (int ii = 0; ii < 32; ii++) {
                                    tonLogBuf[ii] = readBuf[ii + recNo * 32];
                                }
                                for (i = 0; i < 32 && ((tonLogBuf[i] & 0xFF) == 255); i++) {

                                }
                                if (i < 32) {
                                    tonRec.JobNo = new Integer(tonLogBuf[27] & 0xff); // Job number
                                    tonRec.DP = new Integer(tonLogBuf[26] & 0xff); // Decimal places
                                    tonRec.MaxChan = Math.min(tonLogBuf[28] & 0xff, tonRec.dblTonVal.length - 1); // Highest channel index
                                    tonRec.tmYear = new Integer(tonLogBuf[20] & 0xff) + 2000; // Year as 2-digit integer + 2000
                                    tonRec.tmMon = new Integer(tonLogBuf[21] & 0xff); // Month
                                    tonRec.tmDay = new Integer(tonLogBuf[22] & 0xff); // Day
                                    tonRec.tmHour = new Integer(tonLogBuf[23] & 0xff); // Hour
                                    tonRec.tmMin = new Integer(tonLogBuf[24] & 0xff); // Minutes
                                    tonRec.tmSec = new Integer(tonLogBuf[25] & 0xff); // Seconds

                                    if ((tonRec.tmYear == 2000) && (tonRec.tmMon == 1) && (tonRec.tmDay == 1)) // unset date, so use the current date and time instead
                                    {
                                        bGotDT = false;
                                        tonRec.tmYear = tonNow.tmYear;
                                        tonRec.tmMon = tonNow.tmMon;
                                        tonRec.tmDay = tonNow.tmDay;
                                        tonRec.tmHour = tonNow.tmHour;
                                        tonRec.tmMin = tonNow.tmMin;
                                        tonRec.tmSec = tonNow.tmSec;
                                    }
                                    for (i = 0; i <= tonRec.MaxChan && i < tonRec.dblTonVal.length && (2 * i) + 1 < tonLogBuf.length; i++) {
                                        Integer preCalc = new Integer(((tonLogBuf[2 * i] & 0xff) * 256));
                                        preCalc = preCalc + (tonLogBuf[(2 * i) + 1] & 0xff);
                                        tonRec.dblTonVal[i] = Double.valueOf(preCalc) / Math.pow(10, tonRec.DP);
                                    }
                                    saveTonRecToExtMemory(tonRec, bGotDT);
                                    iTonRecordsReceived++;
                                } else { // an empty record (all 0xFF) marks the end of the log
                                    bGetTonRec = false;
                                    mGetTonLogButton.setText(R.string.btn_tonlog_get);
                                    mProgBarDownloadLog.setVisibility(getView().INVISIBLE);
                                    mRecordRead.setVisibility(getView().INVISIBLE);
                                    if (iTonRecordsReceived > 0) {

                                        Toast.makeText(activity, iTonRecordsReceived.toString() + getResources().getString(R.string.ton_rec_downloaded), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(activity, R.string.ton_rec_no_new_available, Toast.LENGTH_SHORT).show();
                                    }
                                    iTonRecordsReceived = 0; // Clear the records counter
                                    recNo = 128;
                                }
                            }

                            bWaitingForReply = false; // Received reply, so clear wait state
                        } else {
                            break;
                        }
                            String readMessage = new String(readBuf, 0, msg.arg1);
                            mConversationArrayAdapter.add(deviceAddress + ":  " + readMessage);
                        }
                    break;
                case 4: // device name
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    if (null != activity) {
                        Toast.makeText(activity, getResources().getString(R.string.bt_connected_to) + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 5: // toast
                    if (null != activity) {
                        Toast.makeText(activity, msg.getData().getString("toast"),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 8: // status
                    String status_subtitle = msg.getData().getString("status_subtitle");

                    if (null != activity) {
                        // Display subtitle (e.g., "Connected to Device XYZ")
                        Toast.makeText(activity, status_subtitle, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };
}
