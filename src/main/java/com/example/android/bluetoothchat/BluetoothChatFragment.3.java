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
package com.example.android.bluetoothchat;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.jjoe64.graphview.GraphView;

/**
 * This fragment controls Bluetooth to communicate with  bluetooth server.
 */
public class BluetoothChatFragment extends Fragment {


    private TextView debugvalue;
    private ListView mConversationView;
    private Button mBackButton;
    private Button mNextButton;
    private Button mZoomToExtentsButton;
    private Button mChgCornersButton;
    private Button mSearchButton;
    private Button mSaveSigButton;
    private Button mOpenSigButton;
    private Button mGetTonLogButton;
    private Button mSlideBackButton;
    private Button mSlideNextButton;
    private Button mChgSlidesButton;
    /**
     * Run once, directly, by startSearchingTask; pending posts of it on searchHandler are removed
     * by stopSearchingTask.
     */
    final Runnable searchRunnable;
    final Handler searchHandler;
    private boolean bViewSig;
    private GraphView mGraph;

    private TextView mTonnageTitleText;
    private TextView mSignatureTitleText;
    private ConstraintLayout tonLayout;
    private ConstraintLayout sigLayout;
    private ConstraintLayout tonLogLayout;
    private Integer mAddress;
    private Integer currentSig;

    private TextView mRecordRead;
    private Button mSigButton;
    private ToggleButton mCommsToggleButton;
    private TextView mSwipeMessage;
    private android.widget.Spinner mAddrSpinner;

    private TextView ch0text;
    private TextView ch1text;
    private TextView ch2text;
    private TextView ch3text;
    private TextView ch4text;

    private TextView ch0lbl;
    private TextView ch1lbl;
    private TextView ch2lbl;
    private TextView ch3lbl;
    private TextView ch4lbl;

    /**
     * Kept across rotation through the "sigBuf" key in the saved-state Bundle.
     */
    private byte[] sigBuf;

    private android.widget.ProgressBar mProgBarSearching;
    private android.widget.ProgressBar mProgBarPolling;
    private android.widget.ProgressBar mProgBarDownloadLog;

    /**
     * Delay in milliseconds before each posted run of pollingRunnable, since it is passed straight
     * to Handler.postDelayed.
     */
    private int interval;
    private Handler handler;

    private android.widget.Spinner mPageSpinner;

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
     * Member object for the chat services
     */
    public BluetoothChatService mChatService = null;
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
     * Local Bluetooth adapter
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Request code 1 marks the device-picker result and 3 the enable-Bluetooth result, so
     * onActivityResult can tell the two apart.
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
        }

        // A null Bundle means a fresh start: the state fields are zeroed and the device picker is
        // shown; otherwise the last saved values are used and no picker opens.
        if (savedInstanceState == null) {
            // first run
            bViewSig = false;
            mAddress = 0;
            currentSig = 0;
            Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
            startActivityForResult(serverIntent, 1);
        } else {
            // fragment was rotated, restore prev states.
            // Probably we need to make it read the status again..
            bViewSig = savedInstanceState.getBoolean("bViewSig", false);
            mAddress = savedInstanceState.getInt("mAddress", 0);
            currentSig = savedInstanceState.getInt("currentSig", 0);
            sigBuf = savedInstanceState.getByteArray("sigBuf");
        }
    }

    /**
     * The keys written here must match the ones read in onCreate, or restored state silently falls
     * back to the defaults there.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Probably we need to remember all the data that is loaded so we dont need to re-read data?
        savedInstanceState.putBoolean("bViewSig", bViewSig);
        savedInstanceState.putInt("mAddress", mAddress);
        savedInstanceState.putInt("currentSig", currentSig);
        savedInstanceState.putByteArray("sigBuf", sigBuf);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {

        super.onStart();
        // If BT is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 3);
            // Otherwise, setup the chat session
        } else if (mChatService == null) {
            setupChat();
        }
        // Listen for the local BLE force broadcast
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(bleForceReceiver,
                        new IntentFilter("com.example.android.bluetoothchat.ACTION_BLE_FORCE"));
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
     * 1001 is the request code that onRequestPermissionsResult matches; if the permission is
     * already held, the service starts at once.
     */
    private void requestBtConnectIfNeeded() {
        if (!hasBtConnect()) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1001);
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
        if (code == 1001 && hasBtConnect()) {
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
            if (mChatService.getState() == 0) {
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
        View v = inflater.inflate(R.layout.fragment_bluetooth_chat, container, false);
        return v;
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


        mGraph = (GraphView) view.findViewById(R.id.graph);


        mSwipeMessage = view.findViewById(R.id.mssgSwipe);
        mAddrSpinner = view.findViewById(R.id.addr_spinner);
        mPageSpinner = view.findViewById(R.id.page_spinner);
        // The three progress bars stay hidden until a poll, search or log download starts.
        mProgBarPolling.setVisibility(View.INVISIBLE);
        mProgBarSearching.setVisibility(View.INVISIBLE);
        mProgBarDownloadLog.setVisibility(View.INVISIBLE);

    }

    /**
     * Handles the local ACTION_BLE_FORCE broadcast; it is registered only between onStart and
     * onStop.
     */
    private final BroadcastReceiver bleForceReceiver;


    /**
     * The unit of work that startPolling posts to handler after interval milliseconds and that
     * stopPolling cancels.
     */
    private final Runnable pollingRunnable;
    }
