/*
 * Builds HTTP connections to a configurable base address and disposes of their answers. open gives
 * a connection that is not yet connected, with both timeouts already set. release closes whichever
 * answer stream the response has.
 */
package com.pspdfkit.framework.http;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Connections to the usage-ping server, whose address is a setting (this machine unless set). */
public final class HttpConnections {
    /**
     * volatile, so a value set on one thread is used by the next open on any thread.
     */
    public static volatile String baseUrl = "http://localhost:8080";

    @NonNull
    public static HttpURLConnection open(@NonNull String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        // Both limits are 15 s, and they must be set before the first call that connects.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection;
    }

    /** Reads nothing more and closes the answer, so the connection can be reused. */
    public static void release(@NonNull HttpURLConnection connection) {
        try {
            // The error stream is non-null only for an error response, so trying it first avoids
            // getInputStream, which throws for error statuses.
            InputStream in = connection.getErrorStream();
            if (in == null) {
                in = connection.getInputStream();
            }
            in.close();
        } catch (IOException ignore) {
        }
    }
}
