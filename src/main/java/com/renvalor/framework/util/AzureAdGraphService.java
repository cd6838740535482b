package com.renvalor.framework.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls Graph with app-only (client-credentials) tokens. A token fetched with the default
 * credentials is cached on this instance; a token fetched with override credentials is requested
 * anew on every call.
 */
public class AzureAdGraphService {
	
    private static final String TENANT_ID     = "YOUR_TENANT_ID";
    private static final String CLIENT_ID     = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private static final String GRAPH_TOKEN_URL =
            "https://login.microsoftonline.com/" + TENANT_ID + "/oauth2/v2.0/token";
    private static final String GRAPH_BASE_URL = "https://graph.microsoft.com/v1.0";

    // Cache for the client-credentials Graph token obtained with the default credentials
    private volatile String cachedGraphToken;
    /**
     * Absolute expiry in epoch seconds: request time plus expires_in. For example, 1000 + 3599 =
     * 4599.
     */
    private volatile long tokenExpiryEpoch;

    /**
     * Calls Graph ‘/me/memberOf?$select=id’ with an app-only
     * (client-credentials) Graph token.
     *
     * @param userAccessToken The user’s access token (currently not used).
     * @return A Set of group object‐IDs returned by Graph.
     * @throws Exception on any HTTP / JSON parse error
     */
    public Set<String> fetchUserGroups(String userAccessToken) throws Exception {
        // **Request an app‐only/client­-credentials token** for Graph here:
        String graphToken = getGraphAccessToken();

        // Graph ‐ get “/me/memberOf?$select=id” with the client-credentials token:
        URL url = new URL(GRAPH_BASE_URL + "/me/memberOf?$select=id");
        HttpURLConnection conn = openGet(url, graphToken);

        // read() uses getInputStream, so a 4xx/5xx status throws IOException here instead of
        // returning the error body.
        String json = read(conn);
        JSONObject obj = new JSONObject(json);

        Set<String> groupIds = new HashSet<>();
        // getJSONArray throws JSONException if "value" is absent or not an array. An empty array
        // gives an empty set.
        JSONArray values = obj.getJSONArray("value");
        for (int i = 0; i < values.length(); i++) {
            groupIds.add(values.getJSONObject(i).getString("id"));
        }
        return groupIds;
    }

    /**
     * Given a Set of group‐object‐IDs, calls Graph ‘/groups/{groupId}
     * ?$select=displayName’ to get each’s display name.
     *
     * @param groupIds A set of Azure AD group object‐IDs.
     * @return A Set of group display names.
     * @throws Exception on any HTTP / JSON parse error.
     */
    public Set<String> resolveGroupNames(Set<String> groupIds) throws Exception {
        // Same method, but no override credentials
        return resolveGroupNames(groupIds, null, null, null);
    }

    /**
     * Given a Set of object‐IDs and optional SPN credentials, look up each display name.
     *
     * @param groupIds        Set of group object‐IDs.
     * @param tenantIdOverride Optional tenant to use instead of the default
     * @param clientIdOverride Optional client to use instead of the default client
     * @param clientSecretOvr Optional secret to use instead of the default secret
     * @return A Set of group display names.
     * @throws Exception on any HTTP / JSON parse error.
     */
    public Set<String> resolveGroupNames(
            Set<String> groupIds,
            String tenantIdOverride,
            String clientIdOverride,
            String clientSecretOvr) throws Exception {

        // One token is requested and reused for every lookup below. An empty groupIds set still
        // requests a token.
        String graphToken = getGraphAccessToken(tenantIdOverride, clientIdOverride, clientSecretOvr);

        Set<String> groupNames = new HashSet<>();
        // Results go into a Set, so groups sharing a display name collapse into one entry.
        for (String gid : groupIds) {
            String name = fetchGroupName(gid, graphToken);
            groupNames.add(name);
        }
        return groupNames;
    }

    /**
     * Calls /groups/{gid}?$select=displayName with the given Graph token.
     */
    private String fetchGroupName(
            String groupId,
            String graphToken) throws Exception {

        String encodedSelect = "%24select=displayName";
        URI uri = new URI(
			    "https",
			    "graph.microsoft.com",
			    "/v1.0/groups/" + groupId,
			    "$select=displayName",
			    null      // no fragment
			);
        URL url = new URL(GRAPH_BASE_URL + "/groups/" + groupId + "?" + encodedSelect);
        

        HttpURLConnection conn = openGet(url, graphToken);
        int status = conn.getResponseCode();
        // On an error status the error body is read instead of throwing. The failure then surfaces
        // at getString below if displayName is absent.
        InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        String json = readResp(is);

        System.out.println("Graph response (" + status + "): " + json);

        JSONObject obj = new JSONObject(json);
        // Throws JSONException if displayName is missing or not a string.
        String name = obj.getString("displayName");
        return name;
    }

