/*
 * Checks the rules scanning relies on against the real SDK classes. ScanMode downgrades step by
 * step and resets, and a SpotList matches an advertised beacon to a configured spot and fills in
 * its spot data. ConfigurationManager reports an answer without configs as a failure, and
 * BPConfiguration keeps its values and spots through a Parcel round trip.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.ralvevan.beaconplusbasesdk.BPDevice;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.SdkTestSupport;
import com.ralvevan.beaconplusbasesdk.scanning.ScanMode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules scanning rests on: scan duty cycle, matching advertisements to spots, and the
 * configuration that travels to ScanService in a parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationRulesTest extends SdkTestSupport {

    /**
     * Builds a detected beacon from an id string alone, so it has no spot or deployment until a
     * SpotList match fills them in.
     */
    private static Spot.Beacon.Detected beacon(String id) {
        Spot.Beacon.Detected beacon = new Spot.Beacon.Detected();
        beacon.generateBeaconObject(id);
        return beacon;
    }

    @Test
    public void scanModeDowngradesStepByStepAndResetsToAggressive() {
        // The walk starts at the first constant, which must be AGGRESSIVE.
        assertEquals(ScanMode.AGGRESSIVE, ScanMode.values()[0]);
        ScanMode mode = ScanMode.AGGRESSIVE;
        // From the first mode, length - 1 downgrades must each lengthen the scan-off window and
        // end on the last mode, which then downgrades to itself.
        for (int i = 1; i < ScanMode.values().length; i++) {
            ScanMode lazier = mode.downgrade();
            assertTrue(lazier.mScanOffWindow > mode.mScanOffWindow);
            mode = lazier;
        }
        assertEquals(mode, mode.downgrade());
        assertEquals(ScanMode.AGGRESSIVE, mode.reset());
    }

    @Test
    public void spotListMatchesByBeaconAndGivesTheAdvertisementItsSpot() throws Exception {
        // The entry whose deviceId is not UUID-major-minor is left out, so two entries give a list
        // of one.
        SpotList monitored = ConfigurationBuilder.buildDeviceList(7, new JSONArray()
                .put(new JSONObject().put("deviceId", BEACON_UUID + "-1-1").put("spotId", "S-A").put("spotName", "Entrance").put("type", 3))
                .put(new JSONObject().put("deviceId", "bad-id").put("spotId", "S-X").put("spotName", "Skipped")));
        assertEquals(1, monitored.size());

        Spot.Beacon.Detected advertised = beacon(BEACON_UUID + "-1-1");
        assertNull(advertised.getSpotId());
        // containsBeacon both answers and copies the matching spot's deployment, spot id and type
        // onto the advertised beacon, which had none before.
        assertTrue(monitored.containsBeacon(advertised));
        assertEquals(7, advertised.getDeploymentId());
        assertEquals("S-A", advertised.getSpotId());
        assertEquals(3, advertised.deliverable().getType());

        // Minor 2 is not configured, so it neither matches nor removes, while removing the
        // configured beacon empties the list.
        assertFalse(monitored.containsBeacon(beacon(BEACON_UUID + "-1-2")));
        assertFalse(monitored.removeBeacon(beacon(BEACON_UUID + "-1-2")));
        assertTrue(monitored.removeBeacon(beacon(BEACON_UUID + "-1-1")));
        assertTrue(monitored.isEmpty());
    }

    @Test
    public void anAnswerWithoutConfigsReachesTheCallbackAsAFailure() {
        // The callback has run by the time onConfigurationJsonReceived returns, which is why
        // result is checked straight after.
        BeaconPlusManager.getInstance(app);
        final int[] result = {-1};
        ConfigurationManager.getInstance(new ConfigurationCallback() {
            @Override
            public void onConfigurationSuccess() {
                result[0] = 0;
            }

            @Override
            public void onConfigurationFailure(BeaconPlusError error) {
                result[0] = error.getErrorCode();
            }
        }).onConfigurationJsonReceived(new JSONObject());
        // An empty answer carries no configuration and ends as 2402.
        assertEquals(2402, result[0]);
    }

    @Test
    public void configurationSurvivesAParcelWithItsSpots() throws Exception {
        BeaconPlusManager.getInstance(app);
        JSONObject json = new JSONObject("{\"configuration\": {\"minIn\": 2, \"minOut\": 3, \"signalShort\": -40},"
                + " \"devices\": [{\"deviceId\": \"" + BEACON_UUID + "-1-1\", \"spotId\": \"S-A\", \"spotName\": \"Entrance\"}],"
                + " \"logServerURL\": \"http://127.0.0.1/logs\", \"scanResultMode\": 0}");
        // Seconds become milliseconds, minIn 2 to 2000 and minOut 3 to 3000, and signalMedium,
        // absent from the JSON, takes -70.
        BPConfiguration configuration = ConfigurationManager.getInstance().addDeploymentConfigurationFromApp(7, json);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(configuration, 0);
        // The parcel is rewound before reading, as writing left its position at the end.
        parcel.setDataPosition(0);
        BPConfiguration copy = parcel.readParcelable(BPConfiguration.class.getClassLoader());
        parcel.recycle();

        assertEquals(2000, copy.getMinIn());
        assertEquals(3000, copy.getMinOut());
        assertEquals(-40, copy.getSignalShort());
        assertEquals(-70, copy.getSignalMedium());
        assertEquals("http://127.0.0.1/logs", copy.getLogServerURL());
        assertEquals(0, copy.getScanResultMode());
        // The device keeps its spot and deployment id across the parcel.
        BPDevice device = copy.getDevices().get(0);
        assertEquals(BEACON_UUID + "-1-1", device.getId());
        assertEquals("S-A", device.getSpotId());
        assertEquals(7, device.getDeploymentId());
    }
}
