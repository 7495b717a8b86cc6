/*
 * Pairs a deployment id with its configuration. Both are set once in the constructor and only read
 * after that.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

/**
 * A deployment added to the SDK, with its configuration.
 */
public class BPDeployment {

    private final long deploymentId;
    private final BPConfiguration configuration;

    public BPDeployment(long deploymentId, BPConfiguration configuration) {
        this.deploymentId = deploymentId;
        this.configuration = configuration;
    }

    public long getDeploymentId() {
        return deploymentId;
    }

    public BPConfiguration getConfiguration() {
        return configuration;
    }
}
