/*
 * Holds one deployment's scan settings: the timing windows and signal thresholds inherited from
 * ScanSettings, plus sync intervals, the log server, the scan mode and the list of configured
 * spots. buildScanSettings fills the object from server JSON in three steps. It reads the values,
 * converting seconds to milliseconds, then puts defaults on missing keys, then resets out-of-range
 * values to defaults, and finally copies minIn into minSwitchTime. Instances also travel through
 * Android Parcels, where writeToParcel and the Parcel constructor must keep the same field order.
 * cloneFrom copies settings from one instance into another.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvevan.beaconplusbasesdk.BPDevice;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.scanning.ScanSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 *
 * Scan configuration, holding the timing and signal thresholds used while scanning.
 *
 */
@SuppressWarnings({"unused"})
public class BPConfiguration extends ScanSettings implements Parcelable {

    // -------- Constants -------------------------------------

    private static final int MINIMUM_SIGNAL                 = -127;

    // Defaults are in milliseconds, matching the fields after buildScanSettings multiplies
    // incoming seconds by 1000; for example 1800000 ms is 30 minutes. The three signal defaults
    // are dBm values.
    private static final int DEFAULT_MIN_IN                 =    5000;
    private static final int DEFAULT_MIN_OUT                =   30000;
    private static final int DEFAULT_MIN_FOUND              =   60000;
    private static final int DEFAULT_MIN_LOST               =  120000;
    private static final int DEFAULT_SIGNAL_SHORT           =     -45;
    private static final int DEFAULT_SIGNAL_MEDIUM          =     -70;
    private static final int DEFAULT_SIGNAL_FAR             =     -90;
    private static final int DEFAULT_SYNC_INTERVAL          = 1800000;
    private static final int DEFAULT_LOG_SYNC_INTERVAL      = 1800000;

    // Lower bounds in milliseconds, used by setMinimum; MAXIMUM_SIGNAL is the upper bound for the
    // three signal fields.
    private static final int MINIMUM_MIN_IN                 =    1000;
    private static final int MINIMUM_MIN_OUT                =    1000;
    private static final int MINIMUM_MIN_LOST               =    1000;
    private static final int MINIMUM_MIN_FOUND              =    1000;
    private static final int MAXIMUM_SIGNAL                 =       0;
    private static final int MINIMUM_SYNC_INTERVAL          =    1000;
    private static final int MINIMUM_LOG_SYNC_INTERVAL      =    1000;

    /* package */ static class KEYS {
        /**
         * JSON field names shared by buildScanSettings and ConfigurationBuilder, which read and
         * write the same keys, so renaming one changes both the server format and the
         * stored-preference format.
         */
        static final String CONFIGURATION          = "configuration";
        static final String LOG_SERVER_URL         = "logServerURL";
        static final String UPLOAD_TOKEN           = "uploadToken";
        static final String MIN_IN                 = "minIn";
        static final String MIN_OUT                = "minOut";
        static final String MIN_LOST               = "minLost";
        static final String MIN_FOUND              = "minFound";
        static final String THRESHOLD_SIGNAL       = "thresholdSignal";
        static final String SYNC_INTERVAL          = "syncInterval";
        static final String LOG_SYNC_INTERVAL      = "logSyncInterval";
        static final String SIGNAL_SHORT           = "signalShort";
        static final String SIGNAL_MEDIUM          = "signalMedium";
        static final String SIGNAL_FAR             = "signalFar";
        static final String SCAN_MODE              = "scanMode";
        static final String SCAN_RESULT_MODE       = "scanResultMode";
        static final String LOG_FLAGS              = "logFlags";

        /**
         * Keys for each entry of the devices array; ConfigurationBuilder takes spotType over type
         * when an entry has both.
         */
        static final String DEVICES                = "devices";
        static final String CONFIGS                = "configs";
        static final String DEVICE_ID              = "deviceId";
        static final String SPOT_ID                = "spotId";
        static final String SPOT_TYPE              = "spotType";
        static final String SPOT_NAME              = "spotName";
        static final String DEVICE_TYPE            = "type";

        private KEYS() {}
    }

    // -------- Variables -------------------------------------

    protected String          logServerURL;
    protected String          uploadToken;
    // Both sync intervals are held in milliseconds.
    protected long            syncInterval;
    protected long            logSyncInterval;
    // Starts empty rather than null, so getDevices and ConfigurationBuilder.buildJson can iterate
    // a freshly built object; the Parcel constructor replaces it with the unparcelled list.
    protected SpotList        bpDeviceList = new SpotList();
    protected String          scanMode;
    protected int             scanResultMode;

    // -------- Constructors ----------------------------------

