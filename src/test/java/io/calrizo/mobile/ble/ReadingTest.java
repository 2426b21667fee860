/*
 * Checks the reader's side against a publisher in the same test: scanForDevices, scanAndRead and
 * connectAndRead, their timeouts and rejection codes, and the approval gate where the publisher
 * answers access requests. Time moves only in idle and await, so each assertion sits at a chosen
 * point of the looper clock. decide answers for the publisher, and publisherEvents counts the
 * access requests it receives.
 */
package io.calrizo.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import io.calrizo.stubs.JsHost.JsPromise;
import io.calrizo.stubs.Radio;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class ReadingTest extends PhonesTestBase {
    private static final String ACCESS_REQUEST = "CalrizoBleAccessRequest";

    /**
     * Answers as the publisher's app would after an access request; the promise it gets back is
     * not checked.
     */
    private void decide(String deviceId, boolean approved) {
        publisher.respondToAccessRequest(deviceId, approved, new JsPromise());
    }

    /**
     * Returns without waiting, so tests can look at the promise before its deadline.
     */
    private JsPromise scanAndRead(int timeoutMs) {
        JsPromise read = new JsPromise();
        reader.scanAndRead(timeoutMs, read);
        return read;
    }

    private JsPromise connectAndRead(String deviceId) {
        JsPromise read = new JsPromise();
        reader.connectAndRead(deviceId, 5000, read);
        return await(read);
    }

    @Test
    public void scanForDevicesListsThePublisherOrNothingAtTheTimeout() {
        JsPromise empty = new JsPromise();
        reader.scanForDevices(3000, empty);
        // Nothing is advertising, so at 2900 ms of 3000 the scan is still open. The last 100 ms
        // reach the timeout, which resolves with an empty list instead of rejecting.
        idle(2900);
        assertFalse(empty.settled);
        idle(100);
        assertEquals(0, ((ReadableArray) empty.value).size());

        advertise(PAYLOAD);
        JsPromise found = new JsPromise();
        reader.scanForDevices(3000, found);
        // With an advertisement running, Radio's scanner posts the result at once, and the list
        // resolves on that first match, long before the timeout.
        idle(0);
        ReadableArray devices = (ReadableArray) found.value;
        assertEquals(1, devices.size());
        ReadableMap device = devices.getMap(0);
        assertEquals(Radio.PUBLISHER_ADDRESS, device.getString("id"));
        assertEquals("", device.getString("name"));
        // The RSSI that Radio's scanner reports for every advertisement it hears.
        assertEquals(-55, device.getInt("rssi"));
    }

    @Test
    public void scanAndReadRetriesUntilApprovedThenResolvesThePayload() {
        advertise(PAYLOAD);
        JsPromise read = scanAndRead(10000);
        // The first access request goes out on the first looper step. 500 ms later a second one
        // shows that the read asks again while there is no decision.
        idle(0);
        assertEquals(1, count(publisherEvents, ACCESS_REQUEST));
        idle(500);
        assertEquals(2, count(publisherEvents, ACCESS_REQUEST));
        decide(Radio.READER_ADDRESS, true);
        assertEquals(PAYLOAD, await(read).value);
        // Still two: once approved, the read sends no further request.
        assertEquals(2, count(publisherEvents, ACCESS_REQUEST));
    }

    @Test
    public void scanAndReadRejectsOnRefusalTimeoutsOrALostPublisher() {
        // With no advertisement there is nothing to read, so the read rejects with timeout at its
        // deadline.
        assertEquals("nothing found", "timeout", await(scanAndRead(3000)).code);

        advertise(PAYLOAD);
        JsPromise undecided = scanAndRead(3000);
        idle(2900);
        assertFalse(undecided.settled);
        assertEquals("no decision before the deadline", "timeout", await(undecided).code);

        // A refusal recorded before the read starts makes the next read reject with denied.
        decide(Radio.READER_ADDRESS, false);
        assertEquals("denied", await(scanAndRead(3000)).code);

        JsPromise lost = scanAndRead(3000);
        // Running one task lets the scan hear the advertisement. Stopping right after closes the
        // server, so Radio's device shadow fails the connection with status 133, which is expected
        // to surface as connect_failed.
        shadowOf(Looper.getMainLooper()).runOneTask();
        publisher.stopAdvertising();
        assertEquals("publisher gone once heard", "connect_failed", await(lost).code);
    }

    @Test
    public void aNewScanOutlivesTheEarlierScansTimeout() {
        ShadowBluetoothLeScanner radio = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Timeline: the read's scan starts at 0 ms and times out at 3000 ms, the list's scan runs
        // from 1000 to 4000 ms, and a second read starts at 3000 ms. Each timeout must stop only
        // its own scan, leaving one scan callback registered after each.
        JsPromise first = scanAndRead(3000);
        idle(1000);
        JsPromise second = new JsPromise();
        reader.scanForDevices(3000, second);
        idle(2000);
        assertEquals("timeout", first.code);
        assertEquals("the list's scan still runs", 1, radio.getScanCallbacks().size());
        scanAndRead(3000);
        idle(1000);
        assertEquals(0, ((ReadableArray) second.value).size());
        assertEquals("the read's scan still runs", 1, radio.getScanCallbacks().size());
    }

    @Test
    public void connectAndReadReadsTheChosenIdAndRejectsBadOnes() {
        // Ids that are empty or that are not a Bluetooth address reject before any connection is
        // tried.
        assertEquals("invalid_device", connectAndRead("").code);
        assertEquals("invalid_device", connectAndRead("pas-une-adresse").code);
        // A well-formed address with no open server behind it fails at the connection.
        assertEquals("no publisher behind it", "connect_failed", connectAndRead(Radio.PUBLISHER_ADDRESS).code);

        advertise(PAYLOAD);
        decide(Radio.READER_ADDRESS, true);
        assertEquals(PAYLOAD, connectAndRead(Radio.PUBLISHER_ADDRESS).value);
        // Radio connects only PUBLISHER_ADDRESS, so any other address fails even while the
        // publisher is advertising.
        assertEquals("connect_failed", connectAndRead("C0:FF:EE:00:00:09").code);
    }

    @Test
    public void approvalGateAsksOncePerReadAndKeepsDecisionsPerAddress() {
        advertise(PAYLOAD);
        JsPromise read = new JsPromise();
        reader.connectAndRead(Radio.PUBLISHER_ADDRESS, 5000, read);
        idle(0);
        // Debug events are off, so the only event is the access request, carrying the reader's
        // address and the name that Radio gives the reader.
        assertEquals(1, publisherEvents.size());
        ReadableMap request = publisherEvents.get(0).data();
        assertEquals(Radio.READER_ADDRESS, request.getString("deviceId"));
        assertEquals(Radio.READER_NAME, request.getString("name"));

        // A decision for another address leaves the request open through 500 ms.
        decide("C0:FF:EE:00:00:09", true);
        idle(500);
        assertFalse("another address's decision does not count", read.settled);
        decide(Radio.READER_ADDRESS, true);
        // Approval and then refusal for the same address before the next retry end the read with
        // denied, so the latest decision replaces the earlier one.
        decide(Radio.READER_ADDRESS, false);
        assertEquals("the later decision holds", "denied", await(read).code);

        decide(Radio.READER_ADDRESS, true);
        // Advertising again after an approval makes the next read ask again and stay open, so
        // starting to advertise drops the stored decisions.
        advertise(PAYLOAD);
        publisherEvents.clear();
        JsPromise afterRestart = new JsPromise();
        reader.connectAndRead(Radio.PUBLISHER_ADDRESS, 5000, afterRestart);
        idle(0);
        assertEquals("a new advertisement clears the decisions", 1, count(publisherEvents, ACCESS_REQUEST));
        assertFalse(afterRestart.settled);
    }

    @Test
    public void longUtf8PayloadArrivesWhole() {
        // Each é is two UTF-8 bytes and the tail is eight (the em dash takes three), 608 bytes in
        // all. That exceeds 512, the size at which Radio's Gatt shadow reads again at the next
        // offset and joins the parts.
        String payload = "é".repeat(300) + " — fin";
        assertTrue(payload.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 512);
        advertise(payload);
        decide(Radio.READER_ADDRESS, true);
        assertEquals(payload, connectAndRead(Radio.PUBLISHER_ADDRESS).value);
    }
}
