/*
 * Gives each Robolectric test of the SDK the same host: a stub HTTP server started once per test
 * class with the SDK's forward and API base URLs pointed at it, and a reset before every test that
 * nulls the SDK's singleton and cache statics by reflection so each test builds the SDK anew on
 * the same application. Tests then drive the SDK and pump Android by hand. idleUntil and idleFor
 * run the main looper and pass started service intents to runStartedServices, advertise feeds a
 * beacon advertisement to the registered LE scan callbacks, and awaitInit turns the asynchronous
 * init callback into a return code. RecordingNotifier collects scan events as strings for
 * assertions.
 */
package com.ralvevan.beaconplusbasesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvevan.assistplussdk.AssistPlusManager;
import com.ralvevan.assistplussdk.api.APIClient;
import com.ralvevan.assistplussdk.utility.AssistPlusPreference;
import com.ralvevan.beaconplusbasesdk.configuration.ConfigurationManager;
import com.ralvevan.beaconplusbasesdk.http.HttpManager;
import com.ralvevan.beaconplusbasesdk.initialization.InitializationCallback;
import com.ralvevan.beaconplusbasesdk.initialization.InitializationManager;
import com.ralvevan.beaconplusbasesdk.logging.LogManager;
import com.ralvevan.beaconplusbasesdk.scanning.ScanManager;
import com.ralvevan.beaconplusbasesdk.scanning.ScanNotifier;
import com.ralvevan.beaconplusbasesdk.scanning.ScanService;
import com.ralvevan.beaconplusbasesdk.utils.DBHelper;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/**
 * Test host: a stub server on a free port that the SDK is pointed at by its settings, a fresh SDK
 * for each test (Robolectric keeps static fields between tests), and the parts of Android that
 * Robolectric leaves to the test: running started services and sending BLE advertisements.
 */
public abstract class SdkTestSupport {

    /**
     * The beacon UUID that advertise sends and that the tests' device ids begin with; ids are
     * written as this UUID followed by -major-minor.
     */
    public static final String BEACON_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    /**
     * Started in startStub and stopped in stopStub, so one server and one copy of its data serve
     * all tests of a class.
     */
    protected static StubServer stub;
    protected Application app;
    /**
     * Service controllers by class name, so repeated start intents reach the same instance, as
     * they would on a device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts start ids across all services of a test; the first start gets 1.
     */
    private int startId;

