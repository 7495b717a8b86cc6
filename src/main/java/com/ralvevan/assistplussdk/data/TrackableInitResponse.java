/*
 * Holds the trackable id parsed from the initTrackable response, which is passed on to the
 * caller's handler.
 */
package com.ralvevan.assistplussdk.data;

public class TrackableInitResponse {

    private String trackableId;

    public String getTrackableId() {
        return trackableId;
    }

    public void setTrackableId(String trackableId) {
        this.trackableId = trackableId;
    }
}
