/*
 * Saves the signed-in user's name, email and phone through the profile servlet and checks the
 * reply, the stored row and the session user. The request is kept in a field so a test can read
 * the session after saving.
 */
package com.renvalor.yccloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.User;
import com.renvalor.yccloud.servlet.YCMyProfileServlet;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The signed-in user's own profile (/yc-my-profile).
 */
class YCMyProfileServletTest {

    MockHttpServletRequest request;

    /**
     * The phone number is fixed, so each call overwrites it.
     */
    JsonObject save(User user, String name, String email) throws Exception {
        request = new MockHttpServletRequest("POST", "/yc-my-profile");
        request.getSession().setAttribute("user", user);
        request.addParameter("name", name);
        request.addParameter("emailId", email);
        request.addParameter("phoneNum", "+1 555 0100");
        MockHttpServletResponse response = new MockHttpServletResponse();
        new YCMyProfileServlet().doPost(request, response);
        return JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
    }

    @Test
    void theProfileIsSavedAndTheSessionUserRefreshed() throws Exception {
        User user = YCCloudTeamServletTest.newUser();
        JsonObject res = save(user, "Joanna", user.getEmail());

        assertTrue(res.get("status").getAsBoolean());
        assertEquals(YCMyProfileServlet.SUCCESS_MSG, res.get("message").getAsString());
        User stored = UserDAOFactory.getUserDAO().select(user.getUserId());
        assertEquals("Joanna", stored.getName());
        assertEquals("+1 555 0100", stored.getPhoneNum());
        // The session copy is replaced as well, so pages read the new name without signing in
        // again.
        assertEquals("Joanna", ((User) request.getSession().getAttribute("user")).getName());
    }

    @Test
    void anotherUsersEmailOrMissingFieldsAreRefused() throws Exception {
        User user = YCCloudTeamServletTest.newUser();
        User other = YCCloudTeamServletTest.newUser();

        // Another user's address is refused, and the stored email stays unchanged.
        JsonObject taken = save(user, "Jo", other.getEmail());
        assertFalse(taken.get("status").getAsBoolean());
        assertEquals(YCMyProfileServlet.EXISTING_EMAIL_ERROR_MSG, taken.get("message").getAsString());
        assertEquals(user.getEmail(), UserDAOFactory.getUserDAO().select(user.getUserId()).getEmail());

        JsonObject empty = save(user, "", "");
        // Both missing fields are reported together, joined by a comma and a space.
        assertEquals("Please enter name, Please enter email address", empty.get("message").getAsString());
        // A non-blank name and a well-formed address are still refused here, so the refusal comes
        // from the address itself.
        assertFalse(save(user, "Jo", "jo@gmail.com").get("status").getAsBoolean());
    }
}
