package com.ralvevan.beaconplusbasesdk.logging;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;

/**
 * <p>Result of a log upload by {@link LogApiManager}.</p>
 */
interface InternalLogAPICallback {

    void onLogsUploaded();

    void onLogUploadError(BeaconPlusError error);
}
