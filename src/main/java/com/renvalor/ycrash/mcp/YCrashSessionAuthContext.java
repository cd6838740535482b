/*
 * Holds a bearer token and an ou value taken from a JSON token response and uses them to derive an
 * effective configuration. applyLdapTokenResponse ignores anything that is not a successful JSON
 * object with a non-blank token and then leaves earlier values in place. merge returns the
 * defaults unchanged until a token has been captured. The fields are volatile so that a value
 * written on one request thread is seen on later ones.
 */
package com.renvalor.ycrash.mcp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Per-MCP-session bearer credentials captured from LDAP token responses.
 */
public final class YCrashSessionAuthContext {

    private volatile String bearerToken;
    private volatile String ou;

    public String bearerToken() {
        return bearerToken;
    }

    public String ou() {
        return ou;
    }

    public boolean hasBearerCredentials() {
        return bearerToken != null && !bearerToken.isEmpty();
    }

    public void applyLdapTokenResponse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) {
                return;
            }
            JsonObject body = parsed.getAsJsonObject();
            // A status of false stops here; a response without a status field counts as success.
            if (body.has("status") && !body.get("status").getAsBoolean()) {
                return;
            }
            // Key order sets precedence: {"jwt":"a","token":"b"} yields b.
            String token =
                    firstString(
                            body,
                            "token",
                            "bearerToken",
                            "jwt",
                            "access_token",
                            "accessToken");
            if (token == null || token.isEmpty()) {
                return;
            }
            bearerToken = token;
            String parsedOu = firstString(body, "ou", "organizationUnit", "orgUnit");
            // ou is replaced only when the response carries one, so a later token without ou keeps
            // the earlier value.
            if (parsedOu != null && !parsedOu.isEmpty()) {
                ou = parsedOu;
            }
        } catch (RuntimeException ignored) {
            // not a JSON token response
        }
    }

    public YCrashMcpConfig merge(YCrashMcpConfig defaults) {
        if (!hasBearerCredentials()) {
            return defaults;
        }
        String effectiveOu = (ou != null && !ou.isEmpty()) ? ou : defaults.ou();
        // Copies baseUrl, maxFileBytes and pathPolicy from the defaults and passes null as the
        // second argument; the captured token and the session ou, or else the default ou, fill the
        // credential fields.
        return new YCrashMcpConfig(
                defaults.baseUrl(),
                null,
                bearerToken,
                effectiveOu,
                defaults.maxFileBytes(),
                defaults.pathPolicy());
    }

    private static String firstString(JsonObject body, String... keys) {
        for (String key : keys) {
            if (body.has(key) && !body.get(key).isJsonNull()) {
                // getAsString throws for a nested object or array; that exception is caught in
                // applyLdapTokenResponse. Values that are returned are trimmed.
                String value = body.get(key).getAsString();
                if (value != null && !value.trim().isEmpty()) {
                    return value.trim();
                }
            }
        }
        return null;
    }
}
