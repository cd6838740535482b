/*
 * Holds SSO settings: API client credentials, an optional LDAP block and the authorized group
 * list. The list is stored in two fields, authorizedGroups and the deprecated groups; the
 * accessors keep them aligned, and authorizedGroups wins whenever it is non-empty.
 */
package com.renvalor.framework.entity;

import java.util.List;

/**
 * SSO and LDAP configuration.
 */
public class SSOConfigData {

  private List<String> authorizedGroups;

  /** Legacy property name; maps to {@link #authorizedGroups}. */
  private List<String> groups;

  private String apiClientId;

  private String apiClientSecret;
  private String apiTenantId;
  private LdapConfig ldap;

  public SSOConfigData() {
  }

  public SSOConfigData(List<String> authorizedGroups) {
    this.authorizedGroups = authorizedGroups;
  }

  /**
   * An empty authorizedGroups list counts as unset, so the result falls back to groups, which may
   * itself be null.
   */
  public List<String> getAuthorizedGroups() {
    if (authorizedGroups != null && !authorizedGroups.isEmpty()) {
      return authorizedGroups;
    }
    return groups;
  }

  /**
   * Writing both fields means a later deprecated getter or setter sees the same list.
   */
  public void setAuthorizedGroups(List<String> authorizedGroups) {
    this.authorizedGroups = authorizedGroups;
    this.groups = authorizedGroups;
  }

  @Deprecated
  public List<String> getGroups() {
    return getAuthorizedGroups();
  }

  @Deprecated
  public void setGroups(List<String> groups) {
    this.groups = groups;
    // Only fills authorizedGroups when it is still null or empty. For example,
    // setAuthorizedGroups(["A"]) then setGroups(["B"]) leaves getAuthorizedGroups() returning
    // ["A"].
    if (this.authorizedGroups == null || this.authorizedGroups.isEmpty()) {
      this.authorizedGroups = groups;
    }
  }

  public String getApiClientId() {
    return apiClientId;
  }

  public void setApiClientId(String apiClientId) {
    this.apiClientId = apiClientId;
  }

  public String getApiClientSecret() {
    return apiClientSecret;
  }

  public void setApiClientSecret(String apiClientSecret) {
    this.apiClientSecret = apiClientSecret;
  }

  public String getApiTenantId() {
    return apiTenantId;
  }

  public void setApiTenantId(String apiTenantId) {
    this.apiTenantId = apiTenantId;
  }

  public LdapConfig getLdap() {
    return ldap;
  }

  public void setLdap(LdapConfig ldap) {
    this.ldap = ldap;
  }

}
