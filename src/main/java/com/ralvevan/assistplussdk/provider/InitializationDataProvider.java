/*
 * Makes the two signed initialization requests, initSDK and initTrackable, and reports each
 * outcome through an AssistPlusResponseHandler. Both methods follow the same steps. Each takes the
 * current time in milliseconds as the date and builds a signature string from an empty parameter
 * map, the HTTP method and the endpoint name. It signs that string with two HMAC passes derived
 * from authKey and sends the result in X_AUTHORIZATION, with the same date in X_DATE. The call is
 * enqueued, so each method returns at once and the handler is invoked later from Retrofit's
 * callback.
 */
package com.ralvevan.assistplussdk.provider;

import com.ralvevan.assistplussdk.AssistPlusError;
import com.ralvevan.assistplussdk.AssistPlusResponseHandler;
import com.ralvevan.assistplussdk.api.APIClient;
import com.ralvevan.assistplussdk.api.APIInterface;
import com.ralvevan.assistplussdk.data.APInitialization;
import com.ralvevan.assistplussdk.data.TrackableInitRequest;
import com.ralvevan.assistplussdk.data.TrackableInitResponse;
import com.ralvevan.beaconplusbasesdk.http.HttpHeaders;
import com.ralvevan.beaconplusbasesdk.utils.Logger;

import java.security.SignatureException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InitializationDataProvider {

    private static final String TAG = "InitializationDataProvider";

    /**
     * Asks the server to register refId as a trackable. The handler receives the parsed
     * TrackableInitResponse on HTTP 200 and UNAUTHORIZED_ACCESS otherwise.
     */
    public void initTrackable(String refId, String authId, String authKey, AssistPlusResponseHandler<TrackableInitResponse> handler) {

        Logger.i(TAG, "initTrackable");

        String signature = "";
        // The same string feeds the signature and is sent as X_DATE; changing one without the
        // other makes the two headers disagree.
        String date = String.valueOf(System.currentTimeMillis());
        try {
            String stringToSign = HttpHeaders.getSignatureString(HttpHeaders.sortParameters(new HashMap<>()), date, "POST", "initTrackable");
            Logger.i("signatureString", stringToSign);
            // calculateHMAC runs twice: first over authKey and the date, then over the signature
            // string together with that first result.
            String hmVal = HttpHeaders.calculateHMAC(authKey, date);
            signature = HttpHeaders.calculateHMAC(stringToSign, hmVal);
            Logger.i("signature", signature);
        } catch (SignatureException e) {
            Logger.printStackTrace(e);
        }
        // The header has the form RALVEVAN:authId:signature; for example, authId id7 and signature
        // s1 give RALVEVAN:id7:s1.
        String authorization = "RALVEVAN" + ":" + authId + ":" + signature;

        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
        Call<TrackableInitResponse> call = apiInterface.doInitTrackable(new TrackableInitRequest(refId), authorization, date, "application/json");
        call.enqueue(new Callback<TrackableInitResponse>() {
            @Override
            public void onResponse(Call<TrackableInitResponse> call, Response<TrackableInitResponse> response) {

                // Only exactly 200 counts as success. Any other status, such as 201 or 500,
                // reaches the handler as UNAUTHORIZED_ACCESS, the same error a transport failure
                // gives.
                if (response.code() == 200) {
                    Logger.i(TAG, "initTrackable # SUCCESS");

                    TrackableInitResponse initResponse = response.body();
                    handler.onSuccess(initResponse);

                } else {
                    Logger.e(TAG, "initTrackable # UNAUTHORIZED");
                    handler.onFailure(AssistPlusError.UNAUTHORIZED_ACCESS);
                }
            }

            @Override
            public void onFailure(Call<TrackableInitResponse> call, Throwable throwable) {
                Logger.e(TAG, "initTrackable # UNAUTHORIZED");
                handler.onFailure(AssistPlusError.UNAUTHORIZED_ACCESS);
            }
        });

    }

    /**
     * Fetches the deployment ids for authId. It is signed the same way as initTrackable but sent
     * as a GET to initSDK with no body, so the two differ only in method, endpoint name and
     * response type.
     */
    public void fetchInitializationDataFromServer(String authId, String authKey, AssistPlusResponseHandler<APInitialization> handler) {

        Logger.i(TAG, "fetchInitializationDataFromServer");

        String signature = "";
        String date = String.valueOf(System.currentTimeMillis());
        try {
            String stringToSign = HttpHeaders.getSignatureString(HttpHeaders.sortParameters(new HashMap<>()), date, "GET", "initSDK");
            Logger.i("signatureString", stringToSign);
            String hmVal = HttpHeaders.calculateHMAC(authKey, date);
            signature = HttpHeaders.calculateHMAC(stringToSign, hmVal);
            Logger.i("signature", signature);
        } catch (SignatureException e) {
            Logger.printStackTrace(e);
        }
        String authorization = "RALVEVAN" + ":" + authId + ":" + signature;

        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
        Call<APInitialization> call = apiInterface.doInitialization(authorization, date, "application/json");
        call.enqueue(new Callback<APInitialization>() {
            @Override
            public void onResponse(Call<APInitialization> call, Response<APInitialization> response) {

                if (response.code() == 200) {
                    Logger.i(TAG, "initTrackable # SUCCESS");

                    APInitialization initResponse = response.body();
                    handler.onSuccess(initResponse);

                } else {
                    Logger.e(TAG, "initTrackable # UNAUTHORIZED");
                    handler.onFailure(AssistPlusError.UNAUTHORIZED_ACCESS);
                }
            }

            @Override
            public void onFailure(Call<APInitialization> call, Throwable throwable) {
                Logger.e(TAG, "initTrackable # UNAUTHORIZED");
                handler.onFailure(AssistPlusError.UNAUTHORIZED_ACCESS);
            }
        });

    }
}
