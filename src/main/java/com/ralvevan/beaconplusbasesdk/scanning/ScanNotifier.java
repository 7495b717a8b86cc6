package com.ralvevan.beaconplusbasesdk.scanning;

import com.ralvevan.beaconplusbasesdk.BPDevice;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;

import java.util.ArrayList;

/**
 * <p>Receives the events of the scans, on the main thread.</p>
 */
public interface ScanNotifier {

    void onStartScanning(long scanId);

    void onStopScanning(long scanId);

    /**
     * The beacons found in the last scan cycle, or one beacon as it is found when the
     * configuration's scanResultMode is 0.
     */
    void onScanResult(ArrayList<BPDevice> devices);

    /**
     * The strongest beacon has held for a while.
     */
    void onFoundBeacon(BPDevice device);

    void onSpotEntry(BPDevice device);

    void onSpotExit(BPDevice device);

    /**
     * The beacon of the current spot has moved into another range.
     */
    void onZoneChanged(BPDevice device);

    void onScanFailure(BeaconPlusError error, long scanId);
}
