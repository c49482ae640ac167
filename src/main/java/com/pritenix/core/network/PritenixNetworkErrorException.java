/*
 * Unchecked exception passed to PritenixCallback.handleError, carrying an HTTP status code and the
 * response body text. It is built either from explicit values, as for connectivity errors, or from
 * a RetrofitError. In the second case the status and body come from the error's response when one
 * exists. Callers read the details through getStatusCode and getFullResponseBody.
 */
package com.pritenix.core.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PritenixNetworkErrorException extends RuntimeException {

    private static final String TAG = PritenixNetworkErrorException.class.getSimpleName();

    private final Integer statusCode;
    private final String  fullResponseBody;

    /**
     * This constructor sets no message or cause, so getMessage returns null and only the two
     * fields carry the details.
     */
    public PritenixNetworkErrorException(final int statusCode, final String fullResponseBody) {

        this.statusCode = statusCode;
        this.fullResponseBody = fullResponseBody;
    }

    public PritenixNetworkErrorException(final RetrofitError error) {

        super(error.getMessage(), error);

        // Without a response, for example on a connection failure, the status becomes -1 and the
        // body the fixed text "Unknown Error!".
        if (error != null && error.getResponse() != null) {

            this.statusCode = error.getResponse().getStatus();
            // The body is read once at construction and kept as a string.
            this.fullResponseBody = readResponseBody(error.getResponse());
        }else{
            this.statusCode = -1;
            this.fullResponseBody = "Unknown Error!";
        }
    }

    public static String readResponseBody(Response response){
        String responseBody = "";
        if (response != null && response.getBody() != null) {

            StringBuilder out = new StringBuilder();
            String line;
            BufferedReader reader;
            try {
                reader = new BufferedReader(
                        new InputStreamReader(response.getBody().in()));

                // readLine drops line breaks, so a multi-line body comes back as one joined line.
                while ((line = reader.readLine()) != null) {

                    out.append(line);
                }
                responseBody = out.toString();

            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
                // Read failures and missing bodies both yield "Unknown error!", so this method
                // never returns null.
                responseBody = "Unknown error!";
            }
        }else {
            responseBody = "Unknown error!";
        }
        return responseBody;
    }

    public String getFullResponseBody() {

        return fullResponseBody;
    }

    public Integer getStatusCode() {

        return statusCode;
    }

}
