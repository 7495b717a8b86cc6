/*
 * Builds the comma-separated message for a found-beacon log entry from one scanned device. The
 * entry is tagged with that device's deployment id.
 */
package com.ralvevan.beaconplusbasesdk.logging;

import com.ralvevan.beaconplusbasesdk.BPDevice;

/**
 * <p>Log class for {@link LogType#DEVICE_FOUND_LOG}.</p>
 */
public class LogFoundBeacon extends Log {

    public LogFoundBeacon(BPDevice beaconPlusDevice) {
        // The device must not be null: its deployment id is read here, and its fields are read
        // again when the message is built.
        super(LogType.DEVICE_FOUND_LOG, beaconPlusDevice.getDeploymentId());
        buildLogMessage(beaconPlusDevice);
    }

    /**
     * @param beaconPlusDevice {@link BPDevice} object
     * @see Log#buildLogMessage(BPDevice)
     */
    @Override
    void buildLogMessage(BPDevice beaconPlusDevice) {
        StringBuilder builder = new StringBuilder();
        // Field order is log code, timestamp, device id, type, RSSI and battery. Unlike the
        // install log, there is no try/catch, so a failure reaches the caller.
        builder.append(super.getLogType().getLogCode()).append(",")
                .append(System.currentTimeMillis()).append(",")
                .append(beaconPlusDevice.getId()).append(",")
                .append(beaconPlusDevice.getType()).append(",")
                .append(beaconPlusDevice.getRssi()).append(",")
                .append(beaconPlusDevice.getBattery());

        super.logMessage = builder.toString();
    }
}
