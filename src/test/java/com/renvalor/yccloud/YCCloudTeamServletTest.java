/*
 * Creates, renames, switches to and deletes teams by posting to the team servlet as a signed-in
 * user, then checks the team, user-team and role rows directly. Stored team names are derived from
 * the owner's email by CloudUtil.getTeamName, so lookups rebuild that name. Users and helpers here
 * are also used by the other test classes. One test sets the JVM-wide superAdminGroupName property
 * to make a super-admin group, and every test clears it afterwards.
 */
package com.renvalor.yccloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.dao.OrgDAOFactory;
import com.renvalor.dao.RoleDAOFactory;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.dao.UserOrgDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.entity.UserOrg;
import com.renvalor.framework.entity.RoleEnum;
import com.renvalor.util.CloudUtil;
import com.renvalor.yccloud.servlet.YCCloudTeamServlet;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Teams of the enterprise edition (the default edition; its teams live in the resident H2 database
 * under -DuploadDir), created through the team servlet as a signed-in user.
 */
class YCCloudTeamServletTest {

    @AfterEach
    void clearSuperAdminGroup() {
        // The property is global to the JVM, so leaving it set would add the super admin to teams
        // created by later tests.
        System.clearProperty("superAdminGroupName");
    }

    /**
     * Inserts a user with a random address on a fixed domain and a plain password, and reloads it
     * by email to get the generated id. Because the domain is shared, these users collide on
     * domain-scoped names.
     */
    static User newUser() {
        User user = new User();
        String email = "jo." + UUID.randomUUID().toString().substring(0, 8) + "@acme-test.com";
        user.setName("Jo");
        user.setEmail(email);
        user.setPassword("x");
        UserDAOFactory.getUserDAO().insert(user);
        return UserDAOFactory.getUserDAO().selectByEmail(email);
    }

    static JsonObject post(User user, String type, String name) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-team");
        request.getSession().setAttribute("user", user);
        request.addParameter("type", type);
        // A null name leaves the parameter out entirely, unlike a blank one.
        if (name != null) {
            request.addParameter("name", name);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        new YCCloudTeamServlet().doPost(request, response);
        return JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
    }

    @Test
    void createTeamMakesTheUserItsAdmin() throws Exception {
        User user = newUser();
        String team = "payments-" + UUID.randomUUID().toString().substring(0, 6);
        assertTrue(post(user, YCCloudTeamServlet.CREATE_TEAM, team).get("status").getAsBoolean());

        Org org = OrgDAOFactory.getOrgDAO().selectByOrgName(CloudUtil.getTeamName(user.getEmail(), team));
        assertNotNull(org);
        UserOrg userOrg = UserOrgDAOFactory.getUserOrgDAO().selectByUserIdOrgId(user.getUserId(), org.getOrgId());
        assertNotNull(userOrg);
        // The creator is both flagged as team admin and given the ADMIN role row.
        assertTrue(userOrg.isOrgAdmin());
        assertEquals(RoleDAOFactory.getRoleDAO().selectByRole(RoleEnum.ADMIN.name()).getRoleId(), userOrg.getRoleId());
    }

    @Test
    void createTeamRefusesABlankOrTakenName() throws Exception {
        User user = newUser();
        // A name of only whitespace is refused as blank.
        JsonObject blank = post(user, YCCloudTeamServlet.CREATE_TEAM, " ");
        assertFalse(blank.get("status").getAsBoolean());
        assertEquals(YCCloudTeamServlet.FAILED_TEAM_NAME, blank.get("message").getAsString());

        String team = "team-" + UUID.randomUUID().toString().substring(0, 8);
        assertTrue(post(user, YCCloudTeamServlet.CREATE_TEAM, team).get("status").getAsBoolean());
        // A different user on the same email domain hits the duplicate message, so team names are
        // unique per domain and not per user.
        JsonObject again = post(newUser(), YCCloudTeamServlet.CREATE_TEAM, team);
        assertFalse(again.get("status").getAsBoolean());
        assertEquals(YCCloudTeamServlet.DUPLICATE_TEAM_NAME_FAILED_MSG, again.get("message").getAsString());
    }

