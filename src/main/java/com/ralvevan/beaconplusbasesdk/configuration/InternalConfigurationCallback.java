package com.ralvevan.beaconplusbasesdk.configuration;

import org.json.JSONObject;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;

/**
 * <p>Internal callback for the steps of a configuration fetch by {@link ConfigurationApiManager}.</p>
 */
interface InternalConfigurationCallback {

    /**
     * The configuration API answered with this body.
     */
    void onConfigurationJsonReceived(JSONObject configurationJson);

    /**
     * The deployments are stored, or the stored ones are kept.
     */
    void onDeviceListSaved();

    void onConfigurationError(BeaconPlusError error);
}
