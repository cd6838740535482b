/*
 * The enabled flag is kept as a String, so readers compare text rather than a boolean.
 */
package com.renvalor.framework.entity;

/**
 * Whether SAML sign-on is on (debug information).
 */
public class Saml {
    private String isEnabled;

    public String getIsEnabled() { return isEnabled; }
    public void setIsEnabled(String isEnabled) { this.isEnabled = isEnabled; }
}
