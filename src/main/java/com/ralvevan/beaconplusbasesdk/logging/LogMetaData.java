/*
 * Builds the comma-separated message for a metadata log entry: the log code, the unique installer
 * id, a fixed SDK string, the Android release and, when one is saved, a runtime reference id. The
 * entry has no timestamp and is stored with deployment id 0.
 */
package com.ralvevan.beaconplusbasesdk.logging;

import android.os.Build;
import android.text.TextUtils;

import com.ralvevan.beaconplusbasesdk.BPDevice;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;
import com.ralvevan.beaconplusbasesdk.utils.Utilities;

/**
 * <p>Log class for {@link LogType#LOG_META_DATA}.</p>
 */
public class LogMetaData extends Log {

    public LogMetaData() {

        super(LogType.LOG_META_DATA, 0L);
        buildLogMessage(null);
    }

    /**
     * @param beaconPlusDevice {@link BPDevice} object
     * @see Log#buildLogMessage(BPDevice)
     */
    @Override
    void buildLogMessage(BPDevice beaconPlusDevice) {
        try {
            // The reference id is optional; an empty saved value adds nothing to the message.
            String runtimeReference = Preferences.getPreference("bcnsdk-reference-id", "");
            StringBuilder builder = new StringBuilder();
            // With reference "r1" the message ends in "Android <release>,r1"; without one it ends
            // at the release.
            builder.append(super.getLogType().getLogCode()).append(",")
                    .append(Utilities.getUniqueInstallerId()).append(",")
                    .append("1.0.7").append(",")
                    .append("Android ").append(Build.VERSION.RELEASE)
                    .append(((!TextUtils.isEmpty(runtimeReference)) ? "," + runtimeReference : ""));

            super.logMessage = builder.toString();
        } catch (Exception e) {
            // When building fails, the exception is only logged and this method leaves logMessage
            // unset.
            Logger.printStackTrace(e);
        }
    }
}
