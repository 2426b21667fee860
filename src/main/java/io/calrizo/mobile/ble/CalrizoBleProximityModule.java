/*
 * Implements a React Native native module that lets one phone publish a UTF-8 payload over
 * Bluetooth LE and lets another phone find it and read it once the publisher approves. The
 * publishing side advertises a small manufacturer marker and serves the payload from a read-only
 * GATT characteristic. Each read is answered according to a per-device approval map, which
 * JavaScript fills through respondToAccessRequest after it receives an access-request event. The
 * reading side can scan and read the first matching device in one call, or list matching devices
 * and then connect to a chosen address and read. Reads made while approval is pending get an
 * authentication error, which the reader treats as "wait" and retries every 500 ms until it is
 * approved, denied or timed out. Scanner, advertiser, server and client connection handles live in
 * shared instance fields, so starting a new scan, advertisement or connection first tears down the
 * previous one.
 */
package io.calrizo.mobile.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Exposed to JavaScript under the name returned by getName. Every asynchronous outcome, success or
 * failure, is delivered by settling the Promise passed to the method, and debug and access-request
 * information is pushed to JavaScript as device events.
 */
public class CalrizoBleProximityModule extends ReactContextBaseJavaModule {
    /**
     * Compared with advertised and cached device names after trimming and ignoring case, so "
     * calrizo " matches. A longer name that merely contains the hint does not match.
     */
    private static final String LOCAL_NAME_HINT = "Calrizo";
    /**
     * Both sides must use the same service and characteristic UUIDs. The advertiser registers them
     * on its GATT server, and the reader looks them up after service discovery and also accepts
     * the service UUID in scan records.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("7F6D0001-2A1B-4C4D-9D3E-8C0E1A2B3C4D");
    private static final UUID CHAR_UUID = UUID.fromString("7F6D0002-2A1B-4C4D-9D3E-8C0E1A2B3C4D");
    /**
     * Used as the company key for the advertised manufacturer data. In the Apple-data fallback it
     * is also used as a little-endian two-byte prefix: low byte 0x34, then high byte 0x12.
     */
    private static final int MANUFACTURER_ID = 0x1234;
    /**
     * Sent as the whole manufacturer data body. A scan result matches when its data under
     * MANUFACTURER_ID starts with these bytes, so extra trailing bytes are tolerated.
     */
    private static final byte[] MANUFACTURER_MARKER = new byte[] { 'V', 'R', 'X' };

    /**
     * ATT status codes that the GATT server sends and both reader methods interpret. 0x05 means no
     * decision exists yet and makes the reader retry; 0x08 means the publisher refused and ends
     * the read with "denied".
     */
    private static final int ATT_INSUFFICIENT_AUTHENTICATION = 0x05;
    private static final int ATT_INSUFFICIENT_AUTHORIZATION = 0x08;

    // Maximum number of payload bytes returned per characteristic read response.
    private static final int GATT_READ_CHUNK_BYTES = 512;
    /**
     * Requested by the reader right after connecting. When the request is accepted, service
     * discovery waits for onMtuChanged instead of starting immediately.
     */
    private static final int DESIRED_MTU = 517;

    /**
     * Static, so the flag is shared by every instance of the module. Volatile, so BLE callback
     * threads see a change made by setDebugEnabled without extra locking.
     */
    private static volatile boolean DEBUG = false;

    /**
     * Only read by the scan filter and the non-match debug report; this module never advertises
     * under this key.
     */
    private static final int APPLE_MANUFACTURER_ID = 0x004C; // 76

    /**
     * Does nothing unless DEBUG is on. Otherwise it sends a CalrizoBleDebug event carrying a
     * millisecond timestamp, the message (an empty string when msg is null) and the optional data
     * map, then writes the message to logcat. Every failure is swallowed, so debug reporting never
     * interrupts a scan, connection or advertisement.
     */
    private void emitDebug(String msg, WritableMap data) {
        if (!DEBUG) return;
        try {
            WritableMap payload = Arguments.createMap();
            payload.putDouble("ts", System.currentTimeMillis());
            payload.putString("msg", msg != null ? msg : "");
            if (data != null) payload.putMap("data", data);
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("CalrizoBleDebug", payload);
        } catch (Throwable ignored) {
        }

        // Has its own try block, so logcat still gets the message when the JavaScript event could
        // not be emitted.
        if (msg != null) {
            try {
                Log.d("CalrizoBle", "[debug] " + msg);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * All scan timeouts and read retries are posted here, so they run on the main thread whatever
     * thread scheduled them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Obtained once in the constructor. Both stay null on a device without the Bluetooth service,
     * and ensureAdapterOrReject turns that into a "no_adapter" rejection.
     */
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Advertiser-side state, set by startAdvertising and cleared by stopAdvertising.
     * advertisedPayload holds the UTF-8 bytes that gattServerCallback slices into read responses;
     * while it is null, reads are answered with GATT_FAILURE.
     */
    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback advertiseCallback;
    private byte[] advertisedPayload;
    private BluetoothGattServer gattServer;

    /**
     * Holds a decision per remote address for the current advertising session: absent means
     * pending, true means serve the payload, false means refuse. It is written by
     * respondToAccessRequest and read by the server callback, which may run on different threads,
     * hence a concurrent map. It is cleared whenever advertising starts or stops, so a peer must
     * be approved again for each new payload.
     */
    private final Map<String, Boolean> accessApprovals = new ConcurrentHashMap<>();

    /**
     * Reader-side scan state. scanCallback also serves as the "scan running" marker that
     * stopScanInternal checks and clears.
     */
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;

    /**
     * Reset at the start of each scan to cap debug traffic: at most six non-match reports per
     * scan, and in scanForDevices at most six match reports.
     */
    private volatile int debugNonMatchLoggedThisScan = 0;
    private volatile int debugMatchLoggedThisScan = 0;

    /**
     * Holds the last client connection opened by scanAndRead or connectAndRead. connectAndRead
     * closes whatever is still held here before it connects again.
     */
    private BluetoothGatt connectedGatt;

    public CalrizoBleProximityModule(ReactApplicationContext reactContext) {
        super(reactContext);
        bluetoothManager = (BluetoothManager) reactContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * JavaScript looks up the methods below under this module name.
     */
    @Override
    public String getName() {
        return "CalrizoBleProximity";
    }

    /**
     * Before Android 6.0, permissions are granted at install time, so every permission counts as
     * held.
     */
    private boolean hasRuntimePermission(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return getReactApplicationContext().checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Also used by connectAndRead. On Android 12 and later, both the scan and the connect
     * permission must be held, because a match in scanAndRead leads straight to a GATT connection.
     */
    private boolean hasBlePermissionsForScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return hasRuntimePermission(Manifest.permission.BLUETOOTH_SCAN)
                    && hasRuntimePermission(Manifest.permission.BLUETOOTH_CONNECT);
        }

        // Android < 12: scanning BLE requires (fine or coarse) location permission
        return hasRuntimePermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || hasRuntimePermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Below Android 12, advertising and the GATT server need no runtime permission, so no check is
     * made.
     */
    private boolean hasBlePermissionsForAdvertise() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }

        return hasRuntimePermission(Manifest.permission.BLUETOOTH_ADVERTISE)
                && hasRuntimePermission(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Rejects the promise and returns false when there is no adapter or it is switched off.
     * Callers must return as soon as this returns false, so the promise is not settled a second
     * time.
     */
    private boolean ensureAdapterOrReject(Promise promise) {
        if (bluetoothAdapter == null) {
            promise.reject("no_adapter", "Bluetooth indisponible");
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            promise.reject("bluetooth_off", "Bluetooth désactivé");
            return false;
        }
        return true;
    }

    /**
     * On Android 9 and later it asks LocationManager. Before that it reads the LOCATION_MODE
     * secure setting and treats anything other than LOCATION_MODE_OFF as on. A missing context
     * also counts as enabled.
     */
    private boolean isLocationEnabledForBleScan() {
        Context ctx = getReactApplicationContext();
        if (ctx == null) return true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                return lm != null && lm.isLocationEnabled();
            }
            int mode = Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE);
            return mode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Throwable ignored) {
            // Best-effort: if we can't query, don't block.
            return true;
        }
    }

    /**
     * Enforced only below Android 12, matching hasBlePermissionsForScan, which relies on location
     * permission there. On 12 and later it always passes without touching the promise.
     */
    private boolean ensureLocationEnabledOrReject(Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true;
        }

        if (!isLocationEnabledForBleScan()) {
            promise.reject("location_off", "Localisation désactivée (Android < 12) : active la localisation pour scanner en BLE");
            return false;
        }

        return true;
    }

