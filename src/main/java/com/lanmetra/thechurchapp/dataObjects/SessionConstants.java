/*
 * Reads the session call's JSON reply into a guest token and a session id, keyed guest_token and
 * session_id. fromJson fills only the Expose fields, and a key missing from the reply leaves its
 * getter returning null. Only the token has a setter, so code can replace it after parsing while
 * the session id stays as read.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Result of the sessions call: the guest bearer token and the session id.
 */
public class SessionConstants {

    @Expose
    @SerializedName("guest_token")
    private String guestToken;

    @Expose
    @SerializedName("session_id")
    private String sessionId;

    public static SessionConstants fromJson(String json) {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .fromJson(json, SessionConstants.class);
    }

    public String getGuestToken() {
        return guestToken;
    }

    public void setGuestToken(String guestToken) {
        this.guestToken = guestToken;
    }

    public String getSessionId() {
        return sessionId;
    }
}
