/*
 * Request body for doInitTrackable, carrying only the caller's reference id.
 */
package com.ralvevan.assistplussdk.data;

public class TrackableInitRequest {

    private String refId;

    public TrackableInitRequest(String refId) {
        this.refId = refId;
    }
}
