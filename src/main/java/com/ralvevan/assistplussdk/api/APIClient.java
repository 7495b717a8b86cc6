/*
 * Builds one Retrofit client for the SDK's API interface and caches it. Each call reads the base
 * URL from a system property, so the cached client follows that property.
 */
package com.ralvevan.assistplussdk.api;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client of {@link APIInterface}, on APIInterface.BASE_URL unless the system property
 * BASE_URL_PROPERTY names another.
 */
public class APIClient {

    public static final String BASE_URL_PROPERTY = "assistplus.api.url";

    private static Retrofit retrofit;
    private static String retrofitBaseUrl;

    private APIClient() {}

    public static synchronized Retrofit getClient() {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, APIInterface.BASE_URL);
        // A changed property value replaces the cached client, so later calls use the new base.
        // The method is synchronized, so two threads cannot build clients at once.
        if (retrofit == null || !baseUrl.equals(retrofitBaseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            retrofitBaseUrl = baseUrl;
        }
        return retrofit;
    }
}
