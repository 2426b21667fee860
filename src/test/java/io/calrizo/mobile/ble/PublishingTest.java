/*
 * Checks the publishing side of the module: that the package exposes it under its JavaScript name,
 * that debug events follow the flag, and what startAdvertising sends and serves. It also checks
 * that rejected starts leave a running advertisement untouched, that stopAdvertising closes
 * everything and can be repeated, and how respondToAccessRequest answers. Results are read from
 * Robolectric's advertiser shadow and from the server that Radio records as open.
 */
package io.calrizo.mobile.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseData;

import com.facebook.react.bridge.NativeModule;

import io.calrizo.stubs.JsHost;
import io.calrizo.stubs.JsHost.JsPromise;
import io.calrizo.stubs.Radio;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.util.List;

public class PublishingTest extends PhonesTestBase {
    /**
     * The shadow of the default adapter's advertiser, where the last advertised data and the
     * request count can be read.
     */
    private ShadowBluetoothLeAdvertiser advertiser() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
    }

    @Test
    public void hostFindsOneModuleNamedCalrizoBleProximity() {
        // A fresh host with a listener that ignores events; only the list that the package returns
        // matters here.
        List<NativeModule> modules = new CalrizoBleProximityPackage().createNativeModules(new JsHost(app, (n, d) -> { }));
        assertEquals(1, modules.size());
        assertEquals("CalrizoBleProximity", modules.get(0).getName());
    }

    @Test
    public void debugEventsFollowTheFlag() {
        publisher.setDebugEnabled(true);
        advertise(PAYLOAD);
        // Finds the debug event by its msg field; get fails the test if no such event was sent.
        Event called = publisherEvents.stream().filter(e -> e.data().getString("msg").equals("startAdvertising called"))
                .findFirst().get();
        assertEquals("CalrizoBleDebug", called.name());
        assertTrue(called.data().hasKey("ts"));
        // PAYLOAD is seven ASCII characters, so seven bytes.
        assertEquals(7, called.data().getMap("data").getInt("payloadBytes"));

        publisher.setDebugEnabled(false);
        publisherEvents.clear();
        advertise(PAYLOAD);
        assertEquals(0, count(publisherEvents, "CalrizoBleDebug"));
    }

    @Test
    public void startAdvertisingPublishesTheMarkerAndServesTheCharacteristic() {
        JsPromise started = new JsPromise();
        publisher.startAdvertising(PAYLOAD, started);
        // Checked before any looper step: the promise must wait for the advertiser's start
        // callback, which is posted.
        assertFalse("resolves only once the advertiser reports the start", started.settled);
        await(started);
        assertEquals(Boolean.TRUE, started.value);

        AdvertiseData data = advertiser().getLastAdvertisingData();
        // Key 0x1234 is expected to carry exactly the three marker bytes.
        assertArrayEquals(new byte[] { 'V', 'R', 'X' }, data.getManufacturerSpecificData().get(0x1234));
        BluetoothGattService service = Radio.openServer().getService(SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHAR_UUID);
        assertEquals(BluetoothGattCharacteristic.PROPERTY_READ, characteristic.getProperties());
        assertEquals(BluetoothGattCharacteristic.PERMISSION_READ, characteristic.getPermissions());
    }

    @Test
    public void rejectedStartsLeaveARunningAdvertisementAlone() {
        advertise(PAYLOAD);
        BluetoothGattServer server = Radio.openServer();

        // Each rejection is tried while the first advertisement still runs, and each later call
        // changes one more setting, so each hits a different check: empty payload, then denied
        // permission, then Bluetooth off.
        assertEquals("invalid_payload", advertise("").code);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        assertEquals("missing_permissions", advertise("autre").code);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("bluetooth_off", advertise("autre").code);

        // One advertisement request and the same open, unclosed server show that none of the three
        // rejected starts touched them.
        assertEquals(1, advertiser().getAdvertisementRequestCount());
        assertEquals(server, Radio.openServer());
        assertFalse(shadowOf(server).isClosed());
    }

    @Test
    public void stopAdvertisingStopsAndClosesAndCanBeRepeated() {
        advertise(PAYLOAD);
        BluetoothGattServer server = Radio.openServer();
        publisher.stopAdvertising();
        // Zero requests left means the advertisement itself was stopped, not only the server
        // closed.
        assertEquals(0, advertiser().getAdvertisementRequestCount());
        assertTrue(shadowOf(server).isClosed());
        assertNull(Radio.openServer());
        // A second stop with nothing running must complete without throwing.
        publisher.stopAdvertising();
    }

    @Test
    public void respondToAccessRequestResolvesAndRefusesAnEmptyId() {
        JsPromise answered = new JsPromise();
        // Resolves with no looper step and with no pending request from that address.
        publisher.respondToAccessRequest(Radio.READER_ADDRESS, true, answered);
        assertEquals(Boolean.TRUE, answered.value);

        JsPromise empty = new JsPromise();
        publisher.respondToAccessRequest("", true, empty);
        assertEquals("invalid_device", empty.code);
    }
}
