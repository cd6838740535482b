/*
 * A plain bean linking a licensee name to an organisation id. The accessor names follow the field
 * licensee_name as it stands, underscore included.
 */
package com.renvalor.entity;

/**
 * A team named after a licensee of the enterprise licence (licensee_org).
 */
public class LicenseeOrg {
    private int licenseeOrgId;
    private String licensee_name;
    private int orgId;

    public int getLicenseeOrgId() { return licenseeOrgId; }
    public void setLicenseeOrgId(int licenseeOrgId) { this.licenseeOrgId = licenseeOrgId; }
    public String getLicensee_name() { return licensee_name; }
    public void setLicensee_name(String licensee_name) { this.licensee_name = licensee_name; }
    public int getOrgId() { return orgId; }
    public void setOrgId(int orgId) { this.orgId = orgId; }
}
