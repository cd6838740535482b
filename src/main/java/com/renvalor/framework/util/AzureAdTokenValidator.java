/*
 * Checks an Azure AD access token and reports its groups. It parses the JWT and finds the signing
 * key by the token's key ID in a static, shared JWK set, reloading the set once on a miss. It then
 * verifies the RSA signature, the issuer, the audience and the expiry, in that order, and reads
 * group IDs or an overage flag from the claims. If the initial key load fails, the class cannot be
 * initialised and every later use fails.
 */
package com.renvalor.framework.util;

import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AzureAdTokenValidator {

    private static final String TENANT_ID = "YOUR_TENANT_ID";

    /**
     * Both the v2.0 issuer form and the sts.windows.net form are accepted for the same tenant; the
     * iss claim must match one of them exactly, trailing slash included.
     */
    private static final Set<String> VALID_ISSUERS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "https://login.microsoftonline.com/" + TENANT_ID + "/v2.0",
                    "https://sts.windows.net/" + TENANT_ID + "/"
            ))
    );
    private static final String EXPECTED_AUDIENCE = "api://YOUR_CLIENT_ID"; 
    private static final String JWKS_URL = "https://login.microsoftonline.com/" + TENANT_ID + "/discovery/v2.0/keys";

    /**
     * Loaded during class initialization and reloaded when a token names a key ID not present.
     * A key ID still absent after reloading is rejected.
     */
    private static volatile JWKSet jwkSet;

    static {
        try {
            jwkSet = JWKSet.load(new URL(JWKS_URL));
        } catch (Exception e) {
            throw new RuntimeException("Failed to load Azure AD JWKS", e);
        }
    }

    

    public static JwtValidationResult validate(String token) throws Exception {
        SignedJWT jwt = SignedJWT.parse(token);
        JWK jwk = jwkSet.getKeyByKeyId(jwt.getHeader().getKeyID());
        if (jwk == null) {
            // A missed key ID triggers one reload, which handles signing-key rotation; the
            // volatile field makes the new set visible to all threads.
            jwkSet = JWKSet.load(new URL(JWKS_URL));
            jwk = jwkSet.getKeyByKeyId(jwt.getHeader().getKeyID());
        }
        if (jwk == null) throw new SecurityException("Invalid token key ID");

        RSAKey rsaKey = (RSAKey) jwk;
        RSASSAVerifier verifier = new RSASSAVerifier(rsaKey);
        // The signature is verified before any claim is read, so the later checks only ever see
        // signed content.
        if (!jwt.verify(verifier)) throw new SecurityException("Invalid token signature");
        JWTClaimsSet claims = jwt.getJWTClaimsSet();
        // Validate issuer and audience
        if (!VALID_ISSUERS.contains(claims.getIssuer())) {
            throw new SecurityException("Invalid issuer");
        }

        // The aud claim is a list, and the token passes if any entry equals the expected audience.
        if (!claims.getAudience().contains(EXPECTED_AUDIENCE)) throw new SecurityException("Invalid audience");
        // The token is rejected once exp is strictly before the current time, with no skew
        // allowance; for example, an exp one second in the past fails.
        if (claims.getExpirationTime().before(new Date())) throw new SecurityException("Token expired");

        GroupExtractionResult groupResult = extractGroups(claims);
        return new JwtValidationResult(groupResult.groupIds, groupResult.overage);
    }

    private static Set<String> extractSet(JWTClaimsSet claims, String claimName) {
        Object value = claims.getClaim(claimName);
        Set<String> result = new HashSet<>();
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            for (Object o : arr) {
                result.add(o.toString());
            }
        }
        return result;
    }
    private static class GroupExtractionResult {
        Set<String> groupIds = new HashSet<>();
        boolean overage = false;
    }

    /**
     * Only one of the two outcomes is filled. A list-valued groups claim yields IDs via
     * String.valueOf. Otherwise, overage is set when _claim_names has a groups key, leaving the ID
     * set empty.
     */
    private static GroupExtractionResult extractGroups(JWTClaimsSet claims) {
        GroupExtractionResult result = new GroupExtractionResult();

        Object groupsClaim = claims.getClaim("groups");
        if (groupsClaim instanceof List) {
            for (Object g : (List<?>) groupsClaim) {
                result.groupIds.add(String.valueOf(g));
            }
        } else {
            // Check for overage marker
            Object claimNames = claims.getClaim("_claim_names");
            if (claimNames instanceof Map) {
                Map<?, ?> names = (Map<?, ?>) claimNames;
                if (names.containsKey("groups")) {
                    result.overage = true;
                }
            }
        }

        return result;
    }
    
}
