package com.ralvevan.beaconplusbasesdk.scanning;

/**
 * Scan duty cycle of ScanService, in ms: how long each scan runs, how long it pauses, and how long
 * nothing may be seen before the next lazier mode takes over.
 */
public enum ScanMode {
    AGGRESSIVE(5000, 1000, 30000),
    MODERATE(3000, 5000, 60000),
    LAZY(2000, 15000, Long.MAX_VALUE);

    public final long mScanOnWindow;
    public final long mScanOffWindow;
    public final long mScanModeDownDuration;

    ScanMode(long scanOnWindow, long scanOffWindow, long scanModeDownDuration) {
        mScanOnWindow = scanOnWindow;
        mScanOffWindow = scanOffWindow;
        mScanModeDownDuration = scanModeDownDuration;
    }

    /**
     * The next lazier mode; the laziest stays as it is.
     */
    public ScanMode downgrade() {
        return values()[Math.min(ordinal() + 1, values().length - 1)];
    }

    public ScanMode reset() {
        return AGGRESSIVE;
    }
}
