/*
 * Models a beacon spot in a deployment and the detection state that scanning keeps for it. Spot
 * holds the deployment id, spot id, name and type, and defines identity: two spots are equal when
 * their deployment ids match and their spot ids are equal, and Beacon and Detected inherit this.
 * Beacon adds a radio identity (UUID, major, minor) parsed from a seven-segment id string.
 * Detected tracks timing, RSSI, range and entry/exit flags: callers feed it through update, found,
 * weaken and markExit, ask the canReport methods, and turn it into a BPDevice with deliverable.
 * Each Parcelable level writes its parent's fields first and reads them back in the same order.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvevan.beaconplusbasesdk.BPDevice;
import com.ralvevan.beaconplusbasesdk.utils.Logger;

import java.util.UUID;

/**
 * <h1>Spot(Device) instance</h1>
 * <p>
 * 비콘 기기 정보 저장 객체 부모 클래스
 * </p>
 */
public class Spot implements Parcelable {
    /**
     * Five dash-separated UUID parts followed by major and minor; generateBeaconObject ignores any
     * other count.
     */
    public static final int DEVICE_ID_SEGMENTS = 7;

    protected long deploymentId;
    protected String spotId;
    protected String spotName;
    protected int type;

    public Spot() {
    }

    /**
     * Read order must match writeToParcel: long, string, string, int.
     */
    protected Spot(Parcel in) {
        deploymentId = in.readLong();
        spotId = in.readString();
        spotName = in.readString();
        type = in.readInt();
    }

    public static class Beacon extends Spot {
        String idString; //형식 - 12345678-1234-1234-1234-123456789012-1234-5678
        UUID uuid;
        /**
         * Cached halves of uuid, so equalsBeacon can compare plain longs.
         */
        long uuidHighBits;
        long uuidLowBits;
        long major;
        long minor;

        // 비콘 특화 정보를 Bundle에 전달을 위한 상수 선언
        public static final String EXTRA_LIST = "extra-beacon-list";
        public static final String EXTRA1 = "extra-beacon1";
        public static final String EXTRA2 = "extra-beacon2";

        public Beacon() {
            super();
        }

        /**
         * The Spot fields are read first by super; the rest mirrors the write order in
         * Beacon.writeToParcel.
         */
        protected Beacon(Parcel in) {
            super(in);
            idString = in.readString();
            uuid = (UUID) in.readSerializable();
            uuidHighBits = in.readLong();
            uuidLowBits = in.readLong();
            major = in.readLong();
            minor = in.readLong();
        }
        public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
            @Override
            public Beacon createFromParcel(Parcel in) {
                return new Beacon(in);
            }

            @Override
            public Beacon[] newArray(int size) {
                return new Beacon[size];
            }
        };


        public String getIdString() {
            return idString;
        }

