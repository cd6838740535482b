/*
 * Drives ResetPasswordServlet.doPost with mock requests against the accounts test database. Before
 * each post a random key is stored for the user and the YC app, updating the existing row or
 * inserting one, in the way the forgot-password flow does. The post then carries password,
 * confirmation, and the user id, key and app, each base64 encoded. The stored password is checked
 * against base64 of the MD5 hex of the expected text.
 */
package com.renvalor.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.dao.AccountsTestDB;
import com.renvalor.dao.ResetPasswordKeyDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.User;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;

import java.util.Random;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Password reset: the new password is stored as the sign-in expects it (base64 of the MD5 hex);
 * a confirmation that doesn't match, or a key other than the mailed one, changes nothing.
 */
class ResetPasswordServletTest {

    /** The key of the reset mail, stored as ForgotPasswordServlet stores it. */
    private static int mailedKey(int userId) {
        // Gives a key from 1 to 1,000,000,000, so it is never 0.
        int key = 1 + new Random().nextInt(1_000_000_000);
        ResetPasswordKeyDAO keys = new ResetPasswordKeyDAO();
        // A return of 0 means no row was updated for this user and app, so a row is inserted; a
        // second call for the same user takes the update branch.
        if (keys.updateResetKey(userId, key, App.YC.toString()) == 0) {
            keys.insertReset(userId, key, App.YC.toString());
        }
        return key;
    }

    private static JsonObject post(String password, String confirm, int userId) throws Exception {
        return post(password, confirm, userId, mailedKey(userId));
    }

    private static JsonObject post(String password, String confirm, int userId, int key) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/reset-password");
        request.setServletPath("/reset-password");
        // A null password leaves the parameter out entirely instead of sending an empty value;
        // none of these tests pass null.
        if (password != null) {
            request.setParameter("password", password);
        }
        // Unlike the password, the confirmation is always set, even when null is passed.
        request.setParameter("confirm_password", confirm);
        request.setParameter("userId", CodecUtil.base64Encode(String.valueOf(userId)));
        request.setParameter("key", CodecUtil.base64Encode(String.valueOf(key)));
        request.setParameter("a", CodecUtil.base64Encode(App.YC.toString()));
        MockHttpServletResponse response = new MockHttpServletResponse();
        new ResetPasswordServlet().doPost(request, response);
        return JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
    }

    @Test
    void resetStoresTheNewPasswordHash() throws Exception {
        User user = AccountsTestDB.newUser("old-secret", true);
        JsonObject answer = post("new-secret", "new-secret", user.getUserId());
        assertEquals(true, answer.get("status").getAsBoolean(), answer.toString());
        User stored = UserDAOFactory.getUserDAO().select(user.getUserId());
        assertEquals(CodecUtil.base64Encode(CodecUtil.md5Hex("new-secret")), stored.getPassword());
    }

    @Test
    void confirmationMustMatch() throws Exception {
        User user = AccountsTestDB.newUser("old-secret", true);
        JsonObject answer = post("x", "y", user.getUserId());
        assertEquals(false, answer.get("status").getAsBoolean());
        assertNotEquals(CodecUtil.base64Encode(CodecUtil.md5Hex("x")), UserDAOFactory.getUserDAO().select(user.getUserId()).getPassword());
    }

    @Test
    void onlyTheMailedKeyResets() throws Exception {
        User user = AccountsTestDB.newUser("old-secret", true);
        // The stored key is k and the post sends k + 1, so the keys differ and the old password
        // hash must remain.
        JsonObject answer = post("new-secret", "new-secret", user.getUserId(), mailedKey(user.getUserId()) + 1);
        assertEquals(false, answer.get("status").getAsBoolean());
        assertEquals(CodecUtil.base64Encode(CodecUtil.md5Hex("old-secret")), UserDAOFactory.getUserDAO().select(user.getUserId()).getPassword());
    }
}
