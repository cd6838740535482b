/*
 * Holds the settings for authenticating API calls with an access token: where tokens are
 * validated, the client credentials, and whether REST API authentication is on. It is a plain
 * mutable bean with a no-argument constructor and an all-fields constructor. Nothing here checks
 * the values, so null or empty strings are stored exactly as given.
 */
package com.renvalor.framework.entity;

public class SamlAPIAuthenticationConfig {

    private String accessTokenValidationUrl;
    private String clientId;
    private String clientSecret;
    /**
     * Defaults to true, so a bean built with the no-argument constructor has REST API auth enabled
     * until setRestAPIAuth(false) is called.
     */
    private boolean restAPIAuth = Boolean.TRUE;

    public SamlAPIAuthenticationConfig() {
    }

    public SamlAPIAuthenticationConfig(String accessTokenValidationUrl, String clientId, String clientSecret, boolean restAPIAuth) {
        this.accessTokenValidationUrl = accessTokenValidationUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.restAPIAuth = restAPIAuth;
    }

    public String getAccessTokenValidationUrl() {
        return accessTokenValidationUrl;
    }

    public void setAccessTokenValidationUrl(String accessTokenValidationUrl) {
        this.accessTokenValidationUrl = accessTokenValidationUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public boolean isRestAPIAuth() {
        return restAPIAuth;
    }

    public void setRestAPIAuth(boolean restAPIAuth) {
        this.restAPIAuth = restAPIAuth;
    }
}
