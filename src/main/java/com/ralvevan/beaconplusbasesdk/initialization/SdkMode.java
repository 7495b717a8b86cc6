package com.ralvevan.beaconplusbasesdk.initialization;

/**
 * How the SDK gets its deployment configurations. Stored by ordinal under "bcnsdk-mode", so the
 * order of the constants must not change.
 */
public enum SdkMode {
    /**
     * Configurations come from the cloud service, fetched with a service key and app secret.
     */
    WITH_SERVER,
    /**
     * Configurations are added by the app through addDeploymentConfiguration.
     */
    WITHOUT_SERVER
}