    @BeforeClass
    public static void startStub() throws Exception {
        // Robolectric runs on the JVM: Retrofit chooses its Android platform, which calls back on
        // the main thread as on a device, by this property
        System.setProperty("java.vm.name", "Dalvik");
        // Port 0 lets the server take a free port, and baseUrl reports it, so the URL properties
        // below are read from the server only after it has started.
        stub = new StubServer(0, "stubs/server/stub-data.json");
        System.setProperty(HttpManager.FORWARD_URL_PROPERTY, stub.baseUrl());
        System.setProperty(APIClient.BASE_URL_PROPERTY, stub.baseUrl());
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Before
    public void resetSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> singleton : new Class<?>[]{BeaconPlusManager.class, Preferences.class, DBHelper.class,
                ConfigurationManager.class, ScanManager.class, LogManager.class, HttpManager.class,
                InitializationManager.class, LocalBroadcastManager.class}) {
            setStatic(singleton, "mInstance", null);
        }
        // The Preferences soft caches outlive the singleton, so they are cleared and values are
        // read again from storage rather than carried over from the last test.
        for (String cache : new String[]{"mSoftStringCache", "mSoftLongCache", "mSoftBooleanCache"}) {
            ((Map<?, ?>) getStatic(Preferences.class, cache)).clear();
        }
        // The scan flags go back to the idle state: no scan running and the last one fully
        // stopped.
        setStatic(ScanService.class, "mIsScanningOngoing", false);
        setStatic(ScanService.class, "mScanCompletelyStopped", true);
        // ScanExecutor keeps its own static instance, which is replaced with a new one built
        // through its private no-argument constructor rather than left null.
        Class<?> scanExecutor = Class.forName(ScanService.class.getName() + "$ScanExecutor");
        Constructor<?> newScanExecutor = scanExecutor.getDeclaredConstructor();
        newScanExecutor.setAccessible(true);
        setStatic(scanExecutor, "mInstance", newScanExecutor.newInstance());
        // Scheduled and pending jobs live in static maps of the job driver and would otherwise
        // carry over into the next test.
        Class<?> driver = Class.forName("com.firebase.jobdispatcher.GooglePlayDriver");
        ((Map<?, ?>) getStatic(driver, "JOBS")).clear();
        ((Map<?, ?>) getStatic(driver, "PENDING_RUNS")).clear();
        setStatic(AssistPlusPreference.class, "preference", null);
        AssistPlusManager.sdkContext = null;
    }

    // -------- Android host ----------------------------------

    /**
     * Runs the main looper and the started services until the condition holds, for at most 15 s.
     */
    protected void idleUntil(String what, BooleanSupplier condition) {
        // The deadline is on the wall clock, not the looper's fake clock, and the loop sleeps in
        // real time between passes.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            // Each pass runs due main-looper work, then any services that work started, and only
            // then checks, so a condition met by a service's start command is seen in the same
            // pass.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            // A short real sleep gives the SDK's background threads time to post their results to
            // the main looper.
            sleep(10);
        }
        // fail throws AssertionError and ends the test, naming what never happened.
        fail("Timed out waiting for " + what);
    }

    /**
     * Lets fake time pass on the main looper, running the services that get started meanwhile.
     */
    protected void idleFor(long millis) {
        // Fake time moves in steps of at most 100 ms, e.g. 250 ms as 100, 100 and 50, so services
        // started in one step run before the next step's delayed work; zero or negative millis
        // does nothing.
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(100, millis - passed)));
            runStartedServices();
        }
    }

    /**
     * Delivers each started service intent as Android would: one instance a service until it
     * stops itself.
     */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() {
        Intent intent;
        // Drains every queued start intent, including ones that the services started here queue in
        // turn.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            // A service that stopped itself is replaced by a newly created instance for its next
            // intent, as Android would create the service again.
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            // withIntent makes the controller's service see this intent even when the controller
            // was built with an earlier one.
            controller.withIntent(intent).startCommand(0, ++startId);
            // Work that the start command posted to the main looper runs before the next intent is
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see it; the sleep just ends
            // early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Bluetooth LE present and on, location permission granted, GPS on.
     */
    protected void enableScanning() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(bluetoothAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    protected BluetoothAdapter bluetoothAdapter() {
        return app.getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * One advertisement of the beacon "&lt;BEACON_UUID&gt;-major-minor" to each running LE scan, in the
     * layout ScanService reads; then waits until the SDK's scan threads have taken it. False when no
     * scan window is open.
     */
    protected boolean advertise(int major, int minor, int rssi) {
        // The record is filled at fixed offsets: a header, the UUID in bytes 9 to 24, the major
        // field in 25 and 26, minor in 27 and 28, and one last byte at 29.
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        UUID uuid = UUID.fromString(BEACON_UUID);
        for (int i = 0; i < 8; i++) {
            // Each UUID half is written most significant byte first: i = 0 shifts by 56 for the
            // top byte and i = 7 by 0, so for BEACON_UUID record[9] is 0xE2 and record[17] is
            // 0xB0.
            record[9 + i] = (byte) (uuid.getMostSignificantBits() >>> (56 - 8 * i));
            record[17 + i] = (byte) (uuid.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        record[25] = 90;
        // Only the low 8 bits of major go into byte 26; minor is split big-endian, e.g. 258 gives
        // byte 27 = 1 and byte 28 = 2.
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        // Every advertisement comes from the same device address with timestamp 0; only the ids
        // and rssi vary with the call.
        ScanResult result = new ScanResult(bluetoothAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record), rssi, 0L);
        // The callbacks are copied first, so a callback that starts or stops a scan while handling
        // the result doesn't change the list being walked.
        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(bluetoothAdapter().getBluetoothLeScanner()).getScanCallbacks());
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(1, result);
        }
        // Real time for the SDK's scan threads to take the result; the looper is not run here.
        sleep(100);
        // Tells whether any scan window received the advertisement.
        return !callbacks.isEmpty();
    }

    // -------- SDK calls -------------------------------------

    /**
     * Runs an init to its end and returns the error code, 0 for success.
     */
    protected int awaitInit(java.util.function.Consumer<InitializationCallback> init) {
        // -1 means no answer yet: success writes 0 and failure its error code, and the one-element
        // array lets the anonymous callback write it.
        final int[] result = {-1};
        init.accept(new InitializationCallback() {
            @Override
            public void onInitializationSuccess() {
                result[0] = 0;
            }

            @Override
            public void onInitializationFailure(BeaconPlusError error) {
                result[0] = error.getErrorCode();
            }
        });
        // Pumps the looper and services the init needs until either callback has run.
        idleUntil("init result", () -> result[0] != -1);
        return result[0];
    }

    protected static void expectError(int code, ThrowingCall call) {
        // fail throws AssertionError, an Error, so it passes both catch blocks and fails the test
        // when the call returns normally; any other exception also fails it, wrapped.
        try {
            call.run();
            fail("expected error " + code);
        } catch (BeaconPlusError error) {
            assertEquals(code, error.getErrorCode());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected interface ThrowingCall {
        void run() throws Exception;
    }

    /**
     * Records each notifier call as "event:detail", e.g. "entry:S-101-A" or "failure:2002".
     */
    public static class RecordingNotifier implements ScanNotifier {
        /**
         * Copy-on-write lists can be read by the test thread while other threads add to them.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        public final List<BPDevice> results = new CopyOnWriteArrayList<>();
        public int batches;

        /**
         * Exact match against the recorded strings, e.g. has("start:101") after
         * onStartScanning(101).
         */
        public boolean has(String event) {
            return events.contains(event);
        }

        @Override
        public void onStartScanning(long scanId) {
            events.add("start:" + scanId);
        }

        @Override
        public void onStopScanning(long scanId) {
            events.add("stop:" + scanId);
        }

        @Override
        public void onScanResult(ArrayList<BPDevice> devices) {
            // batches counts calls, so an empty batch still counts while adding no result or
            // event.
            batches++;
            results.addAll(devices);
            for (BPDevice device : devices) {
                events.add("result:" + device.getId());
            }
        }

        @Override
        public void onFoundBeacon(BPDevice device) {
            events.add("found:" + device.getSpotId());
        }

        @Override
        public void onSpotEntry(BPDevice device) {
            events.add("entry:" + device.getSpotId());
        }

        @Override
        public void onSpotExit(BPDevice device) {
            events.add("exit:" + device.getSpotId());
        }

        @Override
        public void onZoneChanged(BPDevice device) {
            events.add("zone:" + device.getSpotId() + ":" + device.getRange());
        }

        @Override
        public void onScanFailure(BeaconPlusError error, long scanId) {
            events.add("failure:" + error.getErrorCode());
        }
    }

    // -------- Reflection on SDK statics ---------------------

    protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared by owner itself, so the declaring class must
        // be named; a wrong name throws NoSuchFieldException.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // A null target works only because the field is static.
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
