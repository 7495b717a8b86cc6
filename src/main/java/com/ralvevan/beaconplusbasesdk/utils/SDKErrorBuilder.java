/*
 * Turns server error responses into SDK error codes, and codes into text for the user. The
 * NetworkResponse overload parses the body into JSON, using a canned network-error body when there
 * is no response or no data. The JSONObject overload matches that body's error field against known
 * server messages to choose a BeaconPlusError code. generateErrorMessage maps a code to a string
 * resource through the SDK context. A missing response therefore ends as NETWORK_UNAVAILABLE by
 * way of the canned message.
 */
package com.ralvevan.beaconplusbasesdk.utils;

import android.content.Context;

import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.ralvevan.assistplussdk.R;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;

import org.json.JSONObject;

public class SDKErrorBuilder {
    private SDKErrorBuilder() {}

    /**
     * Its error text is one of the messages the code overload recognises, and it maps to
     * NETWORK_UNAVAILABLE.
     */
    private static final String DEFAULT_ERROR_JSON = "{" +
            "        \"error\": \"Please check your network connection and try again\"" +
            "    }";

    /**
     * Decodes the body bytes with the platform default charset and returns null when the text is
     * not a valid JSON object.
     */
    @Nullable
    public static JSONObject parseNetworkError(NetworkResponse networkResponse) {

        String errorJson;
        if (networkResponse == null || networkResponse.data == null) {
            errorJson = DEFAULT_ERROR_JSON;
        } else {
            errorJson = new String(networkResponse.data);
        }

        JSONObject error = null;
        try {
            error = new JSONObject(errorJson);
            Logger.e("SDKErrorBuilder:parseNetworkError()", error.toString(4));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return error;
    }

    /**
     * Each match is exact except the deployments-not-enabled message, which matches as a prefix so
     * trailing text is allowed. A null object, a missing error field (optString gives an empty
     * string) or an unknown message all fall back to NETWORK_UNAVAILABLE.
     */
    public static int parseNetworkError(@Nullable JSONObject error) {
        if (error != null) {
            String errorDetail = error.optString("error");
            if (errorDetail.equals("Authentication Failed: Service details invalid")) {
                return BeaconPlusError.Codes.INVALID_INIT_PARAMS;
            } else if (errorDetail.equals("Authentication Failed: Required headers not present or not valid")) {
                return BeaconPlusError.Codes.INVALID_INIT_PARAMS;
            } else if (errorDetail.equals("Service not enabled")) {
                return BeaconPlusError.Codes.SDK_CLOUD_SETUP;
            } else if (errorDetail.equals("No forward details registered for service")) {
                return BeaconPlusError.Codes.SDK_CLOUD_SETUP;
            } else if (errorDetail.equals("Authentication Failed: Signature not matching")) {
                return BeaconPlusError.Codes.INVALID_INIT_PARAMS;
            } else if (errorDetail.equals("Authentication Failed: Request Expired")) {
                return BeaconPlusError.Codes.INVALID_DATE_TIME;
            } else if (errorDetail.equals("Please check your network connection and try again")) {
                return BeaconPlusError.Codes.NETWORK_UNAVAILABLE;
            } else if (errorDetail.startsWith("Deployments not enabled for Service")) {
                return BeaconPlusError.Codes.CONFIG_NOT_AVAILABLE_IN_SERVER;
            } else if (errorDetail.equals("Deployments not found for Service")) {
                return BeaconPlusError.Codes.SDK_CLOUD_SETUP;
            } else if (errorDetail.equals("deploymentIds may not be empty")) {
                return BeaconPlusError.Codes.INVALID_INIT_PARAMS;
            } else if (errorDetail.equals("Authentication Failed: Application details invalid")) {
                return BeaconPlusError.Codes.APPLICATION_ID_NOT_REGISTERED;
            }
        }
        return BeaconPlusError.Codes.NETWORK_UNAVAILABLE;
    }

    /**
     * Any code without its own case gets the default text. If getting the context or the string
     * throws, the exception's own message is returned instead, and that message can be null.
     */
    public static String generateErrorMessage(int error) {

        try {
            Context context = BeaconPlusManager.getInstance(null).mSdkContext;
            switch (error) {

                case BeaconPlusError.Codes.INVALID_CONFIG_JSON:
                    return context.getString(R.string.txt_error_invalid_config_json);

                case BeaconPlusError.Codes.SDK_EXPIRED:
                    return context.getString(R.string.txt_error_sdk_expired);

                case BeaconPlusError.Codes.INVALID_INIT_PARAMS:
                    return context.getString(R.string.txt_error_invalid_parametres);

                case BeaconPlusError.Codes.INVALID_DATE_TIME:
                    return context.getString(R.string.txt_error_invalid_date_time);

                case BeaconPlusError.Codes.NETWORK_UNAVAILABLE:
                    return context.getString(R.string.txt_error_network_unavailable);

                case BeaconPlusError.Codes.LOC_NOT_TURNED_ON:
                    return context.getString(R.string.txt_error_loc_not_turned_on);

                case BeaconPlusError.Codes.BT_LE_NOT_TURNED_ON:
                    return context.getString(R.string.txt_error_bt_le_not_turned_on);

                case BeaconPlusError.Codes.NULL_CONTEXT:
                    return context.getString(R.string.txt_error_null_context);

                case BeaconPlusError.Codes.NOT_INITIALIZED:
                    return context.getString(R.string.txt_error_not_initialized);

                case BeaconPlusError.Codes.UN_SUPPORTED_MODE:
                    return context.getString(R.string.txt_error_un_supported_mode);

                case BeaconPlusError.Codes.INIT_ERROR_UNINITIALIZED_HTTPMANAGER:
                    return context.getString(R.string.txt_error_init_error_uninitialized_httpmanager);

                default:
                    return context.getString(R.string.txt_error_default);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return e.getMessage();
        }
    }
}
