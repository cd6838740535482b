/*
 * Sends HTTP GET and POST requests with Apache HttpClient: JSON bodies, multipart uploads of one
 * file plus text parts, or a POST whose response body is handed to a callback as a stream. Every
 * network method builds a fresh client with the same connect, pool-wait and socket timeouts and
 * with retries disabled, and closes it when the call returns or throws. The buffered methods read
 * the whole body as UTF-8 text and throw an IOException carrying the status, reason phrase and
 * body for any status outside 200–299. createHttpClient, readResponseBody and isSuccessful apply
 * the same rules for callers that run requests themselves. No state is kept between calls.
 */
package ai.brivetix.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Static HTTP helpers with separate connect and read timeouts and no automatic retries.
 */
public final class BriveTixHttpClient {

    /** Default connect timeout (ms). */
    public static final int DEFAULT_CONNECT_TIMEOUT_MS = 30_000;

    /** Default read/socket timeout (ms). */
    public static final int DEFAULT_READ_TIMEOUT_MS = 180_000;

    /** Never time out while waiting for response body. */
    public static final int NO_READ_TIMEOUT = 0;

    /**
     * Never instantiated; every member is static.
     */
    private BriveTixHttpClient() {
    }

    /**
     * Delegates with null headers, so the only content header sent is the application/json type
     * taken from the entity.
     */
    public static String postJsonWithTimeouts(
            String url,
            String jsonBody,
            int connectTimeoutMs,
            int readTimeoutMs) throws IOException {
        return postJsonWithTimeouts(url, jsonBody, null, connectTimeoutMs, readTimeoutMs);
    }

