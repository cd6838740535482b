/*
 * Posts academy questions through the real servlets against a database and a local GreenMail SMTP
 * server, then checks the stored rows and the mails sent. Before each test, EmailSenderSMTP's
 * static properties are pointed at GreenMail, and after it they are reset, so every mail the
 * servlets send lands there. Each post puts a User with the given id into a fresh session and
 * passes form parameters as name/value pairs. latestQuestion reads the database directly to see
 * what the servlets stored, keyed by the run's own user ids.
 */
package com.renvalor.academy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.renvalor.academy.servlet.AcademyQuestionServlet;
import com.renvalor.academy.servlet.EditDeleteContentServlet;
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
 * instructor and to the user; its author edits or deletes it (/edit-delete-content). The academy keeps its data in MySQL/MariaDB: the test runs when
 * -DJDBC_URL (with -DJDBC_USER, -DJDBC_PASSWORD) names one.
 */
class AcademyQuestionMailTest {

    /** The questions of a run are posted under user ids of its own: the database persists between runs. */
    static final int RUN_USER = 1_000_000 + new java.util.Random().nextInt(1_000_000_000);

    /**
     * Stays null when the database assumption skipped the test before the server started.
     */
    private GreenMail greenMail;

    @BeforeEach
    void startMailServer() {
        // The assumption comes first, so a skipped test starts no mail server.
        assumeTrue(System.getProperty("JDBC_URL") != null, "no MySQL/MariaDB named by -DJDBC_URL");
        // Port 0 is given here; the port actually in use is read back from the started server
        // below.
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        Properties mail = new Properties();
        mail.put("mail.smtp.host", "127.0.0.1");
        mail.put("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        // Replaces the sender's static properties for all code in the JVM until resetProperties
        // runs in teardown.
        EmailSenderSMTP.s_properties = mail;
    }

    @AfterEach
    void stopMailServer() {
        // Resets and stops only if setup got as far as starting the server.
        if (greenMail != null) {
            EmailSenderSMTP.resetProperties();
            greenMail.stop();
        }
    }

    /**
     * params alternate name then value; an odd count ends with an index out of range. Every post
     * uses the same path and author email, and only the servlet and user id differ between calls.
     */
    static JsonObject post(javax.servlet.http.HttpServlet servlet, int userId, String... params) throws Exception {
        User user = new User();
        user.setUserId(userId);
        user.setEmail("kim@shop.example");
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/question-submit");
        request.setServerName("academy.local");
        // The session user gives the servlet the author's id and email.
        request.getSession().setAttribute("user", user);
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
    }

    /** (ac_question_id, ac_content_id, content) of the user's latest question, or null. */
    static Object[] latestQuestion(int userId) throws Exception {
        // Ordering by question id descending makes the first row the newest. The join brings in
        // the stored text and content type from ac_content.
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement("SELECT q.ac_question_id, c.ac_content_id, c.content, c.content_type"
                     + " FROM ac_question q JOIN ac_content c ON q.ac_content_id = c.ac_content_id WHERE q.user_id = ?"
                     + " ORDER BY q.ac_question_id DESC")) {
            statement.setInt(1, userId);
            try (ResultSet rs = statement.executeQuery()) {
                // Index 0 is the question id, 1 the content id, 2 the text and 3 the content type.
                // The result is null when the user has no question.
                return rs.next() ? new Object[] {rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getString(4)} : null;
            }
        }
    }

    @Test
    void aQuestionIsStoredAndMailedToTheInstructor() throws Exception {
        // The HTML in the question is stored exactly as posted, yet the instructor's subject below
        // shows the text without the tags.
        String question = "Why does <b>G1</b> run a full GC after humongous allocations?";
        JsonObject res = post(new AcademyQuestionServlet(), RUN_USER, AcademyQuestionServlet.QUESTION_DESC, question);
        assertTrue(res.get("status").getAsBoolean(), res.toString());
        assertEquals(AcademyQuestionServlet.SUCCESS_MSG, res.get("message").getAsString());

        Object[] stored = latestQuestion(RUN_USER);
        assertEquals(question, stored[2]);
        assertEquals("QUESTION", stored[3]);

        MimeMessage[] received = greenMail.getReceivedMessages();
        // Exactly two mails, so no other recipient got one.
        assertEquals(2, received.length);
        // Picks the mail whose first recipient is RAM_EMAIL. A message whose recipients cannot be
        // read counts as no match, and orElseThrow fails the test if none matches.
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
        // The body must name the asking user's email and link the course page.
        assertTrue(body.contains("/ac-course-java-performance.jsp"));
    }

    @Test
    void theAuthorEditsAndDeletesAQuestion() throws Exception {
        // A user id of its own, so latestQuestion never returns the first test's question.
        int userId = RUN_USER + 1;
        post(new AcademyQuestionServlet(), userId, AcademyQuestionServlet.QUESTION_DESC, "How big should Xmn be?");
        Object[] question = latestQuestion(userId);
        // The edit and delete calls address the question by its content id.
        String contentId = String.valueOf(question[1]);

        JsonObject edited = post(new EditDeleteContentServlet(), userId, "type", "update", "contentId", contentId,
                "contentType", "QUESTION", "description", "How big should -Xmn be for G1?");
        assertEquals(EditDeleteContentServlet.SUCCESS_UPDATE, edited.get("message").getAsString());
        assertEquals("How big should -Xmn be for G1?", latestQuestion(userId)[2]);

        // without the question id nothing is deleted
        JsonObject refused = post(new EditDeleteContentServlet(), userId, "type", "delete", "contentId", contentId,
                "contentType", "QUESTION");
        assertEquals(false, refused.get("status").getAsBoolean());
        // The same question id is still the latest, so the refused delete removed nothing.
        assertEquals(question[0], latestQuestion(userId)[0]);

        JsonObject deleted = post(new EditDeleteContentServlet(), userId, "type", "delete", "contentId", contentId,
                "contentType", "QUESTION", "questionId", String.valueOf(question[0]));
        assertEquals(EditDeleteContentServlet.SUCCESS_DELETE, deleted.get("message").getAsString());
        // null shows the user has no question left after the delete.
        assertEquals(null, latestQuestion(userId));
    }
}
