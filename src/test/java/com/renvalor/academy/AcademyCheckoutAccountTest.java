/*
 * Exercises the account step of the academy checkout against a real database. Each test posts JSON
 * straight to the servlet's doPost and checks both the JSON answer and the stored user row. A
 * request field carries the HTTP session from one post to the next, so a series of posts behaves
 * like one browser, and clearing the field starts a new browser. Emails are made unique and a
 * course row is ensured, because the database outlives each run and later checks look up the first
 * course. getRedirectTo is also checked on the saved users, to pin where sign-in sends them.
 */
package com.renvalor.academy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.academy.dao.AcademyCourseDAO;
import com.renvalor.academy.entity.PaymentStatus;
import com.renvalor.academy.servlet.AcademySaveAccountInformationServlet;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.CodecUtil;
import com.renvalor.yccloud.servlet.YCCloudSignInServletInternal;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The account step of the academy checkout (/ac-save-account-info) and where a signed-in academy
 * user lands. The academy keeps its data in MySQL/MariaDB: the tests run when -DJDBC_URL names one.
 */
class AcademyCheckoutAccountTest {

    @BeforeEach
    void course() throws Exception {
        // Without JDBC_URL the test is skipped, not failed. A course is inserted only when none
        // exists, so repeated runs do not pile up courses.
        assumeTrue(System.getProperty("JDBC_URL") != null, "no MySQL/MariaDB named by -DJDBC_URL");
        if (new AcademyCourseDAO().selectAll().isEmpty()) {
            sql("INSERT INTO ac_course (name, price) VALUES ('Java performance', 300)");
        }
    }

