/*
 * Declares the state held by a Fragment that works with a BluetoothAdapter and a
 * BluetoothChatService. It keeps TextViews and a GraphView for five channel readouts, and buttons,
 * spinners and progress bars for paging, searching, polling and log download. It also keeps
 * Integer and byte-array buffers for signature, tonnage, setpoint and curve data, plus two
 * Handlers with Runnables for timed polling and searching, and a per-address map of DeviceData.
 * Every member is private except mChatService and the package-visible searchRunnable and
 * searchHandler.
 */
package com.example.android.bluetoothchat;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.android.bluetoothchat.cal.BleConfigActivity;
import com.example.android.bluetoothchat.cal.NewCalibrationActivity;
import com.example.android.bluetoothchat.classic.ClassicChannelsStore;
import com.example.android.bluetoothchat.classic.ClassicSignatureStore;
import com.example.android.common.logger.Log;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This fragment controls Bluetooth to communicate with other devices.
 */
public class BluetoothChatFragment extends Fragment {
    private static final String TAG = "BluetoothChatFragment";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    /**
     * Request codes must stay distinct from one another so that each returned result maps to one
     * request; REQ_BT is set at 1001, apart from the 1 to 5 series.
     */
    private static final int REQUEST_ENABLE_BT = 3;
    private static final int REQUEST_FILE_NAMES = 4;
    private static final int REQUEST_TEST = 5;
    private static final int REQ_BT = 1001;

    /**
     * Local Bluetooth adapter
     *
     * Used by connectDevice to turn a picked address string into a BluetoothDevice.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Public, so code outside this fragment can reach the chat service directly.
     *
     * Member object for the chat services
     */
    public BluetoothChatService mChatService = null;

    /**
     * A double tap on the graph passes the tap position to ZoomGraph.
     *
     * Holds the two plotted series at a time: the selected channel, plus a red curve taken from
     * ccmCurve or ccmCurveInner.
     */
    private GraphView mGraph;
    private TextView ch0lbl, ch1lbl, ch2lbl, ch3lbl, ch4lbl, debugvalue, mTonnageTitleText;
    /**
     * mRecordRead: Visible only while a TON log download is requested through bGetTonRec.
     */
    private TextView ch0text, ch1text, ch2text, ch3text, ch4text, mSwipeMessage, mRecordRead;

    // the scanner state:
    private static final int TX_SEARCHING = 1;
    /**
     * Scanner state codes run 1 to 10, then TX_SEND_PPT jumps to 21; any new state needs a value
     * not already taken here.
     */
    private static final int TX_REQUEST_PEAK = 2;
    private static final int TX_REQUEST_SIG = 3;
    private static final int TX_REQUEST_CAP = 4;
    private static final int TX_REQUEST_HISETPOINT = 5;
    private static final int TX_REQUEST_LOSETPOINT = 6;
    private static final int TX_REQUEST_TONRECORD = 7;
    private static final int TX_CHECK_FOR_RV2 = 8;
    private static final int TX_REQUEST_ALARM_STATUS = 9;
    private static final int TX_REQUEST_PPT = 10;
    private static final int TX_SEND_PPT = 21;
    /**
     * Search flags: bSearching is cleared to stop a search, and bSearchSuccess is cleared at the
     * start of a search and checked after every query.
     */
    private boolean bSearching =false;
    /**
     * Reset to false at the start of every search.
     */
    private boolean bSearchSuccess = false;
    /**
     * Boxed Integer, so it is null until assigned, and unboxing it before then throws.
     *
     * Restarts at 0 each time a search begins.
     */
    private Integer searchAddress;
    private boolean bTryNext = false;

    /**
     * String buffer for outgoing messages
     *
     * Emptied after each sendMessage call; nothing shown here writes to it.
     */
    private StringBuffer mOutStringBuffer;

    /**
     * Array adapter for the conversation thread
     */
    private ArrayAdapter<String> mConversationArrayAdapter;
    private ListView mConversationView;

    // member fields:
    /**
     * Holds the item id of the selected address entry.
     *
     * Read through toString in both search success messages, so it must be non-null by the time a
     * search reports success.
     */
    private Integer mAddress;
    /**
     * Chooses between the short 9-byte request frames and the longer frames that end in 0x5F 0x5F.
     *
     * Chooses between the two buffer layouts in RefreshSig and between the degree X axis (35 to
     * 284) and the sample X axis in the draw methods.
     */
    private boolean bRV2 = false;            // flag for firmware revision 2 or higher
    /**
     * Its position (0, 1 or 2) picks which of tonLayout, sigLayout and tonLogLayout is shown.
     */
    private Spinner mPageSpinner;
    /**
     * The address chosen here is stored in mAddress, and the spinner's first selection is read
     * back from mAddress.
     */
    private Spinner mAddrSpinner;
    private Button mSigButton;
    private Button mBackButton;
    private Button mNextButton;
    private Button mOpenSigButton;
    private Button mSaveSigButton;
    private Button mSlideNextButton;
    private Button mSlideBackButton;
    private Button mSearchButton;
    private Button mZoomToExtentsButton;
    private Button mGetTonLogButton;
    /**
     * Stays checked only while the service reports STATE_CONNECTED; it starts and stops the
     * repeating polling task.
     */
    private ToggleButton mCommsToggleButton;
    /**
     * Each bar is shown while its activity runs. The search bar's maximum is set to 32 whenever a
     * search starts.
     */
    private ProgressBar mProgBarPolling;
    private ProgressBar mProgBarSearching;
    private ProgressBar mProgBarDownloadLog;
    /**
     * Reacts to swipes rather than clicks: right steps back a channel and left steps forward, the
     * same as Back and Next.
     */
    private Button mChgCornersButton;
    /**
     * A swipe in either direction flips bViewInner, the same as the two slide buttons.
     */
    private Button mChgSlidesButton;
    /**
     * True while sigLayout is the shown page; the signature button reads it to decide which way to
     * switch.
     *
     * True shows the signature layout and hides the tonnage layout in updateView; false does the
     * reverse.
     */
    private boolean bViewSig = false;        // view graph flag
    /**
     * Signature data that RetrieveSignature passes to DrawGraph after RefreshSig has run.
     */
    private Integer currentSig;
    private ConstraintLayout sigLayout;
    /**
     * Page containers. The page spinner shows one of the three, and the signature button swaps
     * only between the first two.
     */
    private ConstraintLayout tonLayout;
    private ConstraintLayout tonLogLayout;
    private TextView mSignatureTitleText;

    /**
     * The page listener compares the new page with this value, so it needs a value before the
     * first selection arrives.
     */
    private Integer mPage = 0;
    private boolean bGetCap = false;
    /**
     * Set to true after every inner/outer flip; nothing in this code clears it.
     */
    private boolean bGetAlarmStatus = false;
    /**
     * Set or cleared only by the log button, and only after the permission, connection and polling
     * checks pass.
     */
    private boolean bGetTonRec = false;      // get tonnage log flag

    /**
     * Cleared each time page 1 is chosen from the page spinner.
     *
     * Set after every DrawGraph call, even when the fragment has no view and nothing was drawn.
     * UpdateGraph never sets it.
     */
    private boolean bFullGraphDrawn = false;
    /**
     * Back, Next, swipes, zoom and save do nothing, or show a message, until this is true.
     *
     * Guards the redraw in updateView, so RefreshSig and DrawGraph only run once a signature is
     * present.
     *
     * Becomes true only after a signature file has been opened, refreshed and drawn.
     */
    private boolean bSigLoaded = false;
    private boolean bCheckForRV2 = true;
    private boolean bGetInnerSig = false;

    // variables for latest signature raw data
    private Integer sigNumPoints;
    private Integer sigSampleRate;
    /**
     * Number of decimal places; it divides every plotted value by 10^sigDP and fixes the Y tick
     * fraction digits. DrawGraph and UpdateGraph unbox it, so it must be set before they run.
     */
    private Integer sigDP;
    /**
     * Highest channel index; currentSig stays between 0 and sigMaxChan inclusive. With sigMaxChan
     * 3, Next from 3 wraps to 0 and Back from 0 wraps to 3. A sigMaxChan of 0 or 1 pins currentSig
     * to 0.
     */
    private Integer sigMaxChan;
    /**
     * Ten capacity fields sit beside the ten sigCH0 to sigCH9 byte arrays below, one field for
     * each of ten indices.
     *
     * sigCap0: Per-channel full-scale values; a sample byte of 192 plots as exactly this value divided by
     * 10^sigDP. Only RV2 decoding sets sigCap5 to sigCap9.
     */
    private Integer sigCap0, sigCap1, sigCap2, sigCap3, sigCap4, sigCap5, sigCap6, sigCap7, sigCap8, sigCap9;
    /**
     * When above 1, it becomes the X step between plotted samples. RV2 decoding sets it to 0, so
     * the step there is always 1.
     */
    private Integer sigLostSamples;

    private Integer iSendMssg = 0;             // send message numeric identifier

    private Integer iTonRecordsReceived  = 0;
    private boolean bGetCalPPT = false;

    /**
     * message data structures
     */
    private Integer[] tonCap = new Integer[10];

