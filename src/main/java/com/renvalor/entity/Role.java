/*
 * Plain bean pairing a numeric role id with a role name; the no-argument constructor leaves the id
 * at 0 and the name null until the setters run.
 */
package com.renvalor.entity;

public class Role {
    private int roleId;
    private String role;

    public Role() {
    }

    public Role(int roleId, String role) {
        this.roleId = roleId;
        this.role = role;
    }

    public int getRoleId() { return roleId; }
    public void setRoleId(int roleId) { this.roleId = roleId; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
}
