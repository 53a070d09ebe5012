/*
 * Gson model of the login reply: a success flag, the login credential, the websocket and REST
 * endpoint strings, and the user record under user_info. Each field carries Expose, so it is still
 * read when Gson is configured to skip fields without that annotation. A key absent from the reply
 * leaves false or null.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthApiResponse {

    @Expose
    @SerializedName("success")
    private boolean success;
    @Expose
    @SerializedName("login_credential")
    private String loginCredential;
    @Expose
    @SerializedName("websocket")
    private String websocket;
    @Expose
    @SerializedName("rest")
    private String rest;
    @Expose
    @SerializedName("user_info")
    private User user;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLoginCredential() {
        return loginCredential;
    }

    public void setLoginCredential(String loginCredential) {
        this.loginCredential = loginCredential;
    }

    public String getWebsocket() {
        return websocket;
    }

    public void setWebsocket(String websocket) {
        this.websocket = websocket;
    }

    public String getRest() {
        return rest;
    }

    public void setRest(String rest) {
        this.rest = rest;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

}
