/*
 * Covers the SDK's local mode: creating the manager registers its broadcast receiver, and a
 * deployment added from JSON after local init survives a simulated restart. The install log is
 * written once, and errors carry their resource text. localConfig supplies the deployment these
 * tests share.
 */
package com.ralvevan.beaconplusbasesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.database.Cursor;

import com.ralvevan.assistplussdk.R;
import com.ralvevan.beaconplusbasesdk.initialization.SdkMode;
import com.ralvevan.beaconplusbasesdk.scanning.BaseSDKActionReceiver;
import com.ralvevan.beaconplusbasesdk.utils.DBHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/**
 * The SDK starts, local-mode init, error texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndInitTest extends SdkTestSupport {

    /**
     * Two beacons of BEACON_UUID with major 1 and minors 1 and 2, each with its own spot.
     */
    static JSONObject localConfig() throws Exception {
        return new JSONObject("{\"configuration\": {\"minIn\": 1, \"minOut\": 1, \"minFound\": 60, \"minLost\": 120,"
                + " \"thresholdSignal\": -100, \"signalShort\": -45, \"signalMedium\": -70, \"signalFar\": -90},"
                + " \"devices\": ["
                + "  {\"deviceId\": \"" + BEACON_UUID + "-1-1\", \"spotId\": \"S-A\", \"spotName\": \"Entrance\", \"type\": 1},"
                + "  {\"deviceId\": \"" + BEACON_UUID + "-1-2\", \"spotId\": \"S-B\", \"spotName\": \"Lobby\", \"type\": 1}],"
                + " \"scanResultMode\": 1}");
    }

    @Test
    public void startRegistersReceiverAndRestoresStoredDeployments() throws Exception {
        // getInstance alone, before any init, is enough to register BaseSDKActionReceiver.
        BeaconPlusManager manager = BeaconPlusManager.getInstance(app);
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            registered |= receiver instanceof BaseSDKActionReceiver;
        }
        assertTrue("BaseSDKActionReceiver registered", registered);

        assertEquals(0, awaitInit(callback -> manager.init(SdkMode.WITHOUT_SERVER, callback)));
        manager.addDeploymentConfiguration(7, localConfig());

        // resetSdk drops the singletons but keeps the application's storage, so the second init
        // must restore deployment 7 and both its devices from what the first run stored.
        resetSdk(); // a new process on the same storage
        BeaconPlusManager restarted = BeaconPlusManager.getInstance(app);
        assertEquals(0, awaitInit(callback -> restarted.init(SdkMode.WITHOUT_SERVER, callback)));
        assertEquals(1, restarted.getDeployments().size());
        assertEquals(7, restarted.getDeployments().get(0).getDeploymentId());
        assertEquals(2, restarted.getDeployments().get(0).getConfiguration().getDevices().size());
    }

    @Test
    public void localInitSucceedsAndStoresTheInstallLogOnce() {
        BeaconPlusManager manager = BeaconPlusManager.getInstance(app);
        assertEquals(0, awaitInit(callback -> manager.init(SdkMode.WITHOUT_SERVER, callback)));
        // The install log row is awaited separately, since it need not exist yet when the init
        // callback fires.
        idleUntil("install log stored", () -> installLogCount() == 1);

        assertEquals(0, awaitInit(callback -> manager.init(SdkMode.WITHOUT_SERVER, callback)));
        // Real time for any late write; the count must still be 1 after the second init.
        sleep(300);
        assertEquals(1, installLogCount());
    }

    private static int installLogCount() {
        // Matches log rows whose message starts with 3004 and a comma; try-with-resources closes
        // the cursor.
        try (Cursor cursor = DBHelper.getInstance().getReadableDatabase()
                .rawQuery("SELECT * FROM logs WHERE log_message LIKE ?", new String[]{"3004,%"})) {
            return cursor.getCount();
        }
    }

    @Test
    public void errorsCarryTheTextOfTheirCode() {
        BeaconPlusManager manager = BeaconPlusManager.getInstance(app);
        try {
            // A call before init throws 2401 with the text of the not-initialized string resource.
            manager.getDeployments();
            fail("getDeployments before init must throw");
        } catch (BeaconPlusError error) {
            assertEquals(2401, error.getErrorCode());
            assertEquals(app.getString(R.string.txt_error_not_initialized), error.getMessage());
        }
    }
}
