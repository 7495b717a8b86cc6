/*
 * Builds a spot exit log for a device, using the SPOT_EXIT_LOG type and the device's deployment
 * id, and creates its message at construction.
 */
package com.ralvevan.beaconplusbasesdk.logging;

import com.ralvevan.beaconplusbasesdk.BPDevice;

/**
 * Contains spot exiting related info
 */
public class LogSpotExit extends Log {

    public LogSpotExit(BPDevice device) {
        super(LogType.SPOT_EXIT_LOG, device.getDeploymentId());
        buildLogMessage(device);
    }

    @Override
    void buildLogMessage(BPDevice device) {
        // Comma-separated: code, current time in ms, spot id, device id, type, rssi, battery, e.g.
        // "3003,<ms>,<spot>,..."; the time is when the exit is built.
        logMessage = super.getLogType().getLogCode() +
                "," + System.currentTimeMillis() +
                "," + device.getSpotId() +
                "," + device.getId() +
                "," + device.getType() +
                "," + device.getRssi() +
                "," + device.getBattery();
    }
}