    /**
     * Runs these tests in order and returns true on the first hit: our manufacturer marker, the
     * marker inside Apple manufacturer data, the marker in service data under SERVICE_UUID, the
     * advertised name, the advertised service UUID list, and finally the cached device name. Each
     * test has its own try block, so a malformed field only skips that test. The outer catch still
     * lets the cached-name test run when reading the scan record itself throws.
     */
    private boolean scanResultLooksLikeCalrizo(ScanResult result) {
        if (result == null) return false;

        try {
            ScanRecord record = result.getScanRecord();
            if (record != null) {
                // 0) Prefer OUR Calrizo manufacturer marker if present.
                try {
                    byte[] mfg = record.getManufacturerSpecificData(MANUFACTURER_ID);
                    // The length is checked before indexing, so a short blob cannot throw. For
                    // example, {'V','R','X',0x01} matches, while {'V','R'} is rejected without
                    // comparing.
                    if (mfg != null && mfg.length >= MANUFACTURER_MARKER.length) {
                        boolean markerOk = true;
                        for (int i = 0; i < MANUFACTURER_MARKER.length; i++) {
                            if (mfg[i] != MANUFACTURER_MARKER[i]) {
                                markerOk = false;
                                break;
                            }
                        }
                        if (markerOk) return true;
                    }
                } catch (Throwable ignored) {
                }

                // 0b) Fallback: Apple manufacturer data, accepted only if it embeds our marker.
                try {
                    // Two layouts are accepted under the Apple key: the marker starting at byte 0,
                    // or the bytes 0x34, 0x12 (MANUFACTURER_ID in little-endian order) followed by
                    // the marker at byte 2. The second layout needs at least five bytes.
                    byte[] apple = record.getManufacturerSpecificData(APPLE_MANUFACTURER_ID);
                    if (apple != null) {
                        // Marker at the beginning.
                        if (apple.length >= MANUFACTURER_MARKER.length) {
                            boolean markerOk = true;
                            for (int i = 0; i < MANUFACTURER_MARKER.length; i++) {
                                if (apple[i] != MANUFACTURER_MARKER[i]) {
                                    markerOk = false;
                                    break;
                                }
                            }
                            if (markerOk) return true;
                        }

                        // Marker after a 2-byte company identifier prefix (our id, little-endian).
                        if (apple.length >= (MANUFACTURER_MARKER.length + 2)
                                && apple[0] == (byte) (MANUFACTURER_ID & 0xFF)
                                && apple[1] == (byte) ((MANUFACTURER_ID >> 8) & 0xFF)) {
                            boolean markerOk = true;
                            for (int i = 0; i < MANUFACTURER_MARKER.length; i++) {
                                if (apple[i + 2] != MANUFACTURER_MARKER[i]) {
                                    markerOk = false;
                                    break;
                                }
                            }
                            if (markerOk) return true;
                        }
                    }
                } catch (Throwable ignored) {
                }

                // 0c) Fallback: service data under our service UUID starting with the marker.
                try {
                    // SERVICE_DATA_MARKER is declared further down, but as a static constant it is
                    // initialized when the class loads, before any instance method can run.
                    byte[] sd = record.getServiceData(new ParcelUuid(SERVICE_UUID));
                    if (sd != null && sd.length >= SERVICE_DATA_MARKER.length) {
                        boolean markerOk = true;
                        for (int i = 0; i < SERVICE_DATA_MARKER.length; i++) {
                            if (sd[i] != SERVICE_DATA_MARKER[i]) {
                                markerOk = false;
                                break;
                            }
                        }
                        if (markerOk) return true;
                    }
                } catch (Throwable ignored) {
                }

                // 1) Advertised device name equals the Calrizo hint
                String name = record.getDeviceName();
                if (name != null && name.trim().equalsIgnoreCase(LOCAL_NAME_HINT)) {
                    return true;
                }

                // 2) Service UUID contains our service
                List<ParcelUuid> uuids = record.getServiceUuids();
                if (uuids != null) {
                    // ParcelUuid equality compares the wrapped UUID, so a freshly built wrapper is
                    // enough for the lookup.
                    ParcelUuid target = new ParcelUuid(SERVICE_UUID);
                    for (ParcelUuid u : uuids) {
                        if (target.equals(u)) return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // 3) Fallback: device name (can be available even when scanRecord isn't)
        try {
            BluetoothDevice d = result.getDevice();
            if (d != null) {
                String n = d.getName();
                if (n != null && n.trim().equalsIgnoreCase(LOCAL_NAME_HINT)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * Returns the trimmed advertised name if it is not blank, otherwise the trimmed cached device
     * name, otherwise an empty string. Null values and thrown exceptions both fall through to the
     * next source, so callers can put the result straight into a map.
     */
    private String extractLocalName(ScanResult result) {
        try {
            ScanRecord record = result != null ? result.getScanRecord() : null;
            if (record != null) {
                String name = record.getDeviceName();
                if (name != null && name.trim().length() > 0) return name.trim();
            }
        } catch (Throwable ignored) {
        }

        try {
            BluetoothDevice d = result != null ? result.getDevice() : null;
            String name = d != null ? d.getName() : null;
            if (name != null && name.trim().length() > 0) return name.trim();
        } catch (Throwable ignored) {
        }

        return "";
    }

    /**
     * Compared against service data under SERVICE_UUID. It holds the same bytes as
     * MANUFACTURER_MARKER, but changing one does not change the other, and startAdvertising never
     * sends service data.
     */
    private static final byte[] SERVICE_DATA_MARKER = new byte[] { 'V', 'R', 'X' };

    /**
     * Toggles debug events for every instance. The closing message is emitted after the flag
     * changes, so "debug enabled" is sent but "debug disabled" never is, because emitDebug returns
     * early once DEBUG is false.
     */
    @ReactMethod
    public void setDebugEnabled(boolean enabled) {
        DEBUG = enabled;
        if (DEBUG) {
            Log.d("CalrizoBle", "Debug enabled");
        }
        emitDebug(enabled ? "debug enabled" : "debug disabled", null);
    }

    /**
     * Publishes the payload as UTF-8 by opening a GATT server that exposes it through CHAR_UUID
     * and advertising a connectable marker. The promise resolves only when the stack reports that
     * advertising started, not when this method returns. It rejects on an empty payload, a missing
     * adapter or permissions, no advertiser, an advertise failure, or any exception during setup.
     */
    @ReactMethod
    public void startAdvertising(String payload, Promise promise) {
        if (payload == null || payload.length() == 0) {
            promise.reject("invalid_payload", "Payload vide");
            return;
        }

        try {
            WritableMap m = Arguments.createMap();
            m.putInt("payloadBytes", payload.getBytes(StandardCharsets.UTF_8).length);
            emitDebug("startAdvertising called", m);
        } catch (Throwable ignored) {
        }

        // These checks run before any state changes, so a rejected call leaves a running
        // advertisement untouched.
        if (!ensureAdapterOrReject(promise)) return;
        if (!hasBlePermissionsForAdvertise()) {
            promise.reject("missing_permissions", "Permissions BLE manquantes");
            return;
        }

        try {
            // Tears down the previous advertisement, its approvals and its GATT server first, so
            // only one payload is ever served at a time.
            stopAdvertising();
        } catch (Throwable ignored) {
        }

        // Must be assigned after stopAdvertising, which sets advertisedPayload to null. Clearing
        // the approvals here guarantees that no decision from an earlier session carries over.
        advertisedPayload = payload.getBytes(StandardCharsets.UTF_8);
        accessApprovals.clear();

        try {
            advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                emitDebug("no_advertiser", null);
                promise.reject("no_advertiser", "BLE advertiser indisponible");
                return;
            }

            if (gattServer != null) {
                gattServer.close();
                gattServer = null;
            }

            // Read requests reach gattServerCallback, which reads advertisedPayload and
            // accessApprovals at the moment of each request. Approvals given later therefore take
            // effect without reopening the server.
            gattServer = bluetoothManager.openGattServer(getReactApplicationContext(), gattServerCallback);
            BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);

            // Plain read permission with no encryption requirement. The approval gate is enforced
            // in the read callback by the choice of response status.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                    CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ
            );

            service.addCharacteristic(characteristic);
            gattServer.addService(service);

                        // Advertise ONLY a tiny manufacturer marker blob.
                        // Actual payload will be read via the GATT characteristic.
                        final boolean includeDeviceName = false;

                        // Connectable is required, because readers fetch the payload by connecting
                        // and reading CHAR_UUID.
                        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                                        .setConnectable(true)
                                        .build();

                        // Matches test 0 in scanResultLooksLikeCalrizo: manufacturer data keyed by
                        // MANUFACTURER_ID whose body is exactly the marker.
                        AdvertiseData data = new AdvertiseData.Builder()
                                        .addManufacturerData(MANUFACTURER_ID, MANUFACTURER_MARKER)
                                        .setIncludeDeviceName(includeDeviceName)
                                        .build();

                        // Fallback shape (service UUID only) without embedding any payload.
                        AdvertiseData fallbackData = new AdvertiseData.Builder()
                                        .addServiceUuid(new ParcelUuid(SERVICE_UUID))
                                        .setIncludeDeviceName(includeDeviceName)
                                        .build();

            // A single-element array, so the anonymous callback can change it. It limits the
            // UUID-only retry to one attempt.
            final boolean[] triedFallback = new boolean[] { false };

            // The same callback object is passed again for the fallback, so the fallback's success
            // or failure also settles the promise here. A second DATA_TOO_LARGE after the retry is
            // rejected, because triedFallback is already set.
            advertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    emitDebug("advertise start success", null);
                    promise.resolve(true);
                }

                @Override
                public void onStartFailure(int errorCode) {
                    WritableMap m = Arguments.createMap();
                    m.putInt("errorCode", errorCode);
                    m.putString("error", advertiseErrorToString(errorCode));

                    if (!triedFallback[0] && errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
                        // If restarting throws, control falls through to the rejection below
                        // instead of leaving the promise pending.
                        triedFallback[0] = true;
                        try {
                            if (DEBUG) {
                                Log.w("CalrizoBle", "Advertise failed DATA_TOO_LARGE; retrying with UUID-only fallback");
                            }
                            emitDebug("advertise failed DATA_TOO_LARGE; retrying fallback", m);
                            advertiser.startAdvertising(settings, fallbackData, this);
                            return;
                        } catch (Throwable ignored) {
                        }
                    }

                    emitDebug("advertise start failure", m);
                    promise.reject("advertise_failed", "Echec advertise: " + errorCode + " (" + advertiseErrorToString(errorCode) + ")");
                }
            };

            // This only requests the start. Success or failure arrives later on advertiseCallback,
            // which settles the promise.
            advertiser.startAdvertising(settings, data, advertiseCallback);
            if (DEBUG) {
                Log.d("CalrizoBle", "startAdvertising ok (marker added)");
            }
            emitDebug("advertise start requested", null);
        } catch (SecurityException e) {
            // A SecurityException raised by the Bluetooth calls gets its own rejection code. Any
            // other exception rejects with its message.
            emitDebug("advertise security exception", null);
            promise.reject("security", "Permissions BLE refusées", e);
        } catch (Throwable e) {
            WritableMap m = Arguments.createMap();
            m.putString("error", e.getMessage() != null ? e.getMessage() : "");
            emitDebug("advertise exception", m);
            promise.reject("error", e.getMessage(), e);
        }
    }

    /**
     * Turns AdvertiseCallback failure codes into names for debug data and rejection messages.
     * Codes not listed map to "UNKNOWN".
     */
    private static String advertiseErrorToString(int errorCode) {
        switch (errorCode) {
            case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                return "ALREADY_STARTED";
            case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                return "DATA_TOO_LARGE";
            case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                return "FEATURE_UNSUPPORTED";
            case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                return "INTERNAL_ERROR";
            case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                return "TOO_MANY_ADVERTISERS";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Can be called when nothing is running, since each step checks for null or swallows errors.
     * advertisedPayload and the approvals are cleared before the server closes, so any read still
     * arriving in between is answered with GATT_FAILURE.
     */
    @ReactMethod
    public void stopAdvertising() {
        try {
            if (advertiser != null && advertiseCallback != null) {
                advertiser.stopAdvertising(advertiseCallback);
            }
        } catch (Throwable ignored) {
        }

        advertiseCallback = null;
        advertiser = null;
        advertisedPayload = null;
        accessApprovals.clear();

        if (gattServer != null) {
            try {
                gattServer.close();
            } catch (Throwable ignored) {
            }
            gattServer = null;
        }
    }

    /**
     * Records the publisher's decision for an address sent in the CalrizoBleAccessRequest event,
     * and deviceId must be that exact string for the lookup to hit. A later call for the same
     * address overwrites the earlier decision. A decision can also be stored before any request
     * arrives, in which case the first read is answered directly.
     */
    @ReactMethod
    public void respondToAccessRequest(String deviceId, boolean approved, Promise promise) {
        if (deviceId == null || deviceId.length() == 0) {
            promise.reject("invalid_device", "ID device vide");
            return;
        }
        accessApprovals.put(deviceId, approved);
        promise.resolve(true);
    }

    /**
     * One-shot reader: scans until the first matching advertisement, stops scanning, connects,
     * reads CHAR_UUID and resolves with the payload decoded as UTF-8. The scan phase is bounded by
     * the timeout runnable. Once a match is found, a separate deadline, measured from that moment,
     * bounds how long the read keeps waiting for the publisher's approval.
     */
    @ReactMethod
    public void scanAndRead(int timeoutMs, Promise promise) {
        if (!ensureAdapterOrReject(promise)) return;
        if (!hasBlePermissionsForScan()) {
            promise.reject("missing_permissions", "Permissions BLE manquantes");
            return;
        }

        if (!ensureLocationEnabledOrReject(promise)) return;

        debugNonMatchLoggedThisScan = 0;
        debugMatchLoggedThisScan = 0;

        try {
            WritableMap m = Arguments.createMap();
            m.putInt("timeoutMs", timeoutMs);
            emitDebug("scanAndRead start", m);
        } catch (Throwable ignored) {
        }

        try {
            scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner == null) {
                promise.reject("no_scanner", "BLE scanner indisponible");
                return;
            }

            // Stops any earlier scan still owned by this module. This has to happen before
            // scanCallback is replaced below, because the old callback could not be stopped
            // afterwards.
            stopScanInternal();

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // Rejects with "timeout" if no usable match arrives in time. It is removed as soon as
            // a match with a device is found, so it never fires during the connection phase. It
            // stops the scan only while scanCallback is still this call's, so a newer scan runs on.
            final ScanCallback[] ownScan = new ScanCallback[] { null };
            final Runnable timeoutRunnable = () -> {
                if (scanCallback == ownScan[0]) stopScanInternal();
                promise.reject("timeout", "Aucun appareil BLE trouvé");
            };

            // The timeout is never shorter than two seconds: 500 becomes 2000, while 8000 stays
            // 8000.
            mainHandler.postDelayed(timeoutRunnable, Math.max(2000, timeoutMs));

            scanCallback = ownScan[0] = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Non-matching results are ignored apart from a few debug reports. Each report
                    // lists the lengths of the fields the filter inspects, which shows why a
                    // nearby publisher was not recognised.
                    boolean match = scanResultLooksLikeCalrizo(result);

                    if (!match) {
                        if (DEBUG && debugNonMatchLoggedThisScan < 6) {
                            debugNonMatchLoggedThisScan++;
                            try {
                                ScanRecord rec = result != null ? result.getScanRecord() : null;
                                WritableMap m = Arguments.createMap();
                                m.putString("deviceId", (result != null && result.getDevice() != null) ? result.getDevice().getAddress() : "");
                                m.putInt("rssi", result != null ? result.getRssi() : 0);
                                m.putString("name", extractLocalName(result));
                                int mfgLen = 0;
                                int mfgAppleLen = 0;
                                int svcDataLen = 0;
                                int svcUuids = 0;
                                if (rec != null) {
                                    try {
                                        byte[] mfg = rec.getManufacturerSpecificData(MANUFACTURER_ID);
                                        if (mfg != null) mfgLen = mfg.length;
                                    } catch (Throwable ignored) {
                                    }
                                    try {
                                        byte[] apple = rec.getManufacturerSpecificData(APPLE_MANUFACTURER_ID);
                                        if (apple != null) mfgAppleLen = apple.length;
                                    } catch (Throwable ignored) {
                                    }
                                    try {
                                        byte[] sd = rec.getServiceData(new ParcelUuid(SERVICE_UUID));
                                        if (sd != null) svcDataLen = sd.length;
                                    } catch (Throwable ignored) {
                                    }
                                    try {
                                        List<ParcelUuid> uuids = rec.getServiceUuids();
                                        svcUuids = uuids != null ? uuids.size() : 0;
                                    } catch (Throwable ignored) {
                                    }
                                }
                                m.putInt("mfgLen", mfgLen);
                                m.putInt("mfgAppleLen", mfgAppleLen);
                                m.putInt("serviceDataLen", svcDataLen);
                                m.putInt("serviceUuids", svcUuids);
                                emitDebug("scan non-match", m);
                            } catch (Throwable ignored) {
                            }
                        }
                        return;
                    }

                    debugMatchLoggedThisScan++;
                    try {
                        WritableMap m = Arguments.createMap();
                        m.putString("deviceId", (result.getDevice() != null) ? result.getDevice().getAddress() : "");
                        m.putInt("rssi", result.getRssi());
                        m.putString("name", extractLocalName(result));
                        emitDebug("scan match", m);
                    } catch (Throwable ignored) {
                    }

                    // A match without a device is skipped and scanning continues, so the scan
                    // timeout still applies.
                    final BluetoothDevice device = result.getDevice();
                    if (device == null) return;

                    // The timeout is cancelled and the scan stopped before connecting. This keeps
                    // the timeout from rejecting a read in progress and stops further scan results
                    // from arriving.
                    mainHandler.removeCallbacks(timeoutRunnable);
                    stopScanInternal();

                    try {
                        // Deadline for approval retries, counted from the match. With timeoutMs
                        // set to 10000, the publisher has ten seconds from the match to approve
                        // before the read rejects with "timeout".
                        final long deadlineMs = System.currentTimeMillis() + Math.max(2000, timeoutMs);
                        // autoConnect is false, so this is a direct connection attempt. The handle
                        // is kept in connectedGatt, so a later connectAndRead can close it.
                        connectedGatt = device.connectGatt(getReactApplicationContext(), false, new BluetoothGattCallback() {
                            @Override
                            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                                if (newState == BluetoothGatt.STATE_CONNECTED) {
                                    WritableMap m = Arguments.createMap();
                                    m.putInt("status", status);
                                    emitDebug("gatt connected", m);

                                    // If the MTU request is accepted, service discovery waits for
                                    // onMtuChanged. If it is refused or throws, discovery starts
                                    // at once, so the flow does not stall waiting for a callback
                                    // that will not come.
                                    boolean mtuRequested = false;
                                    try {
                                        mtuRequested = gatt.requestMtu(DESIRED_MTU);
                                    } catch (Throwable ignored) {
                                    }

                                    if (mtuRequested) {
                                        try {
                                            WritableMap mm = Arguments.createMap();
                                            mm.putInt("mtu", DESIRED_MTU);
                                            emitDebug("requestMtu", mm);
                                        } catch (Throwable ignored) {
                                        }
                                    } else {
                                        gatt.discoverServices();
                                    }
                                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                                    WritableMap m = Arguments.createMap();
                                    m.putInt("status", status);
                                    emitDebug("gatt disconnected", m);
                                    // Closing on disconnect releases the client handle. A failed
                                    // connection or a link lost before the read settles the
                                    // promise here, with the codes connectAndRead uses; after
                                    // the read has settled it, this rejection is ignored.
                                    try {
                                        gatt.close();
                                    } catch (Throwable ignored) {
                                    }
                                    if (status != BluetoothGatt.GATT_SUCCESS) {
                                        promise.reject("connect_failed", "Connexion BLE échouée: " + status);
                                    } else {
                                        promise.reject("disconnected", "Connexion BLE interrompue");
                                    }
                                }
                            }

                            @Override
                            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                                try {
                                    WritableMap m = Arguments.createMap();
                                    m.putInt("mtu", mtu);
                                    m.putInt("status", status);
                                    emitDebug("mtuChanged", m);
                                } catch (Throwable ignored) {
                                }
                                // Discovery starts whatever the MTU status is, so a failed MTU
                                // change does not stop the read.
                                try {
                                    gatt.discoverServices();
                                } catch (Throwable ignored) {
                                }
                            }

                            @Override
                            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                                {
                                    WritableMap m = Arguments.createMap();
                                    m.putInt("status", status);
                                    emitDebug("services discovered", m);
                                }
                                // A missing service or characteristic means the peer does not
                                // expose this module's GATT layout. The promise is rejected and
                                // the connection closed.
                                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                                if (service == null) {
                                    emitDebug("service_not_found", null);
                                    promise.reject("service_not_found", "Service BLE non trouvé");
                                    try { gatt.close(); } catch (Throwable ignored) {}
                                    return;
                                }

                                BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHAR_UUID);
                                if (characteristic == null) {
                                    emitDebug("characteristic_not_found", null);
                                    promise.reject("characteristic_not_found", "Characteristic non trouvée");
                                    try { gatt.close(); } catch (Throwable ignored) {}
                                    return;
                                }

                                gatt.readCharacteristic(characteristic);
                            }

                            @Override
                            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                                // Tracks whether a retry read is queued. That is the only case in
                                // which the finally block must leave the connection open.
                                boolean retryScheduled = false;
                                try {
                                    WritableMap m = Arguments.createMap();
                                    m.putInt("status", status);
                                    emitDebug("characteristic read", m);

                                    // 0x05 from the server means the publisher has not answered
                                    // yet. The read is repeated every 500 ms on the main thread
                                    // until a different status arrives or the deadline passes, and
                                    // the deadline case falls through to the finally block, which
                                    // disconnects.
                                    if (status == ATT_INSUFFICIENT_AUTHENTICATION) {
                                        if (System.currentTimeMillis() >= deadlineMs) {
                                            promise.reject("timeout", "En attente de validation sur l’autre téléphone");
                                            return;
                                        }

                                        // Reuses the same gatt and characteristic objects, and any
                                        // error from the repeated read is swallowed.
                                        mainHandler.postDelayed(() -> {
                                            try {
                                                gatt.readCharacteristic(characteristic);
                                            } catch (Throwable ignored) {
                                            }
                                        }, 500);
                                        retryScheduled = true;
                                        return;
                                    }
                                    // 0x08 means the publisher stored a refusal for this reader's
                                    // address, so there is no point retrying.
                                    if (status == ATT_INSUFFICIENT_AUTHORIZATION) {
                                        emitDebug("read denied", null);
                                        promise.reject("denied", "Accès refusé par l'émetteur");
                                        return;
                                    }
                                    if (status != BluetoothGatt.GATT_SUCCESS) {
                                        emitDebug("read_failed", null);
                                        promise.reject("read_failed", "Lecture BLE échouée: " + status);
                                        return;
                                    }

                                    // A missing or empty value rejects with "empty_payload"
                                    // instead of resolving an empty string.
                                    byte[] value = characteristic.getValue();
                                    if (value == null || value.length == 0) {
                                        emitDebug("empty_payload", null);
                                        promise.reject("empty_payload", "Payload vide");
                                        return;
                                    }

                                    {
                                        WritableMap mp = Arguments.createMap();
                                        mp.putInt("bytes", value.length);
                                        emitDebug("payload received", mp);
                                    }
                                    // Decoded as UTF-8, the same charset startAdvertising uses to
                                    // encode the payload.
                                    promise.resolve(new String(value, StandardCharsets.UTF_8));
                                } finally {
                                    // Keep the connection open while a retry read is pending.
                                    if (!retryScheduled) {
                                        try { gatt.disconnect(); } catch (Throwable ignored) {}
                                        try { gatt.close(); } catch (Throwable ignored) {}
                                    }
                                }
                            }
                        });
                    } catch (SecurityException e) {
                        // A SecurityException from connectGatt is rejected here. The scan has
                        // already been stopped and the timeout removed.
                        emitDebug("scanAndRead security exception", null);
                        promise.reject("security", "Permissions BLE refusées", e);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // The timeout is removed before rejecting, so it cannot settle the promise a
                    // second time.
                    mainHandler.removeCallbacks(timeoutRunnable);
                    stopScanInternal();
                    {
                        WritableMap m = Arguments.createMap();
                        m.putInt("errorCode", errorCode);
                        emitDebug("scan failed", m);
                    }
                    promise.reject("scan_failed", "Scan BLE échoué: " + errorCode);
                }
            };

