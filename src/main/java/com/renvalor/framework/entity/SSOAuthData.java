/*
 * A mutable holder filled field by field; it checks nothing and leaves its strings and lists null
 * until they are set.
 */
package com.renvalor.framework.entity;

import java.util.List;

/**
 * The identity a SAML sign-on delivered.
 */
public class SSOAuthData {
    private String userName;
    /**
     * Primitive, so it reads false until setSSODone(true) runs; the capitalised field name is
     * matched by the isSSODone accessor.
     */
    private boolean SSODone;
    private String email;
    private String nameId;
    private String sessionIndex;
    /**
     * Groups and roles keep the list passed in, not a copy, so later changes by the caller show
     * through; both are null when never set.
     */
    private List<String> groups;
    private List<String> roles;

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public boolean isSSODone() { return SSODone; }
    public void setSSODone(boolean SSODone) { this.SSODone = SSODone; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getNameId() { return nameId; }
    public void setNameId(String nameId) { this.nameId = nameId; }
    public String getSessionIndex() { return sessionIndex; }
    public void setSessionIndex(String sessionIndex) { this.sessionIndex = sessionIndex; }
    public List<String> getGroups() { return groups; }
    public void setGroups(List<String> groups) { this.groups = groups; }
    public List<String> getRoles() { return roles; }
    public void setRoles(List<String> roles) { this.roles = roles; }
}
