/*
 * Gson-mapped holder for the deploymentIds array returned by the SDK initialization call,
 * printable as JSON.
 */
package com.ralvevan.assistplussdk.data;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class APInitialization {

    @SerializedName("deploymentIds")
    private long[] deploymentIds;

    public long[] getDeploymentIds() {
        return deploymentIds;
    }

    public void setDeploymentIds(long[] deploymentIds) {
        this.deploymentIds = deploymentIds;
    }

    @Override
    public String toString() {
        // A fresh Gson omits null fields by default, so a missing array does not appear in the
        // output.
        return new Gson().toJson(this);
    }
}
