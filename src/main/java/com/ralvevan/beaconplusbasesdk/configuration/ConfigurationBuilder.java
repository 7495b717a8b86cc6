/*
 * Converts between configuration JSON and BPConfiguration or SpotList objects, and stores
 * configurations through Preferences. build checks the JSON for null and hands it to
 * BPConfiguration.buildScanSettings. buildJson goes the other way: it turns milliseconds back into
 * seconds and nests the settings under a configuration object beside the device array. Device
 * lists are built entry by entry through buildBeacon, which drops entries that fail its checks, so
 * a list may be shorter than its JSON array.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

import android.text.TextUtils;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Configuration Builder class, for parsing and transforming JSON / JSON Array
 * or BPConfiguration / SpotList objects.
 *
 */
class ConfigurationBuilder {

    // -------- Constructors ----------------------------------

    private ConfigurationBuilder() {}

    // -------- Functions -------------------------------------

    static BPConfiguration build(final JSONObject scanConfig) throws BeaconPlusError {
        // The null check in validateConfigValues runs first because buildScanSettings would
        // otherwise call methods on a null JSONObject.
        validateConfigValues(scanConfig);
        BPConfiguration configuration = new BPConfiguration();
        configuration.buildScanSettings(scanConfig);
        return configuration;
    }

    private static void validateConfigValues(final JSONObject scanConfigJson) throws BeaconPlusError {
        boolean configsValid = true;
        if (null == scanConfigJson) {
            throw new ConfigurationError(BeaconPlusError.Codes.CONFIG_JSON_NULL);
        }
        configsValid &= scanConfigJson.has(BPConfiguration.KEYS.MIN_IN);
        configsValid &= scanConfigJson.has(BPConfiguration.KEYS.MIN_OUT);
        configsValid &= scanConfigJson.has(BPConfiguration.KEYS.MIN_FOUND);
        configsValid &= scanConfigJson.has(BPConfiguration.KEYS.MIN_LOST);
        configsValid &= scanConfigJson.has(BPConfiguration.KEYS.THRESHOLD_SIGNAL);
        configsValid &= scanConfigJson.has(BPConfiguration.KEYS.SIGNAL_FAR);
        configsValid &= scanConfigJson.has(BPConfiguration.KEYS.SIGNAL_MEDIUM);
        configsValid &= scanConfigJson.has(BPConfiguration.KEYS.SIGNAL_SHORT);

        configsValid &= scanConfigJson.optInt(BPConfiguration.KEYS.MIN_IN) > 0;
        configsValid &= scanConfigJson.optInt(BPConfiguration.KEYS.MIN_OUT) > 0;
        configsValid &= scanConfigJson.optInt(BPConfiguration.KEYS.MIN_FOUND) > 0;
        configsValid &= scanConfigJson.optInt(BPConfiguration.KEYS.MIN_LOST) > 0;
        configsValid &= scanConfigJson.optInt(BPConfiguration.KEYS.THRESHOLD_SIGNAL) < 0;
        configsValid &= scanConfigJson.optInt(BPConfiguration.KEYS.SIGNAL_SHORT) < 0;
        configsValid &= scanConfigJson.optInt(BPConfiguration.KEYS.SIGNAL_MEDIUM) < 0;
        configsValid &= scanConfigJson.optInt(BPConfiguration.KEYS.SIGNAL_FAR) < 0;
    }

    private static void saveConfiguration(final long deploymentId, final JSONObject config) {
        // Stores the JSON text under the given deployment id.
        Preferences.saveConfiguration(deploymentId, config.toString());
    }

    static void saveConfiguration(final long deploymentId, final BPConfiguration config) throws BeaconPlusError {
        // A null config makes buildJson throw CONFIG_ENTITY_NULL before anything is saved.
        saveConfiguration(deploymentId, buildJson(config));
    }

    static void removeConfiguration(final long deploymentId) {
        Preferences.removeConfiguration(deploymentId);
    }

    static BPConfiguration getConfiguration() throws BeaconPlusError {
        // With nothing stored the text is "{}", which parses to an empty object. build then
        // applies every default, so minIn becomes 5000 ms and signalShort -45, while
        // thresholdSignal stays 0.
        String configuration = Preferences.getPreference("bcnsdk-config-json", "{}");
        try {
            JSONObject configJson = new JSONObject(configuration);
            return build(configJson);
        } catch(JSONException e) {
            Logger.printStackTrace(e);
            // Malformed stored text becomes CONFIG_ERROR_PARSING_JSON_INTO_ENTITY; errors thrown
            // by build itself pass through unchanged.
            throw new ConfigurationError(BeaconPlusError.Codes.CONFIG_ERROR_PARSING_JSON_INTO_ENTITY);
        }
    }