    @Test
    void superAdminsJoinEveryNewTeam() throws Exception {
        String adminGroup = "admins-" + UUID.randomUUID().toString().substring(0, 8);
        User superAdmin = newUser();
        String own = "own-" + UUID.randomUUID().toString().substring(0, 8);
        assertTrue(post(superAdmin, YCCloudTeamServlet.CREATE_TEAM, own).get("status").getAsBoolean());
        assertTrue(post(superAdmin, YCCloudTeamServlet.CREATE_TEAM, adminGroup).get("status").getAsBoolean());
        // The property is set only after both teams exist, so the super admin's own teams are
        // created normally.
        System.setProperty("superAdminGroupName", adminGroup);

        User owner = newUser();
        String team = "team-" + UUID.randomUUID().toString().substring(0, 8);
        assertTrue(post(owner, YCCloudTeamServlet.CREATE_TEAM, team).get("status").getAsBoolean());

        Org org = OrgDAOFactory.getOrgDAO().selectByOrgName(CloudUtil.getTeamName(owner.getEmail(), team));
        UserOrg mapped = UserOrgDAOFactory.getUserOrgDAO().selectByUserIdOrgId(superAdmin.getUserId(), org.getOrgId());
        assertNotNull(mapped);
        // A team created by someone else now also maps the super admin, with the SUPER_ADMIN role.
        assertEquals(RoleDAOFactory.getRoleDAO().selectByRole(RoleEnum.SUPER_ADMIN.name()).getRoleId(), mapped.getRoleId());

        // when the super-admin team goes, its members stay in the other teams as members (the team has an admin)
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-team");
        request.getSession().setAttribute("user", superAdmin);
        request.addParameter("type", YCCloudTeamServlet.DELETE_TEAM);
        // Deletion takes the full stored name, not the short one.
        request.addParameter("orgName", CloudUtil.getTeamName(superAdmin.getEmail(), adminGroup));
        MockHttpServletResponse response = new MockHttpServletResponse();
        new YCCloudTeamServlet().doPost(request, response);
        assertTrue(response.getContentAsString().contains("\"status\":true"), response.getContentAsString());
        assertEquals(RoleDAOFactory.getRoleDAO().selectByRole(RoleEnum.MEMBER.name()).getRoleId(),
                UserOrgDAOFactory.getUserOrgDAO().selectByUserIdOrgId(superAdmin.getUserId(), org.getOrgId()).getRoleId());
        // and the only admin of a team stays its admin
        Org ownOrg = OrgDAOFactory.getOrgDAO().selectByOrgName(CloudUtil.getTeamName(superAdmin.getEmail(), own));
        assertEquals(RoleDAOFactory.getRoleDAO().selectByRole(RoleEnum.ADMIN.name()).getRoleId(),
                UserOrgDAOFactory.getUserOrgDAO().selectByUserIdOrgId(superAdmin.getUserId(), ownOrg.getOrgId()).getRoleId());
    }

    @Test
    void deleteTeamRemovesItAndItsMembers() throws Exception {
        User user = newUser();
        String team = "gone-" + UUID.randomUUID().toString().substring(0, 8);
        assertTrue(post(user, YCCloudTeamServlet.CREATE_TEAM, team).get("status").getAsBoolean());
        String orgName = CloudUtil.getTeamName(user.getEmail(), team);
        int orgId = OrgDAOFactory.getOrgDAO().selectByOrgName(orgName).getOrgId();

        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-team");
        request.getSession().setAttribute("user", user);
        request.addParameter("type", YCCloudTeamServlet.DELETE_TEAM);
        request.addParameter("orgName", orgName);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new YCCloudTeamServlet().doPost(request, response);

        assertTrue(JsonParser.parseString(response.getContentAsString()).getAsJsonObject().get("status").getAsBoolean(),
                response.getContentAsString());
        assertEquals(null, OrgDAOFactory.getOrgDAO().selectByOrgName(orgName));
        assertEquals(null, UserOrgDAOFactory.getUserOrgDAO().selectByUserIdOrgId(user.getUserId(), orgId));

        // setParameter replaces the earlier orgName, and the same request keeps its session user.
        request.setParameter("orgName", "no-such-team");
        response = new MockHttpServletResponse();
        new YCCloudTeamServlet().doPost(request, response);
        JsonObject unknown = JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
        assertFalse(unknown.get("status").getAsBoolean());
        assertTrue(unknown.get("message").getAsString().contains("Couldn't find team no-such-team"));
    }

    /**
     * EDIT_TEAM_NAME carries no team id; the test relies on the user owning exactly one team.
     */
    @Test
    void theOnlyTeamOfAUserIsRenamedAndSwitchedTo() throws Exception {
        User user = newUser();
        String team = "old-" + UUID.randomUUID().toString().substring(0, 8);
        post(user, YCCloudTeamServlet.CREATE_TEAM, team);
        int orgId = OrgDAOFactory.getOrgDAO().selectByOrgName(CloudUtil.getTeamName(user.getEmail(), team)).getOrgId();

        // Swaps the four-character prefix, so "old-1a2b3c4d" becomes "new-1a2b3c4d".
        String renamed = "new-" + team.substring(4);
        assertTrue(post(user, YCCloudTeamServlet.EDIT_TEAM_NAME, renamed).get("status").getAsBoolean());
        assertEquals(CloudUtil.getTeamName(user.getEmail(), renamed), OrgDAOFactory.getOrgDAO().selectByOrgId(orgId).getOrgName());
        // Renaming to the name the team already has is refused as a duplicate.
        assertEquals(YCCloudTeamServlet.DUPLICATE_TEAM_NAME_FAILED_MSG,
                post(user, YCCloudTeamServlet.EDIT_TEAM_NAME, renamed).get("message").getAsString());

        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-team");
        request.getSession().setAttribute("user", user);
        request.addParameter("type", YCCloudTeamServlet.SWITCH_CALENDER_DASHBOARD);
        request.addParameter("orgId", String.valueOf(orgId));
        MockHttpServletResponse response = new MockHttpServletResponse();
        new YCCloudTeamServlet().doPost(request, response);
        assertTrue(response.getContentAsString().contains("\"status\":true"), response.getContentAsString());
        // Switching both records the last visited team on the user row and puts that team in the
        // session.
        assertEquals(orgId, UserDAOFactory.getUserDAO().select(user.getUserId()).getLastVisitedOrgId());
        assertEquals(orgId, ((Org) request.getSession().getAttribute("org")).getOrgId());
    }
}
