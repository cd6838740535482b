/*
 * Mutable bean for one user account: identity and contact fields, a plan value for each of four
 * apps, verification and newsletter flags, billing ids, per-app cloud limits, default and last
 * visited team ids, an update time and a GC threshold. Apart from getEmailPrefix it only stores
 * what the setters put in, so int and boolean fields start at 0 and false and object fields at
 * null.
 */
package com.renvalor.entity;

import java.sql.Timestamp;

/**
 * A row of the user table (user_ee on the enterprise database).
 */
public class User {
    private int userId;
    private String name;
    private String email;
    /**
     * Stored as the setter receives it; nothing in this bean transforms or checks it.
     */
    private String password;
    private String enterprise;
    private String phoneNum;
    /**
     * One UserType per app, each set on its own, so one app can be PREMIUM while another is BASIC
     * or still null.
     */
    private UserType userType;
    private UserType ftUserType;
    private UserType hhUserType;
    private UserType ycUserType;
    private boolean isVerified;
    private String cookieId;
    private String stripeCustomerId;
    private String stripeSubscriptionId;
    private String ftStripeSubscriptionId;
    /**
     * Plain ints with no range check here; a limit that was never set reads as 0.
     */
    private int gcCloudLimit;
    private int ftCloudLimit;
    private boolean newsletterSubscription;
    /**
     * Team ids default to 0 when never set, so this bean alone cannot tell an unset id from an id
     * of 0.
     */
    private int lastVisitedOrgId;
    private int defaultOrgId;
    private Timestamp lastUpdated;
    /**
     * Only the reference is held, read and written through getGCThreshold and setGCThreshold.
     */
    private GCThreshold gcThreshold;

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    /** The part of the email before '@' (the whole email when it has none). */
    public String getEmailPrefix() {
        // A null email gives null.
        if (email == null) {
            return null;
        }
        int at = email.indexOf('@');
        return at < 0 ? email : email.substring(0, at);
    }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getEnterprise() { return enterprise; }
    public void setEnterprise(String enterprise) { this.enterprise = enterprise; }
    public String getPhoneNum() { return phoneNum; }
    public void setPhoneNum(String phoneNum) { this.phoneNum = phoneNum; }
    public UserType getUserType() { return userType; }
    public void setUserType(UserType userType) { this.userType = userType; }
    public UserType getFtUserType() { return ftUserType; }
    public void setFtUserType(UserType ftUserType) { this.ftUserType = ftUserType; }
    public UserType getHhUserType() { return hhUserType; }
    public void setHhUserType(UserType hhUserType) { this.hhUserType = hhUserType; }
    public UserType getYcUserType() { return ycUserType; }
    public void setYcUserType(UserType ycUserType) { this.ycUserType = ycUserType; }
    public boolean isVerified() { return isVerified; }
    public void setIsVerified(boolean isVerified) { this.isVerified = isVerified; }
    public String getCookieId() { return cookieId; }
    public void setCookieId(String cookieId) { this.cookieId = cookieId; }
    public String getStripeCustomerId() { return stripeCustomerId; }
    public void setStripeCustomerId(String stripeCustomerId) { this.stripeCustomerId = stripeCustomerId; }
    public String getStripeSubscriptionId() { return stripeSubscriptionId; }
    public void setStripeSubscriptionId(String stripeSubscriptionId) { this.stripeSubscriptionId = stripeSubscriptionId; }
    public String getFtStripeSubscriptionId() { return ftStripeSubscriptionId; }
    public void setFtStripeSubscriptionId(String ftStripeSubscriptionId) { this.ftStripeSubscriptionId = ftStripeSubscriptionId; }
    public int getGcCloudLimit() { return gcCloudLimit; }
    public void setGcCloudLimit(int gcCloudLimit) { this.gcCloudLimit = gcCloudLimit; }
    public int getFtCloudLimit() { return ftCloudLimit; }
    public void setFtCloudLimit(int ftCloudLimit) { this.ftCloudLimit = ftCloudLimit; }
    public boolean isNewsletterSubscription() { return newsletterSubscription; }
    public void setNewsletterSubscription(boolean newsletterSubscription) { this.newsletterSubscription = newsletterSubscription; }
    public int getLastVisitedOrgId() { return lastVisitedOrgId; }
    public void setLastVisitedOrgId(int lastVisitedOrgId) { this.lastVisitedOrgId = lastVisitedOrgId; }
    public int getDefaultOrgId() { return defaultOrgId; }
    public void setDefaultOrgId(int defaultOrgId) { this.defaultOrgId = defaultOrgId; }
    public Timestamp getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(Timestamp lastUpdated) { this.lastUpdated = lastUpdated; }
    public GCThreshold getGCThreshold() { return gcThreshold; }
    public void setGCThreshold(GCThreshold gcThreshold) { this.gcThreshold = gcThreshold; }
}
