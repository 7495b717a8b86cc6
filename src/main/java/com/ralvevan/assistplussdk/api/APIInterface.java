/*
 * Declares the Retrofit endpoints the SDK calls: account login, logout and password reset, plus
 * the two signed initialization calls for the SDK and for a trackable. Each method returns a Call
 * that the caller executes or enqueues.
 */
package com.ralvevan.assistplussdk.api;

import com.ralvevan.assistplussdk.data.APInitialization;
import com.ralvevan.assistplussdk.data.LoginRequest;
import com.ralvevan.assistplussdk.data.LoginResponse;
import com.ralvevan.assistplussdk.data.TrackableInitRequest;
import com.ralvevan.assistplussdk.data.TrackableInitResponse;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface APIInterface {

    /**
     * Retrofit resolves each relative path below against this base URL, and the trailing slash
     * keeps the base path segment intact when the relative path is appended.
     */
    String BASE_URL = "https://service.example/";

    @POST("apc-main/account/login")
    Call<LoginResponse> doLogin(@Body LoginRequest loginRequest);

    @POST("apc-main/account/logout")
    Call<ResponseBody> doLogout(@Header("authtoken") String authToken);

    @POST("apc-main/auth/password")
    Call<ResponseBody> resetPassword(@Body Map<String, String> emailID);

    /**
     * Neither initialization call sends a session token; both send the X_AUTHORIZATION and X_DATE
     * pair that InitializationDataProvider builds.
     */
    @GET("apc-main/external/initSDK")
    Call<APInitialization> doInitialization(@Header("X_AUTHORIZATION") String auth,
                                            @Header("X_DATE") String date,
                                            @Header("Content-Type") String contentType);

    @POST("apc-main/external/initTrackable")
    Call<TrackableInitResponse> doInitTrackable(@Body TrackableInitRequest trackableInitRequest,
                                                @Header("X_AUTHORIZATION") String auth,
                                                @Header("X_DATE") String date,
                                                @Header("Content-Type") String contentType);

}
