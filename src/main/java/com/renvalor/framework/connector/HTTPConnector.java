/*
 * Sends blocking HTTP requests and returns the response body as UTF-8 text. Both postRequest
 * overloads and getRequest go through send. send applies the 60-second timeouts, the content type
 * and the extra headers, writes any payload, and turns a status of 400 or more into an IOException
 * that carries the status, URL and error body. A GET with a payload is passed to sendGetWithBody,
 * which uses java.net.http.HttpClient, because HttpURLConnection switches a GET into a POST once
 * output is enabled.
 */
package com.renvalor.framework.connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Plain HTTP calls to outside services: the answer body as text; an HTTP error status throws
 * IOException with the status and the error body.
 */
public class HTTPConnector {
    /**
     * In milliseconds. send uses it for the connect and read timeouts, and sendGetWithBody uses it
     * for the request and connect timeouts.
     */
    public static final int TIMEOUT_MS = 60000;

    /**
     * Same as the four-argument form with no extra headers.
     */
    public static String postRequest(String url, String payload, String contentType) throws IOException {
        return postRequest(url, payload, contentType, null);
    }

    public static String postRequest(String url, String payload, String contentType, Map<String, String> headers) throws IOException {
        return send("POST", url, payload, contentType, headers);
    }

    /** A GET; payload and contentType are sent only when given (not empty). */
    public static String getRequest(String url, String payload, String contentType, Map<String, String> headers) throws IOException {
        return send("GET", url, payload, contentType, headers);
    }

    private static String send(String method, String url, String payload, String contentType, Map<String, String> headers) throws IOException {
        // openConnection does not connect yet. The connection is made by getOutputStream or
        // getResponseCode below, so every setting must come before those calls.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (contentType != null && !contentType.isEmpty()) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Headers with a null value are skipped rather than sent. A header named
                    // Content-Type replaces the contentType set just above.
                    if (header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            if (payload != null && !payload.isEmpty()) {
                if ("GET".equals(method)) {
                    // Returns before anything is written here. The finally block still disconnects
                    // this unused connection.
                    return sendGetWithBody(url, payload, contentType, headers);
                }
                connection.setDoOutput(true);
                // Closing the stream completes the body before getResponseCode reads the answer.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // For error statuses getInputStream would throw, so the body is read from
            // getErrorStream, which is null when the server sent none. For example, a 404 with
            // body "not found" gives "HTTP 404 from <url>: not found".
            if (status >= 400) {
                InputStream error = connection.getErrorStream();
                String body = error != null ? IOUtils.toString(error, StandardCharsets.UTF_8) : "";
                throw new IOException("HTTP " + status + " from " + url + ": " + body);
            }
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, including the early return for a GET with a body and the thrown
            // error statuses.
            connection.disconnect();
        }
    }

    /**
     * Builds a new HttpClient for each call. It is fixed to HTTP/1.1 and follows redirects, except
     * from HTTPS to HTTP, as Redirect.NORMAL defines.
     */
    private static String sendGetWithBody(String url, String payload, String contentType, Map<String, String> headers) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMillis(TIMEOUT_MS))
                .method("GET", HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8));
        if (contentType != null && !contentType.isEmpty()) {
            // setHeader replaces earlier values, so an extra header named Content-Type overrides
            // contentType, the same as in send.
            request.setHeader("Content-Type", contentType);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    request.setHeader(header.getKey(), header.getValue());
                }
            }
        }
        HttpClient client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofMillis(TIMEOUT_MS))
                .build();
        try {
            HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Same error rule as send: any status of 400 or more throws with the status, the URL
            // and the body.
            if (response.statusCode() >= 400) {
                String body = response.body() != null ? response.body() : "";
                throw new IOException("HTTP " + response.statusCode() + " from " + url + ": " + body);
            }
            return response.body();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception, so callers further up can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