    private static JSONObject buildJson(final BPConfiguration deviceConfig) throws BeaconPlusError {

        if (null == deviceConfig) {
            throw new ConfigurationError(BeaconPlusError.Codes.CONFIG_ENTITY_NULL);
        }

        JSONObject json = new JSONObject();
        JSONObject configuration = new JSONObject();
        JSONArray devices = new JSONArray();

        try {
            // Integer division turns milliseconds back into the seconds that buildScanSettings
            // expects. For example, 5500 ms is stored as 5 and read back as 5000, so sub-second
            // parts are lost.
            configuration.put(BPConfiguration.KEYS.MIN_IN, deviceConfig.getMinIn() / 1000);
            configuration.put(BPConfiguration.KEYS.MIN_OUT, deviceConfig.getMinOut() / 1000);
            configuration.put(BPConfiguration.KEYS.MIN_FOUND, deviceConfig.getMinFound() / 1000);
            configuration.put(BPConfiguration.KEYS.MIN_LOST, deviceConfig.getMinLost() / 1000);
            configuration.put(BPConfiguration.KEYS.SYNC_INTERVAL, deviceConfig.getSyncInterval() / 1000);
            configuration.put(BPConfiguration.KEYS.LOG_SYNC_INTERVAL, deviceConfig.getLogSyncInterval() / 1000);
            configuration.put(BPConfiguration.KEYS.THRESHOLD_SIGNAL, deviceConfig.getThresholdSignal());
            configuration.put(BPConfiguration.KEYS.SIGNAL_FAR, deviceConfig.getSignalFar());
            configuration.put(BPConfiguration.KEYS.SIGNAL_MEDIUM, deviceConfig.getSignalMedium());
            configuration.put(BPConfiguration.KEYS.SIGNAL_SHORT, deviceConfig.getSignalShort());

            // Each spot is written with its id string, spot id, spot name and type, under the keys
            // that buildBeacon reads.
            for (Spot.Beacon.Detected device : deviceConfig.getSpotListInternal()) {
                JSONObject deviceJson = new JSONObject();
                deviceJson.put(BPConfiguration.KEYS.DEVICE_ID, device.idString);
                deviceJson.put(BPConfiguration.KEYS.SPOT_ID, device.spotId);
                deviceJson.put(BPConfiguration.KEYS.SPOT_NAME, device.spotName);
                deviceJson.put(BPConfiguration.KEYS.DEVICE_TYPE, device.type);
                devices.put(deviceJson);
            }

            // The settings sit under a nested configuration key, while devices, the log server
            // URL, the upload token and the scan modes are top-level.
            json.put(BPConfiguration.KEYS.CONFIGURATION, configuration);
            json.put(BPConfiguration.KEYS.DEVICES, devices);
            json.put(BPConfiguration.KEYS.LOG_SERVER_URL, deviceConfig.getLogServerURL());
            json.put(BPConfiguration.KEYS.UPLOAD_TOKEN, deviceConfig.getUploadToken());
            json.put(BPConfiguration.KEYS.SCAN_MODE, deviceConfig.getScanMode());
            json.put(BPConfiguration.KEYS.SCAN_RESULT_MODE, deviceConfig.getScanResultMode());
            return json;
        } catch(JSONException e) {
            Logger.printStackTrace(e);
            throw new ConfigurationError(BeaconPlusError.Codes.CONFIG_ERROR_PARSING_ENTITY_INTO_JSON);
        }
    }

    /**
     * Returns null unless deploymentId is positive, spotId and spotName are non-empty, and the
     * device id splits on "-" into exactly Spot.DEVICE_ID_SEGMENTS parts. A missing deviceId reads
     * as "" and splits into one part, so such an entry is dropped.
     */
    private static Spot.Beacon.Detected buildBeacon(final long deploymentId, final JSONObject deviceObject) {
        Spot.Beacon.Detected bpDevice = null;
        if (null != deviceObject) {
            String deviceId = deviceObject.optString(BPConfiguration.KEYS.DEVICE_ID);
            String spotId = deviceObject.optString(BPConfiguration.KEYS.SPOT_ID);
            String spotName = deviceObject.optString(BPConfiguration.KEYS.SPOT_NAME);
            int typeFromTypeKey = deviceObject.optInt(BPConfiguration.KEYS.DEVICE_TYPE);
            // spotType wins when present; otherwise the type value is used, and with neither key
            // the type is 0.
            int spotType = deviceObject.has(BPConfiguration.KEYS.SPOT_TYPE) ? deviceObject.optInt(BPConfiguration.KEYS.SPOT_TYPE) : typeFromTypeKey;
            String[] deviceIdSet = deviceId.split("-");
            if (0 < deploymentId && !TextUtils.isEmpty(spotId) && !TextUtils.isEmpty(spotName) && Spot.DEVICE_ID_SEGMENTS == deviceIdSet.length) {
                bpDevice = new Spot.Beacon.Detected();
                bpDevice.generateBeaconObject(deviceId, deviceIdSet);
                bpDevice.buildSpot(deploymentId, spotId, spotName, spotType);
            }
        }
        return bpDevice;
    }

    /**
     * devicesJson must be non-null. A missing devices array gives an empty list, and the pager
     * object is read from the same JSON.
     */
    static SpotList buildDeviceList(final long deploymentId, JSONObject devicesJson) {
        SpotList deviceList = new SpotList();
        deviceList.addAll(buildDeviceList(deploymentId, devicesJson.optJSONArray(BPConfiguration.KEYS.DEVICES)));
        deviceList.mPager.build(devicesJson.optJSONObject("pager"));
        return deviceList;
    }

    /**
     * A null array gives an empty list. Entries that are not objects give null from optJSONObject
     * and are skipped, like entries that buildBeacon rejects.
     */
    static SpotList buildDeviceList(final long deploymentId, final JSONArray devices) {
        SpotList deviceList = new SpotList();
        if (null != devices) {
            for (int devicesIndex = 0; devicesIndex < devices.length(); devicesIndex++) {
                Spot.Beacon.Detected bpDevice = buildBeacon(deploymentId, devices.optJSONObject(devicesIndex));
                if (null != bpDevice) {
                    deviceList.add(bpDevice);
                }
            }
        }

        return deviceList;
    }

}
