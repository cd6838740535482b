/*
 * Plain holder of one team's log-error rule together with the team's id, name and API key; it
 * checks nothing and does no matching itself.
 */
package com.renvalor.yccloud.entity;

/**
 * A log-error rule of a team: a pattern whose count within a time window raises an alert.
 */
public class YcLogErrorSettings {
    private int orgId;
    private String orgName;
    private String apiKey;
    private String appName;
    /**
     * Kept as raw text; nothing here compiles or validates the pattern.
     */
    private String matchPattern;
    private String matchCriteria;
    /**
     * No range is enforced, so zero or a negative count is stored as given.
     */
    private int count;
    /**
     * A string, so its unit and format are up to whoever reads it.
     */
    private String timeWindow;

    public int getOrgId() { return orgId; }
    public void setOrgId(int orgId) { this.orgId = orgId; }
    public String getOrgName() { return orgName; }
    public void setOrgName(String orgName) { this.orgName = orgName; }
    public String getApiKey() { return apiKey; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getMatchPattern() { return matchPattern; }
    public void setMatchPattern(String matchPattern) { this.matchPattern = matchPattern; }
    public String getMatchCriteria() { return matchCriteria; }
    public void setMatchCriteria(String matchCriteria) { this.matchCriteria = matchCriteria; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public String getTimeWindow() { return timeWindow; }
    public void setTimeWindow(String timeWindow) { this.timeWindow = timeWindow; }
}
