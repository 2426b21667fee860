/*
 * Checks two rules of the module with hand-made radio input: which scan results scanForDevices
 * takes as a publisher, and how the publisher's GATT server answers reads by offset and after
 * stopping. Advertising fields are built byte by byte with field, join and text, and handed
 * straight to the reader's scan callback. Reads go through Radio.requestRead or through the server
 * callback directly, without the looper.
 */
package io.calrizo.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import io.calrizo.stubs.JsHost.JsPromise;
import io.calrizo.stubs.Radio;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

public class RulesTest extends PhonesTestBase {
    /** SERVICE_UUID in advertising order (little-endian). */
    private static final int[] SERVICE_UUID_LE = { 0x4D, 0x3C, 0x2B, 0x1A, 0x0E, 0x8C, 0x3E, 0x9D,
            0x4D, 0x4C, 0x1B, 0x2A, 0x01, 0x00, 0x6D, 0x7F };

    /**
     * Builds one advertising field: a length byte counting the type byte plus the body, then the
     * type, then the body with each int cast to a byte. For example, field(0xFF, 0x34, 0x12, 'V',
     * 'R', 'X') gives 6, 0xFF and the five body bytes.
     */
    private static byte[] field(int type, int... body) {
        byte[] out = new byte[body.length + 2];
        out[0] = (byte) (body.length + 1);
        out[1] = (byte) type;
        for (int i = 0; i < body.length; i++) out[i + 2] = (byte) body[i];
        return out;
    }

    /**
     * Appends rest after first, used for a service data body made of the UUID followed by the
     * marker.
     */
    private static int[] join(int[] first, int... rest) {
        int[] out = java.util.Arrays.copyOf(first, first.length + rest.length);
        System.arraycopy(rest, 0, out, first.length, rest.length);
        return out;
    }

    /**
     * One int per char, each later cast to one byte by field.
     */
    private static int[] text(String s) {
        return s.chars().toArray();
    }

    /** Whether scanForDevices takes a device with this cached name and these advertising fields. */
    private boolean counts(String cachedName, byte[]... fields) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A fixed address that Radio does not use, so its cached name is the only state set for it
        // here.
        BluetoothDevice device = adapter.getRemoteDevice("C0:FF:EE:00:00:42");
        shadowOf(device).setName(cachedName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] field : fields) bytes.write(field, 0, field.length);
        JsPromise found = new JsPromise();
        reader.scanForDevices(3000, found);
        // Feeds the result straight to the first registered scan callback, outside the looper. The
        // 3000 ms timeout never runs, so the promise is settled on return only if the module took
        // the device.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(
                ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, ScanRecord.parseFromBytes(bytes.toByteArray()), -60, 0));
        return found.settled;
    }

    @Test
    public void whatCountsAsAPublisherInAScan() {
        // Key 0x1234 goes little-endian as 0x34 0x12 ahead of the marker. Bytes after the marker
        // are allowed; fewer than three marker bytes are not.
        assertTrue("marker with extra bytes", counts(null, field(0xFF, 0x34, 0x12, 'V', 'R', 'X', 0x01)));
        assertFalse("marker too short", counts(null, field(0xFF, 0x34, 0x12, 'V', 'R')));
        // Under key 0x004C the marker counts either directly or after the 0x34 0x12 prefix, but
        // not after the reversed prefix.
        assertTrue("marker under Apple's key", counts(null, field(0xFF, 0x4C, 0x00, 'V', 'R', 'X')));
        assertTrue("marker after 0x34 0x12 under Apple's key", counts(null, field(0xFF, 0x4C, 0x00, 0x34, 0x12, 'V', 'R', 'X')));
        assertFalse("marker after 0x12 0x34 under Apple's key", counts(null, field(0xFF, 0x4C, 0x00, 0x12, 0x34, 'V', 'R', 'X')));
        assertTrue("service data", counts(null, field(0x21, join(SERVICE_UUID_LE, 'V', 'R', 'X'))));
        // Surrounding spaces and letter case do not matter for the name, whether advertised or
        // cached, but extra words do.
        assertTrue("advertised name", counts(null, field(0x09, text(" calrizo "))));
        assertFalse("longer advertised name", counts(null, field(0x09, text("Calrizo Pro"))));
        assertTrue("service UUID", counts(null, field(0x07, SERVICE_UUID_LE)));
        assertTrue("cached device name", counts("CALRIZO"));
        assertFalse("anything else", counts("Montre", field(0xFF, 0x34, 0x12, 'A', 'B', 'C')));
    }

    @Test
    public void serverAnswersByOffsetAndNotAfterStopping() {
        advertise(PAYLOAD);
        publisher.respondToAccessRequest(Radio.READER_ADDRESS, true, new JsPromise());
        List<Object[]> answers = new ArrayList<>();
        BiConsumer<Integer, byte[]> answer = (status, value) -> answers.add(new Object[] { status, value });
        // PAYLOAD is seven ASCII bytes, so offset 7 is exactly the end and expects success with an
        // empty value, while offset 8 lies past it. A random UUID finds no characteristic, so the
        // server gets a null target.
        Radio.requestRead(CHAR_UUID, PAYLOAD.length(), answer);
        Radio.requestRead(CHAR_UUID, PAYLOAD.length() + 1, answer);
        Radio.requestRead(UUID.randomUUID(), 0, answer);
        assertEquals("exactly at the end", BluetoothGatt.GATT_SUCCESS, answers.get(0)[0]);
        assertEquals(0, ((byte[]) answers.get(0)[1]).length);
        assertEquals("past the end", 0x07, answers.get(1)[0]);
        assertEquals("another characteristic", BluetoothGatt.GATT_FAILURE, answers.get(2)[0]);

        BluetoothGattServer server = Radio.openServer();
        // The callback is taken before stopping, because Radio forgets the server once it closes.
        BluetoothGattServerCallback callback = shadowOf(server).getGattServerCallback();
        publisher.stopAdvertising();
        // Cleared so that only responses sent after the stop are counted.
        shadowOf(server).clearResponses();
        publisherEvents.clear();
        // Request id 99 is not among Radio's pending reads, so any response would show only in the
        // shadow's response list.
        callback.onCharacteristicReadRequest(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Radio.READER_ADDRESS),
                99, 0, server.getServices().get(0).getCharacteristic(CHAR_UUID));
        assertEquals("no answer while nothing is advertised", 0, shadowOf(server).getResponses().size());
        assertEquals(0, publisherEvents.size());
    }
}
