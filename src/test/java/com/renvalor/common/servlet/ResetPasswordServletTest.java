/*
 * Calls ResetPasswordServlet.doPost directly with mock requests built by one helper, then reads
 * the user back through UserDAOFactory to see what was stored. A matching pair must leave the
 * password as base64 of the MD5 hex of the new password. A mismatched pair must answer status
 * false and must not store the hash of the rejected password.
 */
package com.renvalor.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.dao.AccountsTestDB;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.User;
import com.renvalor.util.CodecUtil;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Password reset: the new password is stored as the sign-in expects it (base64 of the MD5 hex);
 * a confirmation that doesn't match changes nothing.
 */
class ResetPasswordServletTest {

    /**
     * A null password leaves that parameter off the request. The user ID is sent base64 encoded,
     * as the reset form carries it.
     */
    private static JsonObject post(String password, String confirm, int userId) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/reset-password");
        request.setServletPath("/reset-password");
        if (password != null) {
            request.setParameter("password", password);
        }
        request.setParameter("confirm_password", confirm);
        request.setParameter("userId", CodecUtil.base64Encode(String.valueOf(userId)));
        MockHttpServletResponse response = new MockHttpServletResponse();
        new ResetPasswordServlet().doPost(request, response);
        return JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
    }

    @Test
    void resetStoresTheNewPasswordHash() throws Exception {
        User user = AccountsTestDB.newUser("old-secret", true);
        JsonObject answer = post("new-secret", "new-secret", user.getUserId());
        assertEquals(true, answer.get("status").getAsBoolean(), answer.toString());
        // Read back fresh through the DAO, not from the in-memory user.
        User stored = UserDAOFactory.getUserDAO().select(user.getUserId());
        assertEquals(CodecUtil.base64Encode(CodecUtil.md5Hex("new-secret")), stored.getPassword());
    }

    @Test
    void confirmationMustMatch() throws Exception {
        User user = AccountsTestDB.newUser("old-secret", true);
        JsonObject answer = post("x", "y", user.getUserId());
        assertEquals(false, answer.get("status").getAsBoolean());
        // Only shows that the rejected password's hash was not stored; the old password's value is
        // not compared.
        assertNotEquals(CodecUtil.base64Encode(CodecUtil.md5Hex("x")), UserDAOFactory.getUserDAO().select(user.getUserId()).getPassword());
    }
}
