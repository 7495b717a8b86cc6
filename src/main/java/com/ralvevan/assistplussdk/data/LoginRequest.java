/*
 * Login body sent by doLogin: the email and password as given, plus a client type that is always
 * the same.
 */
package com.ralvevan.assistplussdk.data;

public class LoginRequest {
    private String email;
    private String password;
    private String clientType;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
        // Callers cannot choose the client type; every request carries this one value.
        clientType = "2";
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getClientType() {
        return clientType;
    }
}
