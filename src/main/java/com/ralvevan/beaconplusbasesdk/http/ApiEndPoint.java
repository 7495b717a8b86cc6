package com.ralvevan.beaconplusbasesdk.http;

/**
 * Endpoints of the cloud service. FORWARD is asked on the forward service for the core API base;
 * CONFIG is asked on that core API base. The path is also the name that the signature covers.
 */
public enum ApiEndPoint {
    FORWARD("forward"),
    CONFIG("config");

    public final String path;

    ApiEndPoint(String path) {
        this.path = path;
    }
}
