package com.ralvevan.beaconplusbasesdk.configuration;

/**
 * Distance band of a beacon, from its RSSI and the signal bounds of the configuration. BPDevice
 * parcels it by ordinal, so the order of the constants must not change.
 */
public enum Range {
    SHORT,
    MEDIUM,
    FAR,
    OUT_OF_RANGE;

    /**
     * Each bound is inclusive. With the defaults (signalFar -90, signalMedium -70, signalShort -45):
     * -45 and above is SHORT, -70 to -46 MEDIUM, -90 to -71 FAR, below -90 OUT_OF_RANGE.
     *
     * @param lowThreshold weakest RSSI still in range (signalFar)
     * @param nearBound    weakest RSSI of the medium band (signalMedium)
     * @param farBound     weakest RSSI of the short band (signalShort)
     */
    public static Range convertToRange(long rssi, int lowThreshold, int nearBound, int farBound) {
        if (rssi >= farBound) {
            return SHORT;
        }
        if (rssi >= nearBound) {
            return MEDIUM;
        }
        if (rssi >= lowThreshold) {
            return FAR;
        }
        return OUT_OF_RANGE;
    }
}