    public BPConfiguration() {}

    // -------- Functions -------------------------------------

    public String getLogServerURL() {
        return logServerURL;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    // The timing getters return inherited ScanSettings fields, in milliseconds once
    // buildScanSettings has run.
    public int getMinIn() {
        return minIn;
    }

    public int getMinOut() {
        return minOut;
    }

    public int getMinFound() {
        return minFound;
    }

    public int getMinLost() {
        return minLost;
    }

    public int getThresholdSignal() {
        return thresholdSignal;
    }

    public long getSyncInterval() {
        return syncInterval;
    }

    public long getLogSyncInterval() {
        return logSyncInterval;
    }

    public int getSignalShort() {
        return signalShort;
    }

    public int getSignalMedium() {
        return signalMedium;
    }

    public int getSignalFar() {
        return signalFar;
    }

    // Returns the held list itself, so changes made by the caller change this configuration.
    public SpotList getSpotListInternal() {
        return bpDeviceList;
    }

    // Builds a new list on each call, converting every Detected entry with deliverable() in the
    // list's iteration order; an empty spot list gives an empty result.
    public List<BPDevice>getDevices() {
        List<BPDevice> devices = new ArrayList<>();
        for (Spot.Beacon.Detected bpDevice : bpDeviceList) {
            devices.add(bpDevice.deliverable());
        }
        return devices;
    }

    public String getScanMode() {
        return scanMode;
    }

    public int getScanResultMode() {
        return scanResultMode;
    }

    // Copies the timing, signal, sync, log-server and scan-mode settings from another instance.
    // The spot list and upload token keep their current values, and a null argument changes
    // nothing.
    void cloneFrom(BPConfiguration configuration) {
        if (null != configuration) {
            logServerURL    = configuration.logServerURL;
            minIn           = configuration.minIn;
            minOut          = configuration.minOut;
            minFound        = configuration.minFound;
            minLost         = configuration.minLost;
            thresholdSignal = configuration.thresholdSignal;
            syncInterval    = configuration.syncInterval;
            logSyncInterval = configuration.logSyncInterval;
            signalShort     = configuration.signalShort;
            signalMedium    = configuration.signalMedium;
            signalFar       = configuration.signalFar;
            scanMode        = configuration.scanMode;
            scanResultMode  = configuration.scanResultMode;
        }
    }

    // Appends this class's fields to the ScanSettings text, one per line.
    public String toString() {
        return super.toString() +
        "\nlogServerURL : "     + logServerURL +
        "\nsyncInterval : "     + syncInterval +
        "\nlogSyncInterval : "  + logSyncInterval +
        "\nscanMode : "         + scanMode +
        "\nscanResultMode : "   + scanResultMode;
    }

    // -------- Package Methods -------------------------------

    /* package */ void buildScanSettings(final JSONObject scanSettings) throws BeaconPlusError {

        // Missing keys read as an empty string or 0 here; setDefaults replaces the ones it covers.
        logServerURL    = scanSettings.optString(KEYS.LOG_SERVER_URL);
        // The server sends times in seconds; for example syncInterval 60 becomes 60000 ms and
        // minIn 5 becomes 5000 ms.
        syncInterval    = scanSettings.optLong(KEYS.SYNC_INTERVAL) * 1000;
        logSyncInterval = scanSettings.optLong(KEYS.LOG_SYNC_INTERVAL) * 1000;
        minIn           = scanSettings.optInt(KEYS.MIN_IN) * 1000;
        minOut          = scanSettings.optInt(KEYS.MIN_OUT) * 1000;
        minFound        = scanSettings.optInt(KEYS.MIN_FOUND) * 1000;
        minLost         = scanSettings.optInt(KEYS.MIN_LOST) * 1000;
        // thresholdSignal gets no default and no range check, so a missing key leaves it at 0.
        thresholdSignal = scanSettings.optInt(KEYS.THRESHOLD_SIGNAL);
        signalShort     = scanSettings.optInt(KEYS.SIGNAL_SHORT);
        signalMedium    = scanSettings.optInt(KEYS.SIGNAL_MEDIUM);
        signalFar       = scanSettings.optInt(KEYS.SIGNAL_FAR);

        // The order matters because a missing signal key reads as 0, which lies inside [-127, 0]
        // and would pass setMinimum unchanged. Running setDefaults first turns a missing
        // signalShort into -45. setMinimum then catches values that were present but too small,
        // such as minOut 0, which becomes 30000.
        setDefaults(scanSettings);
        setMinimum();

        // minSwitchTime takes the final minIn, after defaults and range checks.
        minSwitchTime  = minIn;
    }

    // An out-of-range value is reset to its default, not raised to the minimum. For example, minIn
    // 500 ms becomes 5000, not 1000. Signals must lie in [-127, 0] dBm, inclusive.
    private void setMinimum() {
        // The comparison uses milliseconds, so a syncInterval of 0 seconds gives 0 ms, which is
        // below 1000 and becomes 1800000.
        if (MINIMUM_SYNC_INTERVAL > syncInterval) {
            syncInterval = DEFAULT_SYNC_INTERVAL;
        }
        if (MINIMUM_LOG_SYNC_INTERVAL > logSyncInterval) {
            logSyncInterval = DEFAULT_LOG_SYNC_INTERVAL;
        }
        if (MINIMUM_MIN_IN > minIn) {
            minIn = DEFAULT_MIN_IN;
        }
        if (MINIMUM_MIN_OUT > minOut) {
            minOut = DEFAULT_MIN_OUT;
        }
        if (MINIMUM_MIN_FOUND > minFound) {
            minFound = DEFAULT_MIN_FOUND;
        }
        if (MINIMUM_MIN_LOST > minLost) {
            minLost = DEFAULT_MIN_LOST;
        }
        if (MINIMUM_SIGNAL > signalShort || signalShort > MAXIMUM_SIGNAL) {
            signalShort = DEFAULT_SIGNAL_SHORT;
        }
        if (MINIMUM_SIGNAL > signalMedium || signalMedium > MAXIMUM_SIGNAL) {
            signalMedium = DEFAULT_SIGNAL_MEDIUM;
        }
        if (MINIMUM_SIGNAL > signalFar || signalFar > MAXIMUM_SIGNAL) {
            signalFar = DEFAULT_SIGNAL_FAR;
        }
    }

    // Checks only whether each key is present, not its value; a present but out-of-range value is
    // left for setMinimum.
    private void setDefaults(final JSONObject scanSettings) {
        if (!scanSettings.has(KEYS.MIN_IN)) {
            minIn = DEFAULT_MIN_IN;
        }
        if (!scanSettings.has(KEYS.MIN_OUT)) {
            minOut = DEFAULT_MIN_OUT;
        }
        if (!scanSettings.has(KEYS.MIN_FOUND)) {
            minFound = DEFAULT_MIN_FOUND;
        }
        if (!scanSettings.has(KEYS.MIN_LOST)) {
            minLost = DEFAULT_MIN_LOST;
        }
        if (!scanSettings.has(KEYS.SIGNAL_SHORT)) {
            signalShort = DEFAULT_SIGNAL_SHORT;
        }
        if (!scanSettings.has(KEYS.SIGNAL_MEDIUM)) {
            signalMedium = DEFAULT_SIGNAL_MEDIUM;
        }
        if (!scanSettings.has(KEYS.SIGNAL_FAR)) {
            signalFar = DEFAULT_SIGNAL_FAR;
        }
        if (!scanSettings.has(KEYS.SYNC_INTERVAL)) {
            syncInterval = DEFAULT_SYNC_INTERVAL;
        }
        if (!scanSettings.has(KEYS.LOG_SYNC_INTERVAL)) {
            logSyncInterval = DEFAULT_LOG_SYNC_INTERVAL;
        }
    }

    // -------- Parcelable Implementation ---------------------

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents mask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor: ScanSettings fields
        // first, then these five, then the spot list. Changing one side without the other misreads
        // every later field.
        super.writeToParcel(dest, flags);
        dest.writeString(logServerURL);
        dest.writeLong(syncInterval);
        dest.writeLong(logSyncInterval);
        dest.writeString(scanMode);
        dest.writeInt(scanResultMode);

        // The spot list is written last, as a nested Parcelable with no flags.
        dest.writeParcelable(bpDeviceList, 0);
    }

    // Android uses this creator to rebuild instances and arrays from a Parcel.
    public static final Parcelable.Creator<BPConfiguration> CREATOR = new Parcelable.Creator<BPConfiguration>() {

        @Override
        public BPConfiguration createFromParcel(Parcel source) {
            return new BPConfiguration(source);
        }

        @Override
        public BPConfiguration[] newArray(int size) {
            return new BPConfiguration[size];
        }
    };

    protected BPConfiguration(Parcel in) {
        // Reads in exactly the order writeToParcel wrote.
        super(in);

        logServerURL    = in.readString();
        syncInterval    = in.readLong();
        logSyncInterval = in.readLong();
        scanMode        = in.readString();
        scanResultMode  = in.readInt();

        // The SpotList class loader is passed so that the nested Parcelable's class can be found
        // while unparcelling.
        bpDeviceList    = in.readParcelable(SpotList.class.getClassLoader());
    }
}
