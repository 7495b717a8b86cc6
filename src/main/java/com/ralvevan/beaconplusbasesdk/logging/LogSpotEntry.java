/*
 * Builds a spot entry log for a device, using the SPOT_ENTRY_LOG type and the device's deployment
 * id, and creates its message at construction.
 */
package com.ralvevan.beaconplusbasesdk.logging;

import com.ralvevan.beaconplusbasesdk.BPDevice;

/**
 * Contains spot entering related info
 */
public class LogSpotEntry extends Log {

    public LogSpotEntry(BPDevice device) {
        super(LogType.SPOT_ENTRY_LOG, device.getDeploymentId());
        buildLogMessage(device);
    }

    @Override
    void buildLogMessage(BPDevice device) {
        // Comma-separated: code, current time in ms, spot id, device id, type, rssi, battery, e.g.
        // "3002,<ms>,<spot>,..."; the time is when the entry is built.
        logMessage = super.getLogType().getLogCode() +
                "," + System.currentTimeMillis() +
                "," + device.getSpotId() +
                "," + device.getId() +
                "," + device.getType() +
                "," + device.getRssi() +
                "," + device.getBattery();
    }
}
