/*
 * Saves a team's headline through YCAppSettingsServlet, using a session that holds a test user and
 * a newly inserted team, and reads the reply's "status" flag. A headline within the column's limit
 * is saved and reported as saved. One the database refuses gives false, and the settings object in
 * the session keeps the earlier text.
 */
package com.renvalor.yccloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.renvalor.dao.AccountsTestDB;
import com.renvalor.dao.OrgDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.yccloud.entity.YCAppsettings;
import com.renvalor.ycrash.ui.YCAppSettingsServlet;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * A team's app settings (/app-settings), saved by a signed-in user: the reply tells whether they were stored.
 */
class YCAppSettingsServletTest {

    /**
     * Each call switches the headline on and sets its text, and returns the boolean "status" field
     * of the JSON reply.
     */
    static boolean save(MockHttpSession session, String headline) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/app-settings");
        request.setSession(session);
        request.addParameter(YCAppSettingsServlet.HEADLINE_STATUS, "true");
        request.addParameter(YCAppSettingsServlet.HEADLINE_STATUS_TEXT, headline);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new YCAppSettingsServlet().doPost(request, response);
        return JsonParser.parseString(response.getContentAsString()).getAsJsonObject().get("status").getAsBoolean();
    }

    @Test
    void aHeadlineTheDatabaseRefusesIsNeitherReportedSavedNorKept() throws Exception {
        // Prepares the test accounts database before the team and user are made.
        AccountsTestDB.init();
        Org org = new Org(0, "example-com--s-" + UUID.randomUUID());
        // The id that insert returns is set back on the team, so the session carries the stored
        // team and not id 0.
        org.setOrgId(OrgDAOFactory.getOrgDAO().insert(org));
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("user", AccountsTestDB.newUser("secret", true));
        session.setAttribute("org", org);

        assertTrue(save(session, "Maintenance tonight"));
        // longer than the 255 characters its column holds
        assertFalse(save(session, "x".repeat(300)));
        // The session's settings object still holds the first headline, so a refused save does not
        // overwrite it.
        assertEquals("Maintenance tonight",
                ((YCAppsettings) session.getAttribute(YCAppSettingsServlet.YCAPPSETTINGS_SESSION)).getHeadLineStatusText());
    }
}
