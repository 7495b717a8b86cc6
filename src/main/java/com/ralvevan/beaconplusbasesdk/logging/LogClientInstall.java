/*
 * Builds the comma-separated message for a client-install log entry. The message holds the log
 * code, the current time, the unique installer id, a fixed SDK string and the Android release. It
 * uses no device and is stored with deployment id 0.
 */
package com.ralvevan.beaconplusbasesdk.logging;

import android.os.Build;

import com.ralvevan.beaconplusbasesdk.BPDevice;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Utilities;

/**
 * <p>Log class for {@link LogType#CLIENT_INSTALL_LOG}.</p>
 */
public class LogClientInstall extends Log {

    public LogClientInstall() {
        super(LogType.CLIENT_INSTALL_LOG, 0L);
        // The message is built in the constructor, so getLogMessage is ready as soon as the object
        // exists; null is passed because no device field is read.
        buildLogMessage(null);
    }

    /**
     * @param beaconPlusDevice {@link BPDevice} object
     * @see Log#buildLogMessage(BPDevice)
     */
    @Override
    void buildLogMessage(BPDevice beaconPlusDevice) {
        try {
            StringBuilder builder = new StringBuilder();
            // Produces, for example, "<code>,1700000000000,<installerId>,1.0.7,Android 9".
            builder.append(super.getLogType().getLogCode()).append(",")
                    .append(System.currentTimeMillis()).append(",")
                    .append(Utilities.getUniqueInstallerId()).append(",")
                    .append("1.0.7").append(",")
                    .append("Android ").append(Build.VERSION.RELEASE);
            super.logMessage = builder.toString();
        } catch (Exception e) {
            // When building fails, the exception is only logged and this method leaves logMessage
            // unset.
            Logger.printStackTrace(e);
        }
    }
}
