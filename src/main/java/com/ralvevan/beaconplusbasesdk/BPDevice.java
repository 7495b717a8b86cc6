/*
 * Holds one device's values (id, deployment, spot, range, signal strength, battery and type) in
 * final fields, and lets Android pass it between components as a Parcelable. writeToParcel and the
 * Parcel constructor must agree on one field order. The Range enum is stored as its ordinal, or -1
 * for null. Equality and hashing depend on the id alone.
 */
package com.ralvevan.beaconplusbasesdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvevan.beaconplusbasesdk.configuration.Range;

public class BPDevice implements Parcelable {

    private final String      idString;
    private final long        deploymentId;
    private final String      spotId, spotName;
    private final Range       range;
    private final long        rssi, battery;
    private final int         type;

    public BPDevice (String id, long deploymentId, String spotId, String spotName, Range range, long rssi, long battery, int type) {

        this.idString     = id;
        this.deploymentId = deploymentId;
        this.spotId       = spotId;
        this.spotName     = spotName;
        this.range        = range;
        this.rssi         = rssi;
        this.battery      = battery;
        this.type         = type;
    }

    /**
     * Copies each field from the given device; the Strings and the Range value are shared by
     * reference, not duplicated.
     */
    public BPDevice (BPDevice bpDevice) {

        this.idString     = bpDevice.idString;
        this.deploymentId = bpDevice.deploymentId;
        this.spotId       = bpDevice.spotId;
        this.spotName     = bpDevice.spotName;
        this.range        = bpDevice.range;
        this.rssi         = bpDevice.rssi;
        this.battery      = bpDevice.battery;
        this.type         = bpDevice.type;
    }

    public String getId () {
        return this.idString;
    }

    public long getDeploymentId() {
        return deploymentId;
    }

    public String getSpotId () {
        return this.spotId;
    }

    public String getSpotName () {
        return this.spotName;
    }

    public Range getRange () {
        return this.range;
    }

    public long getRssi () {
        return this.rssi;
    }

    public long getBattery () {
        return this.battery;
    }

    public int getType () {
        return this.type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.idString);
        dest.writeLong(this.deploymentId);
        dest.writeString(this.spotId);
        dest.writeString(this.spotName);
        // Null becomes -1, which no ordinal can equal since ordinals start at 0. Reordering the
        // Range constants changes what an already written ordinal decodes to.
        dest.writeInt(this.range == null ? -1 : this.range.ordinal());
        dest.writeLong(this.rssi);
        dest.writeLong(this.battery);
        dest.writeInt(this.type);
    }

    public static final Parcelable.Creator<BPDevice> CREATOR = new Parcelable.Creator<BPDevice>() {

        @Override
        public BPDevice createFromParcel(Parcel source) {
            return new BPDevice(source);
        }

        @Override
        public BPDevice[] newArray(int size) {
            return new BPDevice[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: String, long, String, String, int, long,
     * long, int. Reading any field out of turn shifts every later one.
     */
    protected BPDevice(Parcel in) {
        this.idString = in.readString();
        this.deploymentId = in.readLong();
        this.spotId = in.readString();
        this.spotName = in.readString();
        int tmpRange = in.readInt();
        // For example a stored 1 yields Range.values()[1], the second constant, while -1 restores
        // null.
        this.range = tmpRange == -1 ? null : Range.values()[tmpRange];
        this.rssi = in.readLong();
        this.battery = in.readLong();
        this.type = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public String toString() {
        return "id : " + this.idString + "\n" +
               "deploymentId : " + this.deploymentId + "\n" +
               "spotId : " + this.spotId + "\n" +
               "spotName : " + this.spotName + "\n" +
               "range : " + this.range + "\n" +
               "rssi : " + this.rssi + "\n" +
               "battery : " + this.battery + "\n" +
               "type : " + this.type;
    }

    /**
     * Compares ids only, so two devices with the same id but different rssi or battery are equal.
     * If either id is null the result is false, even when comparing an object with itself.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof BPDevice &&
               ((BPDevice) obj).idString != null &&
               ((BPDevice) obj).idString.equals(this.idString);
    }

    @Override
    public int hashCode() {
        // Equal devices always share a non-null id and therefore a hash. A device with a null id
        // falls back to the identity hash, which fits equals never matching it.
        return this.idString == null ? super.hashCode() : this.idString.hashCode();
    }
}