    private Integer runMode = 0;
    /**
     * Flipped by the slide buttons and swipes. Choosing page 0 or 1 resets it to false, but page 2
     * leaves it as it is.
     *
     * Selects the inner channel names and the inner variants of the peak, alarm and setpoint
     * requests; when false the outer ones are used.
     */
    private boolean bViewInner = false;   // true if inner ring is selected for display

    /**
     * Must have at least 10 entries in RV2 mode, because RefreshSig copies indices 0 through 9
     * without a length check.
     */
    private Integer[] trueCap = new Integer[10];

    /**
     * Page numbers 0 to 2, kept distinct so each value names one page.
     */
    private static final int PAGE_PEAKTONS = 0;
    private static final int PAGE_SIGNATURE = 1;
    private static final int PAGE_TONRECORD = 2;

    /**
     * Keys for the saved values, each spelled after the field it names; a key must stay unique
     * among these four.
     */
    private static final String STATE_CURRENTSIG = "currentSig";
    private static final String STATE_MADDRESS = "mAddress";
    private static final String STATE_BVIEWSIG = "bViewSig";
    private static final String STATE_SIGBUF = "sigBuf";

    private Integer calMode = 0;
    private boolean bConfigChanged = false;

    /**
     * LED buffers are raw bytes, while the setpoint and calibration buffers below are boxed
     * Integer arrays whose elements start as null.
     */
    private byte[] hiLEDs = new byte[4], loLEDs = new byte[4];
    /**
     * tonMaxChan: Channel count that picks the layout in updateView (1 or less, 2, 3 to 4, more than 4) and
     * picks the 8-channel signature request when above 4.
     */
    private Integer tonMaxChan = 4, tonDP = 0;
    /**
     * Ten per-channel entries each; as Integer arrays their elements stay null until assigned.
     */
    private Integer[] tonHiSetpoint = new Integer[10];
    private Integer[] tonLoSetpoint = new Integer[10];
    /**
     * Reference curve drawn in red for channels 0 to 4. Like the sigCH arrays, it must already
     * hold at least 250 entries before RefreshSig writes into it.
     */
    private byte[] ccmCurve = new byte[250];
    /**
     * Reference curve drawn in red for channels 5 to 9. RV2 decoding fills it only when tonMaxChan
     * is above 4.
     */
    private byte[] ccmCurveInner = new byte[250];
    private Integer[] calPPT = new Integer[10];
    /**
     * Only indexes 1 to 4 are read, each split into two bytes of the set frame in sendMessage;
     * index 0 is ignored there.
     */
    private Integer[] calPPTnew = new Integer[10];
    private byte[] sigCH0 = new byte[250], sigCH1 = new byte[250], sigCH2 = new byte[250], sigCH3 = new byte[250], sigCH4 = new byte[250], sigCH5 = new byte[250], sigCH6 = new byte[250], sigCH7 = new byte[250], sigCH8 = new byte[250], sigCH9 = new byte[250];

    /**
     * Kept across rotation through the "sigBuf" key in the saved-state Bundle.
     *
     * Raw signature bytes, written to a file as they are by saveSigToInternalMemory and replaced
     * as a whole by openSigFromInternalMemory.
     *
     * Raw received bytes. In RV2 mode it must hold at least iSigDataStart + 3000 bytes, or + 6000
     * when tonMaxChan is above 4. In RV1 mode it must hold at least 4052 bytes.
     */
    private byte[] sigBuf;
    /**
     * Mirrors the comms toggle. Starting a search clears it and unchecks the toggle.
     *
     * Set to false when a stored signature is opened, together with stopping the repeating task
     * and unchecking the comms toggle.
     *
     * Set true when the timed address search succeeds and startRepeatingTask has been called.
     */
    private boolean isPolling = false;
    private int pollingIndex = 0;
    /**
     * When true, sendMessage uses searchAddress instead of mAddress as the offset it adds to the
     * first frame byte.
     */
    private boolean isSearching = false;
    // Handler to trigger polling
    private Handler handler = new Handler();
    /**
     * Delay in milliseconds before each posted run of pollingRunnable, since it is passed straight
     * to Handler.postDelayed.
     */
    private int interval = 2000; // Interval for polling in milliseconds
    /**
     * Device that sendSearch writes to; sendMessage instead writes to whatever address its caller
     * passes in.
     */
    // MAC address of the connected device
    private String macAddress = "";
    /**
     * Connected addresses in connection order; onDeviceConnected adds each address once and
     * dereferences this list, so it must be non-null before any connection is made.
     */
    private List<String> connectedDeviceAddresses = new ArrayList<>(); // List to hold device addresses
    private String selectedDeviceAddress = null;
    /**
     * Keyed by device address String, one DeviceData per key, so a repeated address overwrites
     * rather than adds an entry.
     *
     * Looked up by device address in sendMessage, but the value it returns is not used there.
     */
    // Dictionary to store all the data associated with device addresses
    private final Map<String, DeviceData> deviceDataMap = new HashMap<>(); // Map to hold device data

    /**
     * waitCnt and its ceiling waitCntMax sit beside bWaitingForReply, so that a reply wait has a
     * limit to count against.
     */
    private int waitCntMax = 5;
    private int waitCnt = 0;
    private boolean bWaitingForReply = false;

    /**
     * strDevice2: connectDevice fills strDevice1 on the first connection and strDevice2 on every later one, so
     * a third device replaces the second.
     */
    // Addresses of the first and second connected devices
    private String strDevice1 = "", strDevice2 = "";

    private final int searchInterval = 1000; // Interval for searching in milliseconds

    final Handler searchHandler = new Handler(); // Handler to trigger searching
    // Name of the connected device
    private String mConnectedDeviceName = null;

    private SearchActivity mSearch = null;

    private boolean bAlarmed;
    private String alarmType;

