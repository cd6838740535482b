/*
 * Posts alert thresholds for the "billing" application straight to the threshold servlet and reads
 * back the JSON reply. A single mock session holding a user and a stored team is shared across the
 * three posts. A global threshold and an application threshold must each answer with the servlet's
 * success confirmation. An update whose cpu value is a word must answer with status false and the
 * servlet's failure message.
 */
package com.renvalor.yccloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.dao.AccountsTestDB;
import com.renvalor.dao.OrgDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.ycrash.ui.YCCloudThresholdServlet;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * A team's alert thresholds (/threshold), saved by a signed-in user: the reply tells whether they were stored.
 */
class YCCloudThresholdServletTest {

    /**
     * The caller's session is set on each request, so the user and org placed in it once reach
     * every post. Only type and cpu vary between calls.
     */
    static JsonObject post(MockHttpSession session, String type, String cpu) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/threshold");
        request.setSession(session);
        request.addParameter(YCCloudThresholdServlet.TYPE, type);
        request.addParameter(YCCloudThresholdServlet.APPNAME, "billing");
        request.addParameter(YCCloudThresholdServlet.CPU, cpu);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new YCCloudThresholdServlet().doPost(request, response);
        // The parsed object is returned whole, so callers can check "message" alone or both
        // "status" and "message".
        return JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
    }

    @Test
    void aChangeThatIsNoNumberIsReportedAsNotSaved() throws Exception {
        AccountsTestDB.init();
        Org org = new Org(0, "example-com--h-" + UUID.randomUUID());
        // The id returned by the insert is written back so the org kept in the session refers to
        // the stored row.
        org.setOrgId(OrgDAOFactory.getOrgDAO().insert(org));
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("user", AccountsTestDB.newUser("secret", true));
        session.setAttribute("org", org);

        // The global save and then the application save must each come back with the success
        // confirmation text.
        assertEquals(YCCloudThresholdServlet.THRESHOLD_SUCCESS_CONFIRMATION,
                post(session, YCCloudThresholdServlet.GLOBAL, "80").get("message").getAsString());
        assertEquals(YCCloudThresholdServlet.THRESHOLD_SUCCESS_CONFIRMATION,
                post(session, YCCloudThresholdServlet.APPSETTINGS, "50").get("message").getAsString());
        // Both fields are read from the same reply: status must be false and the message must
        // equal the servlet's failure constant.
        JsonObject changed = post(session, YCCloudThresholdServlet.UPDATE_THRESHOLD_VALUES, "fifty");
        assertEquals(false, changed.get("status").getAsBoolean());
        assertEquals(YCCloudThresholdServlet.FAILED_MSG, changed.get("message").getAsString());
    }
}
