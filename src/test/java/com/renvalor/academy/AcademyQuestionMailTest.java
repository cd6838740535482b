package com.renvalor.academy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.renvalor.academy.servlet.AcademyQuestionServlet;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.notification.EmailSenderSMTP;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A question posted on the academy course page (/question-submit) is stored and mailed to the
 * instructor and to the user. The academy keeps its data in MySQL/MariaDB: the test runs when
 * -DJDBC_URL (with -DJDBC_USER, -DJDBC_PASSWORD) names one.
 */
class AcademyQuestionMailTest {

    private GreenMail greenMail;

    @BeforeEach
    void startMailServer() {
        assumeTrue(System.getProperty("JDBC_URL") != null, "no MySQL/MariaDB named by -DJDBC_URL");
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        Properties mail = new Properties();
        mail.put("mail.smtp.host", "127.0.0.1");
        mail.put("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        EmailSenderSMTP.s_properties = mail;
    }

    @AfterEach
    void stopMailServer() {
        if (greenMail != null) {
            EmailSenderSMTP.resetProperties();
            greenMail.stop();
        }
    }

    @Test
    void aQuestionIsStoredAndMailedToTheInstructor() throws Exception {
        User user = new User();
        user.setUserId(4242);
        user.setEmail("kim@shop.example");
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/question-submit");
        request.setServerName("academy.local");
        request.getSession().setAttribute("user", user);
        String question = "Why does <b>G1</b> run a full GC after humongous allocations?";
        request.addParameter(AcademyQuestionServlet.QUESTION_DESC, question);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new AcademyQuestionServlet().doPost(request, response);

        JsonObject res = JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
        assertTrue(res.get("status").getAsBoolean(), res.toString());
        assertEquals(AcademyQuestionServlet.SUCCESS_MSG, res.get("message").getAsString());

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement("SELECT c.content, c.content_type FROM ac_question q"
                     + " JOIN ac_content c ON q.ac_content_id = c.ac_content_id WHERE q.user_id = ? ORDER BY q.ac_question_id DESC")) {
            statement.setInt(1, 4242);
            try (ResultSet rs = statement.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(question, rs.getString(1));
                assertEquals("QUESTION", rs.getString(2));
            }
        }

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(2, received.length);
        MimeMessage toInstructor = Arrays.stream(received)
                .filter(m -> {
                    try {
                        return AcademyQuestionServlet.RAM_EMAIL.equals(m.getAllRecipients()[0].toString());
                    } catch (Exception e) {
                        return false;
                    }
                }).findFirst().orElseThrow();
        assertEquals("New ACQ - Why does G1 run a full GC after humongous allocations?", toInstructor.getSubject());
        String body = String.valueOf(toInstructor.getContent());
        assertTrue(body.contains("kim@shop.example"));
        assertTrue(body.contains("/ac-course-java-performance.jsp"));
    }
}
