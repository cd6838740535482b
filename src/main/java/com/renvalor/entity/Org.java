/*
 * Mutable holder for one organization's id, name, two monthly limits, creator id, linked UserOrg,
 * bucket name, analysis-limit id and two flags, with a getter and setter per field. Nothing is
 * validated: the full constructor, the id-and-name constructor and the setters store whatever they
 * are given.
 */
package com.renvalor.entity;

public class Org {
    private int orgId;
    private String orgName;
    private int icMonthlyLimit;
    private int acMonthlyLimit;
    private int createdBy;
    private UserOrg userOrg;
    private String bucketName;
    private boolean isLicenseeOrg;
    private int ycAnalysisLimitId;
    private boolean isIdpGroup;

    public Org() {

    }
    /**
     * Assigns every field but isLicenseeOrg, which stays false until setLicenseeOrg is called.
     */
    public Org(int orgId, String orgName,int icMonthlyLimit,int acMonthlyLimit, int createdBy, UserOrg userOrg,String bucketName, int ycAnalysisLimitId, boolean isIdpGroup) {
        super();
        this.orgId = orgId;
        this.orgName = orgName;
        this.icMonthlyLimit = icMonthlyLimit;
        this.acMonthlyLimit = acMonthlyLimit;
        this.userOrg = userOrg;
        this.bucketName = bucketName;
        this.createdBy = createdBy;
        this.ycAnalysisLimitId = ycAnalysisLimitId;
        this.isIdpGroup = isIdpGroup;
    }
    /**
     * Limits, creator and ycAnalysisLimitId stay 0, userOrg and bucketName stay null, and both
     * flags stay false.
     */
    public Org(int orgId, String orgName) {
        super();
        this.orgId = orgId;
        this.orgName = orgName;
    }
    /**
     * With the capital IC and AC prefixes, JavaBeans introspection names these properties
     * ICMonthlyLimit and ACMonthlyLimit, not icMonthlyLimit, which matters to anything binding by
     * property name.
     */
    public int getICMonthlyLimit() {
        return icMonthlyLimit;
    }
    public void setICMonthlyLimit(int iCMonthlyLimit) {
        icMonthlyLimit = iCMonthlyLimit;
    }
    public int getACMonthlyLimit() {
        return acMonthlyLimit;
    }
    public void setACMonthlyLimit(int aCMonthlyLimit) {
        acMonthlyLimit = aCMonthlyLimit;
    }
    public int getOrgId() {
        return orgId;
    }
    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }
    public String getOrgName() {
        return orgName;
    }
    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
    public UserOrg getUserOrg() {
        return userOrg;
    }
    public void setUserOrg(UserOrg userOrg) {
        this.userOrg = userOrg;
    }
    public String getBucketName() {
        return bucketName;
    }
    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }
    public int getCreatedBy() {
        return createdBy;
    }
    public void setCreatedBy(int createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * The is-prefixed field gets accessors without a doubled prefix, so its bean property is
     * licenseeOrg; isIdpGroup below follows the same pattern as idpGroup.
     */
    public boolean isLicenseeOrg() {
        return isLicenseeOrg;
    }
    public void setLicenseeOrg(boolean isLicenseeOrg) {
        this.isLicenseeOrg = isLicenseeOrg;
    }

    public int getYcAnalysisLimitId() {
        return ycAnalysisLimitId;
    }
    public void setYcAnalysisLimitId(int ycAnalysisLimitId) {
        this.ycAnalysisLimitId = ycAnalysisLimitId;
    }

    public boolean isIdpGroup() {
        return isIdpGroup;
    }
    public void setIdpGroup(boolean isIdpGroup) {
        this.isIdpGroup = isIdpGroup;
    }
}
