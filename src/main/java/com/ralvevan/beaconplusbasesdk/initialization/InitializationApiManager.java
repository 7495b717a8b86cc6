/*
 * Fetches the core API base URL with a GET to the forward endpoint and reports the result to an
 * InternalInitializationCallback. The success listener checks the URL and its expiry, saves both
 * in Preferences and hands the URL on. The error listener falls back to the saved URL, but only
 * when the network is unavailable. Request parameters come from the shared HttpManager fields, and
 * a BeaconPlusError thrown while building the request goes straight to the callback's error
 * method.
 */
package com.ralvevan.beaconplusbasesdk.initialization;

import android.text.TextUtils;
import android.text.format.DateUtils;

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

import org.json.JSONObject;

/**
 * <p>API handler for {@link InitializationManager}.</p>
 */
class InitializationApiManager {

    /**
     * Stores the instance of this class.
     */
    private static volatile InitializationApiManager mInstance;

    /**
     * Initializes the instance of this class.
     */
    private InitializationApiManager() {
        /*
        Unused constructor.
         */
    }

    /**
     * @return the instance of this class.
     */
    public static InitializationApiManager getInstance() {
        // Double-checked locking: the unlocked check skips the monitor once the instance exists,
        // and the volatile field lets other threads see the fully built object.
        if (mInstance == null) {
            synchronized (InitializationApiManager.class) {
                if (mInstance == null)
                    mInstance = new InitializationApiManager();
            }
        }
        return mInstance;
    }

    /**
     * This is the 1st API call that SDK triggers to get the core API base URL,
     * calling {@link ApiEndPoint#FORWARD}.
     *
     * @param callback callback to return the result of the API operation.
     */
    void getCoreApiBase(final InternalInitializationCallback callback) {
        //Response Listener
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            /**
             * Triggered when response with {@link JSONObject} body has been received.
             *
             * @param response response object containing response body.
             */
            @Override
            public void onResponse(JSONObject response) {
                Logger.i("getCoreApiBase()", String.valueOf(response));

                // A missing or empty baseUrl becomes "", and the next check reports that as a
                // cloud setup error.
                String baseUrl = response.optString("baseUrl", "");
                // A missing expiryDate becomes -1, which is handled the same way as an explicit 0.
                long configTTLExpires = response.optLong("expiryDate", -1);

                if (baseUrl.isEmpty()) {
                    callback.onInitializationError(new InitializationError(BeaconPlusError.Codes.SDK_CLOUD_SETUP));
                } else {
                    long now = System.currentTimeMillis();
                    // A 0 or -1 expiry means the server gave none, so two days from now is used
                    // instead. For example, now = 1,000,000 gives 1,000,000 + 172,800,000 =
                    // 173,800,000. A server date that is already past fails the check below.
                    long expiryDate = (0L == configTTLExpires || -1 == configTTLExpires)
                            ? now + DateUtils.DAY_IN_MILLIS * 2
                            : configTTLExpires;

                    if (now < expiryDate) {
                        // The saved URL is what the error listener reuses when a later call finds
                        // no network.
                        Preferences.setPreference("bcnsdk-core-api-base", baseUrl);
                        Preferences.setPreference("bcnsdk-config-sdk-expires", expiryDate);
                        callback.onCoreApiBaseReceived(baseUrl);
                    } else {
                        callback.onInitializationError(new InitializationError(2500));
                    }
                }
            }
        };

        //Error Listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            /**
             * Triggered when some error occurs in response.
             *
             * @param error error occurred in response.
             */
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.printStackTrace(error);
                // Maps the failed response to one of the SDK's error codes.
                int errorCode = SDKErrorBuilder.parseNetworkError(SDKErrorBuilder.parseNetworkError(error.networkResponse));
                // Only the network-unavailable code may fall back to a cached URL; every other
                // code fails initialization.
                if (BeaconPlusError.Codes.NETWORK_UNAVAILABLE == errorCode) {
                    String savedConfigApiBase = Preferences.getPreference("bcnsdk-core-api-base", "");
                    if (savedConfigApiBase.isEmpty()) {
                        callback.onInitializationError(new InitializationError(errorCode));
                    } else {
                        // The cached URL was stored by an earlier successful response, and its
                        // saved expiry is not read on this path.
                        callback.onCoreApiBaseReceived(savedConfigApiBase);
                    }
                } else {
                    callback.onInitializationError(new InitializationError(errorCode));
                }
            }
        };


        try {
            HttpManager httpManager = HttpManager.getInstance();

            Map<String, String> params = new HashMap<>();
            params.put("appSecret", httpManager.mAppSecret);
            // The deploymentId parameter is sent only when the comma-separated list has a single
            // entry; "3,7" splits into two entries, so no deploymentId is sent.
            if (!TextUtils.isEmpty(httpManager.mDeploymentIds)) {
                String[] deploymentArray = httpManager.mDeploymentIds.split(",");
                if (deploymentArray.length == 1) {
                    params.put("deploymentId", httpManager.mDeploymentIds);
                }
            }

            httpManager.performHttpGet(ApiEndPoint.FORWARD, params, listener, errorListener, httpManager.mServiceKey);
        } catch (BeaconPlusError error) {
            // Errors thrown by HttpManager.getInstance or performHttpGet reach the callback
            // synchronously, and neither listener runs.
            callback.onInitializationError(error);
        }
    }
}
