/*
 * Plain bean that pairs an organisation key and an application name with a match pattern and a
 * match criteria string; it only stores and returns these values and applies no matching itself.
 */
package com.renvalor.yccloud.entity;

public class YCDiscardSettings {

    private int orgid;
    private String appName;
    private String matchPattern;
    private String matchCriteria;

    /**
     * Leaves orgid at 0 and the three strings null.
     */
    public YCDiscardSettings() {}
    /**
     * The parameters put the pattern before the criteria, so positional callers must follow this
     * order.
     */
    public YCDiscardSettings(int orgid, String appName, String matchPattern, String matchCriteria) {
        this.orgid = orgid;
        this.appName = appName;
        this.matchPattern = matchPattern;
        this.matchCriteria = matchCriteria;
    }
    public int getOrgid() {
        return orgid;
    }

    public void setOrgid(int orgid) {
        this.orgid = orgid;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getMatchCriteria() {
        return matchCriteria;
    }

    public void setMatchCriteria(String matchCriteria) {
        this.matchCriteria = matchCriteria;
    }

    public String getMatchPattern() {
        return matchPattern;
    }

    public void setMatchPattern(String matchPattern) {
        this.matchPattern = matchPattern;
    }
}
