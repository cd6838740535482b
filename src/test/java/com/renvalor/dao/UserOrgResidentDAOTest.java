/*
 * Checks the role, org and user-org DAOs against the resident database. Every RoleEnum value must
 * have a stored role row, and a fresh user joined to a fresh org must keep its membership row id,
 * role and admin flag across updates. Its sent invitation must also disappear once accepted.
 * AccountsTestDB.init runs once before all tests so uploadDir is set before any DAO is used.
 */
package com.renvalor.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.entity.Org;
import com.renvalor.entity.Role;
import com.renvalor.entity.User;
import com.renvalor.entity.UserInvitationType;
import com.renvalor.entity.UserOrg;
import com.renvalor.framework.entity.RoleEnum;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Teams on the resident database: the role rows shipped with the schema, a team with a member, and
 * the membership rules the team pages rest on.
 */
class UserOrgResidentDAOTest {

    @BeforeAll
    static void db() {
        AccountsTestDB.init();
    }

    @Test
    void rolesAreShippedWithTheSchema() {
        for (RoleEnum role : RoleEnum.values()) {
            Role row = RoleDAOFactory.getRoleDAO().selectByRole(role.name());
            assertNotNull(row, role.name());
            assertTrue(row.getRoleId() > 0);
        }
        // A name outside RoleEnum has no row, so selectByRole answers null rather than some
        // default role.
        assertNull(RoleDAOFactory.getRoleDAO().selectByRole("OWNER"));
    }

    @Test
    void memberOfATeamKeepsItsRowIdAndRole() {
        User user = AccountsTestDB.newUser("secret", true);
        OrgDAO orgDao = OrgDAOFactory.getOrgDAO();
        // The random suffix keeps the org name unique across runs, since the resident database
        // keeps rows between them.
        Org org = new Org(0, "example-com--team-" + UUID.randomUUID());
        int orgId = orgDao.insert(org);
        assertTrue(orgId > 0);
        assertEquals(org.getOrgName(), orgDao.selectByOrgId(orgId).getOrgName());

        Role admin = RoleDAOFactory.getRoleDAO().selectByRole(RoleEnum.ADMIN.name());
        Role member = RoleDAOFactory.getRoleDAO().selectByRole(RoleEnum.MEMBER.name());
        UserOrgDAO dao = UserOrgDAOFactory.getUserOrgDAO();
        // Joined as org admin (true) with a SENT invitation and the ADMIN role; the membership row
        // id is not returned here and is read back below.
        dao.insert(user.getUserId(), orgId, true, UserInvitationType.SENT.toString(), admin.getRoleId());

        UserOrg userOrg = dao.selectByUserIdOrgId(user.getUserId(), orgId);
        assertEquals(orgId, userOrg.getOrgId());
        assertTrue(userOrg.getUserOrgId() > 0, "user_org_id is read into userOrgId, not into orgId");
        assertTrue(dao.hasSentInvitation(user.getUserId()));

        // updateRole is keyed on the membership row id, not on the user or org id, so the row id
        // read above must be the right column.
        dao.updateRole(member.getRoleId(), userOrg.getUserOrgId());
        UserOrg updated = dao.selectByUserIdOrgId(user.getUserId(), orgId);
        assertEquals(member.getRoleId(), updated.getRoleId());
        assertTrue(updated.isOrgAdmin(), "updateRole keeps the admin flag");

        // Once the status is no longer SENT, hasSentInvitation turns false, because this fresh
        // user has no other membership.
        dao.updateInvitationStatusByUserIdOrgId(UserInvitationType.ACCEPTED.toString(), user.getUserId(), orgId);
        assertFalse(dao.hasSentInvitation(user.getUserId()));
    }
}
