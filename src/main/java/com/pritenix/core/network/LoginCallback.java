/*
 * Handles the asynchronous login reply by reading the body as JSON into a map and choosing the
 * outcome from its keys rather than from the HTTP status. On success it saves the access token,
 * the parameters that were sent and the raw reply through PritenixPreferences, then notifies the
 * caller. Transport failures are routed through the client's shared handleError.
 */
package com.pritenix.core.network;

import android.util.Log;

import com.google.gson.Gson;
import com.pritenix.core.PritenixPreferences;

import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.ConversionException;

class LoginCallback implements retrofit.Callback<Response> {

    final PritenixClientImpl client;
    final PritenixCallback callback;
    final Map loginParams;

    LoginCallback(PritenixClientImpl client, Map loginParams, PritenixCallback callback){
        this.client = client;
        this.loginParams = loginParams;
        this.callback = callback;
    }

    @Override
    public void failure(RetrofitError e) {
        client.handleError(e, callback);
    }

    @Override
    public void success(Response result, Response response) {
        onLoginSuccess(result, response);
    }

    public void onLoginSuccess(Response result, Response response) {

        Log.d(client.tag, "LoginSuccess");

        // Reads the whole body into one string, which is both parsed below and stored as the raw
        // login response.
        String loginResponseAsString = ResponseBodyReader.readBody(result);

        Gson gson = new Gson();

        Map map = gson.fromJson(loginResponseAsString, Map.class);
        // An access_token key wins even if an error key is also present. Its value is cast to
        // String, so a non-string value would throw ClassCastException.
        if (map.containsKey("access_token")) {
            PritenixPreferences.setUserToken(client.context, (String)map.get("access_token"));
            PritenixPreferences.setSentLoginData(client.context, loginParams);
            PritenixPreferences.setLoginCallResponseRawData(client.context, loginResponseAsString);
            // The preferences are written before handleSuccess, so the caller already finds the
            // new token stored.
            callback.handleSuccess(map);
        }else if(map.containsKey("error")){
            Log.e(client.tag, "Login call Error");
            // A server-reported error is wrapped as a Retrofit conversion error carrying the error
            // text. Callers get the same exception type as for transport failures, but without
            // handleError's mapping of network errors.
            callback.handleError(new PritenixNetworkErrorException(RetrofitError.conversionError(response.getUrl(), response, null, null, new ConversionException((String) map.get("error")))));
        }else{
            Log.e(client.tag, "Login call Error");
            // Neither key is present, so the error is reported with the generic "Unknown error!"
            // text.
            callback.handleError(new PritenixNetworkErrorException(RetrofitError.conversionError(response.getUrl(), response, null, null, new ConversionException("Unknown error!"))));
        }
    }
}
