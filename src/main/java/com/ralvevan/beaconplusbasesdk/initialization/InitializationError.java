package com.ralvevan.beaconplusbasesdk.initialization;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.utils.SDKErrorBuilder;

/**
 * Error raised while initializing the SDK, or when a call needs an initialized SDK.
 */
public class InitializationError extends BeaconPlusError {

    public InitializationError(int code) {
        super(code, SDKErrorBuilder.generateErrorMessage(code));
    }
}
