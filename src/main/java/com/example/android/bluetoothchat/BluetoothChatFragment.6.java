package com.example.android.bluetoothchat;

import android.app.ActionBar;
import android.graphics.Color;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class BluetoothChatFragment extends Fragment {

    /**
     * Holds the two plotted series at a time: the selected channel, plus a red curve taken from
     * ccmCurve or ccmCurveInner.
     */
    private GraphView mGraph;

    /**
     * Raw received bytes. In RV2 mode it must hold at least iSigDataStart + 3000 bytes, or + 6000
     * when tonMaxChan is above 4. In RV1 mode it must hold at least 4052 bytes.
     */
    private byte[] sigBuf;
    /**
     * Per-channel full-scale values; a sample byte of 192 plots as exactly this value divided by
     * 10^sigDP. Only RV2 decoding sets sigCap5 to sigCap9.
     */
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
    /**
     * Number of decimal places; it divides every plotted value by 10^sigDP and fixes the Y tick
     * fraction digits. DrawGraph and UpdateGraph unbox it, so it must be set before they run.
     */
    private Integer sigDP;
    /**
     * When above 1, it becomes the X step between plotted samples. RV2 decoding sets it to 0, so
     * the step there is always 1.
     */
    private Integer sigLostSamples;
    private Integer sigMaxChan;
    private Integer sigNumPoints;
    private Integer sigSampleRate;
    /**
     * Set after every DrawGraph call, even when the fragment has no view and nothing was drawn.
     * UpdateGraph never sets it.
     */
    private boolean bFullGraphDrawn;
    /**
     * Chooses between the two buffer layouts in RefreshSig and between the degree X axis (35 to
     * 284) and the sample X axis in the draw methods.
     */
    private boolean bRV2;
    private Integer tonMaxChan;
    private Integer tonDP;
    /**
     * Must have at least 10 entries in RV2 mode, because RefreshSig copies indices 0 through 9
     * without a length check.
     */
    private Integer[] trueCap;

    /**
     * Reference curve drawn in red for channels 0 to 4. Like the sigCH arrays, it must already
     * hold at least 250 entries before RefreshSig writes into it.
     */
    private byte[] ccmCurve;
    private byte[] sigCH0;
    private byte[] sigCH1;
    private byte[] sigCH2;
    private byte[] sigCH3;
    private byte[] sigCH4;

    /**
     * Reference curve drawn in red for channels 5 to 9. RV2 decoding fills it only when tonMaxChan
     * is above 4.
     */
    private byte[] ccmCurveInner;
    private byte[] sigCH5;
    private byte[] sigCH6;
    private byte[] sigCH7;
    private byte[] sigCH8;
    private byte[] sigCH9;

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
                ccmCurve[i] = (byte)sigBuf[i*16+3];
                sigCH0[i] = (byte)sigBuf[i*16+4];
                sigCH1[i] = (byte)sigBuf[i*16+5];
                sigCH2[i] = (byte)sigBuf[i*16+6];
                sigCH3[i] = (byte)sigBuf[i*16+7];
                sigCH4[i] = (byte)sigBuf[i*16+8];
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
            double dspan  = (double) Integer.valueOf(iCap)/Math.pow(10, (double)tonDP);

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
}