    /**
     * Headers may be null; entries whose key or value is null are skipped rather than failing the
     * request.
     */
    public static String postJsonWithTimeouts(
            String url,
            String jsonBody,
            Map<String, String> headers,
            int connectTimeoutMs,
            int readTimeoutMs) throws IOException {
        // The connect timeout also bounds the wait for a pooled connection; any read timeout of
        // zero or below becomes 0, which HttpClient treats as no socket timeout, so -1 behaves the
        // same as NO_READ_TIMEOUT.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeoutMs)
                .setSocketTimeout(readTimeoutMs > 0 ? readTimeoutMs : 0)
                .setConnectionRequestTimeout(connectTimeoutMs)
                .build();

        // With automatic retries disabled, an I/O failure mid-request reaches the caller once
        // instead of the POST being sent again.
        try (CloseableHttpClient client = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .disableAutomaticRetries()
                .build()) {

            HttpPost post = new HttpPost(url);
            // The JSON string is sent as application/json with a UTF-8 charset.
            post.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    if (h.getKey() == null || h.getValue() == null) {
                        continue;
                    }
                    post.setHeader(h.getKey(), h.getValue());
                }
            }
            try (CloseableHttpResponse response = client.execute(post)) {
                int status = response.getStatusLine().getStatusCode();
                // The body is read before the status check so that an error message can include
                // it; a response without an entity yields "".
                String body = response.getEntity() != null
                        ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)
                        : "";
                // Only 2xx passes: a 204 returns "", while a 404 throws "HTTP 404 <reason>
                // body=<text>".
                if (status < 200 || status >= 300) {
                    throw new IOException(
                            "HTTP " + status + " " + response.getStatusLine().getReasonPhrase()
                                    + " body=" + body);
                }
                return body;
            }
        }
    }

    /**
     * Same flow as the JSON POST without a request body; headers may be null.
     */
    public static String getWithTimeouts(
            String url,
            Map<String, String> headers,
            int connectTimeoutMs,
            int readTimeoutMs) throws IOException {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeoutMs)
                .setSocketTimeout(readTimeoutMs > 0 ? readTimeoutMs : 0)
                .setConnectionRequestTimeout(connectTimeoutMs)
                .build();

        try (CloseableHttpClient client = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .disableAutomaticRetries()
                .build()) {

            HttpGet get = new HttpGet(url);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    if (h.getKey() == null || h.getValue() == null) {
                        continue;
                    }
                    get.setHeader(h.getKey(), h.getValue());
                }
            }
            try (CloseableHttpResponse response = client.execute(get)) {
                int status = response.getStatusLine().getStatusCode();
                String body = response.getEntity() != null
                        ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)
                        : "";
                if (status < 200 || status >= 300) {
                    throw new IOException(
                            "HTTP " + status + " " + response.getStatusLine().getReasonPhrase()
                                    + " body=" + body);
                }
                return body;
            }
        }
    }

    /**
     * Builds an HttpClient with the given timeouts (caller must close / try-with-resources).
     */
    public static CloseableHttpClient createHttpClient(int connectTimeoutMs, int readTimeoutMs) {
        // The same timeout mapping as the other methods, so a client built here behaves like
        // theirs; the streaming POST obtains its client from this method.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeoutMs)
                .setSocketTimeout(readTimeoutMs > 0 ? readTimeoutMs : 0)
                .setConnectionRequestTimeout(connectTimeoutMs)
                .build();

        return HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .disableAutomaticRetries()
                .build();
    }

    /**
     * Reads the whole entity as UTF-8 text, returning "" when the response has no entity.
     */
    public static String readResponseBody(CloseableHttpResponse response) throws IOException {
        if (response.getEntity() == null) {
            return "";
        }
        return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    }

    /**
     * Uses the same 200–299 range that the request methods treat as success.
     */
    public static boolean isSuccessful(CloseableHttpResponse response) {
        int status = response.getStatusLine().getStatusCode();
        return status >= 200 && status < 300;
    }

    /**
     * Receives the response content while the response and client are still open; both are closed
     * as soon as consume returns, so the stream must be fully read inside the call.
     */
    public interface StreamingResponseConsumer {
        void consume(InputStream inputStream) throws IOException;
    }

    public static int executePostWithStreamingResponse(
            String url,
            String jsonBody,
            int connectTimeoutMs,
            int readTimeoutMs,
            StreamingResponseConsumer consumer) throws IOException {
        // Delegates with null headers.
        return executePostWithStreamingResponse(url, jsonBody, null, connectTimeoutMs, readTimeoutMs, consumer);
    }

    public static int executePostWithStreamingResponse(
            String url,
            String jsonBody,
            Map<String, String> headers,
            int connectTimeoutMs,
            int readTimeoutMs,
            StreamingResponseConsumer consumer) throws IOException {
        // The read timeout here limits each wait for more data from the socket rather than the
        // whole transfer, so a long stream still succeeds as long as data keeps arriving.
        try (CloseableHttpClient client = createHttpClient(connectTimeoutMs, readTimeoutMs)) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    if (h.getKey() == null || h.getValue() == null) {
                        continue;
                    }
                    post.setHeader(h.getKey(), h.getValue());
                }
            }
            try (CloseableHttpResponse response = client.execute(post)) {
                int status = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                // The status is checked before the consumer runs, so the consumer only ever sees
                // 2xx bodies; an error body is buffered whole into the exception message.
                if (status < 200 || status >= 300) {
                    String errorBody = entity != null
                            ? EntityUtils.toString(entity, StandardCharsets.UTF_8)
                            : "";
                    throw new IOException(
                            "HTTP " + status + " " + response.getStatusLine().getReasonPhrase()
                                    + " body=" + errorBody);
                }
                // With no entity the consumer is never called, and the 2xx status is still
                // returned.
                if (entity != null && entity.getContent() != null) {
                    consumer.consume(entity.getContent());
                }
                // Returns the status instead of a body because the body has already gone to the
                // consumer.
                return status;
            }
        }
    }

    /**
     * Sends exactly two parts: a "metadata" part typed application/json and a "file" part whose
     * type is parsed from audioMediaType and whose filename is audioFileName. No extra headers can
     * be supplied.
     */
    public static String postMultipartForm(
            String url,
            String metadataJson,
            File audioFile,
            String audioFileName,
            String audioMediaType,
            int connectTimeoutMs,
            int readTimeoutMs) throws IOException {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeoutMs)
                .setSocketTimeout(readTimeoutMs > 0 ? readTimeoutMs : 0)
                .setConnectionRequestTimeout(connectTimeoutMs)
                .build();

        try (CloseableHttpClient client = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .disableAutomaticRetries()
                .build()) {

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            builder.addTextBody("metadata", metadataJson, ContentType.APPLICATION_JSON);
            builder.addBinaryBody("file", audioFile, ContentType.parse(audioMediaType), audioFileName);

            HttpPost post = new HttpPost(url);
            post.setEntity(builder.build());

            try (CloseableHttpResponse response = client.execute(post)) {
                int status = response.getStatusLine().getStatusCode();
                String body = response.getEntity() != null
                        ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)
                        : "";
                if (status < 200 || status >= 300) {
                    throw new IOException(
                            "HTTP " + status + " " + response.getStatusLine().getReasonPhrase()
                                    + " body=" + body);
                }
                return body;
            }
        }
    }

    /**
     * The "file" part comes first, followed by each form field as a UTF-8 text/plain part; fields
     * with a null key or value are dropped, and formFields or headers may be null.
     */
    public static String postMultipartForm(
            String url,
            File audioFile,
            String audioFileName,
            String audioMediaType,
            Map<String, String> formFields,
            Map<String, String> headers,
            int connectTimeoutMs,
            int readTimeoutMs) throws IOException {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeoutMs)
                .setSocketTimeout(readTimeoutMs > 0 ? readTimeoutMs : 0)
                .setConnectionRequestTimeout(connectTimeoutMs)
                .build();

        try (CloseableHttpClient client = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .disableAutomaticRetries()
                .build()) {

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // Add audio file first
            builder.addBinaryBody("file", audioFile, ContentType.parse(audioMediaType), audioFileName);

            // Add additional form fields
            if (formFields != null) {
                // Text parts follow the map's iteration order, so a LinkedHashMap keeps the
                // caller's order.
                for (Map.Entry<String, String> entry : formFields.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        builder.addTextBody(entry.getKey(), entry.getValue(),
                                ContentType.create("text/plain", StandardCharsets.UTF_8));
                    }
                }
            }

            HttpPost post = new HttpPost(url);

            // Add headers before setting entity
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    if (h.getKey() == null || h.getValue() == null) {
                        continue;
                    }
                    post.setHeader(h.getKey(), h.getValue());
                }
            }

            // The multipart entity, with its boundary, is built only after every part has been
            // added, because parts added later would not be included.
            post.setEntity(builder.build());

            // Same success and error handling as the JSON POST.
            try (CloseableHttpResponse response = client.execute(post)) {
                int status = response.getStatusLine().getStatusCode();
                String body = response.getEntity() != null
                        ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)
                        : "";
                if (status < 200 || status >= 300) {
                    throw new IOException(
                            "HTTP " + status + " " + response.getStatusLine().getReasonPhrase()
                                    + " body=" + body);
                }
                return body;
            }
        }
    }
}
