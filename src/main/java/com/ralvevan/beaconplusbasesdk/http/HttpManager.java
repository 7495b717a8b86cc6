package com.ralvevan.beaconplusbasesdk.http;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.initialization.InitializationError;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;
import com.ralvevan.beaconplusbasesdk.utils.Utilities;

import java.security.SignatureException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>Holds the credentials of the last init and sends the signed GET calls of the cloud service.</p>
 */
public class HttpManager {

    /**
     * The forward service, unless the system property FORWARD_URL_PROPERTY names another.
     */
    public static final String DEFAULT_FORWARD_URL = "https://forward.example/";
    public static final String FORWARD_URL_PROPERTY = "beaconplus.forward.url";

    private static volatile HttpManager mInstance;
    private static RequestQueue mRequestQueue;

    public final String mServiceKey;
    public final String mAppSecret;
    /**
     * Comma-separated, as reOrderDeploymentIds gives them.
     */
    public final String mDeploymentIds;

    private HttpManager(String serviceKey, String appSecret, String deploymentIds) {
        mServiceKey = serviceKey;
        mAppSecret = appSecret;
        mDeploymentIds = deploymentIds;
    }

    /**
     * Ascending and comma-separated: {30, 10, 20} gives "10,20,30", an empty array "".
     */
    public static String reOrderDeploymentIds(long[] deploymentIds) {
        long[] sortedIds = deploymentIds.clone();
        Arrays.sort(sortedIds);
        StringBuilder builder = new StringBuilder();
        for (long deploymentId : sortedIds) {
            builder.append(builder.length() == 0 ? "" : ",").append(deploymentId);
        }
        return builder.toString();
    }

    /**
     * Replaces the credentials of any earlier init.
     */
    public static synchronized HttpManager getInstance(String serviceKey, String appSecret, String deploymentIds) {
        if (null == mRequestQueue) {
            mRequestQueue = Volley.newRequestQueue(BeaconPlusManager.getInstance(null).mSdkContext);
        }
        mInstance = new HttpManager(serviceKey, appSecret, deploymentIds);
        return mInstance;
    }

    public static HttpManager getInstance() throws InitializationError {
        if (null == mInstance) {
            throw new InitializationError(BeaconPlusError.Codes.INIT_ERROR_UNINITIALIZED_HTTPMANAGER);
        }
        return mInstance;
    }

    public void performHttpGet(ApiEndPoint endPoint, Map<String, String> params, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) throws BeaconPlusError {
        performHttpGet(endPoint, params, listener, errorListener, mServiceKey);
    }

    /**
     * Signs the call for serviceKey with the app secret and queues it; the listeners run on the
     * main thread. FORWARD goes to the forward service, CONFIG to the stored core API base.
     *
     * @throws BeaconPlusError when the core API base is not known yet or the call can't be signed
     */
    public void performHttpGet(ApiEndPoint endPoint, Map<String, String> params, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener, String serviceKey) throws BeaconPlusError {
        String baseUrl = ApiEndPoint.FORWARD == endPoint
                ? System.getProperty(FORWARD_URL_PROPERTY, DEFAULT_FORWARD_URL)
                : Preferences.getPreference(Preferences.KEY_CORE_API_BASE, "");
        if (TextUtils.isEmpty(baseUrl)) {
            throw new InitializationError(BeaconPlusError.Codes.INIT_ERROR_UNINITIALIZED_HTTPMANAGER);
        }

        String date = String.valueOf(System.currentTimeMillis());
        String signature;
        try {
            String stringToSign = HttpHeaders.getSignatureString(HttpHeaders.sortParameters(params), date, "GET", endPoint.path);
            signature = HttpHeaders.calculateHMAC(stringToSign, HttpHeaders.calculateHMAC(mAppSecret, date));
        } catch (SignatureException e) {
            throw new InitializationError(BeaconPlusError.Codes.INVALID_INIT_PARAMS);
        }

        final Map<String, String> headers = new HashMap<>();
        headers.put(HttpHeaders.X_AUTHORIZATION, HttpHeaders.AUTHORIZATION_PREFIX + ":" + serviceKey + ":" + signature);
        headers.put(HttpHeaders.X_DATE, date);

        String url = (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/") + endPoint.path + "?" + Utilities.encodeUrl(params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }
}
