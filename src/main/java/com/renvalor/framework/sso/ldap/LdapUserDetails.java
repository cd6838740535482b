/*
 * Holds, without setters, the profile values that LdapAuthService reads from a user's directory
 * entry. username falls back to the name typed at sign-in, so it is set whenever the search found
 * an entry. The other fields are null when their attribute was missing.
 */
package com.renvalor.framework.sso.ldap;

/**
 * The directory entry of a user who signed in over LDAP.
 */
public class LdapUserDetails {
    private final String username;
    private final String displayName;
    /**
     * Read from the mail attribute.
     */
    private final String email;
    private final String company;
    private final String title;
    /**
     * Read from the l attribute.
     */
    private final String location;

    public LdapUserDetails(String username, String displayName, String email, String company, String title, String location) {
        this.username = username;
        this.displayName = displayName;
        this.email = email;
        this.company = company;
        this.title = title;
        this.location = location;
    }

    public String getUsername() { return username; }
    public String getDisplayName() { return displayName; }
    public String getEmail() { return email; }
    public String getCompany() { return company; }
    public String getTitle() { return title; }
    public String getLocation() { return location; }
}
