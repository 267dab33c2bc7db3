package com.example.android.bluetoothchat;

import static com.example.android.bluetoothchat.Ui.run;
import static com.example.android.bluetoothchat.Ui.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.android.bluetoothchat.classic.ClassicChannelsStore;
import com.example.android.bluetoothchat.classic.ClassicSignatureStore;
import com.example.android.bluetoothchat.stubs.MonitorStandIn;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.File;
import java.nio.file.Files;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    /**
     * Lines received from the monitor are prefixed with this address in the conversation list,
     * which is how the peak test tells them apart from "Me:" lines.
     */
    static final String MAC = Rig.MONITOR;
    Rig rig;
    MonitorStandIn monitor;
    MainActivity main;

    @Before
    public void monitorInRange() throws Exception {
        rig = new Rig();
        monitor = rig.monitor;
    }

    void connect() { main = rig.connect(); }

    <T extends View> T find(int id) { return rig.find(id); }

    /**
     * Reads the text of a view in the main fragment; this works for labels and for button
     * captions.
     */
    String value(int id) { return rig.value(id); }

    @Test
    public void connectsProbesAndShowsThePeaks() {
        connect();
        // The ch3 value is waited for because it appears only after polling has started; the other
        // channels are then read directly.
        until(() -> "101.5".equals(value(R.id.ch3value)));
        assertEquals("connected to Press 7 Monitor", String.valueOf(main.getActionBar().getSubtitle()));
        assertTrue(((ToggleButton) find(R.id.tbtnComm)).isChecked());
        // Channels 0 to 4 show Rig's first five peaks, 400.5, 100, 98.5, 101.5 and 100.5, with one
        // decimal place.
        assertEquals("400.5", value(R.id.ch0value));
        assertEquals("100.0", value(R.id.ch1value));
        assertEquals("98.5", value(R.id.ch2value));
        assertEquals("100.5", value(R.id.ch4value));
        assertEquals("LR", value(R.id.ch1label));
        // The first frame sent is compared byte for byte, and the latest frame must still carry
        // the same second byte, 0x41.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x41, 0x01, 0x00, 0x5F, 0x5F}, monitor.received.get(0));
        assertEquals(0x41, monitor.lastFrame()[1]);
        run(100);
        // run(100) lets the store catch up, so its snapshot matches the five shown values, and the
        // ton decimal count is 1 as on screen.
        assertArrayEquals(new float[]{400.5f, 100f, 98.5f, 101.5f, 100.5f}, ClassicChannelsStore.get().snapshot(), 0.001f);
        assertEquals(512f, ClassicChannelsStore.get().capsSnapshot()[2], 0f);
        assertEquals(1, ClassicChannelsStore.get().getTonDp());
        ListView conversation = find(R.id.in);
        // The first conversation entry is outgoing; some later entry must come from the monitor's
        // address.
        assertTrue(String.valueOf(conversation.getAdapter().getItem(0)).startsWith("Me:  "));
        boolean heard = false;
        for (int i = 0; i < conversation.getAdapter().getCount(); i++) {
            heard |= String.valueOf(conversation.getAdapter().getItem(i)).startsWith(MAC + ":  ");
        }
        assertTrue(heard);
    }

    TextView view(int id) { return find(id); }

    @Test
    public void aRevisionOneMonitorIsFoundBySearchAndReadWithTextFrames() {
        // A revision 1 monitor answering at bus address 5 must be found with the Search button
        // rather than by the default poll.
        monitor.revision = 1;
        monitor.busAddress = 5;
        connect();
        until(() -> ((ToggleButton) find(R.id.tbtnComm)).isChecked());
        find(R.id.btnSearch).performClick();
        until(() -> "101.5".equals(value(R.id.ch3value)));
        // After the search, the address spinner sits at position 5, matching the monitor's bus
        // address. The last frame starts with 0x35, the ASCII digit 5.
        assertEquals(5, ((Spinner) find(R.id.addr_spinner)).getSelectedItemPosition());
        byte[] last = monitor.lastFrame();
        assertEquals(0x35, last[0]);
        assertEquals(0x2B, last[1]);
        assertEquals("400.5", value(R.id.ch0value));
    }

    @Test
    public void alarmedChannelsAreMarkedRed() {
        // One high alarm on channel 2 and one low alarm on channel 4 turn both values red, while
        // channels 0 and 1 stay black.
        monitor.alarmHi[2] = true;
        monitor.alarmLo[4] = true;
        connect();
        until(() -> view(R.id.ch2value).getCurrentTextColor() == Color.RED);
        assertEquals(Color.RED, view(R.id.ch4value).getCurrentTextColor());
        assertEquals(Color.BLACK, view(R.id.ch1value).getCurrentTextColor());
        assertEquals(Color.BLACK, view(R.id.ch0value).getCurrentTextColor());
    }

    @Test
    public void theCommsToggleStopsAndRestartsPolling() {
        connect();
        until(() -> "101.5".equals(value(R.id.ch3value)));
        find(R.id.tbtnComm).performClick();
        // Waits 3000 ms after switching off so frames already in flight are counted. The following
        // 100 × 100 ms must then add no frames.
        run(3000);
        int frames = monitor.received.size();
        for (int i = 0; i < 100; i++) run(100);
        assertEquals(frames, monitor.received.size());
        find(R.id.tbtnComm).performClick();
        // Switching back on resumes polling, shown by the received count growing past the frozen
        // total.
        until(() -> monitor.received.size() > frames);
    }

    @Test
    public void theSignatureIsDownloadedBrowsedZoomedAndSaved() throws Exception {
        connect();
        until(() -> "101.5".equals(value(R.id.ch3value)));
        ((Spinner) find(R.id.page_spinner)).setSelection(1);
        GraphView graph = find(R.id.graph);
        until(() -> graph.getSeries().size() == 2);
        assertEquals("Total", graph.getTitle());
        // The second series of the Total graph is drawn red.
        assertEquals(Color.RED, ((LineGraphSeries<?>) graph.getSeries().get(1)).getColor());
        find(R.id.btnNext).performClick();
        assertEquals("CH1 (LR)", graph.getTitle());
        assertEquals(100.0, graph.getSeries().get(0).getHighestValueY(), 0.001);
        find(R.id.btnBack).performClick();
        // Back from CH1 steps to Total, then wraps to CH4; a leftward swipe from CH4 wraps forward
        // to Total.
        find(R.id.btnBack).performClick();
        assertEquals("CH4 (RF)", graph.getTitle());
        MainScreenTest.swipe(find(R.id.btnChgCorners), -300);
        assertEquals("Total", graph.getTitle());

        double top = graph.getViewport().getMaxY(false);
        // The graph's top is 1.2 times the value 512, giving 614.4.
        assertEquals(512 * 1.2, top, 0.001);
        long t = SystemClock.uptimeMillis();
        // Two quick taps at the same point within 150 ms act as a double tap, which halves the top
        // to 307.2; zoom to extents restores 614.4.
        for (int i = 0; i < 2; i++) {
            graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, 100, 100, 0));
            graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        assertEquals(top / 2, graph.getViewport().getMaxY(false), 0.001);
        find(R.id.btnZoomToExtents).performClick();
        assertEquals(top, graph.getViewport().getMaxY(false), 0.001);

        find(R.id.btnSaveSig).performClick();
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(main.getFilesDir(), "signatures").listFiles();
        assertEquals(1, saved.length);
        // Saving writes exactly one file in "signatures", 3024 bytes long.
        assertEquals(24 + 3000, saved[0].length());
    }

    @Test
    public void theInnerAndOuterSlidesOfATenChannelMonitor() {
        // With ten channels, the screen shows an outer and an inner slide, and the slide button
        // appears only once the channel count is known.
        monitor.channels = 10;
        connect();
        until(() -> "101.5".equals(value(R.id.ch3value)) && find(R.id.btnSlideNext).getVisibility() == View.VISIBLE);
        assertEquals("Total (outer)", value(R.id.ch0label));
        // The high alarm is set on channel 6 while the outer slide is showing, and it takes effect
        // on a later poll.
        monitor.alarmHi[6] = true;
        find(R.id.btnSlideNext).performClick();
        assertEquals("LR (inner)", value(R.id.ch1label));
        // On the inner slide, ch1 shows channel 6 (Rig's 10.0) in red and ch0 shows channel 5
        // (40.0). Returning with a rightward swipe shows channel 1's 100.0 again.
        until(() -> "10.0".equals(value(R.id.ch1value)) && view(R.id.ch1value).getCurrentTextColor() == Color.RED);
        assertEquals("40.0", value(R.id.ch0value));
        // Reading the inner slide changes the request: byte 5 of the last frame is 0x65.
        assertEquals(0x65, monitor.lastFrame()[5] & 0xFF);
        MainScreenTest.swipe(find(R.id.btnChgSlides), 300);
        assertEquals("LR (outer)", value(R.id.ch1label));
        until(() -> "100.0".equals(value(R.id.ch1value)));
    }

    @Test
    public void theTonnageLogIsSavedAsCsvUnderTheMonitorsName() throws Exception {
        // Two records share a day and one falls on the next day, so the download writes two CSV
        // files.
        monitor.log.add(new MonitorStandIn.LogRecord(2026, 3, 4, 10, 20, 30, 7, 400.5, 100, 98.5, 101.5, 100.5));
        monitor.log.add(new MonitorStandIn.LogRecord(2026, 3, 4, 11, 0, 0, 8, 300, 75, 75, 75, 75));
        monitor.log.add(new MonitorStandIn.LogRecord(2026, 3, 5, 9, 5, 0, 8, 200, 50, 50, 50, 50));
        connect();
        until(() -> "101.5".equals(value(R.id.ch3value)));
        ((Spinner) find(R.id.page_spinner)).setSelection(2);
        run(10);
        find(R.id.btnGetTonLog).performClick();
        // The button caption returns to "Get Tonnage Log" only after the download ends, which is
        // why it is used as the wait condition.
        until(() -> "Get Tonnage Log".equals(value(R.id.btnGetTonLog)));
        assertEquals("3 tonnage records downloaded", ShadowToast.getTextOfLatestToast());
        // The CSV folder under external storage is named after the monitor's Bluetooth name.
        File dir = new File(Environment.getExternalStorageDirectory(), "TTForceView/Load Data Log/Press 7 Monitor");
        // Each row holds "A", the date and time without zero padding, the total and four corner
        // tons with one decimal place, and the record's last field. The file holds only that day's
        // records.
        assertEquals("A,2026-3-4 10:20:30,400.5,100.0,98.5,101.5,100.5,7\nA,2026-3-4 11:0:0,300.0,75.0,75.0,75.0,75.0,8\n",
                new String(Files.readAllBytes(new File(dir, "2026-3-4.csv").toPath())));
        assertTrue(new File(dir, "2026-3-5.csv").exists());

        // A second download reports no new records, so records already fetched are not written
        // again.
        find(R.id.btnGetTonLog).performClick();
        until(() -> "Get Tonnage Log".equals(value(R.id.btnGetTonLog)));
        assertEquals("No new tonnage records", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pptIsReadAndWrittenThroughTheChannelsStore() {
        // PPT is stored as tenths: 123 reads back as 12.3 and 456 as 45.6.
        monitor.ppt[1] = 123;
        monitor.ppt[4] = 456;
        connect();
        until(() -> "101.5".equals(value(R.id.ch3value)));
        ClassicChannelsStore.get().requestPptRead();
        until(() -> ClassicChannelsStore.get().pptSnapshot()[4] == 45.6f);
        assertEquals(12.3f, ClassicChannelsStore.get().pptSnapshot()[1], 0f);
        // A signature asked for at the same poll goes first; the write waits its turn.
        ClassicSignatureStore.get().requestOnce();
        // Written values are sent as tenths, so 20.5, 30 and 40.1 arrive as 205, 300 and 401.
        ClassicChannelsStore.get().requestPptWrite(new float[]{Float.NaN, 20.5f, Float.NaN, 30f, 40.1f});
        until(() -> monitor.ppt[1] == 205);
        assertEquals(300, monitor.ppt[3]);
        assertEquals(401, monitor.ppt[4]);
        // A new peak of 120 appearing on screen shows that polling continues after the write.
        monitor.peakTons[3] = 120;
        until(() -> "120.0".equals(value(R.id.ch3value)));
    }

    @Test
    public void aSavedSignatureWithAnotherDecimalPointFitsTheGraph() throws Exception {
        // A revision 1 monitor makes the live decimal point 1, unlike the saved file.
        monitor.revision = 1;
        connect();
        until(() -> "101.5".equals(value(R.id.ch3value)));
        File dir = new File(main.getFilesDir(), "signatures");
        dir.mkdirs();
        byte[] rv1 = new byte[4052];
        // Only bytes 3 and 4 of each of the 250 records are set, to 64 and 192.
        for (int k = 0; k < 250; k++) {
            rv1[16 * k + 3] = 64;
            rv1[16 * k + 4] = (byte) 192;
        }
        rv1[4000] = 4;
        rv1[4020] = (byte) 0xE8; // 1000 t at decimal point 0, the live one being 1
        rv1[4021] = 0x03;
        Files.write(new File(dir, "full scale").toPath(), rv1);
        find(R.id.btnOpenSig).performClick();
        FileListActivity files = Ui.next(main, FileListActivity.class);
        shadowOf((ListView) files.findViewById(R.id.files)).performItemClick(0);
        Ui.returnResult(main, files);
        GraphView graph = find(R.id.graph);
        // The graph peaks at 1000 and its top is 1200, which is 1.2 × 1000, so the saved file's
        // own decimal point sets the scale.
        assertEquals(1000, graph.getSeries().get(0).getHighestValueY(), 0.001);
        assertEquals(1200, graph.getViewport().getMaxY(false), 0.001);
    }
}
