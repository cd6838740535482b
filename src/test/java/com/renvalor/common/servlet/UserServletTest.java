package com.renvalor.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.dao.AccountsTestDB;
import com.renvalor.entity.User;
import com.renvalor.util.AESUtil;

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
        request.setSession(session);
        request.setParameter("email", AESUtil.encrypt(user.getEmail(), "REPLACE_WITH_AES_KEY"));
        new UserServlet().doGet(request, new MockHttpServletResponse());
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
}
