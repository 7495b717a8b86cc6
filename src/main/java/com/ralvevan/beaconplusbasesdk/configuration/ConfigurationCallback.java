package com.ralvevan.beaconplusbasesdk.configuration;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;

/**
 * <p>Receives the result of a configuration fetch from {@link ConfigurationManager}.</p>
 */
public interface ConfigurationCallback {

    void onConfigurationSuccess();

    void onConfigurationFailure(BeaconPlusError error);
}