            // Null filters mean every advertisement is delivered, so matching happens entirely in
            // scanResultLooksLikeCalrizo, name and data fallbacks included.
            scanner.startScan(null, settings, scanCallback);
        } catch (SecurityException e) {
            promise.reject("security", "Permissions BLE refusées", e);
        } catch (Throwable e) {
            promise.reject("error", e.getMessage(), e);
        }
    }

    /**
     * Lists matching publishers for the caller to choose from. It resolves with an array of {id,
     * name, rssi} maps in one of two ways: early, as soon as one match is stored, or at the
     * timeout with whatever was gathered. At the timeout the array is empty if nothing matched,
     * because finding no match is not an error here.
     */
    @ReactMethod
    public void scanForDevices(int timeoutMs, Promise promise) {
        if (!ensureAdapterOrReject(promise)) return;
        if (!hasBlePermissionsForScan()) {
            promise.reject("missing_permissions", "Permissions BLE manquantes");
            return;
        }

        if (!ensureLocationEnabledOrReject(promise)) return;

        try {
            WritableMap m = Arguments.createMap();
            m.putInt("timeoutMs", timeoutMs);
            emitDebug("scanForDevices start", m);
        } catch (Throwable ignored) {
        }

        try {
            scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner == null) {
                promise.reject("no_scanner", "BLE scanner indisponible");
                return;
            }

            stopScanInternal();

            final Map<String, ScanResult> resultsByAddress = new HashMap<>();
            // Guards against resolving twice when the timeout runs after an early resolve.
            final boolean[] resolved = new boolean[] { false };

            debugNonMatchLoggedThisScan = 0;
            debugMatchLoggedThisScan = 0;

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // Runs on the main thread after the timeout. It stops the scan first, unless a newer
            // scan has replaced this call's scanCallback, then returns early if the match path has
            // already resolved.
            final ScanCallback[] ownScan = new ScanCallback[] { null };
            final Runnable timeoutRunnable = () -> {
                if (scanCallback == ownScan[0]) stopScanInternal();
                if (resolved[0]) return;
                WritableArray out = Arguments.createArray();
                for (Map.Entry<String, ScanResult> e : resultsByAddress.entrySet()) {
                    ScanResult r = e.getValue();
                    if (r == null || r.getDevice() == null) continue;

                    WritableMap m = Arguments.createMap();
                    m.putString("id", e.getKey());
                    m.putString("name", extractLocalName(r));
                    m.putInt("rssi", r.getRssi());
                    out.pushMap(m);
                }

                promise.resolve(out);
            };

            mainHandler.postDelayed(timeoutRunnable, Math.max(2000, timeoutMs));

            scanCallback = ownScan[0] = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    boolean match = scanResultLooksLikeCalrizo(result);

                    if (!match) {
                        if (DEBUG && debugNonMatchLoggedThisScan < 6) {
                            debugNonMatchLoggedThisScan++;
                            try {
                                WritableMap m = Arguments.createMap();
                                m.putString("deviceId", (result != null && result.getDevice() != null) ? result.getDevice().getAddress() : "");
                                m.putInt("rssi", result != null ? result.getRssi() : 0);
                                m.putString("name", extractLocalName(result));
                                emitDebug("discovered non-match (list)", m);
                            } catch (Throwable ignored) {
                            }
                        }
                        return;
                    }

                    if (result == null || result.getDevice() == null) return;

                    String address = result.getDevice().getAddress();
                    if (address == null) return;

                    // Keyed by address, so repeated advertisements from one device count once. put
                    // replaces an earlier result, so rssi and name come from the most recent
                    // advertisement.
                    resultsByAddress.put(address, result);

                    debugMatchLoggedThisScan++;
                    // Uses <= because the counter is incremented first, so exactly the first six
                    // matches are reported.
                    if (DEBUG && debugMatchLoggedThisScan <= 6) {
                        try {
                            WritableMap m = Arguments.createMap();
                            m.putString("deviceId", address);
                            m.putInt("rssi", result != null ? result.getRssi() : 0);
                            m.putString("name", extractLocalName(result));
                            emitDebug("discovered match (list)", m);
                        } catch (Throwable ignored) {
                        }
                    }

                    // Resolve as soon as we have at least one Calrizo result.
                    if (!resolved[0] && resultsByAddress.size() > 0) {
                        // The map holds at least one entry after the put above, so the first
                        // stored match triggers this path, and the early array contains that one
                        // device.
                        resolved[0] = true;
                        mainHandler.removeCallbacks(timeoutRunnable);
                        stopScanInternal();
                        try {
                            WritableMap m = Arguments.createMap();
                            m.putInt("count", resultsByAddress.size());
                            emitDebug("scanForDevices resolve early", m);
                        } catch (Throwable ignored) {
                        }

                        WritableArray out = Arguments.createArray();
                        for (Map.Entry<String, ScanResult> e : resultsByAddress.entrySet()) {
                            ScanResult r = e.getValue();
                            if (r == null || r.getDevice() == null) continue;

                            WritableMap m = Arguments.createMap();
                            m.putString("id", e.getKey());
                            m.putString("name", extractLocalName(r));
                            m.putInt("rssi", r.getRssi());
                            out.pushMap(m);
                        }
                        promise.resolve(out);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    mainHandler.removeCallbacks(timeoutRunnable);
                    stopScanInternal();
                    // The timeout is removed before rejecting, so it cannot resolve an empty array
                    // afterwards.
                    promise.reject("scan_failed", "Scan BLE échoué: " + errorCode);
                }
            };

            scanner.startScan(null, settings, scanCallback);
            emitDebug("scan started (list)", null);
        } catch (SecurityException e) {
            promise.reject("security", "Permissions BLE refusées", e);
        } catch (Throwable e) {
            promise.reject("error", e.getMessage(), e);
        }
    }

    /**
     * Reads the payload from a device chosen by address, such as an id returned by scanForDevices.
     * A single resolved flag, shared by the timeout, failOnce and resolveOnce, makes the first
     * outcome win. That path removes the timeout, disconnects and closes the connection; callbacks
     * arriving later only close their handle.
     */
    @ReactMethod
    public void connectAndRead(String deviceId, int timeoutMs, Promise promise) {
        if (deviceId == null || deviceId.length() == 0) {
            promise.reject("invalid_device", "ID device vide");
            return;
        }

        if (!ensureAdapterOrReject(promise)) return;
        // Reuses the scan permission check, which on Android 12 and later also requires the
        // connect permission this method needs.
        if (!hasBlePermissionsForScan()) {
            promise.reject("missing_permissions", "Permissions BLE manquantes");
            return;
        }

        BluetoothDevice device;
        try {
            // getRemoteDevice rejects a malformed address with IllegalArgumentException. A
            // well-formed address for a device that is not nearby shows up later as a connection
            // failure or a timeout.
            device = bluetoothAdapter.getRemoteDevice(deviceId);
        } catch (IllegalArgumentException e) {
            promise.reject("invalid_device", "Adresse BLE invalide", e);
            return;
        }

        if (device == null) {
            promise.reject("unknown_device", "Device introuvable");
            return;
        }

        try {
            // Only one client connection is kept. Any previous one, from either read method, is
            // disconnected and closed first.
            if (connectedGatt != null) {
                try {
                    connectedGatt.disconnect();
                } catch (Throwable ignored) {
                }
                try {
                    connectedGatt.close();
                } catch (Throwable ignored) {
                }
                connectedGatt = null;
            }

            // Single-element arrays let the lambdas and the anonymous callback share state that is
            // assigned later, since captured locals must be effectively final. timeoutRef in
            // particular is filled only after failOnce and resolveOnce exist.
            final boolean[] resolved = new boolean[] { false };
            final Runnable[] timeoutRef = new Runnable[] { null };
            final BluetoothGatt[] gattRef = new BluetoothGatt[] { null };

            // Releases only this call's connection. connectedGatt is cleared only while it still
            // points at that connection, so a newer connection stored there is left alone.
            final Runnable cleanup = () -> {
                BluetoothGatt g = gattRef[0];
                if (g != null) {
                    try {
                        g.disconnect();
                    } catch (Throwable ignored) {
                    }
                    try {
                        g.close();
                    } catch (Throwable ignored) {
                    }
                }
                if (connectedGatt == g) {
                    connectedGatt = null;
                }
                gattRef[0] = null;
            };

            // Does nothing once any outcome has been delivered. Otherwise it marks the call done,
            // cancels the timeout, releases the connection and rejects with the given code.
            final BiConsumer<String, String> failOnce = (code, msg) -> {
                if (resolved[0]) return;
                resolved[0] = true;
                try {
                    if (timeoutRef[0] != null) mainHandler.removeCallbacks(timeoutRef[0]);
                } catch (Throwable ignored) {
                }
                cleanup.run();
                promise.reject(code, msg);
            };

            final Consumer<String> resolveOnce = (payload) -> {
                if (resolved[0]) return;
                resolved[0] = true;
                try {
                    if (timeoutRef[0] != null) mainHandler.removeCallbacks(timeoutRef[0]);
                } catch (Throwable ignored) {
                }
                cleanup.run();
                promise.resolve(payload);
            };

            // Does not remove itself, since it is the callback being run. Marking the call done
            // makes callbacks still in flight stop acting.
            timeoutRef[0] = () -> {
                if (resolved[0]) return;
                resolved[0] = true;
                cleanup.run();
                promise.reject("timeout", "Timeout lecture BLE");
            };

            // Covers the whole call, from connecting through approval retries to the read result,
            // with the same two-second minimum as the scan methods.
            mainHandler.postDelayed(timeoutRef[0], Math.max(2000, timeoutMs));

            // Stored in both fields in one assignment: cleanup finds the handle through gattRef,
            // and a following connectAndRead can close it through connectedGatt.
            connectedGatt = gattRef[0] = device.connectGatt(getReactApplicationContext(), false, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // Events after the call has finished only release the handle, because the
                    // promise has already been settled.
                    if (resolved[0]) {
                        try {
                            gatt.close();
                        } catch (Throwable ignored) {
                        }
                        return;
                    }

                    // A disconnect with an error status is reported as "connect_failed" together
                    // with the status. A disconnect with a success status falls to the
                    // "disconnected" branch below.
                    if (status != BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_DISCONNECTED) {
                        failOnce.accept("connect_failed", "Connexion BLE échouée: " + status);
                        return;
                    }

                    // Same MTU-then-discover sequence as scanAndRead. Discovery starts from
                    // onMtuChanged when the request was accepted, and immediately otherwise.
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        boolean mtuRequested = false;
                        try {
                            mtuRequested = gatt.requestMtu(DESIRED_MTU);
                        } catch (Throwable ignored) {
                        }

                        if (mtuRequested) {
                            try {
                                WritableMap mm = Arguments.createMap();
                                mm.putInt("mtu", DESIRED_MTU);
                                emitDebug("requestMtu", mm);
                            } catch (Throwable ignored) {
                            }
                        } else {
                            gatt.discoverServices();
                        }
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        failOnce.accept("disconnected", "Connexion BLE interrompue");
                    }
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    try {
                        WritableMap m = Arguments.createMap();
                        m.putInt("mtu", mtu);
                        m.putInt("status", status);
                        emitDebug("mtuChanged", m);
                    } catch (Throwable ignored) {
                    }
                    try {
                        gatt.discoverServices();
                    } catch (Throwable ignored) {
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (resolved[0]) return;
                    // A failed discovery status rejects here, before the service lookup is
                    // attempted.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failOnce.accept("services_failed", "Découverte services échouée: " + status);
                        return;
                    }

                    BluetoothGattService service = gatt.getService(SERVICE_UUID);
                    if (service == null) {
                        failOnce.accept("service_not_found", "Service BLE non trouvé");
                        return;
                    }

                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHAR_UUID);
                    if (characteristic == null) {
                        failOnce.accept("characteristic_not_found", "Characteristic non trouvée");
                        return;
                    }

                    // A false return or an exception means the read was not started, so the call
                    // rejects at once instead of waiting for the timeout.
                    boolean ok = false;
                    try {
                        ok = gatt.readCharacteristic(characteristic);
                    } catch (Throwable ignored) {
                    }
                    if (!ok) {
                        failOnce.accept("read_start_failed", "Impossible de démarrer la lecture BLE");
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (resolved[0]) return;

                    // There is no separate deadline here. Retries every 500 ms continue until the
                    // publisher answers or the overall timeout sets resolved, which each queued
                    // retry checks before reading.
                    if (status == ATT_INSUFFICIENT_AUTHENTICATION) {
                        mainHandler.postDelayed(() -> {
                            if (resolved[0]) return;
                            try {
                                gatt.readCharacteristic(characteristic);
                            } catch (Throwable ignored) {
                            }
                        }, 500);
                        return;
                    }

                    // A refusal ends the call at once. A later approval for this address only
                    // helps a new read.
                    if (status == ATT_INSUFFICIENT_AUTHORIZATION) {
                        failOnce.accept("denied", "Accès refusé par l'émetteur");
                        return;
                    }

                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failOnce.accept("read_failed", "Lecture BLE échouée: " + status);
                        return;
                    }

                    // getValue is wrapped so that any failure ends as an "empty_payload" rejection
                    // rather than an exception escaping the callback.
                    byte[] value = null;
                    try {
                        value = characteristic.getValue();
                    } catch (Throwable ignored) {
                    }

                    if (value == null || value.length == 0) {
                        failOnce.accept("empty_payload", "Payload vide");
                        return;
                    }

                    try {
                        WritableMap m = Arguments.createMap();
                        m.putInt("bytes", value.length);
                        emitDebug("payload received", m);
                    } catch (Throwable ignored) {
                    }
                    // resolveOnce cancels the timeout and releases the connection before resolving
                    // with the UTF-8 text.
                    resolveOnce.accept(new String(value, StandardCharsets.UTF_8));
                }
            });
        } catch (SecurityException e) {
            promise.reject("security", "Permissions BLE refusées", e);
        } catch (Throwable e) {
            promise.reject("error", e.getMessage(), e);
        }
    }

    /**
     * Stops this module's scan, if any, and clears scanCallback, so repeated calls do nothing. The
     * scanner field stays set.
     */
    private void stopScanInternal() {
        try {
            if (scanner != null && scanCallback != null) {
                scanner.stopScan(scanCallback);
            }
        } catch (Throwable ignored) {
        }
        scanCallback = null;
    }

    /**
     * Serves the payload to readers and enforces approval. A read of CHAR_UUID gets GATT_FAILURE
     * when nothing is being advertised, and reads of any other characteristic get it too. An
     * address with no decision yet gets 0x05 plus a CalrizoBleAccessRequest event, a refused
     * address gets 0x08, and an approved one gets the requested slice of advertisedPayload.
     * Because readers retry every 500 ms while pending, the access-request event is emitted again
     * on each retry until respondToAccessRequest stores a decision.
     */
    private final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            try {
                // Without a server or a device no response can be sent, so the request is left
                // unanswered.
                if (gattServer == null || device == null) {
                    return;
                }

                if (characteristic == null || characteristic.getUuid() == null || !CHAR_UUID.equals(characteristic.getUuid())) {
                    try {
                        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null);
                    } catch (Throwable ignored) {
                    }
                    return;
                }

                if (advertisedPayload == null) {
                    try {
                        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null);
                    } catch (Throwable ignored) {
                    }
                    return;
                }

                String address = device.getAddress();
                // A null address always takes the pending path, because respondToAccessRequest can
                // store no decision for it.
                Boolean approved = address != null ? accessApprovals.get(address) : null;
                if (approved == null) {
                    try {
                        WritableMap event = Arguments.createMap();
                        event.putString("deviceId", address != null ? address : "");
                        String name = device.getName();
                        if (name != null) event.putString("name", name);
                        getReactApplicationContext()
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("CalrizoBleAccessRequest", event);
                    } catch (Throwable ignored) {
                    }

                    try {
                        // Both reader methods treat 0x05 as "ask again later" and repeat the read
                        // after 500 ms.
                        gattServer.sendResponse(device, requestId, ATT_INSUFFICIENT_AUTHENTICATION, offset, null);
                    } catch (Throwable ignored) {
                    }
                    return;
                }

                if (!approved) {
                    try {
                        gattServer.sendResponse(device, requestId, ATT_INSUFFICIENT_AUTHORIZATION, offset, null);
                    } catch (Throwable ignored) {
                    }
                    return;
                }

                // An offset equal to the payload length is allowed and gets an empty successful
                // chunk. Only larger offsets are refused.
                if (offset > advertisedPayload.length) {
                    try {
                        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                    } catch (Throwable ignored) {
                    }
                    return;
                }

                // Example with a 1200-byte payload: offset 0 sends bytes 0 to 511, offset 512
                // sends bytes 512 to 1023, offset 1024 sends the last 176 bytes, and offset 1200
                // sends an empty chunk. The response echoes the requested offset back to the
                // reader.
                final int remaining = Math.max(0, advertisedPayload.length - offset);
                final int chunkLen = Math.min(remaining, GATT_READ_CHUNK_BYTES);
                final byte[] chunk = new byte[chunkLen];
                System.arraycopy(advertisedPayload, offset, chunk, 0, chunkLen);

                try {
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, chunk);
                } catch (Throwable ignored) {
                }
            } catch (Throwable ignored) {
            }
        }
    };
}
