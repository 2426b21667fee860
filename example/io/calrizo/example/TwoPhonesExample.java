/*
 * Two phones on the radio stand-in: does the host's part for each (Bluetooth on, permissions
 * granted, the module from CalrizoBleProximityPackage on its own host context) and plays each
 * phone's JavaScript, printing every event and every promise's result or rejection code.
 * Start it with: mvn -B test -Dtest=TwoPhonesExample -Dpayload="Bonjour" -Dapprove=true
 */
package io.calrizo.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import io.calrizo.mobile.ble.CalrizoBleProximityModule;
import io.calrizo.mobile.ble.CalrizoBleProximityPackage;
import io.calrizo.stubs.JsHost;
import io.calrizo.stubs.JsHost.JsPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class TwoPhonesExample {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new JsHost on the same application, so each phone gets its own module,
     * and its events go only to its own listener.
     */
    private CalrizoBleProximityModule phone(BiConsumer<String, Object> listener) {
        return (CalrizoBleProximityModule) new JsHost(app, listener).load(new CalrizoBleProximityPackage());
    }

    /** Lets the phones run until the call settles, then prints its outcome. */
    private static JsPromise print(String call, JsPromise promise) {
        while (!promise.settled) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A null code is read as a resolution and prints the value. Any other code prints as a
        // rejection.
        System.out.println(call + " -> " + (promise.code == null ? "résultat " + promise.value : "rejet " + promise.code));
        return promise;
    }

    @Test
    public void run() {
        // These defaults apply when the run gives no -Dpayload or -Dapprove.
        String payload = System.getProperty("payload", "Bonjour");
        boolean approve = Boolean.parseBoolean(System.getProperty("approve", "true"));
        // The adapter is switched on and the scan, connect and advertise permissions are granted
        // before any module call, as on a phone whose user allowed them.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);

        // The one-slot array lets the listener refer to the module that phone() returns. The
        // lambda reads it only when an event arrives, which is after the assignment.
        CalrizoBleProximityModule[] publisher = new CalrizoBleProximityModule[1];
        publisher[0] = phone((name, data) -> {
            System.out.println("émetteur: " + name + " " + data);
            // Every event is handled as an access request: its data is cast to a map, and its
            // deviceId is answered with approve.
            String deviceId = ((ReadableMap) data).getString("deviceId");
            // This answer's promise is neither awaited nor printed.
            publisher[0].respondToAccessRequest(deviceId, approve, new JsPromise());
            System.out.println("émetteur: respondToAccessRequest(" + deviceId + ", " + approve + ")");
        });
        CalrizoBleProximityModule reader = phone((name, data) -> System.out.println("lecteur: " + name + " " + data));

        JsPromise started = new JsPromise();
        // Advertising starts first because a scan hears only an advertisement already being sent
        // when the scan starts.
        publisher[0].startAdvertising(payload, started);
        print("émetteur: startAdvertising", started);

        JsPromise found = new JsPromise();
        reader.scanForDevices(5000, found);
        // A rejected scan leaves value null, and the guard below then skips the read.
        ReadableArray devices = (ReadableArray) print("lecteur: scanForDevices", found).value;
        if (devices != null && devices.size() > 0) {
            JsPromise read = new JsPromise();
            // Only the first device found is read, by its id.
            reader.connectAndRead(devices.getMap(0).getString("id"), 10000, read);
            print("lecteur: connectAndRead", read);
        }

        JsPromise scanned = new JsPromise();
        // The combined path runs after the separate scan and read.
        reader.scanAndRead(10000, scanned);
        print("lecteur: scanAndRead", scanned);
        // Advertising stops last so that scanAndRead can still hear it.
        publisher[0].stopAdvertising();
    }
}
