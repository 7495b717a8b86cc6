/*
 * Sends the configuration request for one or more deployment ids through HttpManager and reports
 * the outcome to an InternalConfigurationCallback. A response body is passed on unchanged. An
 * error is turned into an SDK error code, which may remove a deployment the server no longer has.
 * A network outage is reported through onDeviceListSaved instead of as an error when deployment
 * ids are already stored. The single instance is created lazily.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.http.ApiEndPoint;
import com.ralvevan.beaconplusbasesdk.http.HttpManager;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;
import com.ralvevan.beaconplusbasesdk.utils.SDKErrorBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Configuration API Manager class, responsible for talking to the API.
 *
 */
class ConfigurationApiManager {

    // -------- Variables -------------------------------------

    private static volatile ConfigurationApiManager mInstance;

    // -------- Constructors ----------------------------------

    private ConfigurationApiManager() {}

    // -------- Initialization --------------------------------

    static ConfigurationApiManager getInstance() {
        // Double-checked locking: the volatile field lets the unsynchronized first check see a
        // fully built instance, and the second check keeps two threads from both creating one.
        if (null == mInstance) {
            synchronized (ConfigurationApiManager.class) {
                if (null == mInstance) {
                    mInstance = new ConfigurationApiManager();
                }
            }
        }
        return mInstance;
    }

    // -------- Functions -------------------------------------

    void getConfiguration(final InternalConfigurationCallback callback, final String deploymentIds) {
        Response.Listener<JSONObject> jsonObjectListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.i("getConfiguration()", String.valueOf(response));
                callback.onConfigurationJsonReceived(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.printStackTrace(error);
                int errorCode = SDKErrorBuilder.parseNetworkError(SDKErrorBuilder.parseNetworkError(error.networkResponse));
                // A deployment is removed only when exactly one id was requested; for example "12"
                // removes 12, while "12,34" removes nothing. A non-numeric id is caught and
                // logged, and the error is still reported below.
                if (BeaconPlusError.Codes.CONFIG_NOT_AVAILABLE_IN_SERVER == errorCode) {
                    try {
                        String[] deploymentIdSet = deploymentIds.split(",");
                        if (1 == deploymentIdSet.length) {
                            long deploymentIdLong = Long.parseLong(deploymentIdSet[0].trim());
                            ConfigurationManager.getInstance().removeDeployment(deploymentIdLong);
                        }
                    } catch(Exception e) {
                        Logger.printStackTrace(e);
                    }
                }

                // With no stored deployment ids the outage is reported as an error; otherwise the
                // callback gets onDeviceListSaved instead of an error.
                if (BeaconPlusError.Codes.NETWORK_UNAVAILABLE == errorCode) {
                    JSONArray deploymentIdSet = Preferences.getPreference("bcnsdk-deployment-ids", new JSONArray());
                    if (0 == deploymentIdSet.length()) {
                        callback.onConfigurationError(new ConfigurationError(errorCode));
                    } else {
                        callback.onDeviceListSaved();
                    }
                } else {
                    callback.onConfigurationError(new ConfigurationError(errorCode));
                }
            }
        };

        // A BeaconPlusError from HttpManager while building or sending the request is handed to
        // the callback instead of being thrown.
        try {
            HttpManager httpManager = HttpManager.getInstance();
            Map<String, String> params = new HashMap<>();
            params.put("serviceKey", httpManager.mServiceKey);
            params.put("sourceKey", "SDK_ALGORITHM");
            params.put("status", "1");

            // deploymentIds is left out when it is null or empty, so no deploymentIds parameter is
            // sent.
            if (!TextUtils.isEmpty(deploymentIds)) {
                params.put("deploymentIds", deploymentIds);
            }

            httpManager.performHttpGet(ApiEndPoint.CONFIG, params, jsonObjectListener, errorListener);
        } catch(BeaconPlusError e) { callback.onConfigurationError(e); }
    }

}
