package com.ralvevan.beaconplusbasesdk.logging;

/**
 * Log codes for MetaData, device found, spot entering, spot exiting, client install and spot ping logs,
 * used as the header of each log entry
 */
public enum LogType {
    /**
     * Each code becomes the first field of a log message, so values must stay unique.
     */
    LOG_META_DATA("3000"),
    DEVICE_FOUND_LOG("3001"),
    SPOT_ENTRY_LOG("3002"),
    SPOT_EXIT_LOG("3003"),
    CLIENT_INSTALL_LOG("3004"),
    SPOT_PING_LOG("3005");

    private final String mLogCode;

    LogType(String logCode) {
        this.mLogCode = logCode;
    }

    public String getLogCode() {
        return mLogCode;
    }
}
