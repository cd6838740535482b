/*
 * Drives the log error settings servlet directly with Spring mock request and response objects.
 * Each post carries a team in the session and reads the boolean "status" field of the JSON reply.
 * The one test stores a rule whose count is a number, posts the same rule with a word as its count
 * and expects false, then deletes with an empty count.
 */
package com.renvalor.yccloud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.renvalor.dao.AccountsTestDB;
import com.renvalor.dao.OrgDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.ycrash.ui.YCCLoudLogErrorSettingsServlet;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A team's log error rules (/log-error-settings), sent as the settings page's form sends them: the reply tells
 * whether they were stored.
 */
class YCCLoudLogErrorSettingsServletTest {

    /**
     * Every field except type and count is fixed, so successive posts differ only in those two.
     * Each call builds a new request and with it a new session holding just the org.
     */
    static boolean post(Org org, String type, String count) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/log-error-settings");
        request.getSession().setAttribute(CloudUtil.ORG, org);
        request.addParameter("type", type);
        request.addParameter("appname", "");
        request.addParameter("matchPatterns", "Connection reset");
        request.addParameter("matchCriteria", "contains");
        request.addParameter("timeWindow", "5");
        request.addParameter("count", count);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new YCCLoudLogErrorSettingsServlet().doPost(request, response);
        // The whole body is parsed as one JSON object, so a reply that is not JSON or has no
        // "status" throws and fails the test.
        return JsonParser.parseString(response.getContentAsString()).getAsJsonObject().get("status").getAsBoolean();
    }

    @Test
    void aRuleWhoseCountIsNoNumberIsNotReportedSaved() throws Exception {
        AccountsTestDB.init();
        Org org = new Org(0, "example-com--l-" + UUID.randomUUID());
        // The value the insert returns becomes the org's id, so the servlet sees the stored team
        // rather than the id 0 it was built with.
        org.setOrgId(OrgDAOFactory.getOrgDAO().insert(org));

        assertTrue(post(org, "insertGlobal", "3"));
        // The only change from the previous post is the count "three", which must not be reported
        // as stored.
        assertFalse(post(org, "insertGlobal", "three"));
        assertTrue(post(org, "delete", ""));
    }
}
