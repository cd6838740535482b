/*
 * Signs users in through the sign-in servlet and checks the JSON reply together with the cookie,
 * session and stored row left behind. It also resends verification and invitation mails through
 * the resend servlet. Each test starts its own SMTP server on a free loopback port and points the
 * static properties of EmailSenderSMTP at it, so every sent mail can be read back. The response
 * and session of the last signIn call are kept in fields for later assertions. Users are inserted
 * directly with either a hashed or a plain stored password, which covers both current and older
 * accounts.
 */
package com.renvalor.yccloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailSenderSMTP;
import com.renvalor.util.CodecUtil;
import com.renvalor.yccloud.servlet.ResendVerificationLinkServlet;
import com.renvalor.yccloud.servlet.YCCloudSignInServletInternal;

import java.util.Properties;
import java.util.UUID;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Sign-in with email and password (/yc-signin; the basic cases are in servlet.YCCloudSignInServletInternalTest):
 * remember-me, the verification mail, legacy passwords; and the resent verification or invitation
 * links (/resend), against the users of the resident database of the
 * enterprise edition; verification mails go over SMTP to GreenMail on loopback.
 */
class YCCloudSignInServletTest {

    private GreenMail greenMail;

    @BeforeEach
    void startMailServer() {
        // Port 0 lets the server take any free port; the port actually bound is then read back for
        // the mail properties.
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        Properties mail = new Properties();
        mail.put("mail.smtp.host", "127.0.0.1");
        mail.put("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        // The sender's properties are static, so this redirects all mail sent during the test to
        // this server.
        EmailSenderSMTP.s_properties = mail;
    }

    @AfterEach
    void stopMailServer() {
        // Resetting before stopping keeps later tests from sending to a server that no longer
        // listens.
        EmailSenderSMTP.resetProperties();
        greenMail.stop();
    }

    /**
     * Stores the password exactly as given, so callers choose the hashed form or a plain legacy
     * one. The row is reloaded by email so that the generated user id is present.
     */
    static User newUser(String storedPassword, boolean verified) {
        User user = new User();
        String email = "sam." + UUID.randomUUID().toString().substring(0, 8) + "@acme-test.com";
        user.setName("Sam");
        user.setEmail(email);
        user.setPassword(storedPassword);
        user.setIsVerified(verified);
        UserDAOFactory.getUserDAO().insert(user);
        return UserDAOFactory.getUserDAO().selectByEmail(email);
    }

    /**
     * MD5 hex digest, then Base64; the legacy test shows this is the form sign-in writes back.
     */
    static String hashed(String password) {
        return CodecUtil.base64Encode(CodecUtil.md5Hex(password));
    }

    MockHttpServletResponse response;
    MockHttpSession session;

    JsonObject signIn(String email, String password, boolean rememberMe) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-signin");
        request.setServletPath("/yc-signin");
        request.addParameter("emailId", email);
        request.addParameter("password", password);
        request.addParameter("rememberMe", String.valueOf(rememberMe));
        response = new MockHttpServletResponse();
        new YCCloudSignInServletInternal().doPost(request, response);
        // The servlet may create the session, so it is read after the call.
        session = (MockHttpSession) request.getSession();
        return JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
    }

    @Test
    void rememberMeKeepsTheUserForThirtyDays() throws Exception {
        User user = newUser(hashed("Passw0rd!"), true);
        JsonObject res = signIn(user.getEmail(), "Passw0rd!", true);

        assertTrue(res.get("status").getAsBoolean());
        assertEquals("./yc-dashboard-calendar.jsp", res.get("redirectTo").getAsString());
        Cookie cookie = response.getCookie("REMEMBER_ME");
        assertNotNull(cookie);
        // 30 * 24 * 60 * 60 = 2,592,000 seconds; the cookie value also maps back to the same user
        // through selectByCookieId.
        assertEquals(30 * 24 * 60 * 60, cookie.getMaxAge());
        assertEquals(user.getUserId(), UserDAOFactory.getUserDAO().selectByCookieId(cookie.getValue()).getUserId());
    }

