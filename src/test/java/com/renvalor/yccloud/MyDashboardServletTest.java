/*
 * Drives MyDashboardServlet with POSTs that carry a session user and a "type" parameter naming the
 * action. Teams are made through YCCloudTeamServletTest's helper, and their ids are looked up
 * through the org DAO. The tests check creating a dashboard, listing dashboards, adding a team,
 * deleting a team and the failures for a missing name, a missing team, a duplicate name or a
 * duplicate team. Fresh users and random name suffixes keep runs apart in the shared database.
 */
package com.renvalor.yccloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.dao.OrgDAOFactory;
import com.renvalor.entity.User;
import com.renvalor.util.CloudUtil;
import com.renvalor.yccloud.servlet.YCCloudTeamServlet;
import com.renvalor.yccloud.servlet.mydashboard.MyDashboardServlet;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Dashboards grouping a user's teams (/yc-dashboard), kept with the teams in the resident database.
 */
class MyDashboardServletTest {

    /**
     * The varargs alternate name and value; an odd count would make params[i + 1] throw.
     */
    static JsonObject post(User user, String type, String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-dashboard");
        request.getSession().setAttribute("user", user);
        request.addParameter("type", type);
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // doPost is called directly, so no servlet filters run, and the reply body is parsed as a
        // JSON object.
        new MyDashboardServlet().doPost(request, response);
        return JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
    }

    static int team(User user) throws Exception {
        // Eight characters of a random UUID make the team name unique for each call.
        String name = "t-" + UUID.randomUUID().toString().substring(0, 8);
        YCCloudTeamServletTest.post(user, YCCloudTeamServlet.CREATE_TEAM, name);
        // The stored team name is built from the user's e-mail and the chosen name, and looking
        // that up gives the new team's id.
        return OrgDAOFactory.getOrgDAO().selectByOrgName(CloudUtil.getTeamName(user.getEmail(), name)).getOrgId();
    }

    @Test
    void aDashboardGroupsTheChosenTeams() throws Exception {
        User user = YCCloudTeamServletTest.newUser();
        int first = team(user);
        int second = team(user);
        String name = "ops-" + UUID.randomUUID().toString().substring(0, 8);

        // Several teams are passed as one comma-separated "orgId" value.
        assertTrue(post(user, MyDashboardServlet.CREATE_DASHBOARD, MyDashboardServlet.DASHBOARD_NAME, name,
                "orgId", first + "," + second).get("status").getAsBoolean());

        JsonArray dashboards = post(user, MyDashboardServlet.SELECT_DASHBOARD_DROPDOWN).getAsJsonArray("data");
        assertTrue(dashboards.size() >= 1);
        // Only the first entry is read, so the check depends on the new dashboard being listed
        // first for this fresh user.
        String stored = dashboards.get(0).getAsJsonObject().get("dashboardName").getAsString();
        // The stored name is the chosen name with a prefix taken from the user's domain.
        assertEquals("acme-test-com--" + name, stored);
    }

    @Test
    void dashboardRules() throws Exception {
        User user = YCCloudTeamServletTest.newUser();
        int orgId = team(user);
        String name = "dup-" + UUID.randomUUID().toString().substring(0, 8);

        // Without a dashboard name, the reply carries FAILED_DASHBOARD_NAME.
        assertEquals(MyDashboardServlet.FAILED_DASHBOARD_NAME,
                post(user, MyDashboardServlet.CREATE_DASHBOARD, "orgId", String.valueOf(orgId)).get("message").getAsString());
        // A name without any team is refused as well.
        assertFalse(post(user, MyDashboardServlet.CREATE_DASHBOARD, MyDashboardServlet.DASHBOARD_NAME, name)
                .get("status").getAsBoolean());

        assertTrue(post(user, MyDashboardServlet.CREATE_DASHBOARD, MyDashboardServlet.DASHBOARD_NAME, name,
                "orgId", String.valueOf(orgId)).get("status").getAsBoolean());
        // the name is unique across the e-mail domain
        assertEquals(MyDashboardServlet.DUPLICATE_DASHBOARD_NAME_FAILED_MSG,
                post(YCCloudTeamServletTest.newUser(), MyDashboardServlet.CREATE_DASHBOARD, MyDashboardServlet.DASHBOARD_NAME, name,
                        "orgId", String.valueOf(orgId)).get("message").getAsString());

        int dashboardId = post(user, MyDashboardServlet.SELECT_DASHBOARD_DROPDOWN).getAsJsonArray("data")
                .get(0).getAsJsonObject().get("dashboardId").getAsInt();
        // ADD_TEAM takes a JSON array of objects, each with a dashboard id and a list of team ids,
        // all as strings; this one repeats the team the dashboard already has.
        String again = "[{\"dashboardId\":\"" + dashboardId + "\",\"orgId\":[\"" + orgId + "\"]}]";
        assertEquals(MyDashboardServlet.DUPLICATE_ADD_TEAM_FAILED_MSG,
                post(user, MyDashboardServlet.ADD_TEAM, "jsonData", again).get("message").getAsString());

        User other = YCCloudTeamServletTest.newUser();
        // Another user may add the same team to the same dashboard, so the rows are kept per user.
        assertTrue(post(other, MyDashboardServlet.ADD_TEAM, "jsonData", again).get("status").getAsBoolean());
        assertTrue(post(user, MyDashboardServlet.DELETE_TEAM_DASHBOARD, "orgId", String.valueOf(orgId),
                MyDashboardServlet.DASHBOARD_ID, String.valueOf(dashboardId)).get("status").getAsBoolean());
        // the other user's row stays
        assertEquals(1, post(other, MyDashboardServlet.SELECT_DASHBOARD_DROPDOWN).getAsJsonArray("data").size());
        // Once the user's row is deleted, the same team can be added again.
        assertTrue(post(user, MyDashboardServlet.ADD_TEAM, "jsonData", again).get("status").getAsBoolean());
    }
}
