/*
 * Stores a team's global threshold row, whose app name is null, and an app row for billing. It
 * then checks that reads, app listing, clearing and deletion keep the two rows apart. The org is
 * created fresh with a random name so counts cover only these two rows.
 */
package com.renvalor.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.entity.Org;
import com.renvalor.entity.YCThreshold;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Alert thresholds of a team: its global row and an app's own row, which falls back to the global
 * values once cleared.
 */
class YCThresholdDAOTest {

    @Test
    void globalAndAppThresholds() {
        AccountsTestDB.init();
        int orgId = OrgDAOFactory.getOrgDAO().insert(new Org(0, "example-com--t-" + UUID.randomUUID()));
        YCThresholdDAO dao = new YCThresholdDAO();
        // Global row: CPU limit 80; the billing row below sets 50 instead.
        dao.insert(orgId, null, "5", "95", "80", "70", "60", "40", "10", false);
        dao.insert(orgId, "billing", "2", "98", "50", "50", "50", "30", "5", true);

        // selectByOrgIdForGlobal returns the global row's values even when given the app name.
        assertEquals("80", dao.selectByOrgIdForGlobal(orgId, "billing").getCpuPercentageLimit());
        YCThreshold app = dao.selectByOrgId(orgId, "billing");
        assertEquals("50", app.getCpuPercentageLimit());
        // Only named apps are listed; the global row's null name is left out.
        assertEquals(Arrays.asList("billing"), YCThresholdDAO.getAppNamesYCThreshold(orgId));
        assertEquals(2, YCThresholdDAO.select(orgId).size());

        // Marking the app row APPSETTINGS changes exactly one row and clears its CPU limit.
        // Deleting it then leaves only the global row.
        assertEquals(1, dao.updateAppSettingsRows(orgId, "billing", "APPSETTINGS"));
        assertNull(dao.selectByOrgId(orgId, "billing").getCpuPercentageLimit());
        assertEquals(1, dao.deleteByOrgId(orgId, "billing"));
        assertEquals(1, YCThresholdDAO.select(orgId).size());
    }
}
