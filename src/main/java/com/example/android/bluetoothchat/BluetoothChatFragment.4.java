/*
 * Builds the fragment's controls and wires their listeners. Taps, swipes and spinner choices
 * become changes to shared fields: the page, the address, the polling and searching flags, and the
 * current signature channel. The polling, search and drawing code then read those fields.
 * setupChat creates the adapters and attaches every listener. It then creates the
 * BluetoothChatService with mHandler, so replies from the link come back through that handler, and
 * ends by calling updateView. The views must be bound before setupChat runs, because every
 * listener is attached to them directly.
 */
package com.example.android.bluetoothchat;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.example.android.common.logger.Log;
import com.jjoe64.graphview.GraphView;

/**
 * This fragment controls Bluetooth to communicate with other devices.
 */
public class BluetoothChatFragment extends Fragment {

    // Layout Views
    private ListView mConversationView;
    /**
     * The address chosen here is stored in mAddress, and the spinner's first selection is read
     * back from mAddress.
     */
    private Spinner mAddrSpinner;
    /**
     * Its position (0, 1 or 2) picks which of tonLayout, sigLayout and tonLogLayout is shown.
     */
    private Spinner mPageSpinner;
    /**
     * Stays checked only while the service reports state 3; it starts and stops the repeating
     * polling task.
     */
    private ToggleButton mCommsToggleButton;
    private Button mSigButton;
    private Button mSearchButton;
    private Button mBackButton;
    private Button mNextButton;
    /**
     * Reacts to swipes rather than clicks: right steps back a channel and left steps forward, the
     * same as Back and Next.
     */
    private Button mChgCornersButton;
    private Button      mSaveSigButton;
    private Button      mOpenSigButton;
    private Button      mSlideBackButton;
    private Button      mSlideNextButton;
    /**
     * A swipe in either direction flips bViewInner, the same as the two slide buttons.
     */
    private Button      mChgSlidesButton;
    /**
     * A double tap on the graph passes the tap position to ZoomGraph.
     */
    private GraphView mGraph;
    private Button    mZoomToExtentsButton;
    private Button mGetTonLogButton;


    /**
     * Page containers. The page spinner shows one of the three, and the signature button swaps
     * only between the first two.
     */
    private ConstraintLayout tonLayout;
    private ConstraintLayout sigLayout;
    private ConstraintLayout tonLogLayout;
    /**
     * Each bar is shown while its activity runs. The search bar's maximum is set to 32 whenever a
     * search starts.
     */
    private ProgressBar mProgBarPolling;
    private ProgressBar mProgBarSearching;
    private ProgressBar mProgBarDownloadLog;
    /**
     * Visible only while a TON log download is requested through bGetTonRec.
     */
    private TextView  mRecordRead;


    /**
     * Array adapter for the conversation thread
     */
    private ArrayAdapter<String> mConversationArrayAdapter;
    /**
     * String buffer for outgoing messages
     */
    private StringBuffer mOutStringBuffer;
    /**
     * Local Bluetooth adapter
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Member object for the chat services
     */
    public BluetoothChatService mChatService;

    /**
     * True while sigLayout is the shown page; the signature button reads it to decide which way to
     * switch.
     */
    private boolean bViewSig;
    /**
     * Flipped by the slide buttons and swipes. Choosing page 0 or 1 resets it to false, but page 2
     * leaves it as it is.
     */
    private boolean bViewInner;
    /**
     * Cleared each time page 1 is chosen from the page spinner.
     */
    private boolean bFullGraphDrawn;
    /**
     * Set or cleared only by the log button, and only after the permission, connection and polling
     * checks pass.
     */
    private boolean bGetTonRec;
    /**
     * Set to true after every inner/outer flip; nothing in this code clears it.
     */
    private boolean bGetAlarmStatus;

    /**
     * Reset to false at the start of every search.
     */
    private boolean bSearchSuccess;
    /**
     * Back, Next, swipes, zoom and save do nothing, or show a message, until this is true.
     */
    private boolean bSigLoaded;



    /**
     * Mirrors the comms toggle. Starting a search clears it and unchecks the toggle.
     */
    private boolean isPolling;
    private boolean isSearching;

    /**
     * Restarts at 0 each time a search begins.
     */
    private Integer searchAddress;
    /**
     * Holds the item id of the selected address entry.
     */
    private Integer mAddress;
    /**
     * The page listener compares the new page with this value, so it needs a value before the
     * first selection arrives.
     */
    private Integer mPage;

    /**
     * Highest channel index; currentSig stays between 0 and sigMaxChan inclusive. With sigMaxChan
     * 3, Next from 3 wraps to 0 and Back from 0 wraps to 3. A sigMaxChan of 0 or 1 pins currentSig
     * to 0.
     */
    private Integer sigMaxChan;
    private Integer currentSig;

    /**
     * The Handler that gets information back from the BluetoothChatService
     */
    private final Handler mHandler;

    /**
     * Sets up the UI and background operations for chat.
     */
    private void setupChat() {
        Log.d("BluetoothChatFragment", "setupChat()");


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
                        if (mPage.intValue() == 0) {
                            tonLayout.setVisibility(View.VISIBLE);
                            sigLayout.setVisibility(View.INVISIBLE);
                            tonLogLayout.setVisibility(View.INVISIBLE);
                            bViewSig =false;
                            bViewInner=false;
                            newPage = getResources().getString(R.string.page_name_peakload);
                        }
                        else if (mPage.intValue() == 1) {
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
                        else if (mPage.intValue() == 2) {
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
                // 3 = connected
                if (mChatService.getState() != 3) {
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
                    // Request code 4 identifies the file list's result when it comes back to this
                    // fragment.
                    startActivityForResult(serverIntent, 4);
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
                if (mChatService.getState() != 3) {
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
}
