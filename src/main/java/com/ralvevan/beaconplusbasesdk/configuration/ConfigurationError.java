package com.ralvevan.beaconplusbasesdk.configuration;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.utils.SDKErrorBuilder;

/**
 * Error raised while fetching, parsing or storing a deployment configuration.
 */
public class ConfigurationError extends BeaconPlusError {

    public ConfigurationError(int code) {
        super(code, SDKErrorBuilder.generateErrorMessage(code));
    }
}
