/*
 * Posts add and delete requests for a team's discard rule to the discard-settings servlet and
 * reads back the "status" flag of each reply. The team comes from the session attribute
 * CloudUtil.ORG, not from a signed-in user. A fresh team is inserted for the test so that its
 * rules start empty.
 */
package com.renvalor.yccloud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.renvalor.dao.AccountsTestDB;
import com.renvalor.dao.OrgDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.ycrash.ui.YCCloudDiscardSettingsServlet;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A team's discard rules (/discard-settings): each reply tells whether the rows changed.
 */
class YCCloudDiscardSettingsServletTest {

    /**
     * Always sends the "contains" match criterion, so a rule is identified here only by its
     * pattern.
     */
    static boolean post(Org org, String type, String pattern) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/discard-settings");
        request.getSession().setAttribute(CloudUtil.ORG, org);
        request.addParameter("type", type);
        request.addParameter("matchPatterns", pattern);
        request.addParameter("matchCriteria", "contains");
        MockHttpServletResponse response = new MockHttpServletResponse();
        new YCCloudDiscardSettingsServlet().doPost(request, response);
        return JsonParser.parseString(response.getContentAsString()).getAsJsonObject().get("status").getAsBoolean();
    }

    @Test
    void aRuleIsAddedAndDeletedOnceOnly() throws Exception {
        AccountsTestDB.init();
        // The org is built with id 0, and the insert's returned id is copied back before use so
        // requests refer to the real row.
        Org org = new Org(0, "example-com--d-" + UUID.randomUUID());
        org.setOrgId(OrgDAOFactory.getOrgDAO().insert(org));

        assertTrue(post(org, "insertGlobal", "Connection reset"));
        assertTrue(post(org, "delete", "Connection reset"));
        // Deleting a pattern that is already gone reports false, so status means that a row
        // changed, not that the request was well formed.
        assertFalse(post(org, "delete", "Connection reset"));
    }
}
