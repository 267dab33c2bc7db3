package com.example.android.bluetoothchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.example.android.bluetoothchat.cal.Corner;
import com.example.android.bluetoothchat.cal.CornerStore;
import com.example.android.bluetoothchat.classic.ClassicChannelsStore;
import com.example.android.bluetoothchat.classic.ClassicSignatureStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void cornerIsHeldByOneAddressAtATime() {
        CornerStore store = new CornerStore(ctx);
        store.setExclusive("aa:bb:cc:dd:ee:01", Corner.LR);
        store.setExclusive("AA:BB:CC:DD:EE:02", Corner.LR);
        store.setExclusive("AA:BB:CC:DD:EE:01", Corner.RF);
        assertEquals(Corner.RF, store.get(" aa:bb:cc:dd:ee:01 "));
        assertEquals("AA:BB:CC:DD:EE:02", store.getAddressFor(Corner.LR));
        store.setExclusive(" aa:bb:cc:dd:ee:02 ", Corner.UNASSIGNED);
        assertNull(store.getAddressFor(Corner.LR));
        assertEquals(1, store.getAll().size());
    }

    @Test
    public void aliasAndRawNamesAreSeparateKeySchemes() {
        DeviceAliasStore names = new DeviceAliasStore(ctx);
        names.put("aa:bb:cc:dd:ee:ff", "Raw");
        assertNull(names.get("AA:BB:CC:DD:EE:FF"));
        assertEquals("fallback", names.getAlias("aa:bb:cc:dd:ee:ff", "fallback"));
        names.setAlias(" aa:bb:cc:dd:ee:ff ", " Cell LR ");
        assertEquals("Cell LR", names.getAlias("AA:BB:CC:DD:EE:FF", "fallback"));
        assertEquals("Raw", names.get("aa:bb:cc:dd:ee:ff"));
        names.setAlias("AA:BB:CC:DD:EE:FF", null);
        assertEquals("fallback", names.getAlias("AA:BB:CC:DD:EE:FF", "fallback"));
        assertEquals("Unknown \u2022 EE:FF", DeviceAliasStore.defaultDisplay("", "AA:BB:CC:DD:EE:FF"));
    }

    @Test
    public void pptRequestsAreConsumedOnce() {
        ClassicChannelsStore store = ClassicChannelsStore.get();
        store.requestPptWrite(new float[]{0, 1, 2, 3, 4});
        store.requestPptWrite(new float[]{0, 5, 6, 7, 8});
        assertArrayEquals(new float[]{0, 5, 6, 7, 8}, store.consumePptWritePending(), 0f);
        assertNull(store.consumePptWritePending());
        store.requestPptRead();
        store.requestPptRead();
        assertTrue(store.consumePptReadRequested());
        assertFalse(store.consumePptReadRequested());
    }

    @Test
    public void channelUpdatesReachListenersOnTheMainLooper() {
        ClassicChannelsStore store = ClassicChannelsStore.get();
        float[][] seen = new float[1][];
        ClassicChannelsStore.Listener l = v -> seen[0] = v;
        store.addListener(l);
        store.updateAll(10f, 1f, 2f, 3f, 4f);
        assertNull(seen[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new float[]{10f, 1f, 2f, 3f, 4f}, seen[0], 0f);
        store.removeListener(l);
        store.setTonDp(7);
        assertEquals(3, store.getTonDp());
    }

    @Test
    public void signatureRequestIsHandedOutOncePerCycle() {
        ClassicSignatureStore sig = ClassicSignatureStore.get();
        sig.clear();
        sig.requestOnceFor("aa:bb");
        assertFalse(sig.consumeRequest("CC:DD"));
        assertTrue(sig.consumeRequest("AA:BB"));
        assertFalse(sig.consumeRequest("AA:BB"));
        sig.storeSignature(null, new float[]{0}, new float[]{1}, null, null, null, null, 2);
        assertTrue(sig.hasSignature());
        assertEquals("AA:BB", sig.getSignatureAddr());
        sig.requestOnce();
        assertFalse(sig.consumeRequest("AA:BB"));
        sig.clear();
    }

    @Test
    public void registryKnowsOnlyEntriesItHolds() {
        DeviceRegistry reg = new DeviceRegistry();
        reg.setState("AA:BB:CC:DD:EE:01", DeviceRegistry.State.CONNECTED);
        assertTrue(reg.getConnectedAddresses().isEmpty());
        reg.setName("AA:BB:CC:DD:EE:01", "Cell");
        reg.setState("AA:BB:CC:DD:EE:01", DeviceRegistry.State.CONNECTED);
        assertEquals("AA:BB:CC:DD:EE:01", reg.getConnectedAddresses().get(0));
    }
}
