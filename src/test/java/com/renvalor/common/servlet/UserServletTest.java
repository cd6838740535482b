/*
 * Calls UserServlet.doGet with the user's email AES-encrypted in the email parameter, and inspects
 * the session and the response. The get helper returns the session the request ends with: a new
 * one when null is passed, otherwise the one passed in. The first test checks that a fresh session
 * receives no user and that a session already holding that user keeps it. The second test stores a
 * non-ASCII name and reads the body back as UTF-8.
 */
package com.renvalor.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.dao.AccountsTestDB;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.User;
import com.renvalor.util.AESUtil;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * /get-user answers the details of the user its encrypted email names; it puts that user into the
 * caller's session only when the session is already that user's.
 */
class UserServletTest {

    private static HttpSession get(User user, HttpSession session) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/get-user");
        // With a null session, the mock's getSession below creates a new empty session, which the
        // servlet must leave without a user attribute.
        request.setSession(session);
        request.setParameter("email", AESUtil.encrypt(user.getEmail(), "REPLACE_WITH_AES_KEY"));
        new UserServlet().doGet(request, new MockHttpServletResponse());
        // Returns the session the servlet saw, or the one created for the request, so the caller
        // can read its attributes.
        return request.getSession();
    }

    @Test
    void onlyTheUsersOwnSessionIsUpdated() throws Exception {
        User user = AccountsTestDB.newUser("pw", true);
        assertNull(get(user, null).getAttribute("user"));

        HttpSession signedIn = new MockHttpServletRequest().getSession();
        signedIn.setAttribute("user", user);
        assertEquals(user.getEmail(), ((User) get(user, signedIn).getAttribute("user")).getEmail());
    }

    @Test
    void nonAsciiNameIsAnsweredInUtf8() throws Exception {
        User user = AccountsTestDB.newUser("pw", true);
        // Changes only the name, to one with non-ASCII letters; the email stays the same so the
        // lookup still finds the user.
        UserDAOFactory.getUserDAO().updateYCMyProfileDetailWithOutPassword("Zoë Ørsted", user.getEmail(), null, user.getUserId());
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/get-user");
        request.setParameter("email", AESUtil.encrypt(user.getEmail(), "REPLACE_WITH_AES_KEY"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        new UserServlet().doGet(request, response);
        // Decodes the body explicitly as UTF-8; the failure message shows the body decoded with
        // the response's own charset.
        assertTrue(response.getContentAsString(StandardCharsets.UTF_8).contains("Zoë Ørsted"), response.getContentAsString());
    }
}
