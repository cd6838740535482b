/*
 * Calls the sign-in servlet's doProcess directly for a verified user and for a wrong password,
 * then checks both the JSON reply and the session user. The accounts database is set up once for
 * the class, and the TContext IS_TEST flag is set for all tests and removed at the end.
 */
package com.renvalor.yccloud.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.dao.AccountsTestDB;
import com.renvalor.entity.User;
import com.renvalor.util.TContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Sign-in with email and password: a verified user gets the session user; a wrong password does
 * not (an unverified account: yccloud.YCCloudSignInServletTest).
 */
class YCCloudSignInServletInternalTest {

    @BeforeAll
    static void testMode() {
        AccountsTestDB.init();
        TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
    }

    @AfterAll
    static void done() {
        // The flag is put in a shared context, so it is removed to keep it from affecting later
        // test classes.
        TContext.getTContext().remove(TContext.IS_TEST);
    }

    /**
     * setParameter replaces any earlier value, so one request can be reused; the session user is
     * read from the request afterwards.
     */
    private static JsonObject signIn(MockHttpServletRequest request, String email, String password) throws Exception {
        request.setServletPath("/yc-signin");
        request.setParameter("emailId", email);
        request.setParameter("password", password);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new YCCloudSignInServletInternal().doProcess(request, response);
        return JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
    }

    @Test
    void verifiedUserSignsIn() throws Exception {
        // The helper takes the plain password and the verified flag.
        User user = AccountsTestDB.newUser("p@ss-1", true);
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-signin");
        JsonObject answer = signIn(request, user.getEmail(), "p@ss-1");
        assertEquals(true, answer.get("status").getAsBoolean(), answer.toString());
        User sessionUser = (User) request.getSession().getAttribute("user");
        assertNotNull(sessionUser);
        assertEquals(user.getUserId(), sessionUser.getUserId());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        User user = AccountsTestDB.newUser("p@ss-1", true);
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-signin");
        JsonObject answer = signIn(request, user.getEmail(), "p@ss-2");
        assertEquals(false, answer.get("status").getAsBoolean());
        // The reply names the wrong password rather than a missing account, and no session user is
        // set.
        assertEquals("Sorry! Your password is incorrect", answer.get("message").getAsString());
        assertNull(request.getSession().getAttribute("user"));
    }
}
