package com.ralvevan.beaconplusbasesdk.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * <p>List of the beacons of a deployment's spots. Lookups by beacon go by UUID, major and minor,
 * unlike the list's own contains and indexOf, which compare spots.</p>
 */
public class SpotList extends ArrayList<Spot.Beacon.Detected> implements Parcelable {

    public final Pager mPager = new Pager();

    public SpotList() {
        super();
    }

    protected SpotList(Parcel in) {
        super();
        in.readTypedList(this, Spot.Beacon.Detected.CREATOR);
    }

    /**
     * True when a beacon of this list is the same physical beacon. A freshly parsed advertisement
     * carries no spot, so the matched entry's deployment and spot are copied into it.
     */
    public boolean containsBeacon(Spot.Beacon.Detected beacon) {
        for (Spot.Beacon.Detected monitored : this) {
            if (monitored.equalsBeacon(beacon)) {
                beacon.buildSpot(monitored.deploymentId, monitored.spotId, monitored.spotName, monitored.type);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every entry that is the same physical beacon.
     */
    public boolean removeBeacon(Spot.Beacon.Detected beacon) {
        boolean removed = false;
        for (Iterator<Spot.Beacon.Detected> iterator = iterator(); iterator.hasNext(); ) {
            if (iterator.next().equalsBeacon(beacon)) {
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this);
    }

    public static final Creator<SpotList> CREATOR = new Creator<SpotList>() {
        @Override
        public SpotList createFromParcel(Parcel in) {
            return new SpotList(in);
        }

        @Override
        public SpotList[] newArray(int size) {
            return new SpotList[size];
        }
    };

    /**
     * Paging details of a device list answer. A missing "pager" object leaves them at 0.
     */
    public static class Pager {
        int page, pageSize, totalCount;

        void build(JSONObject pager) {
            if (null != pager) {
                page = pager.optInt("page");
                pageSize = pager.optInt("pageSize");
                totalCount = pager.optInt("totalCount");
            }
        }
    }
}
