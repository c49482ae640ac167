/*
 * Reads a Retrofit response body into one string line by line, dropping the line breaks. It
 * returns null, not an empty string, when the response or its body is missing or reading fails, so
 * callers that parse the result must allow for null.
 */
package com.pritenix.core.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import retrofit.client.Response;

public class ResponseBodyReader {

    private static final String TAG = ResponseBodyReader.class.getSimpleName();
    public static String readBody(Response response){

        String body = null;
        if (response != null && response.getBody() != null) {

            StringBuilder out = new StringBuilder();
            String line;
            BufferedReader reader;
            try {
                reader = new BufferedReader(
                        new InputStreamReader(response.getBody().in()));

                while ((line = reader.readLine()) != null) {

                    out.append(line);
                }
                body = out.toString();

            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        return body;
    }
}
