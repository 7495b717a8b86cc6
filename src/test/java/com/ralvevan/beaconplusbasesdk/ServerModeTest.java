/*
 * Exercises server-mode initialization against the shared stub. init sends a service key, secret
 * and deployment ids and reports an error code through awaitInit, and the tests then check what
 * the SDK stored, which jobs it scheduled and how scanning reacts. Some tests change the stub's
 * live data or the forward URL property to provoke failures or updates. restoreStub writes the
 * shared values back after each test, since one stub serves the whole class.
 */
package com.ralvevan.beaconplusbasesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.ralvevan.beaconplusbasesdk.configuration.ConfigurationManager;
import com.ralvevan.beaconplusbasesdk.http.HttpManager;
import com.ralvevan.beaconplusbasesdk.initialization.SdkMode;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Server-mode init against the stub of the cloud, and the config-sync job.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerModeTest extends SdkTestSupport {

    /**
     * Set by each init; getInstance returns the current singleton, which resetSdk replaces before
     * every test.
     */
    private BeaconPlusManager manager;

    @After
    public void restoreStub() {
        // Tests change the secret and expiry that the stub serves for svc-demo; writing them back
        // gives later tests the values they expect.
        app("svc-demo").addProperty("appSecret", "secret-demo");
        app("svc-demo").addProperty("expiryDate", 4102444800000L);
        System.setProperty(HttpManager.FORWARD_URL_PROPERTY, stub.baseUrl());
    }

    /**
     * The returned object is the stub's live data, so properties added to it change what the stub
     * answers.
     */
    private static JsonObject app(String serviceKey) {
        return stub.data().getAsJsonObject("apps").getAsJsonObject(serviceKey);
    }

    private int init(String serviceKey, String appSecret, String deploymentIds) {
        manager = BeaconPlusManager.getInstance(app);
        // Deployment ids go as one comma-separated string; a space after a comma is accepted, as
        // the first test shows with "102, 101".
        return awaitInit(callback -> manager.init(SdkMode.WITH_SERVER, serviceKey, appSecret, "ref-1", deploymentIds, callback));
    }

    private RecordingNotifier initAndScan101() {
        assertEquals(0, init("svc-demo", "secret-demo", "101"));
        enableScanning();
        RecordingNotifier notifier = new RecordingNotifier();
        manager.startScanning(101, notifier);
        // Scanning starts only after a successful init and with the device set up for scanning;
        // the helper waits for deployment 101's start event.
        idleUntil("scan started", () -> notifier.has("start:101"));
        return notifier;
    }

    private List<Long> deploymentIds() throws BeaconPlusError {
        List<Long> ids = new ArrayList<>();
        for (com.ralvevan.beaconplusbasesdk.configuration.BPDeployment deployment : manager.getDeployments()) {
            ids.add(deployment.getDeploymentId());
        }
        return ids;
    }

    /**
     * The job driver's static map, keyed by job tag; resetSdk empties it before each test.
     */
    private static Map<?, ?> scheduledJobs() throws Exception {
        return (Map<?, ?>) getStatic(Class.forName("com.firebase.jobdispatcher.GooglePlayDriver"), "JOBS");
    }

    @Test
    public void serverInitStoresConfigurationsAndSchedulesTheirJobs() throws Exception {
        assertEquals(0, init("svc-demo", "secret-demo", "102, 101"));
        // The ids go in out of order and with a space, and both come back as deployments.
        assertTrue(deploymentIds().containsAll(List.of(101L, 102L)));
        assertEquals(stub.baseUrl() + "core/", Preferences.getPreference(Preferences.KEY_CORE_API_BASE, ""));
        assertEquals(4102444800000L, Preferences.getPreference(Preferences.KEY_SDK_EXPIRES, -1L));
        assertEquals(stub.baseUrl() + "logs", manager.getDeployments().get(0).getConfiguration().getLogServerURL());
        // Each deployment gets its own config-sync job and log-upload job, each tag ending in the
        // deployment id.
        assertTrue(scheduledJobs().keySet().containsAll(List.of("config-sync-scheduler-job-101",
                "log-upload-scheduler-job-101", "config-sync-scheduler-job-102", "log-upload-scheduler-job-102")));

        enableScanning();
        RecordingNotifier notifier = new RecordingNotifier();
        manager.startScanning(101, notifier);
        idleUntil("server deployment scanned", () -> notifier.has("start:101"));

        // After a server-mode init, the two local-configuration calls are refused with 2501.
        expectError(2501, () -> manager.addDeploymentConfiguration(5, new JSONObject()));
        expectError(2501, () -> manager.removeDeployment(101));

        // valid stored expiry: a second init makes no call, so a changed secret can't fail it
        app("svc-demo").addProperty("appSecret", "changed");
        assertEquals(0, init("svc-demo", "secret-demo", "101,102"));
    }

    @Test
    public void serverInitErrorsReachTheCallbackAsCodes() {
        // With nothing answering at the forward URL, init fails with 2201.
        System.setProperty(HttpManager.FORWARD_URL_PROPERTY, "http://127.0.0.1:9/");
        assertEquals(2201, init("svc-demo", "secret-demo", "101"));
        System.setProperty(HttpManager.FORWARD_URL_PROPERTY, stub.baseUrl());

        // Empty key, empty secret, wrong secret and unknown service all fail as 2102; an expired
        // app gives 2500, and a deployment id the service lacks gives 2402.
        assertEquals(2102, init("", "secret-demo", "101"));
        assertEquals(2102, init("svc-demo", "", "101"));
        assertEquals(2102, init("svc-demo", "wrong-secret", "101"));
        assertEquals(2102, init("svc-unknown", "secret-demo", "101"));
        assertEquals(2500, init("svc-expired", "secret-expired", "101"));
        assertEquals(2402, init("svc-demo", "secret-demo", "999"));

        // the forward service unreachable: the core API base cached by the last answer serves
        System.setProperty(HttpManager.FORWARD_URL_PROPERTY, "http://127.0.0.1:9/");
        assertEquals(0, init("svc-demo", "secret-demo", "101"));
    }

    @Test
    public void configSyncJobFetchesTheChangedConfigurationAndUpdatesTheScan() throws Exception {
        RecordingNotifier notifier = initAndScan101();

        JsonObject configuration = stub.data().getAsJsonObject("deployments").getAsJsonObject("101")
                .getAsJsonObject("config").getAsJsonObject("configuration");
        // The stub gives minIn in seconds and the SDK reads it back in milliseconds, so 4 becomes
        // 4000.
        configuration.addProperty("minIn", 4);
        try {
            idleFor(60000); // the sync interval of deployment 101
            // Both the stored configuration and the settings of the running scan must pick up the
            // new value.
            idleUntil("configuration synced", () ->
                    ConfigurationManager.getInstance().getConfiguration(101).getMinIn() == 4000);
            idleUntil("running scan updated", () -> scanSettingsMinIn(101) == 4000);
        } finally {
            // The stub is shared by the class and restoreStub doesn't reset minIn, so it is put
            // back here even when a wait fails.
            configuration.addProperty("minIn", 1);
        }
    }

    @Test
    public void configSyncAfterTheAppExpiresStopsTheScans() throws Exception {
        // The expiry is 4 s of real time ahead, so init still succeeds and the scan starts before
        // it passes.
        long expiry = System.currentTimeMillis() + 4000;
        app("svc-demo").addProperty("expiryDate", expiry);
        RecordingNotifier notifier = initAndScan101();
        assertEquals(expiry, (long) Preferences.getPreference(Preferences.KEY_SDK_EXPIRES, -1L));

        sleep(Math.max(0, expiry + 100 - System.currentTimeMillis())); // the expiry passes while scanning
        // idleFor then moves the looper's fake clock past the sync interval so the sync job runs
        // after the expiry.
        idleFor(60000);
        idleUntil("expiry reported", () -> notifier.has("failure:2500"));
        // The stop is reported with scan id 0, and afterwards no deployment remains.
        idleUntil("scans stopped", () -> notifier.has("stop:0"));
        assertTrue(manager.getDeployments().isEmpty());
    }

    /**
     * Reads minIn from the ScanExecutor's settings map by reflection; the long id is boxed to Long
     * for the lookup, and -1 when no settings exist keeps idleUntil waiting instead of failing.
     */
    private static int scanSettingsMinIn(long deploymentId) {
        try {
            Class<?> executor = Class.forName("com.ralvevan.beaconplusbasesdk.scanning.ScanService$ScanExecutor");
            Object instance = getStatic(executor, "mInstance");
            java.lang.reflect.Field settings = executor.getDeclaredField("mScanSettings");
            settings.setAccessible(true);
            Object scanSettings = ((Map<?, ?>) settings.get(instance)).get(deploymentId);
            java.lang.reflect.Field minIn = com.ralvevan.beaconplusbasesdk.scanning.ScanSettings.class.getDeclaredField("minIn");
            minIn.setAccessible(true);
            return scanSettings == null ? -1 : minIn.getInt(scanSettings);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
