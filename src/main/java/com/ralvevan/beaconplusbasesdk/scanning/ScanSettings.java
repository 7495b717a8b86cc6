/*
 * Holds the nine integer thresholds a deployment is scanned with and carries them between
 * components as a Parcelable. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so a field added, removed or moved has to change in both places at
 * once, or every later field is read into the wrong slot. Concrete subclasses fill the fields. The
 * static resolveScanPowerMode is independent of them and turns a text power mode into the
 * platform's Bluetooth LE scan mode constant.
 */
package com.ralvevan.beaconplusbasesdk.scanning;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Timing (ms) and signal (dBm) thresholds that ScanService applies to a deployment.
 */
public abstract class ScanSettings implements Parcelable {

    /**
     * Timing thresholds, in the units the comment on the class gives, read and written as plain
     * ints.
     */
    protected int minIn, minOut, minFound, minLost;
    /**
     * Signal bounds in dBm, so the values are usually negative, and a stronger signal is a value
     * closer to zero.
     */
    protected int thresholdSignal, signalShort, signalMedium, signalFar;
    protected int minSwitchTime;

    /**
     * Leaves every field at 0 for a subclass to fill.
     */
    protected ScanSettings() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected ScanSettings(Parcel in) {
        // Each readInt takes the next int of the parcel, so this sequence must match writeToParcel
        // field for field.
        minIn = in.readInt();
        minOut = in.readInt();
        minFound = in.readInt();
        minLost = in.readInt();
        thresholdSignal = in.readInt();
        signalShort = in.readInt();
        signalMedium = in.readInt();
        signalFar = in.readInt();
        minSwitchTime = in.readInt();
    }

    /**
     * Writes the same nine ints in the same order, with no header or version, so both sides must
     * agree on the layout. The flags are not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(minIn);
        dest.writeInt(minOut);
        dest.writeInt(minFound);
        dest.writeInt(minLost);
        dest.writeInt(thresholdSignal);
        dest.writeInt(signalShort);
        dest.writeInt(signalMedium);
        dest.writeInt(signalFar);
        dest.writeInt(minSwitchTime);
    }

    /**
     * Maps the "bcnsdk-scan-power-mode" value to a platform BLE scan mode. Anything but
     * "LOW_POWER" and "LOW_LATENCY" is BALANCED.
     */
    public static int resolveScanPowerMode(String scanPowerMode) {
        // The comparisons are exact and case-sensitive. A null argument is safe here because
        // equals is called on the literal. For example, "low_power" and null both fall through to
        // BALANCED.
        if ("LOW_POWER".equals(scanPowerMode)) {
            return android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_POWER;
        }
        if ("LOW_LATENCY".equals(scanPowerMode)) {
            return android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY;
        }
        return android.bluetooth.le.ScanSettings.SCAN_MODE_BALANCED;
    }

    @Override
    public String toString() {
        // Puts one "name : value" pair on each line, which is readable in a log.
        return "minIn : " + minIn +
                "\nminOut : " + minOut +
                "\nminFound : " + minFound +
                "\nminLost : " + minLost +
                "\nthresholdSignal : " + thresholdSignal +
                "\nsignalShort : " + signalShort +
                "\nsignalMedium : " + signalMedium +
                "\nsignalFar : " + signalFar +
                "\nminSwitchTime : " + minSwitchTime;
    }
}
