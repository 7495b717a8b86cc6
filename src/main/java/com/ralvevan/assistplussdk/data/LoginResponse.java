package com.ralvevan.assistplussdk.data;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Response of login. authToken stays null when the field is absent.
 */
public class LoginResponse {

    @SerializedName("authToken")
    private String authToken;

    public String getAuthToken() {
        return authToken;
    }

    /**
     * Serializes through Gson, so the text is JSON rather than the default object string.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
