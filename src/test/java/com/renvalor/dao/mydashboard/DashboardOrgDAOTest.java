package com.renvalor.dao.mydashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.dao.AccountsTestDB;
import com.renvalor.dao.OrgDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.entity.mydashboard.DashboardOrg;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Dashboards of a user: a named dashboard holds teams once each; removing a team empties it.
 */
class DashboardOrgDAOTest {

    @Test
    void teamsOnADashboard() {
        User user = AccountsTestDB.newUser("secret", true);
        String teamName = "example-com--team-" + UUID.randomUUID();
        int orgId = OrgDAOFactory.getOrgDAO().insert(new Org(0, teamName));
        String dashboardName = "example-com--board-" + UUID.randomUUID();

        DashboardDAO dashboards = DashboardDAOFactory.getDashboardDAO();
        assertFalse(dashboards.isDashboardExists(dashboardName));
        int dashboardId = dashboards.insert(dashboardName);
        assertTrue(dashboards.isDashboardExists(dashboardName));

        DashboardOrgDAO dao = DashboardOrgDAOFactory.getDashboardOrgDAO();
        dao.insert(dashboardId, orgId, user.getUserId());
        assertTrue(dao.isTeamExistsWithinDashboard(dashboardId, orgId, user.getUserId()));
        List<DashboardOrg> joined = dao.selectJoinedDataByDashboardOrg(user.getUserId());
        assertEquals(1, joined.size());
        assertEquals(teamName, joined.get(0).getOrgName());
        assertEquals(dashboardName, dao.selectDashboardbyUserId(user.getUserId()).get(0).getDashboardName());

        dao.deleteByDashboardOrgId(orgId, dashboardId);
        assertFalse(dao.isTeamExistsWithinDashboard(dashboardId, orgId, user.getUserId()));
    }
}