    /**
     * Binds params in order to the 1-based placeholders and runs one update. The connection and
     * statement are closed even when it throws.
     */
    static void sql(String sql, Object... params) throws Exception {
        try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
        }
    }

    /**
     * JUnit makes a new instance per test, so this is null before a test's first post. After each
     * post it holds the request whose session the next post reuses.
     */
    MockHttpServletRequest request;

    /** Posts the account step; like a browser, the request carries the session of the one before. */
    JsonObject save(String json) throws Exception {
        // getSession(false) returns the earlier session without creating one, so with no earlier
        // request or session the post goes without a session.
        HttpSession session = request != null ? request.getSession(false) : null;
        request = new MockHttpServletRequest("POST", "/ac-save-account-info");
        request.setSession(session);
        request.setContent(json.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // A new servlet for each post keeps nothing between posts except the session. The answer
        // must be a JSON object, or parsing throws.
        new AcademySaveAccountInformationServlet().doPost(request, response);
        return JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
    }

    @Test
    void aNewBuyerGetsAnUnverifiedBasicAccount() throws Exception {
        // A random eight-character suffix keeps the email new on every run against a persisting
        // database.
        String email = "buyer." + UUID.randomUUID().toString().substring(0, 8) + "@shop.example";
        JsonObject res = save("{\"name\":\"Ada\",\"email\":\"" + email + "\",\"password\":\"pw-1\",\"phoneNum\":\"555\"}");

        assertTrue(res.get("status").getAsBoolean(), res.toString());
        User stored = new UserDAO().selectByEmail(email);
        assertTrue(res.get("data").toString().contains("\"userId\":" + stored.getUserId()), res.toString());
        assertEquals(UserType.BASIC, stored.getUserType());
        assertFalse(stored.isVerified());
        // The stored password must equal base64 of the MD5 hex of the plain one, so any change in
        // hashing breaks this check.
        assertEquals(CodecUtil.base64Encode(CodecUtil.md5Hex("pw-1")), stored.getPassword());
        // The servlet puts the saved user into the session, which the next save then carries.
        assertEquals(email, ((User) request.getSession().getAttribute("user")).getEmail());

        // the same buyer again: name, password and phone are updated
        assertTrue(save("{\"name\":\"Ada L\",\"email\":\"" + email + "\",\"password\":\"pw-2\",\"phoneNum\":\"556\"}")
                .get("status").getAsBoolean());
        // Reading by id after the second save shows the same row was updated, not a new user
        // added.
        stored = new UserDAO().select(stored.getUserId());
        assertEquals("Ada L", stored.getName());
        assertEquals(CodecUtil.base64Encode(CodecUtil.md5Hex("pw-2")), stored.getPassword());
        // Before any payment, the two flag combinations send this user to the training page and to
        // the checkout page.
        assertEquals("./java-performance-training", YCCloudSignInServletInternal.getRedirectTo(stored, true, false));
        assertEquals("./ac-checkout.jsp", YCCloudSignInServletInternal.getRedirectTo(stored, false, true));
    }

    @Test
    void aBuyerWhoPaidIsSentBackAndLandsOnTheCourse() throws Exception {
        String email = "paid." + UUID.randomUUID().toString().substring(0, 8) + "@shop.example";
        assertTrue(save("{\"name\":\"Bo\",\"email\":\"" + email + "\",\"password\":\"pw\"}").get("status").getAsBoolean());
        User user = new UserDAO().selectByEmail(email);
        // Relies on the course ensured in setup; the first course listed gets the payment.
        int courseId = new AcademyCourseDAO().selectAll().get(0).getCourseId();
        // An active SUCCEEDED payment for this user and course is what the next save must run
        // into.
        sql("INSERT INTO ac_payment (user_id, course_id, status, is_active, payment_date) VALUES (?, ?, ?, TRUE, NOW())",
                user.getUserId(), courseId, PaymentStatus.SUCCEEDED.getStatus());

        // A different password is sent to show it is not applied once the buyer has paid.
        JsonObject res = save("{\"name\":\"Bo\",\"email\":\"" + email + "\",\"password\":\"other\"}");
        assertFalse(res.get("status").getAsBoolean());
        assertEquals(AcademySaveAccountInformationServlet.ALREADY_PAID, res.get("message").getAsString());
        assertEquals("modal", res.get("redirectTo").getAsString());
        // The password is still base64 of the MD5 of pw, so the refused save changed nothing.
        assertEquals(CodecUtil.base64Encode(CodecUtil.md5Hex("pw")), new UserDAO().select(user.getUserId()).getPassword());
        assertEquals("./ac-course-java-performance.jsp", YCCloudSignInServletInternal.getRedirectTo(user, false, true));
    }

    @Test
    void aRegisteredEmailInAnotherSessionChangesNothing() throws Exception {
        String email = "known." + UUID.randomUUID().toString().substring(0, 8) + "@shop.example";
        assertTrue(save("{\"name\":\"Cy\",\"email\":\"" + email + "\",\"password\":\"pw\"}").get("status").getAsBoolean());

        request = null; // another browser, without the buyer's session
        // The same email without the buyer's session is refused, and the name and password stay as
        // first saved.
        assertFalse(save("{\"name\":\"Di\",\"email\":\"" + email + "\",\"password\":\"other\"}").get("status").getAsBoolean());
        User stored = new UserDAO().selectByEmail(email);
        assertEquals("Cy", stored.getName());
        assertEquals(CodecUtil.base64Encode(CodecUtil.md5Hex("pw")), stored.getPassword());
        // The new request's session holds no user, so the refused post signed nobody in.
        assertNull(request.getSession().getAttribute("user"));
    }

    @Test
    void nameAndEmailAreRequired() throws Exception {
        // A missing name is reported even when the email is present, and a missing email when the
        // name is present, each with its own message.
        assertEquals(AcademySaveAccountInformationServlet.NAME_NOT_FOUND, save("{\"email\":\"x@shop.example\"}").get("message").getAsString());
        assertEquals(AcademySaveAccountInformationServlet.EMAIL_NOT_FOUND, save("{\"name\":\"X\"}").get("message").getAsString());
    }
}