        //파라미터 순서가 중요함
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(idString);
            dest.writeSerializable(uuid);
            dest.writeLong(uuidHighBits);
            dest.writeLong(uuidLowBits);
            dest.writeLong(major);
            dest.writeLong(minor);
        }

        /**
         * Splitting "12345678-1234-1234-1234-123456789012-1234-5678" gives seven tokens: the UUID
         * "12345678-1234-1234-1234-123456789012", major 1234 and minor 5678.
         */
        public Beacon generateBeaconObject(String idString) {
            return generateBeaconObject(idString, idString.split("-"));
        }

        /**
         * With null tokens or a count other than seven, nothing is changed, not even idString, and
         * the unchanged object is returned. A malformed UUID part makes UUID.fromString throw, and
         * that is not caught here. A non-numeric major or minor sets both to 0 but keeps the UUID.
         * Returns this so calls can be chained.
         */
        public Beacon generateBeaconObject(String idString, String[] tokens) {
            StringBuilder uuidString = new StringBuilder();
            if (null != tokens && tokens.length == DEVICE_ID_SEGMENTS) {
                for (int i = 0; i < 5; i++) {
                    uuidString.append(tokens[i]);
                    if (i < 4)
                        uuidString.append("-");
                }
                this.idString = idString;
                uuid = UUID.fromString(uuidString.toString());
                uuidHighBits = uuid.getMostSignificantBits();
                uuidLowBits = uuid.getLeastSignificantBits();
                /*For Integer - Integer.parseInt(), For Short - Short.parseShort(),*/
                try {
                    major = Integer.parseInt(tokens[5]);
                    minor = Integer.parseInt(tokens[6]);
                } catch (NumberFormatException e) {
                    Logger.printStackTrace(e);
                    major = 0L;
                    minor = 0L;
                }
            }
            return this;
        }
        /**
         * Copies the Spot and Beacon fields but not type, and the UUID reference is shared, not
         * duplicated.
         */
        void clone(Beacon beacon) {
            deploymentId = beacon.deploymentId;
            spotId = beacon.spotId;
            spotName = beacon.spotName;
            idString = beacon.idString;
            uuid = beacon.uuid;
            uuidHighBits = beacon.uuidHighBits;
            uuidLowBits = beacon.uuidLowBits;
            major = beacon.major;
            minor = beacon.minor;
        }
        /**
         * Sets only the Spot fields and returns this, so generateBeaconObject can follow in the
         * same expression.
         */
        Beacon buildSpot(long deploymentID, String spotId, String spotName, int type) {
            this.deploymentId = deploymentID;
            this.spotId = spotId;
            this.spotName = spotName;
            this.type = type;
            return this;
        }
        void updateIdString(String idString) {
            this.idString = idString;
        }
        @Override
        public boolean equals(Object obj) {
            // Equality stays at the Spot level, so two beacons with the same deployment and spot
            // id are equal even with different UUID, major or minor; equalsBeacon compares the
            // radio identity.
            return super.equals(obj);
        }
        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Override
        public String toString() {
            return super.toString() + "\nidString : " + idString;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static class Detected extends Beacon {
            /**
             * Marks an RSSI that was never measured; while it holds, deliverable reports no range
             * and RSSI 0.
             */
            private static final long RSSI_UNINITIALIZED = -127;

            /**
             * Times are in milliseconds; diminishMeter counts weaken calls since the last amplify
             * or markExit.
             */
            long diminishMeter = 0, lastFoundTime = 0, lastAliveTime = 0, inDuration = 0, lastFoundRssi = RSSI_UNINITIALIZED;
            /**
             * Starts as exited and not entered, so canReportExit stays false until reportedEntry
             * runs.
             */
            boolean isReportedEntry = false, isReportedExit = true;
            long reportEntryTime = 0;
            long batteryLevel = 0;// unknown battery level

            Range reportEntryRange, range = null;
            long rangeInDuration = 0;

            public Detected() {
                super();
            }

            /**
             * batteryLevel, isReportedExit, range, rangeInDuration and reportEntryRange are not in
             * the parcel, so after unparcelling they hold their field initialisers.
             */
            protected Detected(Parcel in) {
                super(in);
                diminishMeter = in.readLong();
                lastFoundTime = in.readLong();
                lastAliveTime = in.readLong();
                inDuration = in.readLong();
                lastFoundRssi = in.readLong();
                isReportedEntry = in.readByte() != 0;
                reportEntryTime = in.readLong();
            }
            public static final Creator<Detected> CREATOR = new Creator<Detected>() {
                @Override
                public Detected createFromParcel(Parcel in) {
                    return new Detected(in);
                }

                @Override
                public Detected[] newArray(int size) {
                    return new Detected[size];
                }
            };
            public long getLastFoundTime() {
                return lastFoundTime;
            }

            /**
             * Also moves lastAliveTime to the same value.
             */
            public void setLastFoundTime(long lastFoundTime) {
                this.lastFoundTime = lastFoundTime;
                lastAliveTime = lastFoundTime;
            }

            public long getLastAliveTime() {
                return lastAliveTime;
            }

            public long getLastFoundRssi() {
                return lastFoundRssi;
            }

            public long getBatteryLevel() {
                return batteryLevel;
            }

            public void setBatteryLevel(long batteryLevel) {
                this.batteryLevel = batteryLevel;
            }

            public void setLastFoundRssi(long lastFoundRssi) {
                this.lastFoundRssi = lastFoundRssi;
            }

            public Range getRange() {
                return range;
            }

            public boolean isReportedEntry() {
                return isReportedEntry;
            }

            public boolean isReportedExit() {
                return isReportedExit;
            }

            public void resetInDuration() {
                inDuration = 0;
                rangeInDuration = 0;
            }

            /**
             * Identity comes from Beacon.clone, then the detection values. lastFoundTime moves
             * only when RSSI is at or above lowThreshold: with threshold -90, a reading of -95
             * updates lastAliveTime but not lastFoundTime, so canReportExit still counts from the
             * last strong sighting. A range change resets rangeInDuration, and inDuration is left
             * untouched.
             */
            public void update(Detected beacon, int lowThreshold, int nearBound, int farBound) {
                super.clone(beacon);

                /*From here not belong to device;
                 * Exclude notGoodSignal beacon from adding-duration and update beacon*/

                if (beacon.lastFoundRssi >= lowThreshold) {
                    lastFoundTime = beacon.lastFoundTime;
                }
                lastAliveTime = beacon.lastAliveTime;
                /*Update Rssi*/
                lastFoundRssi = beacon.lastFoundRssi;
                Range newRange = Range.convertToRange(beacon.lastFoundRssi, lowThreshold, nearBound, farBound);
                if (range != newRange) {
                    range = newRange;
                    rangeInDuration = 0;
                }
            }

            public void markAsWeakBeacon() {
                inDuration = 0;
            }

            /**
             * Returns true only when an entry was reported and no exit has been reported since,
             * which tells the caller an exit is due. isReportedEntry and reportEntryTime are kept
             * for canReportEntryAgain and canReportComeBack.
             */
            public boolean markExit() {
                boolean isSignalLost = !isReportedExit && isReportedEntry;
                diminishMeter = 0;
                lastFoundTime = 0;
                lastAliveTime = 0;
                inDuration = 0;
                isReportedExit = true;
                rangeInDuration = 0;
                return isSignalLost;
            }

            /**
             * The range at entry becomes the baseline that canReportRangeSwitch compares against.
             */
            public void reportedEntry(long time) {
                isReportedEntry = true;
                isReportedExit = false;
                reportEntryTime = time;
                reportEntryRange = range;
            }

            public void reportedRangeSwitch() {
                reportEntryRange = range;
            }

            /**
             * The time argument is not used; each call counts as 1000 ms, so three calls make
             * canReportStrong true.
             */
            public void found(long time) {
                inDuration += 1000;
                rangeInDuration += 1000;

            }

            public boolean canReportStrong() {
                return inDuration >= 3000;
            }

            public boolean canReportEntry(int duration) {
                return inDuration >= duration;
            }

            /**
             * With timeout 60000 and an entry reported at 0, a call after an exit at time 60001
             * returns true.
             */
            public boolean canReportEntryAgain(long time, long timeout) {
                return isReportedExit && (time - reportEntryTime) > timeout;
            }
            /**
             * notSame uses Spot equality, so it is true for a different deployment or spot id;
             * with signalInterruptionTime 5000 and an entry reported at 10000, signalIn 15001
             * qualifies.
             */
            public boolean canReportComeBack(Detected detected, long signalIn, int signalInterruptionTime) {
                boolean notSame = !equals(detected);
                boolean comeBackTimeAfter = (signalIn - reportEntryTime) > signalInterruptionTime;
                return notSame && comeBackTimeAfter;
            }

            public boolean canReportRangeSwitch(Range moveTo, int minimum) {
                Logger.i("Range Switch", "Range Change : " + reportEntryRange + " - " + moveTo + "\nrangeInDuration : " + rangeInDuration + "\nminSwitchTime : " + minimum);

                // True when the range differs from the one recorded at the last entry or switch
                // and has held for at least minimum ms.
                return reportEntryRange != moveTo && rangeInDuration >= minimum;
            }

            public boolean canReportExit(long time, long signalLost) {
                // With signalLost 10000 and lastFoundTime 50000, time 60001 returns true, but only
                // between a reported entry and its exit.
                return !isReportedExit && isReportedEntry && (time - lastFoundTime) > signalLost;
            }

            public void amplify() {
                diminishMeter = 0;
            }

            /**
             * Returns false on the first call after amplify or markExit and true from the second
             * on.
             */
            public boolean weaken() {
                diminishMeter++;
                return diminishMeter > 1;
            }

            @Override
            public boolean equals(Object obj) {
                return super.equals(obj);
            }

            @Override
            public int hashCode() {
                return super.hashCode();
            }

            public boolean equalsBeacon(Detected obj) {
                // Compares only the radio identity; deployment id and spot id are ignored.
                return obj.uuidHighBits == uuidHighBits && obj.uuidLowBits == uuidLowBits && obj.major == major && obj.minor == minor;
            }

            @Override
            public String toString() {
                return super.toString() + "\nlastFoundTime : " + lastFoundTime
                        + "\nlastAliveTime : " + lastAliveTime
                        + "\ninDuration  : " + inDuration
                        + "\nlastFoundRssi  : " + lastFoundRssi
                        + "\nisReportedEntry  : " + isReportedEntry
                        + "\nreportEntryTime  : " + reportEntryTime;
            }

            /**
             * Copies every detection field, including those that writeToParcel leaves out.
             */
            public void clone(Detected beacon) {
                super.clone(beacon);
                diminishMeter = beacon.diminishMeter;
                lastFoundTime = beacon.lastFoundTime;
                lastAliveTime = beacon.lastAliveTime;
                inDuration = beacon.inDuration;
                lastFoundRssi = beacon.lastFoundRssi;
                isReportedEntry = beacon.isReportedEntry;
                isReportedExit = beacon.isReportedExit;
                reportEntryTime = beacon.reportEntryTime;
                batteryLevel = beacon.batteryLevel;
                rangeInDuration = beacon.rangeInDuration;
                range = beacon.range;
                reportEntryRange = beacon.reportEntryRange;
            }
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                super.writeToParcel(dest, flags);
                dest.writeLong(diminishMeter);
                dest.writeLong(lastFoundTime);
                dest.writeLong(lastAliveTime);
                dest.writeLong(inDuration);
                dest.writeLong(lastFoundRssi);
                dest.writeByte((byte) (isReportedEntry ? 1 : 0));
                dest.writeLong(reportEntryTime);
            }

            /**
             * Builds a BPDevice snapshot from the current fields; range is not recomputed here.
             */
            public BPDevice deliverable() {
                return RSSI_UNINITIALIZED == lastFoundRssi ?
                        new BPDevice(idString, deploymentId, spotId, spotName, null, 0L, batteryLevel, type) :
                        new BPDevice(idString, deploymentId, spotId, spotName, range, lastFoundRssi, batteryLevel, type);
            }

            @Override
            public int describeContents() {
                return 0;
            }
        }
    }

    public long getDeploymentId() {
        return deploymentId;
    }

    public String getSpotId() {
        return spotId;
    }

    public String getSpotName() {
        return spotName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(deploymentId);
        dest.writeString(spotId);
        dest.writeString(spotName);
        dest.writeInt(type);
    }

    public static final Creator<Spot> CREATOR = new Creator<Spot>() {
        @Override
        public Spot createFromParcel(Parcel in) {
            return new Spot(in);
        }

        @Override
        public Spot[] newArray(int size) {
            return new Spot[size];
        }
    };

    @Override
    public String toString() {
        return "spotId : " + spotId
                + "\nspotName : " + spotName
                + "\ntype : " + type;
    }


    @Override
    public boolean equals(Object obj) {
        // The other spot's spotId must be non-null, so a spot with a null spotId is never equal to
        // any spot, not even itself.
        return obj instanceof Spot
                && ((Spot) obj).deploymentId == deploymentId
                && ((Spot) obj).spotId != null
                && ((Spot) obj).spotId.equals(spotId);
    }

    @Override
    public int hashCode() {
        // Falls back to the identity hash when spotId is null, which matches equals never matching
        // in that case.
        return spotId != null ? spotId.hashCode() : super.hashCode();
    }

    /**
     * Copies spot id, name and type from a detected beacon; deploymentId is left as it was.
     */
    public void updateSpotInfo(Beacon.Detected target) {
        spotId = target.spotId;
        spotName = target.spotName;
        type = target.type;
    }
}
