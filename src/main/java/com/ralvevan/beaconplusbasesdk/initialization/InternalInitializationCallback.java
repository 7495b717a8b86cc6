package com.ralvevan.beaconplusbasesdk.initialization;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;

/**
 * <p>Internal callback for the steps of the initialization process.</p>
 */
interface InternalInitializationCallback {

    /**
     * <p>This method will be triggered when the core API base has been received.</p>
     *
     * @param baseAPI core API base received from the API response.
     */
    void onCoreApiBaseReceived(String baseAPI);

    /**
     * <p>Callback triggered if initialization error occurs due to some reason.</p>
     *
     * @param error error that occurred during the initialization process.
     */
    void onInitializationError(BeaconPlusError error);

    /**
     * <p>Triggered when SDK has successfully retrieved the updated values for the deployment.</p>.
     */
    void onConfigurationReceived();
}
