/*
 * Holds an auth token's values and converts them between JSON, a string map and HTTP headers. JSON
 * is the pivot: loadFromJson fills this object's own fields, toJson writes them, and toMap and
 * toHeaders reparse the toJson output.
 */
package com.lanmetra.thechurchapp.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import com.lanmetra.util.http.HttpHeader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Auth token
 */
public class AuthToken {
    @Expose
    @SerializedName("authproviderid")
    public String authProviderId;
    @Expose
    @SerializedName("Authorization")
    public String authorization;
    @Expose
    @SerializedName("access_token")
    public String accessToken;
    @Expose
    @SerializedName("sap_token")
    public String sapToken;
    @Expose
    @SerializedName("token_type")
    public String tokenType;


    /*
    Loads the given JSON string into this token; returns true on success, otherwise false
     */
    public boolean loadFromJson(String json) {
        final AuthToken token = this;
        boolean success = false;
        try {
            // The instance creator returns this object, so Gson writes into the existing token
            // instead of a new one, and fields absent from the JSON keep their current values.
            Gson gson = new GsonBuilder().registerTypeAdapter(AuthToken.class, new InstanceCreator<AuthToken>() {
                @Override
                public AuthToken createInstance(Type type) {
                    return token;
                }
            }).create();

            AuthToken deSerializedToken = gson.fromJson(json, AuthToken.class);
            // Null or empty input parses to null and counts as failure; parse errors are caught
            // below and also yield false.
            success = (deSerializedToken != null);
        } catch (Exception ex) {
        }

        return success;
    }

    /**
     * Builds the http headers for this objects current values
     */
    public List<HttpHeader> toHeaders() {
        List<HttpHeader> headers = new ArrayList<>();
        Map<String, String> dataMap = toMap();
        if (dataMap != null) {
            // Header names are the serialized keys, so the authorization field gives the
            // "Authorization" header that AuthProvider.getAuthorization searches for.
            for (String key : dataMap.keySet()) {
                headers.add(new HttpHeader(key, dataMap.get(key)));
            }

        }

        return headers;
    }

    /**
     * Returns this object as a hash map
     */
    public Map<String, String> toMap() {
        // Gson omits null fields, so only set values appear; with just accessToken "x" and
        // tokenType "Bearer" set, the map is {access_token=x, token_type=Bearer}.
        String json = toJson();
        Type t = new TypeToken<HashMap<String, String>>() {}.getType();
        Gson expGson = new Gson();
        return expGson.fromJson(json, t);
    }

    /*
    Serializes this token to JSON
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