    public BluetoothChatFragment() {
    }
    /**
     * Being final, this Runnable is assigned here at its declaration and cannot be replaced
     * later; the same holds for deviceDataMap, searchInterval, searchRunnable, searchHandler,
     * bleForceReceiver and mHandler.
     *
     * The unit of work that startPolling posts to handler after interval milliseconds and that
     * stopPolling cancels.
     */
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
                    if (commState == BluetoothChatService.STATE_IDLE) {
                        // A pending PPT set request is pulled only in its own turn, so a signature
                        // request that wins this poll leaves it for the next one
                        float[] pendingPpts;

                        // One-time signature request has priority
                        if (ClassicSignatureStore.get().consumeRequest(deviceAddress)) {
                            Log.d(TAG, "Sending TX_REQUEST_SIG due to ClassicSignatureStore request");
                            iSendMssg = TX_REQUEST_SIG; // request signature
                        } else if (bViewSig) {
                            iSendMssg = TX_REQUEST_SIG; // request signature
                        } else if ((pendingPpts = ClassicChannelsStore.get().consumePptWritePending()) != null) {
                            // Convert pending PPT values to raw values, keeping the current ones where none are given
                            calPPTnew[0] = toPptRaw10(pendingPpts[0], calPPT[0]);
                            calPPTnew[1] = toPptRaw10(pendingPpts[1], calPPT[1]);
                            calPPTnew[2] = toPptRaw10(pendingPpts[2], calPPT[2]);
                            calPPTnew[3] = toPptRaw10(pendingPpts[3], calPPT[3]);
                            calPPTnew[4] = toPptRaw10(pendingPpts[4], calPPT[4]);
                            iSendMssg = TX_SEND_PPT; // write PPT
                        } else if (ClassicChannelsStore.get()
                                .consumePptReadRequested()) {
                            iSendMssg = TX_REQUEST_PPT; // request PPT
                        } else if (bGetTonRec) {
                            iSendMssg = TX_REQUEST_TONRECORD; // request tonnage log
                        } else if (bCheckForRV2) {
                            iSendMssg = TX_CHECK_FOR_RV2; // check firmware revision
                        } else if (bGetCap) {
                            iSendMssg = TX_REQUEST_CAP; // request capacities
                        } else if (bGetAlarmStatus) {
                            iSendMssg = TX_REQUEST_ALARM_STATUS; // request alarm mask
                        } else {
                            iSendMssg = TX_REQUEST_PEAK; // request tonnage readings
                        }
                        sendMessage(deviceAddress, iSendMssg);
                        if (iSendMssg == TX_SEND_PPT) {
                            // PPT write expects no reply: back to idle, so the next tick polls again
                            bWaitingForReply = false;
                            mChatService.setCommState(deviceAddress, BluetoothChatService.STATE_IDLE);
                        } else {
                            bWaitingForReply = true;
                        }
                        waitCnt = 0;
                    }else if (bWaitingForReply && commState == BluetoothChatService.STATE_TXING) { // waiting for response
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
                            mChatService.setCommState(deviceAddress, BluetoothChatService.STATE_IDLE);
                        }
                    }else if (commState == BluetoothChatService.STATE_RXDONE) { // got response
                        // Response handled, return to idle
                        mChatService.setCommState(deviceAddress, BluetoothChatService.STATE_IDLE);
                    }
                }
            }
            handler.postDelayed(this, interval);  // Schedule the next poll
        }
    };

    /**
     * Run once, directly, by startSearchingTask; pending posts of it on searchHandler are removed
     * by stopSearchingTask.
     */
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
                mProgBarSearching.setVisibility(View.INVISIBLE);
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
                mProgBarSearching.setVisibility(View.INVISIBLE);
            } else {
                // Continue searching
                iSendMssg = TX_SEARCHING; // Send search message
                sendMessage(deviceAddress, iSendMssg);
                searchAddress++;
                mProgBarSearching.setProgress(searchAddress);
                searchHandler.postDelayed(searchRunnable, searchInterval);  // Schedule the next poll
            }
        }
    };

    /**
     * A single receiver instance, final, so registering and unregistering always refer to the same
     * object.
     *
     * Handles the local ACTION_BLE_FORCE broadcast; it is registered only between onStart and
     * onStop.
     */
    private final BroadcastReceiver bleForceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BleConstants.ACTION_BLE_FORCE.equals(intent.getAction())) {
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
                        case BluetoothChatService.STATE_NONE:
                        case BluetoothChatService.STATE_LISTEN:
                            setStatus(R.string.title_not_connected);
                            break;
                        case BluetoothChatService.STATE_CONNECTING:
                            setStatus(R.string.title_connecting);
                            break;
                        case BluetoothChatService.STATE_CONNECTED:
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
                        if (iSendMssg == TX_SEARCHING) { // Received reply to search message
                            if (bRV2) {
                                mAddress = new Integer(readBuf[0]);
                            } else {
                                mAddress = readBuf[0] - 48;
                            }
                            bSearchSuccess = true; // reply received with slave address
                            bSearching = false; // ends a background search
                            bWaitingForReply = false; // Received reply, so clear wait state
                            break;
                        } else if (iSendMssg == TX_CHECK_FOR_RV2) {  // received response to revision check, with address
                            mAddress = new Integer(readBuf[0]);
                            bWaitingForReply = false;
                            bCheckForRV2 = false;
                            bRV2 = true;
                            bGetCap = true;
                            break;
                        } else if (iSendMssg == TX_REQUEST_ALARM_STATUS) { // alarm mask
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
                        } else if (iSendMssg == TX_REQUEST_PEAK) { // Received response to tonnage request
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
                                        Log.w(TAG, "Skipping short message: " + readBuf.length);
                                    }
                                } else {
                                    Log.w(TAG, "Skipping null message");
                                }
                            }

                            if (bConfigChanged) {
                                updateView(); // Redraw for the new channel configuration
                            }

                            bWaitingForReply = false; // Received reply, so clear wait state
                        } else if (iSendMssg == TX_REQUEST_SIG) { // Received response from signature request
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
                        } else if (iSendMssg == TX_REQUEST_CAP) { // Just for cap data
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
                        } else if (iSendMssg == TX_REQUEST_PPT) { // PPT request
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
                        } else if (iSendMssg == TX_REQUEST_TONRECORD) { // tonnage log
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
                                    bGotDT = true; // each record tells its own date and time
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
                                    mProgBarDownloadLog.setVisibility(View.INVISIBLE);
                                    mRecordRead.setVisibility(View.INVISIBLE);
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
                case 4: // device name, on an incoming connection
                case 7: // device name, on an outgoing connection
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

    /*
     * Runs a Bluetooth client screen: on first creation it opens DeviceListActivity to pick a device,
     * asks for Bluetooth to be turned on if it is off, and starts mChatService once the
     * BLUETOOTH_CONNECT permission is held. The four view-state values (bViewSig, mAddress,
     * currentSig, sigBuf) are set fresh on a first run, or read back from the Bundle that
     * onSaveInstanceState filled under the same keys. While the fragment is started, bleForceReceiver
     * listens for the local ACTION_BLE_FORCE broadcast. Two Handler-driven loops, polling and
     * searching, are started through the task methods and always cancelled in onDestroy. onViewCreated
     * only binds the layout widgets and hides the three progress bars.
     */

    /**
     * Converts a float reading to a tenths integer: NaN gives fallbackRaw, otherwise the value
     * times ten is rounded and floored at 0, so 12.34f gives 123 and -0.5f gives 0.
     */
    private static int toPptRaw10(float v, int fallbackRaw) {
        if (Float.isNaN(v)) {
            return fallbackRaw;
        }
        return Math.max(0, Math.round(v * 10f)); // returns RAW value for your existing /10 display code
    }
    /**
     * The first poll runs only after interval milliseconds, not at once.
     */
    private void startPolling() {
        handler.postDelayed(pollingRunnable, interval);
    }

    /**
     * Drops only the polls still waiting in handler's queue; a poll already running is not
     * interrupted.
     */
    private void stopPolling() {
        handler.removeCallbacks(pollingRunnable);
    }

    void startRepeatingTask() {
        startPolling();
    }

    void stopRepeatingTask() {
        stopPolling();
    }
    /**
     * Unlike startPolling, this runs searchRunnable at once on the calling thread instead of
     * posting it.
     */
    void startSearchingTask() {
        searchRunnable.run();
    }

    void stopSearchingTask() {
        searchHandler.removeCallbacks(searchRunnable);
    }
    /**
     * REQUEST_CONNECT_DEVICE_SECURE marks the device-picker result and REQUEST_ENABLE_BT the
     * enable-Bluetooth result, so onActivityResult can tell the two apart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable menu
        setHasOptionsMenu(true);

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // Without an adapter nothing else here can work, so the user is told and the host
            // activity is closed.
            FragmentActivity activity = getActivity();
            Toast.makeText(activity, R.string.bt_not_available, Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }

        // A null Bundle means a fresh start: the state fields are zeroed and the device picker is
        // shown; otherwise the last saved values are used and no picker opens.
        if (savedInstanceState == null) {
            // first run
            bViewSig = false;
            mAddress = 0;
            currentSig = 0;
            Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
        } else {
            // fragment was rotated, restore prev states.
            // Probably we need to make it read the status again..
            bViewSig = savedInstanceState.getBoolean(STATE_BVIEWSIG, false);
            mAddress = savedInstanceState.getInt(STATE_MADDRESS, 0);
            currentSig = savedInstanceState.getInt(STATE_CURRENTSIG, 0);
            sigBuf = savedInstanceState.getByteArray(STATE_SIGBUF);
        }
    }

    /**
     * The keys written here must match the ones read in onCreate, or restored state silently falls
     * back to the defaults there.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Probably we need to remember all the data that is loaded so we dont need to re-read data?
        savedInstanceState.putBoolean(STATE_BVIEWSIG, bViewSig);
        savedInstanceState.putInt(STATE_MADDRESS, mAddress);
        savedInstanceState.putInt(STATE_CURRENTSIG, currentSig);
        savedInstanceState.putByteArray(STATE_SIGBUF, sigBuf);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {

        super.onStart();
        // With no adapter onCreate has closed the host, so there is nothing to start.
        if (mBluetoothAdapter == null) return;
        // If BT is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, setup the chat session
        } else if (mChatService == null) {
            setupChat();
        }
        // Listen for the local BLE force broadcast
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(bleForceReceiver,
                        new IntentFilter(BleConstants.ACTION_BLE_FORCE));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(bleForceReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRepeatingTask();
        stopSearchingTask();
        // Stop the Bluetooth chat services
        if (mChatService != null) mChatService.stop();
    }

    /**
     * Before API 31 this always returns true, because the permission does not have to be granted
     * at run time.
     */
    private boolean hasBtConnect() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31 on
        return Build.VERSION.SDK_INT < 31
                || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * REQ_BT is the request code that onRequestPermissionsResult matches; if the permission is
     * already held, the service starts at once.
     */
    private void requestBtConnectIfNeeded() {
        if (!hasBtConnect()) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQ_BT);
        } else {
            // safe now
            safeStartChat();
        }
    }

    /**
     * It checks the permission again instead of reading the result array, so the service starts
     * only when the grant went through; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] perms, @NonNull int[] result) {

        super.onRequestPermissionsResult(code, perms, result);
        if (code == REQ_BT && hasBtConnect()) {
            // safe now
            safeStartChat();
        }
    }

    private void safeStartChat() {

        mChatService.start();
    }

    /**
     * Runs again when the enable-Bluetooth screen returns, so the service is started here if
     * onStart could not set it up.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (mChatService != null) {
            // Only if the state is 0 (none), do we know that we haven't started already
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                // Start the Bluetooth chat services
                requestBtConnectIfNeeded();
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bluetooth_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mConversationView = view.findViewById(R.id.in);

        mBackButton = view.findViewById(R.id.btnBack);
        mNextButton = view.findViewById(R.id.btnNext);
        mZoomToExtentsButton = view.findViewById(R.id.btnZoomToExtents);
        mChgCornersButton = view.findViewById(R.id.btnChgCorners);
        mSearchButton = view.findViewById(R.id.btnSearch);
        mSaveSigButton = view.findViewById(R.id.btnSaveSig);
        mOpenSigButton = view.findViewById(R.id.btnOpenSig);
        mGetTonLogButton = view.findViewById(R.id.btnGetTonLog);
        mRecordRead = view.findViewById(R.id.txtRecordRead);
        mCommsToggleButton = view.findViewById(R.id.tbtnComm);

        mProgBarDownloadLog = view.findViewById(R.id.progressBarDownloadLog);
        mProgBarPolling = view.findViewById(R.id.progressBarPolling);
        mProgBarSearching = view.findViewById(R.id.progressBarSearch);

        mSlideBackButton = view.findViewById(R.id.btnSlideBack);
        mSlideNextButton = view.findViewById(R.id.btnSlideNext);
        mChgSlidesButton = view.findViewById(R.id.btnChgSlides);

        ch0text = view.findViewById(R.id.ch0value);
        ch1text = view.findViewById(R.id.ch1value);
        ch2text = view.findViewById(R.id.ch2value);
        ch3text = view.findViewById(R.id.ch3value);
        ch4text = view.findViewById(R.id.ch4value);

        ch0lbl = view.findViewById(R.id.ch0label);
        ch1lbl = view.findViewById(R.id.ch1label);
        ch2lbl = view.findViewById(R.id.ch2label);
        ch3lbl = view.findViewById(R.id.ch3label);
        ch4lbl = view.findViewById(R.id.ch4label);

        mTonnageTitleText = view.findViewById(R.id.TonnageTitle);
        mSignatureTitleText = view.findViewById(R.id.SignatureTitle);

        tonLayout = view.findViewById(R.id.peak_ton_layout);
        sigLayout = view.findViewById(R.id.Signature_view_layout);
        tonLogLayout = view.findViewById(R.id.TonnageLog_view_layout);
        mSigButton = view.findViewById(R.id.button_sig);
        debugvalue = view.findViewById(R.id.debugText);

        mGraph = view.findViewById(R.id.graph);

        mSwipeMessage = view.findViewById(R.id.mssgSwipe);
        mAddrSpinner = view.findViewById(R.id.addr_spinner);
        mPageSpinner = view.findViewById(R.id.page_spinner);
        // The three progress bars stay hidden until a poll, search or log download starts.
        mProgBarPolling.setVisibility(View.INVISIBLE);
        mProgBarSearching.setVisibility(View.INVISIBLE);
        mProgBarDownloadLog.setVisibility(View.INVISIBLE);

    }

    /*
     * Builds the fragment's controls and wires their listeners. Taps, swipes and spinner choices
     * become changes to shared fields: the page, the address, the polling and searching flags, and the
     * current signature channel. The polling, search and drawing code then read those fields.
     * setupChat creates the adapters and attaches every listener. It then creates the
     * BluetoothChatService with mHandler, so replies from the link come back through that handler, and
     * ends by calling updateView. The views must be bound before setupChat runs, because every
     * listener is attached to them directly.
     */

    /**
     * Sets up the UI and background operations for chat.
     */
    private void setupChat() {
        Log.d(TAG, "setupChat()");

        // Initialize the array adapter for the conversation thread
        mConversationArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.message);
        // mConversationView must already be bound, or this call fails.
        mConversationView.setAdapter(mConversationArrayAdapter);

        // Set up the address type spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.address_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAddrSpinner.setAdapter(adapter);
        // mAddress is unboxed here, so it must hold a value before setupChat runs.
        mAddrSpinner.setSelection(mAddress.intValue());
        mAddrSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For an ArrayAdapter the item id equals the position, so mAddress becomes the
                // index into address_array.
                mAddress = (int) parent.getItemIdAtPosition(position);
                Toast.makeText(getActivity(), getResources().getString(R.string.selected_address) + mAddress.toString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Set up the page type spinner
        ArrayAdapter<CharSequence> adapterPage = ArrayAdapter.createFromResource(getActivity(),
                R.array.pageName_array, R.layout.my_spinner);

        mPageSpinner.setAdapter(adapterPage);
        // The page spinner always opens on page 0, whatever mPage held.
        mPageSpinner.setSelection(0);
        mPageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Unboxes the previous page so that picking the same page again neither changes
                // the layouts nor shows a toast.
                int oldPage = mPage;
                mPage = (int) parent.getItemIdAtPosition(position);
                if (mPage.intValue() != oldPage) {
                    String newPage="None";
                    // The layouts are touched only while the fragment's view exists. Without a
                    // view, the toast still appears and names the page "None".
                    if (null != getView()) {
                        if (mPage.intValue() == PAGE_PEAKTONS) {
                            tonLayout.setVisibility(View.VISIBLE);
                            sigLayout.setVisibility(View.INVISIBLE);
                            tonLogLayout.setVisibility(View.INVISIBLE);
                            bViewSig =false;
                            bViewInner=false;
                            newPage = getResources().getString(R.string.page_name_peakload);
                        }
                        else if (mPage.intValue() == PAGE_SIGNATURE) {
                            tonLayout.setVisibility(View.INVISIBLE);
                            sigLayout.setVisibility(View.VISIBLE);
                            tonLogLayout.setVisibility(View.INVISIBLE);
                            bViewSig =true;
                            // Opening the signature page restarts at channel 0 and marks the full
                            // graph as not drawn.
                            bFullGraphDrawn=false;
                            currentSig=0;
                            bViewInner=false;
                            newPage = getResources().getString(R.string.page_name_signature);
                        }
                        else if (mPage.intValue() == PAGE_TONRECORD) {
                            tonLayout.setVisibility(View.INVISIBLE);
                            sigLayout.setVisibility(View.INVISIBLE);
                            tonLogLayout.setVisibility(View.VISIBLE);
                            // Hides the record counter and download bar on entry, but leaves
                            // bGetTonRec unchanged.
                            mRecordRead.setVisibility(View.INVISIBLE);
                            mProgBarDownloadLog.setVisibility(View.INVISIBLE);
                            bViewSig =false;
                            newPage = getResources().getString(R.string.page_name_tonlog);
                        }
                    }

                    // An index outside 0 to 2 leaves newPage as "None".
                    Toast.makeText(getActivity(), getResources().getString(R.string.page_now_viewing) + newPage, Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Setup the communications switch
        mCommsToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
                    Toast.makeText(getActivity(), R.string.not_connected, Toast.LENGTH_SHORT).show();
                    // Unchecks the toggle so it never appears on while there is no connection.
                    mCommsToggleButton.setChecked(false);
                    return;
                }
                View view = getView();
                if (null != view) {
                    // By the time onClick runs, isChecked already reflects the new state, so
                    // checked means start polling.
                    if ( mCommsToggleButton.isChecked() ) {
                        startRepeatingTask();
                        isPolling=true;
                    } else {
                        stopRepeatingTask();
                        isPolling=false;
                    }
                }
            }
        });

        // Setup the signature button
        mSigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getView();
                if (null != view) {
                    // Switches only between the first two pages and sets the button text to the
                    // other page's name. mPage, the page spinner and tonLogLayout are left as they
                    // were.
                    if ( !bViewSig) {
                        tonLayout.setVisibility(View.INVISIBLE);
                        sigLayout.setVisibility(View.VISIBLE);
                        mSigButton.setText(R.string.page_name_peakload);
                        bViewSig =true;
                        currentSig=0;
                    } else {
                        tonLayout.setVisibility(View.VISIBLE);
                        sigLayout.setVisibility(View.INVISIBLE);
                        mSigButton.setText(R.string.page_name_signature);
                        bViewSig =false;
                    }
                }
            }
        });

        // Setup the search button
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = 0;
                View view = getView();
                if (null != view) {
                    // if auto polling in progress, stop it
                    if ( isPolling ) {
                        stopRepeatingTask();
                        isPolling = false;
                        mCommsToggleButton.setChecked(false);
                        mProgBarPolling.setVisibility(View.INVISIBLE);
                    }
                    // if search in progress, stop it
                    if ( isSearching ) {
                        stopSearchingTask();
                        isSearching = false;
                        mProgBarSearching.setVisibility(View.INVISIBLE);
                    } else {
                        // start searching
                        isSearching = true;
                        bSearchSuccess=false;
                        mProgBarSearching.setVisibility(View.VISIBLE);
                        // The bar's range is fixed at 32 steps, and searchAddress restarts at 0 so
                        // each search begins from the first address.
                        mProgBarSearching.setMax(32);
                        searchAddress=0;
                        startSearchingTask();
                    }
                }
            }
        });

        // Setup the back button to view previous channel
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getView();
                if (null != view) {
                    if (bSigLoaded) {
                        // Back trace with sigMaxChan 2: from 1 to 0, then from 0 it wraps to 2.
                        if (sigMaxChan <= 1) {
                            currentSig = 0;
                        } else if (currentSig > 0) {
                            currentSig--;
                        } else {
                            currentSig = sigMaxChan;
                        }
                        DrawGraph(currentSig);
                    }
                }
            }
        });

        // Setup the next button to view next channel
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getView();
                if (null != view) {
                    if (bSigLoaded) {
                        // Next trace with sigMaxChan 2: from 1 to 2, then from 2 it wraps to 0.
                        if (sigMaxChan <= 1) {
                            currentSig = 0;
                        } else if (currentSig < sigMaxChan) {
                            currentSig++;
                        } else {
                            currentSig = 0;
                        }
                        DrawGraph(currentSig);
                    }
                }
            }
        });

        // Setup the Zoom To Extents button
        mZoomToExtentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getView();
                if (null != view) {
                    if (bSigLoaded) {
                        // The viewport is not changed here; the current channel is simply redrawn
                        // through DrawGraph.
                        DrawGraph(currentSig);
                    }
                }
            }
        });

        // Setup the Save Signature button
        mSaveSigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getView();
                if (null != view) {
                    if (bSigLoaded) {
                        // Saving is allowed only once a signature is loaded; otherwise the user is
                        // told to download one first.
                        saveSigToInternalMemory();
                    } else {
                        Toast.makeText(getActivity(), R.string.save_sig_download_first, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Setup the Open Signature button
        mOpenSigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getView();
                if (null != view) {
                    Intent serverIntent = new Intent(getActivity(), FileListActivity.class);
                    // REQUEST_FILE_NAMES identifies the file list's result when it comes back to
                    // this fragment.
                    startActivityForResult(serverIntent, REQUEST_FILE_NAMES);
                }
            }
        });

        // Setup the transfer TON log button
        mGetTonLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission is checked first. After asking, the handler returns, so the user
                // must tap again once the permission is granted.
                if (!isWriteStoragePermissionGranted()) {
                    // Should we show an explanation?
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                        alertBuilder.setCancelable(true);
                        alertBuilder.setTitle(R.string.dialog_permissions_title);
                        alertBuilder.setMessage(R.string.dialog_permissions_message);
                        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Request code 1024 tags this permission request in the result
                                // callback.
                                requestPermissions(
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1024);
                            }
                        });
                        AlertDialog alert = alertBuilder.create();
                        alert.show();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1024);
                    }
                    return;
                }

                // The checks run in order (permission, connection, then polling), and only the
                // first one that fails is reported.
                if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
                    Toast.makeText(getActivity(), R.string.not_connected, Toast.LENGTH_SHORT).show();
                    return;
                }
                if ( !isPolling) {
                    Toast.makeText(getActivity(), R.string.msg_turn_on_comms, Toast.LENGTH_SHORT).show();
                    return;
                }

                View view = getView();
                if (null != view) {
                    // The same button starts and cancels the download. Only the flag, the button
                    // text and the two progress widgets change here.
                    if (bGetTonRec) {
                        bGetTonRec = false;
                        mGetTonLogButton.setText(R.string.btn_tonlog_get);
                        mRecordRead.setVisibility(View.INVISIBLE);
                        mProgBarDownloadLog.setVisibility(View.INVISIBLE);
                    } else {
                        bGetTonRec = true;
                        mGetTonLogButton.setText(R.string.btn_tonlog_cancel);
                        mRecordRead.setVisibility(View.VISIBLE);
                        mProgBarDownloadLog.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Double tap gesture to zoom into small section of graph
        final GestureDetector gd = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // These are coordinates of the tap inside the graph view, in pixels.
                        double screenX = e.getX();
                        double screenY = e.getY();
                        ZoomGraph(screenX, screenY);
                        // Returning true tells the detector the double tap was handled.
                        return true;
                    }
                });

        mGraph.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the graph goes through the detector, so the double tap is the
                // only gesture acted on.
                return gd.onTouchEvent(event);
            }
        });

        // Set on swipe listener on corners to change displayed signature
        mChgCornersButton.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeRight() {
                View view = getView();
                if (null != view) {
                    if (bSigLoaded) {
                        if (sigMaxChan <= 1) {
                            currentSig = 0;
                        } else if (currentSig > 0) {
                            currentSig--;
                        } else {
                            currentSig = sigMaxChan;
                        }
                        DrawGraph(currentSig);
                    }
                }
            }

            @Override
            public void onSwipeLeft() {
                View view = getView();
                if (null != view) {
                    if (bSigLoaded) {
                        if (sigMaxChan <= 1) {
                            currentSig = 0;
                        } else if (currentSig < sigMaxChan) {
                            currentSig++;
                        } else {
                            currentSig = 0;
                        }
                        DrawGraph(currentSig);
                    }
                }
            }
        });

        // Setup the Slide Back button to toggle between inner and outer slide
        mSlideBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getView();
                if (null != view) {
                    // Flips inner and outer and redraws with updateView before bGetAlarmStatus is
                    // raised.
                    if ( bViewInner ) bViewInner=false; else bViewInner=true;
                    updateView();
                    bGetAlarmStatus=true;
                }
            }
        });

        // Setup the Slide Next button to toggle between inner and outer slide
        mSlideNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getView();
                if (null != view) {
                    // Behaves the same as Slide Back; with only two slides, both directions just
                    // flip bViewInner.
                    if ( bViewInner ) bViewInner=false; else bViewInner=true;
                    updateView();
                    bGetAlarmStatus=true;
                }
            }
        });

        // Set on swipe listener on slides to toggle between inner and outer slide
        mChgSlidesButton.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeRight() {
                View view = getView();
                if (null != view) {
                    // Swipe right does the same flip as the slide buttons.
                    if ( bViewInner ) bViewInner=false; else bViewInner=true;
                    updateView();
                    bGetAlarmStatus=true;
                }

            }

            @Override
            public void onSwipeLeft() {
                View view = getView();
                if (null != view) {
                    // Swipe left also flips, so the swipe direction does not matter.
                    if ( bViewInner ) bViewInner=false; else bViewInner=true;
                    updateView();
                    bGetAlarmStatus=true;
                }

            }
        });

        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(requireContext(), mHandler);

        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");

        // Runs after the service and buffer exist, so the first draw sees a fully set up fragment.
        updateView();
    }

    public boolean isWriteStoragePermissionGranted() {
        // The runtime check against the context; PERMISSION_GRANTED is the only result treated as
        // granted.
        return (getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Makes this device discoverable for 300 seconds (5 minutes).
     */
    private void ensureDiscoverable() {
        // The system prompt is started only when the adapter is not already connectable and
        // discoverable, with the duration extra set to 300 seconds.
        if (mBluetoothAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }

    /*
     * Fragment that talks to a connected device over BluetoothChatService and shows its channel
     * readings or a stored signature. sendMessage and sendSearch build fixed request frames, put the
     * target address into the first byte and pass them to writeToDevice. Shared flags steer the work:
     * bRV2 and bViewInner choose which frame family is sent, tonMaxChan decides how many channel views
     * updateView shows, and bViewSig switches between the readings page and the signature page.
     * Signature bytes in sigBuf are saved to and loaded from the app's private signatures folder.
     * Tonnage records are appended as CSV rows to a per-day file in external storage.
     */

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
            try (FileOutputStream fos = new FileOutputStream(SignatureFile)) {
                fos.write(sigBuf);
                fos.flush();
            }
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
            byte[] fileReadBuf;
            try (InputStream myInputStream = new BufferedInputStream(new FileInputStream(SignatureFile))) {
                // The buffer size comes from available() on the newly opened stream, and one read
                // call fills it.
                Integer size = myInputStream.available();
                fileReadBuf = new byte[size];
                myInputStream.read(fileReadBuf, 0, size);
            }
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
            try (FileOutputStream fos = new FileOutputStream(TonRecFile, true)) {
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
            }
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
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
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
        byte[] getPeakInnerRV2 = {(byte) 0x00, (byte) 0x41, (byte) 0x01, (byte) 0x04, (byte) 0x02, (byte) 0x65, (byte) 0x32, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x02, (byte) 0x65, (byte) 0x2A, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x02, (byte) 0x60, (byte) 0x0A, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x02, (byte) 0x60, (byte) 0x0E, (byte) 0x0C, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x5F, (byte) 0x5F};
        byte[] getAlarmStatusInnerRV2 = {(byte) 0x00, (byte) 0x41, (byte) 0x01, (byte) 0x07, (byte) 0x02, (byte) 0x65, (byte) 0x24, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x02, (byte) 0x65, (byte) 0x26, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x02, (byte) 0x65, (byte) 0x5C, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte)0x02, (byte) 0x65, (byte) 0x5E, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x02, (byte) 0x65, (byte) 0x25, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x02, (byte) 0x65, (byte) 0x27, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte)0x02, (byte) 0x65, (byte) 0x5F, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x5F, (byte) 0x5F};
        byte[] getSig8ChanRV2 = {(byte) 0x00, (byte) 0x41, (byte) 0x01, (byte) 0x04, (byte) 0x03, (byte) 0x06, (byte) 0x46, (byte) 0x05, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0xF4, (byte) 0x00, (byte) 0x03, (byte) 0x66, (byte) 0x46, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0xF4, (byte) 0x00, (byte) 0x03, (byte) 0x87, (byte) 0x46, (byte) 0x05, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0xF4, (byte) 0x00, (byte) 0x03, (byte) 0xE7, (byte) 0x46, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0xF4, (byte) 0x00, (byte) 0x5F, (byte) 0x5F};
        byte[] getHiSetpointInnerRV2 = {(byte) 0x00, (byte) 0x41, (byte) 0x01, (byte) 0x01, (byte) 0x02, (byte) 0x65, (byte) 0x2C, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x04, (byte) 0x5F, (byte) 0x5F};
        byte[] getLoSetpointInnerRV2 = {(byte) 0x00, (byte) 0x41, (byte) 0x01, (byte) 0x01, (byte) 0x02, (byte) 0x65, (byte) 0x2E, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x04, (byte) 0x5F, (byte) 0x5F};
        byte[] setPptRV2 = {(byte) 0x00, (byte) 0x42, (byte) 0x01, (byte) 0x01, (byte) 0x02, (byte) 0x61, (byte) 0x12, (byte) 0x04, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x5F, (byte) 0x5F};

        // Count request is the default, so an unknown message code still sends a valid frame.
        byte[] send = getCount;
        DeviceData data = deviceDataMap.get(deviceAddress);
        if (message == TX_SEARCHING) {
            if (bRV2) {
                send = getPeakRV2;
            } else {
                send = getPeak;
            }
        } else if (message == TX_REQUEST_PEAK) {
            if (bRV2) {
                if (bViewInner) {
                    send = getPeakInnerRV2;
                } else {
                    send = getPeakRV2;
                }
            } else {
                send = getPeak;
            }
        } else if (message == TX_REQUEST_SIG) {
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
        } else if (message == TX_REQUEST_CAP) {
            if (bRV2) {
                send = getCapRV2;
            } else {
                send = getCap;
            }
        } else if (message == TX_REQUEST_HISETPOINT) {
            if (bRV2) {
                if (bViewInner) {
                    send = getHiSetpointInnerRV2;
                } else {
                    send = getHiSetpointRV2;
                }
            } else {
                send = getHiSetpoint;
            }
        } else if (message == TX_REQUEST_LOSETPOINT) {
            if (bRV2) {
                if (bViewInner) {
                    send = getLoSetpointInnerRV2;
                } else {
                    send = getLoSetpointRV2;
                }
            } else {
                send = getLoSetpoint;
            }
        } else if (message == TX_REQUEST_TONRECORD) {
            send = getTonRec;
        } else if (message == TX_CHECK_FOR_RV2) {
            send = checkRV2;
        } else if (message == TX_REQUEST_ALARM_STATUS) {
            if (bViewInner) {
                send = getAlarmStatusInnerRV2;
            } else {
                send = getAlarmStatusRV2;
            }
        } else if (message == TX_REQUEST_PPT) {
            send = getPptRV2;
        } else if (message == TX_SEND_PPT) {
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
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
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

    /**
     * Set the status of the connection in the ActionBar
     *
     * @param subTitle status
     */
    private void setStatus(CharSequence subTitle) {
        // Returns silently if the fragment is detached from its activity or the activity has no
        // platform ActionBar, so callers need no null checks.
        final FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }
        final ActionBar actionBar = activity.getActionBar();
        if (null == actionBar) {
            return;
        }
        actionBar.setSubtitle(subTitle);
    }

    /**
     * Convert signed byte to its unsigned value
     *
     * @param val signed byte
     * @return integer value from unsigned byte
     */
    public static int byteToUnsignedByte(Byte val) {
        // Masking keeps only the low 8 bits, so -1 (0xFF) becomes 255 and -128 becomes 128.
        // Passing a null Byte throws a NullPointerException when it is unboxed.
        return val.intValue() & 0xFF;
    }

    /**
     * Refresh variables of the stored data. At this point depends on the following global variables:
     * byte[] sigBuf, bRV2, tonMaxChan, tonDP, trueCap
     * The following variables are being updated:
     * sigMaxChan, sigDP, sigLostSamples, sigCap0, sigCap1, sigCap2, sigCap3, sigCap4, sigCap5, sigCap6, sigCap7, sigCap8, sigCap9
     * sigCH0, sigCH1, sigCH2, sigCH3, sigCH4, sigCH5, sigCH6, sigCH7, sigCH8, sigCH9
     * ccmCurve, ccmCurveInner
     */
    private void RefreshSig(){

        Integer x = 0;
        Integer iSigDataStart = 0;
        int tempVal = 0;

        // RV2 takes the channel count, decimal places and full-scale values from the ton* fields
        // and trueCap, not from the buffer, and never sets sigSampleRate or sigNumPoints.
        if (bRV2){
            sigMaxChan = tonMaxChan;
            sigDP = tonDP;
            sigLostSamples = 0;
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

            // Sample data follows a 24-byte header, or a 44-byte one when there are more than four
            // channels. Each channel block after that is 500 bytes: 250 big-endian 16-bit samples.
            iSigDataStart = 24;
            if (tonMaxChan > 4){
                iSigDataStart = iSigDataStart + 20;
            }

            for (Integer i=0; i < 250; i++) {
                // x is the byte offset of sample i inside a 500-byte block, because each sample
                // takes two bytes.
                x = i * 2;

                // Converts a big-endian 16-bit value to a byte by subtracting 512 and dividing by
                // 8. Raw 512 to 2559 maps onto 0 to 255; for example, 0x0300 = 768 gives (768 -
                // 512) / 8 = 32. Outside that range the byte cast keeps only the low 8 bits, and
                // raw values below 512 give negative results that truncate toward zero.
                tempVal = ((256* byteToUnsignedByte(sigBuf[iSigDataStart+0+x])) + byteToUnsignedByte(sigBuf[iSigDataStart+1+0+x]) - 512)/8;
                sigCH0[i] = (byte)tempVal;

                tempVal = ((256* byteToUnsignedByte(sigBuf[iSigDataStart + 500 + x])) + byteToUnsignedByte(sigBuf[iSigDataStart + 1 + 500 + x]) - 512)/8;
                sigCH1[i] = (byte)tempVal;

                tempVal = ((256* byteToUnsignedByte(sigBuf[iSigDataStart + 1000 + x])) + byteToUnsignedByte(sigBuf[iSigDataStart + 1 + 1000 + x]) - 512)/8;
                sigCH2[i] = (byte)tempVal;

                tempVal = ((256* byteToUnsignedByte(sigBuf[iSigDataStart + 1500 + x])) + byteToUnsignedByte(sigBuf[iSigDataStart + 1 + 1500 + x]) - 512)/8;
                sigCH3[i] = (byte)tempVal;

                tempVal = ((256* byteToUnsignedByte(sigBuf[iSigDataStart + 2000 + x])) + byteToUnsignedByte(sigBuf[iSigDataStart + 1 + 2000 + x]) - 512)/8;
                sigCH4[i] = (byte)tempVal;

                tempVal = ((256* byteToUnsignedByte(sigBuf[iSigDataStart + 2500 + x])) + byteToUnsignedByte(sigBuf[iSigDataStart + 1 + 2500 + x]) - 512)/8;
                // The outer reference curve comes from the sixth block, at offset 2500, right
                // after channels 0 to 4.
                ccmCurve[i] = (byte)tempVal;

                // Blocks at offsets 3000 to 5000 hold channels 5 to 9, and offset 5500 holds the
                // inner curve. With four or fewer channels these arrays keep whatever they held
                // before.
                if (tonMaxChan > 4){
                    tempVal = ((256* byteToUnsignedByte(sigBuf[iSigDataStart + 3000 + x])) + byteToUnsignedByte(sigBuf[iSigDataStart + 1 + 3000 + x]) - 512)/8;
                    sigCH5[i] = (byte)tempVal;

                    tempVal = ((256* byteToUnsignedByte(sigBuf[iSigDataStart + 3500 + x])) + byteToUnsignedByte(sigBuf[iSigDataStart + 1 + 3500 + x]) - 512)/8;
                    sigCH6[i] = (byte)tempVal;

                    tempVal = ((256* byteToUnsignedByte(sigBuf[iSigDataStart + 4000 + x])) + byteToUnsignedByte(sigBuf[iSigDataStart + 1 + 4000 + x]) - 512)/8;
                    sigCH7[i] = (byte)tempVal;

                    tempVal = ((256* byteToUnsignedByte(sigBuf[iSigDataStart + 4500 + x])) + byteToUnsignedByte(sigBuf[iSigDataStart + 1 + 4500 + x]) - 512)/8;
                    sigCH8[i] = (byte)tempVal;

                    tempVal = ((256* byteToUnsignedByte(sigBuf[iSigDataStart + 5000 + x])) + byteToUnsignedByte(sigBuf[iSigDataStart + 1 + 5000 + x]) - 512)/8;
                    sigCH9[i] = (byte)tempVal;

                    tempVal = ((256* byteToUnsignedByte(sigBuf[iSigDataStart + 5500 + x])) + byteToUnsignedByte(sigBuf[iSigDataStart + 1 + 5500 + x]) - 512)/8;
                    ccmCurveInner[i] = (byte)tempVal;
                }

            }

        } else {

            //RV1 Mode
            sigMaxChan = new Integer(sigBuf[4000] & 0xff);
            // RV1 keeps its header after the sample records, starting at byte 4000, because 250
            // records of 16 bytes fill bytes 0 to 3999.
            sigDP = new Integer(sigBuf[4001] & 0xff);
            // Lost samples, sample rate and point count are big-endian: the high byte comes first,
            // at the lower address.
            sigLostSamples = new Integer (((sigBuf[4046] &0xff) * 256) + (sigBuf[4047] & 0xff));
            sigSampleRate = new Integer (((sigBuf[4048] &0xff) * 256)+ (sigBuf[4049] & 0xff));
            sigNumPoints = new Integer(((sigBuf[4050] &0xff) * 256) + (sigBuf[4051] & 0xff));
            // The capacity fields are little-endian, unlike the fields above: the byte at the
            // higher address is the high byte. For example, 4020 = 0x10 and 4021 = 0x27 give
            // 0x2710 = 10000. RV1 fills only sigCap0 to sigCap4.
            sigCap0 = new Integer(((sigBuf[4021] &0xff) * 256) + (sigBuf[4020] & 0xff));
            sigCap1 = new Integer(((sigBuf[4023] &0xff) * 256) + (sigBuf[4022] & 0xff));
            sigCap2 = new Integer(((sigBuf[4025] &0xff) * 256) + (sigBuf[4024] & 0xff));
            sigCap3 = new Integer(((sigBuf[4027] &0xff) * 256) + (sigBuf[4026] & 0xff));
            sigCap4 = new Integer(((sigBuf[4029] &0xff) * 256) + (sigBuf[4028] & 0xff));

            for (Integer i=0; i < 250; i++) {
                // Each 16-byte record holds the reference curve at offset 3 and channels 0 to 4 at
                // offsets 4 to 8. The bytes are copied as they are, without the 16-bit conversion
                // RV2 uses, and sigCH5 to sigCH9 and ccmCurveInner are left unchanged.
                ccmCurve[i] = sigBuf[i*16+3];
                sigCH0[i] = sigBuf[i*16+4];
                sigCH1[i] = sigBuf[i*16+5];
                sigCH2[i] = sigBuf[i*16+6];
                sigCH3[i] = sigBuf[i*16+7];
                sigCH4[i] = sigBuf[i*16+8];
            }
        }
    }

    /**
     * Draw full view of the graph.
     * The method depends on the following global variables:
     * byte[] ccmCurve, ccmCurveInner, byte sigCHx, bRV2, tonDP
     * Integer sigMaxChan, sigDp, sigLostSamples, sigCapx
     *
     * @param Chan channel number to be drawn
     */
    private void DrawGraph(Integer Chan){

        Integer iSigX = 0;
        Integer iSigY = 0;
        Integer iChan = Chan;
        Integer iCap = 1;
        Integer iSampleInterval = 1;
        View view = getView();

        // Without a view nothing is cleared or plotted, but bFullGraphDrawn is still set at the
        // end.
        if (null != view) {
            //clear the plot
            mGraph.removeAllSeries();

            //Assign proper CapX based on Channel to be redrawn
            switch (iChan) {
                // A Chan outside 0 to 9 matches no case: iCap stays 1, the title keeps its
                // previous text, and iSigY stays 0 for every point.
                case 0:
                    iCap = sigCap0;
                    mGraph.setTitle(getResources().getString(R.string.graph_title_ch0));
                    break;

                case 1:
                    iCap = sigCap1;
                    // With exactly two channels, channels 1 and 2 get left and right titles
                    // instead of numbered ones.
                    if (sigMaxChan == 2){
                        mGraph.setTitle(getResources().getString(R.string.graph_title_ch_left));
                    } else {
                        mGraph.setTitle(getResources().getString(R.string.graph_title_ch1));
                    }
                    break;

                case 2:
                    iCap = sigCap2;
                    if (sigMaxChan == 2){
                        mGraph.setTitle(getResources().getString(R.string.graph_title_ch_right));
                    } else {
                        mGraph.setTitle(getResources().getString(R.string.graph_title_ch2));
                    }
                    break;

                case 3:
                    iCap = sigCap3;
                    mGraph.setTitle(getResources().getString(R.string.graph_title_ch3));
                    break;

                case 4:
                    iCap = sigCap4;
                    mGraph.setTitle(getResources().getString(R.string.graph_title_ch4));
                    break;

                case 5:
                    iCap = sigCap5;
                    mGraph.setTitle(getResources().getString(R.string.graph_title_ch5));
                    break;

                case 6:
                    iCap = sigCap6;
                    mGraph.setTitle(getResources().getString(R.string.graph_title_ch6));
                    break;

                case 7:
                    iCap = sigCap7;
                    mGraph.setTitle(getResources().getString(R.string.graph_title_ch7));
                    break;

                case 8:
                    iCap = sigCap8;
                    mGraph.setTitle(getResources().getString(R.string.graph_title_ch8));
                    break;

                case 9:
                    iCap = sigCap9;
                    mGraph.setTitle(getResources().getString(R.string.graph_title_ch9));
                    break;

            }

            //initialize scale factor for span of scaling
            DecimalFormat df0 = new DecimalFormat("0");
            DecimalFormat df1 = new DecimalFormat("0.0");
            DecimalFormat df2 = new DecimalFormat("0.00");
            DecimalFormat df3 = new DecimalFormat("0.000");
            DecimalFormat df;
            if (sigDP == 1){
                df = df1;
            } else if (sigDP == 2){
                df = df2;
            }else if (sigDP == 3){
                df = df3;
            } else {
                df = df0;
            }

            //check the dp (decimal place)
            double dspan  = (double) Integer.valueOf(iCap)/Math.pow(10, (double)sigDP);

            //use the scaling to set the graph limit
            mGraph.getViewport().setYAxisBoundsManual(true);
            // Bounds run from 10% below zero to 20% above full scale; for a span of 50 that is -5
            // to 60.
            mGraph.getViewport().setMinY((-dspan*0.1));
            mGraph.getViewport().setMaxY((dspan*1.2));

            //Set horizontal scaling
            if (sigLostSamples > 1){
                iSampleInterval = sigLostSamples;
            }
            else {
                iSampleInterval = 1;
            }

            mGraph.getViewport().setXAxisBoundsManual(true);
            // In RV2, 250 points start at 35, so 35 + 249 = 284 is the last X value.
            if (bRV2){
                mGraph.getViewport().setMinX(35);
                mGraph.getViewport().setMaxX(284);
            } else {
                mGraph.getViewport().setMinX(0);
                mGraph.getViewport().setMaxX(250 * iSampleInterval);
            }

            //Make it scrollable
            mGraph.getViewport().setScalableY(true);
            mGraph.getViewport().setScrollableY(true);

            //Formatting the Axis Tick Labels
            NumberFormat df_axis = NumberFormat.getInstance();
            NumberFormat df_axis_x = NumberFormat.getInstance();

            //set minimum and maximum fraction format digits
            //set number of integer digits that are parsed
            df_axis.setMinimumFractionDigits(sigDP);
            df_axis.setMaximumFractionDigits(sigDP);
            df_axis.setMinimumIntegerDigits(1);
            
            
            //add the tick formatting
            mGraph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(df_axis_x, df_axis));

            //Set the title of the axises
            if (bRV2){
                mGraph.getGridLabelRenderer().setHorizontalAxisTitle("degree");
            }
            else {
                mGraph.getGridLabelRenderer().setHorizontalAxisTitle(getResources().getString(R.string.graph_title_x_axis));
            }
            mGraph.getGridLabelRenderer().setVerticalAxisTitle(getResources().getString(R.string.graph_title_y_axis));

            LineGraphSeries<DataPoint> series = new LineGraphSeries<>();
            for (Integer i=0; i< 250; i++) {
                //Switch iSigX variable to degree if it is an RV2-mode.
                if (bRV2){
                    // Because RV2 sets sigLostSamples to 0, the interval is 1 and X runs from 35
                    // to 284, inside the fixed bounds.
                    iSigX = (i+35)*iSampleInterval;
                } else {
                    iSigX = i*iSampleInterval;
                }

                //get ChanNo
                if (Chan == 0){
                    iSigY = new Integer(sigCH0[i] & 0xff);
                }
                else if (Chan == 1){
                    iSigY = new Integer(sigCH1[i] & 0xff);
                }
                else if (Chan == 2){
                    iSigY = new Integer(sigCH2[i] & 0xff);
                }
                else if (Chan == 3){
                    iSigY = new Integer(sigCH3[i] & 0xff);
                }
                else if (Chan == 4){
                    iSigY = new Integer(sigCH4[i] & 0xff);
                }
                else if (Chan == 5){
                    iSigY = new Integer(sigCH5[i] & 0xff);
                }
                else if (Chan == 6){
                    iSigY = new Integer(sigCH6[i] & 0xff);
                }
                else if (Chan == 7){
                    iSigY = new Integer(sigCH7[i] & 0xff);
                }
                else if (Chan == 8){
                    iSigY = new Integer(sigCH8[i] & 0xff);
                }
                else if (Chan == 9){
                    iSigY = new Integer(sigCH9[i] & 0xff);
                }

                // Byte 64 is the zero line and 192 is full scale: (iSigY - 64) * iCap / 128 uses
                // integer division, and the result is then divided by 10^sigDP. Example: iSigY
                // 192, iCap 5000, sigDP 2 gives 5000 / 100 = 50.0; iSigY 0 gives -2500 / 100 =
                // -25.0.
                double dblSigY = ((double)Integer.valueOf((iSigY-64)*iCap/128))/Math.pow(10, (double)sigDP);

                //add the data point to the series
                series.appendData(new DataPoint(iSigX, dblSigY), true, 250);

            }
            //add series
            mGraph.addSeries(series);

            LineGraphSeries<DataPoint> series2 = new LineGraphSeries<>();
            series2.setColor(Color.RED);
            for (Integer j=0; j< 250; j++) {
                //Switch iSigX variable to degree if it is an RV2-mode.
                if (bRV2){
                    iSigX = (j+35)*iSampleInterval;
                } else {
                    iSigX = j*iSampleInterval;
                }

                //check if channel is in outer or inner electrodes
                if (Chan < 5){
                    iSigY = new Integer(ccmCurve[j] & 0xff);
                } else {
                    iSigY = new Integer(ccmCurveInner[j] & 0xff);
                }

                double dblSigY = ((double)Integer.valueOf((iSigY-64)*iCap/128))/Math.pow(10, (double)sigDP);
                series2.appendData(new DataPoint(iSigX, dblSigY), true, 250);

            }

            //add ccm Curve series
            mGraph.addSeries(series2);
        }
        // Set outside the view check, so it is true even when the fragment had no view to draw
        // into.
        bFullGraphDrawn = true;
    }

    /**
     * Update the bytecode values of the graph to be drawn in the graphsview
     *
     * @param Chan channel number to be updated
     */
    private void UpdateGraph(Integer Chan){

        Integer iSigX = 0;
        Integer iSigY = 0;
        Integer iChan = Chan;
        Integer iCap = 1;
        Integer iSampleInterval = 1;
        View view = getView();

        // Rebuilds only the two data series. The title, axis bounds, scrolling, axis titles and
        // label formatter stay as the last DrawGraph set them, so DrawGraph should have run for
        // the current mode and channel first.
        if (null != view) {

            //clear the plot
            mGraph.removeAllSeries();

            //Assign proper CapX based on Channel to be redrawn
            switch (iChan) {
                // Only the cap is chosen here, because the title is left as DrawGraph set it. An
                // unmatched Chan leaves iCap at 1.
                case 0:
                    iCap = sigCap0;
                    break;

                case 1:
                    iCap = sigCap1;
                    break;

                case 2:
                    iCap = sigCap2;
                    break;

                case 3:
                    iCap = sigCap3;
                    break;

                case 4:
                    iCap = sigCap4;
                    break;

                case 5:
                    iCap = sigCap5;
                    break;

                case 6:
                    iCap = sigCap6;
                    break;

                case 7:
                    iCap = sigCap7;
                    break;

                case 8:
                    iCap = sigCap8;
                    break;

                case 9:
                    iCap = sigCap9;
                    break;

            }

            //initialize scale factor for span of scaling
            DecimalFormat df0 = new DecimalFormat("0");
            DecimalFormat df1 = new DecimalFormat("0.0");
            DecimalFormat df2 = new DecimalFormat("0.00");
            DecimalFormat df3 = new DecimalFormat("0.000");
            DecimalFormat df;
            if (sigDP == 1){
                df = df1;
            } else if (sigDP == 2){
                df = df2;
            }else if (sigDP == 3){
                df = df3;
            } else {
                df = df0;
            }

            //check the dp (decimal place)
            double dspan  = (double) Integer.valueOf(iCap)/Math.pow(10, (double)tonDP);

            //Set horizontal scaling
            if (sigLostSamples > 1){
                iSampleInterval = sigLostSamples;
            }
            else {
                iSampleInterval = 1;
            }

            //Formatting the Axis Tick Labels
            NumberFormat df_axis = NumberFormat.getInstance();
            NumberFormat df_axis_x = NumberFormat.getInstance();

            //set minimum and maximum fraction format digits
            //set number of integer digits that are parsed
            df_axis.setMinimumFractionDigits(sigDP);
            df_axis.setMaximumFractionDigits(sigDP);
            df_axis.setMinimumIntegerDigits(1);

            LineGraphSeries<DataPoint> series = new LineGraphSeries<>();
            // Point placement and scaling are the same as in DrawGraph, so an update moves the
            // lines without changing the axes.
            for (Integer i=0; i< 250; i++) {
                //Switch iSigX variable to degree if it is an RV2-mode.
                if (bRV2){
                    iSigX = (i+35)*iSampleInterval;
                } else {
                    iSigX = i*iSampleInterval;
                }

                //get ChanNo
                if (Chan == 0){
                    iSigY = new Integer(sigCH0[i] & 0xff);
                }
                else if (Chan == 1){
                    iSigY = new Integer(sigCH1[i] & 0xff);
                }
                else if (Chan == 2){
                    iSigY = new Integer(sigCH2[i] & 0xff);
                }
                else if (Chan == 3){
                    iSigY = new Integer(sigCH3[i] & 0xff);
                }
                else if (Chan == 4){
                    iSigY = new Integer(sigCH4[i] & 0xff);
                }
                else if (Chan == 5){
                    iSigY = new Integer(sigCH5[i] & 0xff);
                }
                else if (Chan == 6){
                    iSigY = new Integer(sigCH6[i] & 0xff);
                }
                else if (Chan == 7){
                    iSigY = new Integer(sigCH7[i] & 0xff);
                }
                else if (Chan == 8){
                    iSigY = new Integer(sigCH8[i] & 0xff);
                }
                else if (Chan == 9){
                    iSigY = new Integer(sigCH9[i] & 0xff);
                }

                // Same conversion as in DrawGraph: (byte - 64) * cap / 128, divided by 10^sigDP
                // after integer division.
                double dblSigY = ((double)Integer.valueOf((iSigY-64)*iCap/128))/Math.pow(10, (double)sigDP);

                //add the data point to the series
                series.appendData(new DataPoint(iSigX, dblSigY), true, 250);

            }
            //add series
            mGraph.addSeries(series);

            LineGraphSeries<DataPoint> series2 = new LineGraphSeries<>();
            series2.setColor(Color.RED);
            for (Integer j=0; j< 250; j++) {
                //Switch iSigX variable to degree if it is an RV2-mode.
                if (bRV2){
                    iSigX = (j+35)*iSampleInterval;
                } else {
                    iSigX = j*iSampleInterval;
                }

                //check if channel is in outer or inner electrodes
                if (Chan < 5){
                    iSigY = new Integer(ccmCurve[j] & 0xff);
                } else {
                    iSigY = new Integer(ccmCurveInner[j] & 0xff);
                }

                double dblSigY = ((double)Integer.valueOf((iSigY-64)*iCap/128))/Math.pow(10, (double)sigDP);
                series2.appendData(new DataPoint(iSigX, dblSigY), true, 250);

            }

            //add ccm Curve series
            mGraph.addSeries(series2);
        }
    }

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
        // Request codes used here: REQUEST_CONNECT_DEVICE_SECURE for a secure connection,
        // REQUEST_CONNECT_DEVICE_INSECURE for an insecure one; onActivityResult matches the same.
        int id = item.getItemId();
        Intent i;

        if (id == R.id.secure_connect_scan) {
            // Launch the DeviceListActivity to see devices and do scan (secure connection request)
            Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
            return true;
        } else if (id == R.id.insecure_connect_scan) {
            // Launch the DeviceListActivity to see devices and do scan (insecure connection request)
            Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
            return true;
        } else if (id == R.id.findBLEdevices) {
            i = new Intent(getActivity(), SensorActivity.class);
            startActivity(i);
            return true;
        } else if (id == R.id.calibrate) {
            i = new Intent(getActivity(), NewCalibrationActivity.class);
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

        // Request codes: secure pick, insecure pick, Bluetooth enable request, signature file. A
        // pick that was not RESULT_OK does nothing.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                // When DeviceListActivity returns with a device to connect securely
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, true);
                }
                break;

            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a chat session
                    setupChat();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(getActivity(), R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    // Without Bluetooth the fragment cannot work, so the host activity is closed.
                    getActivity().finish();
                }
                break;

            case REQUEST_CONNECT_DEVICE_INSECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, false);
                }
                break;

            case REQUEST_FILE_NAMES:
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

            return dateFormat.format(new Date());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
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

                    Toast.makeText(getActivity(), "Load monitor found on address " + mAddress.toString() + "!", Toast.LENGTH_SHORT).show();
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
                        Toast.makeText(getActivity(), "No load monitor found...", Toast.LENGTH_SHORT).show();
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
            final Button b = findViewById(R.id.btnSearch);

            bSearching = false;

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!bSearching) {
                            Toast.makeText(getActivity(), "Searching for load monitor...", Toast.LENGTH_SHORT).show();
                            bSearching = true;
                            bSearchSuccess = false;
                            addrToTry = 0; // each search begins from the first address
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
            bSearching = true; // cleared by a search reply, or to stop the search

            // Bounded at 32 tries, matching addresses 0 to 31.
            for(tryAddr = 0; tryAddr<32; tryAddr++){
                 if (selectedDeviceAddress != null) {
                     mChatService.writeToDevice(selectedDeviceAddress, addrQry);
                 } else {
                     searchHandler.post(() -> Toast.makeText(getContext(), "No device selected", Toast.LENGTH_SHORT).show());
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
                searchHandler.post(() -> Toast.makeText(getActivity(), "No tonnage monitor found...", Toast.LENGTH_SHORT).show());
                bSearching = false;
            } else {
                searchHandler.post(() -> Toast.makeText(getActivity(), "Tonnage monitor found on address " + mAddress.toString() +"!", Toast.LENGTH_SHORT).show());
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
