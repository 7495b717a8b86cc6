/*
 * Creates one shared instance with its own Volley request queue. Each log batch then goes out as a
 * single uncached POST, and the outcome goes to an InternalLogAPICallback. On success the response
 * body is ignored. Any Volley error is printed and wrapped as a ConfigurationError.
 * BeaconPlusManager must already hold an SDK context before the first getInstance call.
 */
package com.ralvevan.beaconplusbasesdk.logging;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.configuration.ConfigurationError;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.SDKErrorBuilder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>Posts the stored logs of a deployment to the log server of its configuration.</p>
 */
class LogApiManager {

    private static volatile LogApiManager mInstance;

    private RequestQueue mRequestQueue;

    private LogApiManager() {
    }

    static LogApiManager getInstance() {
        if (null == mInstance) {
            synchronized (LogApiManager.class) {
                // The second check inside the lock keeps two racing threads from each creating an
                // instance and a queue.
                if (null == mInstance) {
                    mInstance = new LogApiManager();
                    // The queue is built from the BeaconPlusManager instance's SDK context and
                    // lives as long as this singleton.
                    mInstance.mRequestQueue = Volley.newRequestQueue(BeaconPlusManager.getInstance(null).mSdkContext);
                }
            }
        }
        return mInstance;
    }

    /**
     * The logs go as the plain-text body, one entry a line, with the upload token and deployment
     * id as headers. The callback runs on the main thread.
     */
    void uploadLogs(String logServerURL, final String uploadToken, final long deploymentId, final String logs,
                    final InternalLogAPICallback callback) {
        StringRequest request = new StringRequest(Request.Method.POST, logServerURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onLogsUploaded();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.printStackTrace(error);
                // Every upload failure is reported as a ConfigurationError, built from the code
                // that SDKErrorBuilder derives from the Volley network response.
                callback.onLogUploadError(new ConfigurationError(
                        SDKErrorBuilder.parseNetworkError(SDKErrorBuilder.parseNetworkError(error.networkResponse))));
            }
        }) {
            @Override
            public byte[] getBody() {
                // Volley calls this when it writes the request, so the log text is sent as UTF-8
                // bytes, matching the charset declared in getBodyContentType.
                return logs.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getBodyContentType() {
                return "text/plain; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("uploadToken", uploadToken);
                headers.put("deploymentId", String.valueOf(deploymentId));
                return headers;
            }
        };
        // Uploads are never answered from Volley's cache.
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }
}
