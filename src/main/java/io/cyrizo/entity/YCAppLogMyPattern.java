/*
 * Holds a pattern string tied to an organization id, with an optional API key.
 */
package io.cyrizo.entity;

public class YCAppLogMyPattern {

  private int orgid;
  private String pattern;
  private String apiKey;

  /**
   * The no-argument constructor leaves orgid at 0 and the strings null, so the fields can be
   * filled through the setters.
   */
  public YCAppLogMyPattern() {}

  public YCAppLogMyPattern(int orgid, String pattern) {
    this.orgid = orgid;
    this.pattern = pattern;
  }

  public YCAppLogMyPattern(int orgid, String pattern, String apiKey) {
    this.orgid = orgid;
    this.pattern = pattern;
    // The key goes through setApiKey, while the other fields are assigned directly.
    this.setApiKey(apiKey);
  }

  public int getOrgid() {
    return orgid;
  }

  public void setOrgid(int orgid) {
    this.orgid = orgid;
  }

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  public String getApiKey() {
    return apiKey;
  }

  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }
}
