package com.pritenix.whitelabel.responses;

import com.google.gson.annotations.SerializedName;
import com.pritenix.core.network.responses.CheckPermissionResponse;

/**
 * Permission response that also carries the credentials returned by the test server.
 */
public class CheckPermissionTestServerResponse extends CheckPermissionResponse {
    @SerializedName("username") public String username;
    @SerializedName("password") public String password;
    /**
     * The JSON key "access_token" maps to this camel-case field; Gson leaves absent keys null.
     */
    @SerializedName("access_token") public String accessToken;
}
