/*
 * Looks up one role row by name on the given database; for example, selectByRole("ADMIN") gives
 * that row's id and name as a Role.
 */
package com.renvalor.dao;

import com.renvalor.entity.Role;
import com.renvalor.util.DatabaseType;

/**
 * The role table (rows SUPER_ADMIN, ADMIN, MEMBER; see framework.entity.RoleEnum).
 */
public class RoleDAO extends TableDAO {

    public RoleDAO(DatabaseType databaseType) {
        super(databaseType);
    }

    public Role selectByRole(String role) {
        return queryOne("SELECT role_id, role FROM role WHERE role = ?",
                rs -> new Role(rs.getInt("role_id"), rs.getString("role")), role);
    }
}
