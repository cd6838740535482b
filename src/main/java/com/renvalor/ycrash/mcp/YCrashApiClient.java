/*
 * Sends analysis input to yCrash over HTTP POST and returns the response body as a string. Each
 * analyze method only picks an endpoint path and delegates to postAnalysis. postAnalysis validates
 * the config, builds the URL from the base, an auth query parameter, optional metadata and an
 * optional location, attaches a text or file body, adds headers and calls execute. The auth mode
 * comes from the config: with a bearer token, ou goes in the query and the token in an
 * Authorization header; otherwise the API key goes in the query. Every request opens and closes
 * its own HTTP client, so instances hold no connection state.
 */
package com.renvalor.ycrash.mcp;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Calls yCrash analysis REST APIs.
 */
public final class YCrashApiClient {

    private static final Gson GSON = new Gson();
    /**
     * Connection attempts give up after 30 seconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    /**
     * The socket read timeout is 600,000 ms, i.e. up to 10 minutes waiting for data, which leaves
     * room for slow server-side analysis such as large heap dumps.
     */
    private static final int SOCKET_TIMEOUT_MS = 600_000;

    private final YCrashMcpConfig config;

    public YCrashApiClient(YCrashMcpConfig config) {
        this.config = config;
    }

    /** Input source for analysis: exactly one of filePath, textContent, or location. */
    public static final class AnalysisInput {
        public String filePath;
        public String textContent;
        public String location;

        public boolean hasFilePath() {
            // A file path or location counts as a source only when non-blank after trimming. Text
            // counts whenever it is non-empty, so whitespace-only text is still a source.
            return filePath != null && !filePath.trim().isEmpty();
        }

        public boolean hasTextContent() {
            return textContent != null && !textContent.isEmpty();
        }

        public boolean hasLocation() {
            return location != null && !location.trim().isEmpty();
        }

        /**
         * The result ranges from 0 to 3; e.g. filePath "  " plus textContent "x" counts as 1,
         * because the blank path is ignored.
         */
        public int sourceCount() {
            int n = 0;
            if (hasFilePath()) {
                n++;
            }
            if (hasTextContent()) {
                n++;
            }
            if (hasLocation()) {
                n++;
            }
            return n;
        }

        public static AnalysisInput from(String filePath, String textContent, String location) {
            AnalysisInput in = new AnalysisInput();
            in.filePath = filePath;
            in.textContent = textContent;
            in.location = location;
            // Validation happens here, so an instance made by from() always has exactly one
            // source. Instances filled through the public fields directly are not checked.
            if (in.sourceCount() != 1) {
                throw new IllegalArgumentException(
                        "Exactly one of filePath, textContent, or location is required.");
            }
            return in;
        }
    }

    /** Common query parameters for JSON/XML analysis responses. */
    public static class AnalysisParams {
        public String baseUrl;
        public String fileName;
        public String appName;
        public String host;
        public String tags;
        public String accept;
        public String contentEncoding;

        /**
         * baseUrl and contentEncoding are not query parameters: postAnalysis uses the first to
         * choose the host, and the second becomes a header.
         */
        void appendQuery(URIBuilder uri) {
            add(uri, "fileName", fileName);
            add(uri, "appName", appName);
            add(uri, "host", host);
            add(uri, "tags", tags);
            add(uri, "accept", accept);
        }

        protected static void add(URIBuilder uri, String name, String value) {
            // Blank values are omitted and the rest are trimmed, e.g. tags " prod " is sent as
            // tags=prod.
            if (value != null && !value.trim().isEmpty()) {
                uri.addParameter(name, value.trim());
            }
        }
    }

    public static class GcAnalysisParams extends AnalysisParams {
        public String graphs;
        public Boolean normalizeUnits;

        @Override
        void appendQuery(URIBuilder uri) {
            super.appendQuery(uri);
            add(uri, "graphs", graphs);
            // A null Boolean means unset and is omitted; otherwise it is sent as "true" or
            // "false".
            if (normalizeUnits != null) {
                uri.addParameter("normalizeUnits", Boolean.toString(normalizeUnits));
            }
        }
    }

    public String analyzeThreadDump(AnalysisInput input, AnalysisParams params) throws Exception {
        return postAnalysis("/fastthread-api", input, params);
    }

    public String analyzeGcLog(AnalysisInput input, GcAnalysisParams params) throws Exception {
        return postAnalysis("/analyzeGC", input, params);
    }

    public String analyzeHeapDump(AnalysisInput input, AnalysisParams params) throws Exception {
        return postAnalysis("/analyze-hd-api", input, params);
    }

    public String generateLdapToken(String username, String password) throws Exception {
        // Uses only the configured base URL and skips validateForAnalysis, so neither apiKey nor
        // ou is needed for this request.
        String base = config.resolvedBaseUrl(null)
                .orElseThrow(() -> new IllegalArgumentException("YCRASH_BASE_URL is required."));
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);

