/*
 * Mutable bean for one membership of a user in a team. It carries the link's own ids, admin flag,
 * invitation status and role id, plus the user's name, email and verified flag and the team's
 * name. It has no logic: every accessor reads or writes its field, and unset ints read as 0.
 */
package com.renvalor.entity;

/**
 * A row of user_org (a user in a team), with the user and org columns the joins add.
 */
public class UserOrg {
    private int userOrgId;
    private int userId;
    private int orgId;
    private boolean orgAdmin;
    /**
     * Kept as a free string; this bean does not check it against any fixed set of values.
     */
    private String invitationStatus;
    private int roleId;
    private String name;
    private String email;
    private boolean verified;
    private String orgName;

    public int getUserOrgId() { return userOrgId; }
    public void setUserOrgId(int userOrgId) { this.userOrgId = userOrgId; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public int getOrgId() { return orgId; }
    public void setOrgId(int orgId) { this.orgId = orgId; }
    public boolean isOrgAdmin() { return orgAdmin; }
    public void setOrgAdmin(boolean orgAdmin) { this.orgAdmin = orgAdmin; }
    public String getInvitationStatus() { return invitationStatus; }
    public void setInvitationStatus(String invitationStatus) { this.invitationStatus = invitationStatus; }
    public int getRoleId() { return roleId; }
    public void setRoleId(int roleId) { this.roleId = roleId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public boolean isVerified() { return verified; }
    public void setVerified(boolean verified) { this.verified = verified; }
    public String getOrgName() { return orgName; }
    public void setOrgName(String orgName) { this.orgName = orgName; }
}
