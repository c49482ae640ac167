/*
 * Signs every outgoing OkHttp request by appending a zz_checksum query argument, which is the
 * lowercase hex SHA-512 of the app secret joined by a hyphen to the full URL. It also saves any
 * X-Auth-Token header the server returns as the stored user token. The static helpers are public,
 * so a URL built outside OkHttp can carry the same checksum. intercept drives the flow: it
 * rebuilds the request through addChecksum, proceeds down the chain, then inspects the response
 * headers.
 */
package com.pritenix.core.network;

import android.content.Context;

import com.pritenix.core.PritenixCoreApplication;
import com.pritenix.core.PritenixPreferences;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * OKHTTP interceptor that appends a checksum query argument to each request.
 */
public class ChecksumInterceptor implements com.squareup.okhttp.Interceptor {

    private static final String TAG = ChecksumInterceptor.class.getSimpleName();

    /**
     * Used to build output as Hex
     */
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private final String appSecret;

    public ChecksumInterceptor(Context context, String appSecret) {
        this.appSecret = appSecret;
    }

    /**
     * The checksum is hashed over the URL exactly as OkHttp renders it, including every query
     * argument already present. It must therefore be the last change to the URL; anything added
     * afterwards is not covered by the hash.
     */
    private static Request addChecksum(String appSecret, Request req) {
        String url = req.urlString();
        url = appendChecksum(appSecret, url);
        Request newRequest = req.newBuilder()
                .url(url)
                .build();
        return newRequest;
    }

    public static String appendChecksum(String appSecret, String url) {
        // Always joins with "&", so the URL must already contain a query string. The hashed text
        // is the URL before the checksum argument is added.
        return url + "&zz_checksum=" + computeChecksum(appSecret, url);
    }

    /**
     * Build output as Hex
     *
     * @param b the data from which to create a string representation
     * @return the hex string
     */
    public static String toHex(final byte[] b) {
        return new String(encodeHex(b, DIGITS));
    }

    /**
     * Converts an array of bytes into an array of characters representing the hexadecimal values of each byte in order.
     * The returned array will be double the length of the passed array, as it takes two characters to represent any
     * given byte.
     *
     * @param data      a byte[] to convert to Hex characters
     * @param toDigits  the output alphabet
     * @return A char[] containing hexadecimal characters
     */
    protected static char[] encodeHex(final byte[] data, final char[] toDigits) {
        final int l = data.length;
        // Two output characters per input byte, so a 64-byte SHA-512 digest becomes 128 hex
        // characters.
        final char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // Masking before the unsigned shift keeps a negative byte from sign-extending. For
            // byte 0xA5 this line picks index 10 ('a') and the next picks index 5, giving "a5".
            out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = toDigits[0x0F & data[i]];
        }
        return out;
    }

    protected static String computeChecksum(String appSecret, String checksum) {
        // For secret "s" and URL "u" the hashed text is "s-u".
        checksum = String.format("%s-%s", appSecret, checksum);

        return new String(toHex(DigestUtils.sha512(checksum)));
    }

    @Override
    public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
        // Get the request from the chain.
        Request request = chain.request();

        //add a checksum and proceed with the request
        com.squareup.okhttp.Response response = chain.proceed(addChecksum(this.appSecret, request));

        // The stored token is replaced only when the header is present and differs from it.
        // Responses without the header leave the saved token untouched.
        String receivedAuthToken = response.header("X-Auth-Token");
        if(receivedAuthToken != null) {
            String currAuthToken = PritenixPreferences.getUserToken(PritenixCoreApplication.getInstance().getApplicationContext());
            if (!currAuthToken.equals(receivedAuthToken)) {
                PritenixPreferences.setUserToken(PritenixCoreApplication.getInstance().getApplicationContext(), receivedAuthToken);
            }
        }

        return response;
    }

}
