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

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.jjoe64.graphview.GraphView;
import java.util.List;
import java.util.Map;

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

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Public, so code outside this fragment can reach the chat service directly.
     */
    public BluetoothChatService mChatService;

    private GraphView mGraph;
    private TextView ch0lbl, ch1lbl, ch2lbl, ch3lbl, ch4lbl, debugvalue, mTonnageTitleText;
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
    private boolean bSearching;
    private boolean bSearchSuccess;
    /**
     * Boxed Integer, so it is null until assigned, and unboxing it before then throws.
     */
    private Integer searchAddress;
    private boolean bTryNext;

    private StringBuffer mOutStringBuffer;

    private ArrayAdapter<String> mConversationArrayAdapter;
    private ListView mConversationView;

    // member fields:
    private Integer mAddress;
    private boolean bRV2;
    private Spinner mPageSpinner;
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
    private ToggleButton mCommsToggleButton;
    private ProgressBar mProgBarPolling;
    private ProgressBar mProgBarSearching;
    private ProgressBar mProgBarDownloadLog;
    private Button mChgCornersButton;
    private Button mChgSlidesButton;
    private boolean bViewSig;
    private Integer currentSig;
    private ConstraintLayout sigLayout;
    private ConstraintLayout tonLayout;
    private ConstraintLayout tonLogLayout;
    private TextView mSignatureTitleText;

    private Integer mPage;
    private boolean bGetCap;
    private boolean bGetAlarmStatus;
    private boolean bGetTonRec;

    private boolean bFullGraphDrawn;
    private boolean bSigLoaded;
    private boolean bCheckForRV2;
    private boolean bGetInnerSig;

    // variables for latest signature raw data
    private Integer sigNumPoints;
    private Integer sigSampleRate;
    private Integer sigDP;
    private Integer sigMaxChan;
    /**
     * Ten capacity fields sit beside the ten sigCH0 to sigCH9 byte arrays below, one field for
     * each of ten indices.
     */
    private Integer sigCap0, sigCap1, sigCap2, sigCap3, sigCap4, sigCap5, sigCap6, sigCap7, sigCap8, sigCap9;
    private Integer sigLostSamples;

    private Integer iSendMssg;

    private Integer iTonRecordsReceived;
    private boolean bGetCalPPT;

    private Integer[] tonCap;

    private Integer runMode;
    private boolean bViewInner;

    private Integer[] trueCap;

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

    private Integer calMode;
    private boolean bConfigChanged;

    /**
     * LED buffers are raw bytes, while the setpoint and calibration buffers below are boxed
     * Integer arrays whose elements start as null.
     */
    private byte[] hiLEDs, loLEDs;
    private Integer tonMaxChan, tonDP;
    private Integer[] tonHiSetpoint;
    private Integer[] tonLoSetpoint;
    private byte[] ccmCurve;
    private byte[] ccmCurveInner;
    private Integer[] calPPT;
    private Integer[] calPPTnew;
    private byte[] sigCH0, sigCH1, sigCH2, sigCH3, sigCH4, sigCH5, sigCH6, sigCH7, sigCH8, sigCH9;

    private byte[] sigBuf;
    private boolean isPolling;
    private int pollingIndex;
    private boolean isSearching;
    private Handler handler;
    /**
     * Being final, this Runnable must be assigned in every constructor and cannot be replaced
     * later; the same holds for deviceDataMap, searchInterval, searchRunnable, searchHandler,
     * bleForceReceiver and mHandler.
     */
    private final Runnable pollingRunnable;
    private int interval;
    private String macAddress;
    private List<String> connectedDeviceAddresses;
    private String selectedDeviceAddress;
    /**
     * Keyed by device address String, one DeviceData per key, so a repeated address overwrites
     * rather than adds an entry.
     */
    private final Map<String, DeviceData> deviceDataMap;

    /**
     * waitCnt and its ceiling waitCntMax sit beside bWaitingForReply, so that a reply wait has a
     * limit to count against.
     */
    private int waitCntMax;
    private int waitCnt;
    private boolean bWaitingForReply;

    private String strDevice1, strDevice2;

    private final int searchInterval;
    final Runnable searchRunnable;

    final Handler searchHandler;
    private String mConnectedDeviceName;

    private SearchActivity mSearch;

    /**
     * A single receiver instance, final, so registering and unregistering always refer to the same
     * object.
     */
    private final BroadcastReceiver bleForceReceiver;

    private final Handler mHandler;

    private boolean bAlarmed;
    private String alarmType;

}