    /**
     * Requests a client‐credentials grant for
     * “https://graph.microsoft.com/.default” using the default credentials.
     */
    private synchronized String getGraphAccessToken() throws Exception {
        // This calls our other overload with “no overrides”
        return getGraphAccessToken(null, null, null);
    }

    /**
     * Requests a client‐credentials grant for
     * “https://graph.microsoft.com/.default”, using the passed‐in
     * overrides only if tenant, client and secret are all non-empty.
     */
    private synchronized String getGraphAccessToken(
            String tenantIdOverride,
            String clientIdOverride,
            String clientSecretOvr) throws Exception {

        // If any of the overrides is invalid → use the default credentials
        boolean useOverrides = isValid(tenantIdOverride)
                          && isValid(clientIdOverride)
                          && isValid(clientSecretOvr);

        // Overrides apply only when all three are non-blank, so an override tenant is never mixed
        // with the default client or secret.
        String effectiveTenantId     = useOverrides ? tenantIdOverride     : TENANT_ID;
        String effectiveClientId     = useOverrides ? clientIdOverride     : CLIENT_ID;
        String effectiveClientSecret = useOverrides ? clientSecretOvr : CLIENT_SECRET;

        // Seconds, to match the unit of expires_in.
        long now = System.currentTimeMillis() / 1000;
        // 60-second margin: with expiry 4599 the cached token is reused only while now < 4539.
        // Both overloads are synchronized, so concurrent callers never refresh at the same time.
        if (!useOverrides && cachedGraphToken != null && now < tokenExpiryEpoch - 60) {
            // Only return cache if we’re not using overrides:
            return cachedGraphToken;
        }

        // Build token URL:
        String tokenUrl = "https://login.microsoftonline.com/" + effectiveTenantId + "/oauth2/v2.0/token";

        // Build POST body (URL-encoded):
        String body = "client_id=" + URLEncoder.encode(effectiveClientId, "UTF-8")
                + "&client_secret=" + URLEncoder.encode(effectiveClientSecret, "UTF-8")
                + "&grant_type=client_credentials"
                + "&scope=https://graph.microsoft.com/.default";

        HttpURLConnection conn = (HttpURLConnection) new URL(tokenUrl).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // setDoOutput must precede getOutputStream. The body is fully written and closed before
        // read() fetches the response.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }

        // A non-2xx status throws IOException here, so error bodies are never parsed.
        String json = read(conn);
        JSONObject obj = new JSONObject(json);
        String token = obj.getString("access_token");

        // If using the defaults → cache. Otherwise, do not cache:
        if (!useOverrides) {
            cachedGraphToken = token;
            // Uses `now` from before the request, so the stored expiry errs early, never late.
            tokenExpiryEpoch = now + obj.getInt("expires_in");
        }
        return token;
    }

    /**
     * Helper: returns true if s is non-null and non‐blank.
     */
    private static boolean isValid(String s) {
        // Whitespace-only strings count as missing.
        return s != null && !s.trim().isEmpty();
    }

    /**
     * Only configures the connection. The request is sent on the first response read. Connect and
     * read each wait at most 5 seconds.
     */
    private HttpURLConnection openGet(URL url, String token) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(5_000);
        conn.setReadTimeout(5_000);
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-Type", "application/json");
        return conn;
    }

    /**
     * The stream is closed via try-with-resources.
     */
    private String read(HttpURLConnection conn) throws IOException {
        try (InputStream is = conn.getInputStream()) {
            return streamToString(is);
        }
    }

    /**
     * The caller's stream is not closed here.
     */
    private String readResp(InputStream is) throws IOException {
        return streamToString(is);
    }

    private static String streamToString(InputStream is) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // The whole body is buffered and decoded as UTF-8 only after EOF. A multi-byte character
        // split across two 4096-byte reads therefore still decodes correctly.
        while ((len = is.read(buffer)) != -1) {
            buf.write(buffer, 0, len);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
