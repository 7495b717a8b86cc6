package com.ralvevan.beaconplusbasesdk.scanning;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.utils.SDKErrorBuilder;

/**
 * Error reported to a ScanNotifier when a scan cannot start or stops on a failure.
 */
public class ScanError extends BeaconPlusError {

    public ScanError(int code) {
        super(code, SDKErrorBuilder.generateErrorMessage(code));
    }
}
