/*
 * Shared setup for the module's tests. Each test gets two modules: a publisher whose emitted
 * events are recorded in order, and a reader whose events are dropped. Both are built on
 * Robolectric's application after Bluetooth is switched on and the three Bluetooth permissions are
 * granted. Every Radio callback is posted to the main looper, so tests move time with idle and
 * await, and nothing happens between those calls. After each test the publisher stops advertising,
 * so no open GATT server carries into the next test.
 */
package io.calrizo.mobile.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;

import io.calrizo.stubs.JsHost;
import io.calrizo.stubs.JsHost.JsPromise;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Two phones in one test: Bluetooth on, permissions granted, each module from the package on its own host. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhonesTestBase {
    /**
     * One emitted event; data is the map the module sent with it.
     */
    record Event(String name, ReadableMap data) {
    }

    /**
     * The service and characteristic UUIDs that the tests expect the publisher to serve.
     */
    protected static final UUID SERVICE_UUID = UUID.fromString("7F6D0001-2A1B-4C4D-9D3E-8C0E1A2B3C4D");
    protected static final UUID CHAR_UUID = UUID.fromString("7F6D0002-2A1B-4C4D-9D3E-8C0E1A2B3C4D");
    /**
     * Seven ASCII characters, so seven UTF-8 bytes, which is the count the debug test expects.
     */
    protected static final String PAYLOAD = "Bonjour";
    protected final List<Event> publisherEvents = new ArrayList<>();
    protected Application app;
    protected CalrizoBleProximityModule publisher;
    protected CalrizoBleProximityModule reader;

    @Before
    public void setUpPhones() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        publisher = phone(publisherEvents);
        // The reader's events go to a list that nothing keeps.
        reader = phone(new ArrayList<>());
    }

    /** The radio stand-in outlives a test: close what the publisher opened. The debug flag is static. */
    @After
    public void stopPhones() {
        publisher.stopAdvertising();
        publisher.setDebugEnabled(false);
    }

    protected CalrizoBleProximityModule phone(List<Event> events) {
        JsHost host = new JsHost(app, (name, data) -> events.add(new Event(name, (ReadableMap) data)));
        return (CalrizoBleProximityModule) host.load(new CalrizoBleProximityPackage());
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the promise settles, for at most a minute of its clock. */
    protected static JsPromise await(JsPromise promise) {
        // Steps of 100 ms, at most 600 of them, cap the wait at 60 seconds of looper time. A
        // promise still unsettled is returned as is, so the caller then sees settled false and
        // null fields.
        for (int i = 0; i < 600 && !promise.settled; i++) idle(100);
        return promise;
    }

    protected JsPromise advertise(String payload) {
        JsPromise promise = new JsPromise();
        publisher.startAdvertising(payload, promise);
        return await(promise);
    }

    protected long count(List<Event> events, String name) {
        return events.stream().filter(e -> e.name().equals(name)).count();
    }
}
