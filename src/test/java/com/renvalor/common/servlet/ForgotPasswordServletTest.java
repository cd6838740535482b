/*
 * Tests the forgot-password servlet against a real SMTP server that each test starts on loopback.
 * Before each test the accounts test database is initialised, GreenMail is started on a port the
 * system picks, and that host and port are written as XML properties to mail.xml under the
 * uploadDir system property. EmailSenderSMTP.resetProperties is then called, and is called again
 * after teardown. The forgot helper posts an address straight to the servlet and parses its JSON
 * answer, and the tests compare the status flag with what GreenMail received.
 */
package com.renvalor.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.renvalor.dao.AccountsTestDB;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailSenderSMTP;
import com.renvalor.util.CodecUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Forgot password: the user is mailed (over SMTP, here GreenMail on loopback) a reset link that
 * names the account; an unknown address gets no mail.
 */
class ForgotPasswordServletTest {
    private GreenMail smtp;
    private File mailXml;

    @BeforeEach
    void start() throws Exception {
        AccountsTestDB.init();
        // Port 0 lets the system choose a free port; the port actually bound is read back below
        // for the properties file.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        Properties mail = new Properties();
        mail.setProperty("mail.smtp.host", "127.0.0.1");
        mail.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        mailXml = new File(System.getProperty("uploadDir"), "mail.xml");
        // Creates the upload folder when it is absent; the boolean result is ignored because an
        // existing folder also returns false.
        mailXml.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(mailXml)) {
            mail.storeToXML(out, null);
        }
        // Runs only after mail.xml is written, so the sender is reset once this test's host and
        // port are on disk.
        EmailSenderSMTP.resetProperties();
    }

    @AfterEach
    void stop() {
        smtp.stop();
        // Deleting the file and resetting again keeps this test's port from reaching later tests.
        mailXml.delete();
        EmailSenderSMTP.resetProperties();
    }

    private static JsonObject forgot(String email) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/forgot-password");
        request.setServletPath("/forgot-password");
        request.setParameter("emailid", email);
        request.setParameter("captcha", "checked-elsewhere");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // doProcess is called directly, with no container; the body must be a JSON object carrying
        // a boolean status.
        new ForgotPasswordServlet(false).doProcess(request, response);
        return JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
    }

    @Test
    void resetLinkIsMailed() throws Exception {
        User user = AccountsTestDB.newUser("secret", true);
        JsonObject answer = forgot(user.getEmail());
        assertEquals(true, answer.get("status").getAsBoolean(), answer.toString());

        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals(user.getEmail(), received[0].getAllRecipients()[0].toString());
        String body = GreenMailUtil.getBody(received[0]);
        // The link names the account as the decimal user id encoded in base64, the same encoding
        // the test applies here.
        assertTrue(body.contains("/reset-password-link?id=" + CodecUtil.base64Encode(String.valueOf(user.getUserId()))), body);
    }

    @Test
    void ycrashResetIsMailedFromItsTemplateAndAFailedMailIsNotReportedAsSent() throws Exception {
        User user = AccountsTestDB.newUser("secret", true);
        // Selects the YCC path of the servlet; the finally block clears the property so that later
        // tests run without it.
        System.setProperty("app", "YCC");
        try {
            assertEquals(true, forgot(user.getEmail()).get("status").getAsBoolean());
            String body = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
            assertTrue(body.contains("/reset-password-link?id=" + CodecUtil.base64Encode(String.valueOf(user.getUserId()))), body);
            // With GreenMail stopped the second send cannot connect, and the servlet must then
            // answer status false instead of true.
            smtp.stop();
            assertEquals(false, forgot(user.getEmail()).get("status").getAsBoolean());
        } finally {
            System.clearProperty("app");
        }
    }

    @Test
    void unknownAccountGetsNoMail() throws Exception {
        // nanoTime makes the address different on each run, so no account created earlier can
        // match it.
        JsonObject answer = forgot("nobody-" + System.nanoTime() + "@example.com");
        assertEquals(false, answer.get("status").getAsBoolean());
        assertEquals(0, smtp.getReceivedMessages().length);
    }
}
