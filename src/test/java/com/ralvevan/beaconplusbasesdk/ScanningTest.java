/*
 * Exercises BeaconPlusManager in local mode: adding, persisting and removing deployment
 * configurations, and scanning with its events. It also covers notifiers, the result and spot
 * options, failures, and Bluetooth and pause broadcasts, plus the inclusive bounds of Range.
 * Beacons are advertisements that the tests send to Robolectric's scanner. Each idleFor(1000)
 * after two advertisements is treated as one processing cycle, and notifier records every event as
 * a string such as "entry:S-A" or "start:7" for the tests to look up. Checks that depend on minOut
 * use real sleeps rather than idling.
 */
package com.ralvevan.beaconplusbasesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.ralvevan.beaconplusbasesdk.configuration.Range;
import com.ralvevan.beaconplusbasesdk.initialization.SdkMode;
import com.ralvevan.beaconplusbasesdk.scanning.BaseSDKActionReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Deployments in local mode, scanning and its events, notifiers, options, system
 * events. The Bluetooth LE scanner is Robolectric's; the beacons are advertisements the tests send.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanningTest extends SdkTestSupport {

    /**
     * Beacon ids take the form UUID-major-minor, here major 1 and minor 1.
     */
    private static final String BEACON_A = BEACON_UUID + "-1-1";

    private BeaconPlusManager manager;
    private final RecordingNotifier notifier = new RecordingNotifier();

    /**
     * getInstance is reused, so init may run more than once on the same manager within a test.
     */
    private void initLocal() {
        manager = BeaconPlusManager.getInstance(app);
        assertEquals(0, awaitInit(callback -> manager.init(SdkMode.WITHOUT_SERVER, callback)));
    }

    /**
     * Scanning is enabled before init, and the configuration is added before startScanning, which
     * would otherwise fail with 2402.
     */
    private void startScan(long deploymentId, JSONObject config) throws Exception {
        enableScanning();
        initLocal();
        manager.addDeploymentConfiguration(deploymentId, config);
        manager.startScanning(deploymentId, notifier);
        idleUntil("scan started", () -> notifier.has("start:" + deploymentId));
    }

    /**
     * One processing cycle of ScanService, with the beacon advertised twice before it.
     */
    private void cycle(int minor, int rssi) {
        advertise(1, minor, rssi);
        advertise(1, minor, rssi);
        idleFor(1000);
    }

    /**
     * Stops early once the event is seen. The assertion lists every recorded event to make a
     * failure readable.
     */
    private void cycleUntil(String event, int minor, int rssi) {
        for (int i = 0; i < 15 && !notifier.has(event); i++) {
            cycle(minor, rssi);
        }
        assertTrue(event + " in " + notifier.events, notifier.has(event));
    }

    @Test
    public void localDeploymentsAreAddedListedKeptAndRemoved() throws Exception {
        BeaconPlusManager beforeInit = BeaconPlusManager.getInstance(app);
        // Before init, adding, listing and removing all fail with 2401.
        expectError(2401, () -> beforeInit.addDeploymentConfiguration(7, StartAndInitTest.localConfig()));
        expectError(2401, beforeInit::getDeployments);
        expectError(2401, () -> beforeInit.removeDeployment(7));

        initLocal();
        JSONObject withoutDevices = StartAndInitTest.localConfig();
        withoutDevices.remove("devices");
        // A configuration without "devices" or without "configuration" is refused with 2402.
        expectError(2402, () -> manager.addDeploymentConfiguration(8, withoutDevices));
        JSONObject withoutConfiguration = StartAndInitTest.localConfig();
        withoutConfiguration.remove("configuration");
        expectError(2402, () -> manager.addDeploymentConfiguration(8, withoutConfiguration));

        manager.addDeploymentConfiguration(7, StartAndInitTest.localConfig());
        assertEquals(7, manager.getDeployments().get(0).getDeploymentId());

        // After a reset and a new init, deployment 7 is still listed, so it was stored
        // persistently.
        resetSdk();
        enableScanning();
        initLocal();
        assertEquals(1, manager.getDeployments().size());
        manager.startScanning(7, notifier);
        idleUntil("scan started", () -> notifier.has("start:7"));
        // Removal reports true, empties the list and stops the running scan of 7.
        assertTrue(manager.removeDeployment(7));
        assertTrue(manager.getDeployments().isEmpty());
        idleUntil("scan of the removed deployment stopped", () -> notifier.has("stop:7"));
        // After another reset the list stays empty, so the removal persisted too.
        resetSdk();
        initLocal();
        assertTrue(manager.getDeployments().isEmpty());
    }

    @Test
    public void scanReportsResultsEntryFoundBeaconZoneChangeExitAndStop() throws Exception {
        startScan(7, StartAndInitTest.localConfig());
        // getActiveScans lists deployment ids as longs.
        assertEquals(7L, (long) manager.getActiveScans().get(0));

        cycleUntil("entry:S-A", 1, -60);
        assertTrue(notifier.has("result:" + BEACON_A));
        // The last result delivered is the entered beacon, carrying its deployment id and spot
        // name.
        BPDevice entered = notifier.results.get(notifier.results.size() - 1);
        assertEquals(7, entered.getDeploymentId());
        assertEquals("Entrance", entered.getSpotName());

        cycleUntil("found:S-A", 1, -60);
        // At -40 dBm the spot's range changes to SHORT.
        cycleUntil("zone:S-A:SHORT", 1, -40);

        sleep(1100); // minOut is 1 s of real time without the beacon
        idleFor(1000);
        assertTrue(notifier.events.toString(), notifier.has("exit:S-A"));

        manager.stopScanning(7, notifier);
        idleUntil("scan stopped", () -> notifier.has("stop:7"));
        // The polled lambda cannot throw the checked BeaconPlusError, so the error is rethrown as
        // an AssertionError.
        idleUntil("scan removed from active scans", () -> {
            try {
                return manager.getActiveScans().isEmpty();
            } catch (BeaconPlusError e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aStartAfterAnyStopScansAgainWithOneProcessingLoop() throws Exception {
        startScan(7, StartAndInitTest.localConfig());
        idleFor(5500); // the 5 s scan window has closed: the stop lands in the off window
        manager.stopScanning(7, notifier);
        idleUntil("scan stopped", () -> notifier.has("stop:7"));
        // The restart comes after the off window has had time to pass.
        idleFor(2000);
        notifier.events.clear();
        manager.startScanning(7, notifier);
        idleUntil("scan restarted", () -> notifier.has("start:7"));
        // A true result from advertise is taken here as a sign that the scanner is running again
        // after the restart.
        assertTrue("a scan window opens after the restart", advertise(1, 1, -60));

        notifier.events.clear();
        // A stop and a start with no idling between them must both be reported.
        manager.stopScanning(7, notifier);
        manager.startScanning(7, notifier);
        idleUntil("stopped and started back to back", () -> notifier.has("stop:7") && notifier.has("start:7"));
        idleFor(1000);
        // The counter is cleared after a 1 s settle, so exactly the next 3 s are counted. With two
        // processing loops running, 3 s would give 6 batches instead of 3.
        notifier.batches = 0;
        idleFor(3000);
        assertEquals("one batch a cycle", 3, notifier.batches);
    }

    @Test
    public void configUpdateOfOneDeploymentLeavesAnotherDeploymentsSpotEntered() throws Exception {
        startScan(7, StartAndInitTest.localConfig());
        // Deployment 8 monitors only the beacon with minor 3, as spot S-C.
        JSONObject other = StartAndInitTest.localConfig().put("devices", new JSONArray().put(new JSONObject()
                .put("deviceId", BEACON_UUID + "-1-3").put("spotId", "S-C").put("spotName", "Hall").put("type", 1)));
        manager.addDeploymentConfiguration(8, other);
        manager.startScanning(8, notifier);
        idleUntil("second scan started", () -> notifier.has("start:8"));
        cycleUntil("entry:S-C", 3, -60);

        // Re-adding the configuration of 7 while it scans must not disturb the spot entered by
        // deployment 8. Two further cycles pass without an exit of S-C.
        manager.addDeploymentConfiguration(7, StartAndInitTest.localConfig()); // updates the running scan of 7
        cycle(3, -60);
        cycle(3, -60);
        assertFalse(notifier.events.toString(), notifier.has("exit:S-C"));
    }

    @Test
    public void resultModeZeroDeliversEachDetectionAtOnce() throws Exception {
        // With scanResultMode 0, a single advertisement is reported without waiting for a
        // processing cycle.
        startScan(7, StartAndInitTest.localConfig().put("scanResultMode", 0));
        assertTrue(advertise(1, 1, -60));
        idleUntil("single result without a processing cycle", () -> notifier.has("result:" + BEACON_A));
    }

    @Test
    public void registeredNotifierHearsEveryScanUntilUnregistered() throws Exception {
        initLocal();
        RecordingNotifier registered = new RecordingNotifier();
        // The notifier registered on the manager hears events of scans started with another
        // notifier.
        manager.registerScanNotifier(registered);
        startScan(7, StartAndInitTest.localConfig());
        idleUntil("registered notifier hears the start", () -> registered.has("start:7"));

        manager.unregisterScanNotifier(registered);
        // After unregistering, a stop with a null notifier still reaches the scan's own notifier
        // but not the unregistered one.
        manager.stopScanning(7, null);
        idleUntil("scan stopped", () -> notifier.has("stop:7"));
        assertFalse(registered.has("stop:7"));
    }

    @Test
    public void singleSpotTrackingTurnsAMoveIntoExitAndEntry() throws Exception {
        JSONObject config = StartAndInitTest.localConfig();
        // A raised minOut keeps S-A from exiting by absence alone, so an exit seen here comes from
        // the move.
        config.getJSONObject("configuration").put("minOut", 30);
        startScan(7, config);
        // With single-spot tracking, entering S-B must first report the exit of S-A.
        manager.enableMultipleSpotTrack(false);
        cycleUntil("entry:S-A", 1, -60);

        cycleUntil("entry:S-B", 2, -60);
        assertTrue(notifier.events.toString(), notifier.has("exit:S-A"));
        assertTrue(notifier.events.indexOf("exit:S-A") < notifier.events.indexOf("entry:S-B"));
    }

    @Test
    public void multipleSpotTrackingKeepsTheFirstSpotOnAMove() throws Exception {
        JSONObject config = StartAndInitTest.localConfig();
        config.getJSONObject("configuration").put("minOut", 30);
        startScan(7, config);
        // Multiple-spot tracking is left as set up, and the move to S-B leaves S-A entered.
        cycleUntil("entry:S-A", 1, -60);

        cycleUntil("entry:S-B", 2, -60);
        assertFalse(notifier.events.toString(), notifier.has("exit:S-A"));
    }

    @Test
    public void resultFilteringOffAddsUnmonitoredBeacons() throws Exception {
        startScan(7, StartAndInitTest.localConfig());
        cycle(1, -60);
        // By default a beacon that no device lists, here major 9 and minor 9, is left out of the
        // results.
        assertFalse(notifier.has("result:" + BEACON_UUID + "-9-9"));

        manager.enableResultFiltering(false);
        // Idles, then advertises, up to 5 times. The final idle lets the last advertisement's
        // cycle report it.
        for (int i = 0; i < 5 && !notifier.has("result:" + BEACON_UUID + "-9-9"); i++) {
            idleFor(1000);
            advertise(9, 9, -60);
        }
        idleFor(1000);
        assertTrue(notifier.events.toString(), notifier.has("result:" + BEACON_UUID + "-9-9"));
    }

    @Test
    public void scanFailuresReachTheNotifier() throws Exception {
        // Failures come through the notifier rather than as exceptions: 2401 before init.
        BeaconPlusManager.getInstance(app).startScanning(7, notifier);
        idleUntil("not initialized", () -> notifier.has("failure:2401"));

        initLocal();
        // 2402 for a deployment with no configuration.
        manager.startScanning(99, notifier);
        idleUntil("no configuration", () -> notifier.has("failure:2402"));

        manager.addDeploymentConfiguration(7, StartAndInitTest.localConfig());
        manager.startScanning(7, notifier); // Bluetooth LE missing
        idleUntil("bluetooth missing", () -> notifier.has("failure:2002"));
        // The wake lock taken for the start is released when the start fails.
        assertFalse("the failed start lets the CPU sleep", ShadowPowerManager.getLatestWakeLock().isHeld());

        enableScanning();
        // Without coarse location permission the start fails with 2001.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        manager.startScanning(7, notifier);
        idleUntil("no location permission", () -> notifier.has("failure:2001"));
    }

    @Test
    public void bluetoothOffStopsAndReportsAndOnResumes() throws Exception {
        startScan(7, StartAndInitTest.localConfig());

        shadowOf(bluetoothAdapter()).setEnabled(false);
        // The turning-off state makes the SDK report 2002 and a stop with scan id 0. The later
        // STATE_ON broadcast restarts deployment 7.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        idleUntil("bluetooth off reported", () -> notifier.has("failure:2002") && notifier.has("stop:0"));

        notifier.events.clear();
        shadowOf(bluetoothAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idleUntil("scan resumed", () -> notifier.has("start:7"));
    }

    @Test
    public void pauseAndResumeActionsStopAndRestartTheScans() throws Exception {
        startScan(7, StartAndInitTest.localConfig());

        // Pause stops the scans, reporting scan id 0, and resume starts deployment 7 again.
        app.sendBroadcast(new Intent(BaseSDKActionReceiver.ACTION_PAUSE_SCAN));
        idleUntil("scan paused", () -> notifier.has("stop:0"));

        notifier.events.clear();
        app.sendBroadcast(new Intent(BaseSDKActionReceiver.ACTION_RESUME_SCAN));
        idleUntil("scan resumed", () -> notifier.has("start:7"));
    }

    @Test
    public void rangeBoundsAreInclusive() {
        // called as (rssi, signalFar, signalMedium, signalShort)
        assertEquals(Range.SHORT, Range.convertToRange(-45, -90, -70, -45));
        // Each bound belongs to the nearer range: -45 is SHORT, -70 is MEDIUM and -90 is FAR,
        // while -91 lies beyond signalFar and is OUT_OF_RANGE.
        assertEquals(Range.MEDIUM, Range.convertToRange(-46, -90, -70, -45));
        assertEquals(Range.MEDIUM, Range.convertToRange(-70, -90, -70, -45));
        assertEquals(Range.FAR, Range.convertToRange(-71, -90, -70, -45));
        assertEquals(Range.FAR, Range.convertToRange(-90, -90, -70, -45));
        assertEquals(Range.OUT_OF_RANGE, Range.convertToRange(-91, -90, -70, -45));
    }
}