    @Test
    void anUnverifiedUserIsMailedAVerificationLinkInstead() throws Exception {
        User user = newUser(hashed("Passw0rd!"), false);
        JsonObject res = signIn(user.getEmail(), "Passw0rd!", false);

        // The reply still reports success, but no session user is set, and a single mail carries
        // the verification link built from the Base64 of the user id.
        assertTrue(res.get("status").getAsBoolean());
        assertTrue(res.get("message").getAsString().contains(user.getEmail()));
        assertNull(session.getAttribute("user"));
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals(user.getEmail(), received[0].getAllRecipients()[0].toString());
        String link = "/yc-account-verifier?id=" + CodecUtil.base64Encode(String.valueOf(user.getUserId()));
        assertTrue(String.valueOf(received[0].getContent()).contains(link));
    }

    @Test
    void unknownAccountsAndMalformedInputAreRefused() throws Exception {
        User user = newUser(hashed("Passw0rd!"), true);
        JsonObject unknown = signIn("nobody." + UUID.randomUUID().toString().substring(0, 8) + "@acme-test.com", "x", false);
        assertEquals("Sorry! Your account doesn't exist", unknown.get("message").getAsString());

        // A malformed address and an empty password are both refused even though the second
        // account exists.
        assertFalse(signIn("not-an-email", "x", false).get("status").getAsBoolean());
        assertFalse(signIn(user.getEmail(), "", false).get("status").getAsBoolean());
    }

    @Test
    void aPlainTextPasswordIsAcceptedOnceAndStoredHashed() throws Exception {
        // The stored password is plain text, so the first sign-in must match it directly, and
        // afterwards the stored value must be its hash.
        User user = newUser("legacy-pw", true);
        assertTrue(signIn(user.getEmail(), "legacy-pw", false).get("status").getAsBoolean());
        assertEquals(hashed("legacy-pw"), UserDAOFactory.getUserDAO().select(user.getUserId()).getPassword());
        // The second sign-in proves the rewritten hash is accepted for the same password.
        assertTrue(signIn(user.getEmail(), "legacy-pw", false).get("status").getAsBoolean());
    }

    /**
     * The target address goes as Base64 in "emailid", while the session holds a different,
     * verified user. Received mail accumulates within a test, so the last message is the one this
     * call sent.
     */
    String resend(User user, String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/resend");
        request.addParameter("emailid", CodecUtil.base64Encode(user.getEmail()));
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        request.getSession().setAttribute("user", newUser(hashed("x"), true));
        MockHttpServletResponse res = new MockHttpServletResponse();
        new ResendVerificationLinkServlet().doPost(request, res);
        JsonObject body = JsonParser.parseString(res.getContentAsString()).getAsJsonObject();
        assertTrue(body.get("status").getAsBoolean(), body.toString());
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(user.getEmail(), received[received.length - 1].getAllRecipients()[0].toString());
        return String.valueOf(received[received.length - 1].getContent());
    }

    @Test
    void verificationAndInvitationLinksAreResent() throws Exception {
        User user = newUser(hashed("x"), false);
        String id = CodecUtil.base64Encode(String.valueOf(user.getUserId()));

        // The isAcademy flag makes the verification link end with an extra lp parameter.
        assertTrue(resend(user, "isAcademy", "true").contains("/yc-account-verifier?id=" + id + "&lp=acd"));

        // With cb set and a team id and name, an invitation goes out instead, naming the team and
        // linking to the invitation page with the same encoded id.
        String invitation = resend(user, "cb", "true", "orgId", "42", "teamName", "payments");
        assertTrue(invitation.contains("payments"));
        assertTrue(invitation.contains("/yc-invitation-accepted.jsp?id=" + id));
    }
}