        // The credentials go in the JSON body, not in the URL.
        HttpPost post = new HttpPost(base + "/ldap/token");
        post.setEntity(new StringEntity(GSON.toJson(body), ContentType.APPLICATION_JSON));
        // No auth query is added here, but in bearer mode the configured bearer token is still
        // sent as a header.
        applyCommonHeaders(post, null);
        return execute(post);
    }

    private String postAnalysis(String path, AnalysisInput input, AnalysisParams params)
            throws Exception {
        String baseUrlOverride = params != null ? params.baseUrl : null;
        // Validation runs first, so a missing base URL or a missing credential for the current
        // mode is reported with a specific message before any file is read.
        config.validateForAnalysis(baseUrlOverride);

        String base = config.resolvedBaseUrl(baseUrlOverride)
                .orElseThrow(() -> new IllegalArgumentException("YCRASH_BASE_URL is required."));

        byte[] bodyBytes = null;
        String contentType = null;

        // With a location, yCrash fetches the data itself, so no body is sent even if text or a
        // file path is also set.
        if (!input.hasLocation()) {
            // Text wins over a file path when both are present; AnalysisInput.from prevents that
            // combination.
            if (input.hasTextContent()) {
                bodyBytes = input.textContent.getBytes(StandardCharsets.UTF_8);
                contentType = "text/plain";
            } else if (input.hasFilePath()) {
                // The size check and the read both use the path returned by the policy, not the
                // raw argument; the policy may also reject the path by throwing.
                Path p = config.pathPolicy().validateAndResolve(input.filePath);
                long size = Files.size(p);
                // The size is checked before reading, so an oversized file is never loaded into
                // memory; with the default limit, a 104,857,601-byte file is rejected.
                if (size > config.maxFileBytes()) {
                    throw new IllegalArgumentException(
                            "File exceeds max size (" + config.maxFileBytes() + " bytes): "
                                    + input.filePath);
                }
                bodyBytes = Files.readAllBytes(p);
                contentType = "application/octet-stream";
            } else {
                // Reached only for inputs built without from(), e.g. with all three fields blank.
                throw new IllegalArgumentException(
                        "Exactly one of filePath, textContent, or location is required.");
            }
        }

        URIBuilder uri = new URIBuilder(base + path);
        applyAuthQuery(uri);
        if (params != null) {
            params.appendQuery(uri);
        }
        // This repeats the hasLocation test; yCrash receives the trimmed value.
        if (input.location != null && !input.location.trim().isEmpty()) {
            uri.addParameter("location", input.location.trim());
        }

        HttpPost post = new HttpPost(uri.build());
        if (bodyBytes != null) {
            // The MIME type is created without a charset parameter.
            ContentType ct = ContentType.create(contentType);
            post.setEntity(new ByteArrayEntity(bodyBytes, ct));
        }
        // Content-Encoding only tells the server how the body is already compressed; the bytes are
        // sent as given and are never compressed here.
        applyCommonHeaders(post, params != null ? params.contentEncoding : null);
        return execute(post);
    }

    private void applyAuthQuery(URIBuilder uri) {
        if (config.isBearerMode()) {
            uri.addParameter("ou", config.ou());
        } else {
            uri.addParameter("apiKey", config.apiKey());
        }
    }

    private void applyCommonHeaders(HttpPost post, String contentEncoding) {
        if (config.isBearerMode()) {
            post.setHeader("Authorization", "Bearer " + config.bearerToken());
        }
        if (contentEncoding != null && !contentEncoding.trim().isEmpty()) {
            post.setHeader("Content-Encoding", contentEncoding.trim());
        }
    }

    private String execute(HttpPost post) throws IOException {
        RequestConfig rc = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT_MS)
                .setSocketTimeout(SOCKET_TIMEOUT_MS)
                .build();
        // Try-with-resources closes both the client and the response after the body is read, so
        // nothing is pooled between calls.
        try (CloseableHttpClient client = HttpClients.custom()
                .setDefaultRequestConfig(rc)
                .build();
                CloseableHttpResponse response = client.execute(post)) {
            int code = response.getStatusLine().getStatusCode();
            // A response with no entity is treated as an empty body.
            String body = response.getEntity() != null
                    ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
            if (code < 200 || code >= 300) {
                // A non-2xx status becomes an IOException carrying the status code and up to 2000
                // characters of the body; runTool turns it into error JSON.
                throw new IOException("yCrash API HTTP " + code + ": " + truncate(body, 2000));
            }
            return body;
        }
    }

    private static String truncate(String s, int max) {
        if (s == null) {
            return "";
        }
        if (s.length() <= max) {
            return s;
        }
        // E.g. a 2500-character body keeps its first 2000 characters followed by "...".
        return s.substring(0, max) + "...";
    }
}
