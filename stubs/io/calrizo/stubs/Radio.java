/*
 * Stand-in for the radio between two phones, a device that Robolectric does not give: it links no
 * scanner to an advertiser and no client to a GATT server. Robolectric shadows, registered in
 * robolectric.properties:
 * - Scanner: a scan that starts hears the advertisement being sent at that moment, as the bytes
 *   of the data passed to the advertiser, from PUBLISHER_ADDRESS. A stopped one is not heard.
 * - Device: connecting to PUBLISHER_ADDRESS while a GATT server is open connects and makes the
 *   server's services discoverable; otherwise the connection fails with status 133, as on a phone.
 * - Gatt: a characteristic read reaches the open server from READER_ADDRESS (named READER_NAME);
 *   a full 512-byte answer is followed by a read at the next offset and the parts are joined, as
 *   a phone's stack does for a long read.
 * - GattServer: keeps the open server and carries each response back to its read.
 * Every callback goes through the main looper, as on a phone.
 */
package io.calrizo.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.SparseArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

public final class Radio {
    public static final String PUBLISHER_ADDRESS = "C0:FF:EE:00:00:01";
    public static final String READER_ADDRESS = "C0:FF:EE:00:00:02";
    public static final String READER_NAME = "Lecteur";
    /** The status a phone reports when a connection or a read cannot reach the peer. */
    private static final int GATT_ERROR = 133;
    private static final int MAX_ATTRIBUTE_BYTES = 512;

    private static BluetoothGattServer openServer;
    private static final Map<Integer, BiConsumer<Integer, byte[]>> pendingReads = new HashMap<>();
    private static int lastRequestId;

    private Radio() {
    }

    public static BluetoothGattServer openServer() {
        return openServer;
    }

    /**
     * Sends a read request for the characteristic at offset from the reader to the open server.
     * The status and value that the server sends back go to answer. False when no server is open.
     */
    public static boolean requestRead(UUID characteristicUuid, int offset, BiConsumer<Integer, byte[]> answer) {
        BluetoothGattServer server = openServer;
        if (server == null) return false;
        BluetoothGattCharacteristic target = null;
        for (BluetoothGattService service : server.getServices()) {
            if (target == null) target = service.getCharacteristic(characteristicUuid);
        }
        BluetoothDevice reader = adapter().getRemoteDevice(READER_ADDRESS);
        ((ShadowBluetoothDevice) Shadow.extract(reader)).setName(READER_NAME);
        int requestId = ++lastRequestId;
        pendingReads.put(requestId, answer);
        ((ShadowBluetoothGattServer) Shadow.extract(server)).getGattServerCallback()
                .onCharacteristicReadRequest(reader, requestId, offset, target);
        return true;
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The advertising fields (length, type, body) that a phone sends for this data. */
    private static byte[] advertisingBytes(AdvertiseData data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ParcelUuid uuid : data.getServiceUuids()) {
            field(out, 0x07, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(uuid.getUuid().getLeastSignificantBits())
                    .putLong(uuid.getUuid().getMostSignificantBits()).array());
        }
        SparseArray<byte[]> manufacturerData = data.getManufacturerSpecificData();
        for (int i = 0; i < manufacturerData.size(); i++) {
            byte[] body = manufacturerData.valueAt(i);
            field(out, 0xFF, ByteBuffer.allocate(2 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) manufacturerData.keyAt(i)).put(body).array());
        }
        return out.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, int type, byte[] body) {
        out.write(body.length + 1);
        out.write(type);
        out.write(body, 0, body.length);
    }

    @Implements(BluetoothLeScanner.class)
    public static class Scanner extends ShadowBluetoothLeScanner {
        @Override
        @Implementation
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            super.startScan(filters, settings, callback);
            ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(adapter().getBluetoothLeAdvertiser());
            if (advertiser.getAdvertisementRequestCount() == 0) return;
            ScanResult heard = new ScanResult(adapter().getRemoteDevice(PUBLISHER_ADDRESS),
                    ScanRecord.parseFromBytes(advertisingBytes(advertiser.getLastAdvertisingData())),
                    -55, SystemClock.elapsedRealtimeNanos());
            post(() -> {
                if (getScanCallbacks().contains(callback)) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, heard);
                }
            });
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice realDevice;

        @Override
        @Implementation
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
            BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
            post(() -> {
                if (openServer == null || !PUBLISHER_ADDRESS.equals(realDevice.getAddress())) {
                    callback.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                    return;
                }
                ShadowBluetoothGatt client = Shadow.extract(gatt);
                for (BluetoothGattService served : openServer.getServices()) {
                    BluetoothGattService copy = new BluetoothGattService(served.getUuid(), served.getType());
                    for (BluetoothGattCharacteristic c : served.getCharacteristics()) {
                        copy.addCharacteristic(new BluetoothGattCharacteristic(c.getUuid(), c.getProperties(), c.getPermissions()));
                    }
                    client.addDiscoverableService(copy);
                }
                client.notifyConnection(PUBLISHER_ADDRESS);
            });
            return gatt;
        }
    }

    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt realGatt;

        @Override
        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (!isConnected()) return false;
            readFrom(characteristic, new ByteArrayOutputStream());
            return true;
        }

        private void readFrom(BluetoothGattCharacteristic characteristic, ByteArrayOutputStream joined) {
            post(() -> {
                boolean sent = requestRead(characteristic.getUuid(), joined.size(), (status, value) -> {
                    boolean success = status == BluetoothGatt.GATT_SUCCESS && value != null;
                    if (success) joined.write(value, 0, value.length);
                    if (success && value.length == MAX_ATTRIBUTE_BYTES) {
                        readFrom(characteristic, joined);
                    } else {
                        answer(characteristic, status, success ? joined.toByteArray() : new byte[0]);
                    }
                });
                if (!sent) answer(characteristic, GATT_ERROR, new byte[0]);
            });
        }

        private void answer(BluetoothGattCharacteristic characteristic, int status, byte[] value) {
            post(() -> {
                if (isClosed()) return;
                if (status == BluetoothGatt.GATT_SUCCESS) characteristic.setValue(value);
                getGattCallback().onCharacteristicRead(realGatt, characteristic, value, status);
            });
        }
    }

    @Implements(BluetoothGattServer.class)
    public static class GattServer extends ShadowBluetoothGattServer {
        @RealObject
        private BluetoothGattServer realServer;

        @Override
        public void setGattServerCallback(BluetoothGattServerCallback callback) {
            super.setGattServerCallback(callback);
            openServer = realServer;
        }

        @Override
        @Implementation
        protected void close() {
            super.close();
            if (openServer == realServer) openServer = null;
        }

        @Override
        @Implementation
        protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
            boolean sent = super.sendResponse(device, requestId, status, offset, value);
            BiConsumer<Integer, byte[]> read = pendingReads.remove(requestId);
            if (read != null) read.accept(status, value);
            return sent;
        }
    }
}
