/*
 * Checks the rating servlet on a GC report. A valid rating from a signed-in user is stored in
 * gc_review with the user's email, the review and a generated txn_id. Invalid input gets a message
 * back instead. Each call is a POST with the user in the session and name/value parameters, and
 * the response body is returned. The storing test runs only when -DJDBC_URL names a database.
 */
package com.renvalor.diamondgc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.TContext;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The star rating and review given on a GC report (/rating), stored in gc_review.
 */
class RatingServletTest {

	@BeforeEach
	void testMode() {
		TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
	}

	@AfterEach
	void clear() {
		TContext.getTContext().remove(TContext.IS_TEST);
	}

	private static String rate(User user, String... parameters) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/rating");
		request.getSession().setAttribute("user", user);
		// Parameters come in name, value pairs, so an odd count would index past the end of the
		// array.
		for (int i = 0; i < parameters.length; i += 2) {
			request.setParameter(parameters[i], parameters[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new RatingServlet().doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	void ratingOfAGCReportIsStoredWithTheSignedInUsersEmail() throws Exception {
		// Skipped, not failed, when no database is named.
		assumeTrue(System.getProperty("JDBC_URL") != null, "no MySQL/MariaDB named by -DJDBC_URL");
		User user = new User();
		user.setEmail("rater@example.com");
		// The nanoTime suffix makes file_path unique to this run, so the SELECT finds this row and
		// not one left by an earlier run.
		String filePath = "archived/2026-12-14/10-1-2--gc-" + System.nanoTime() + ".log";

		// filePath is sent URL-encoded, but the row is looked up by the plain path, so the servlet
		// must store it decoded.
		assertEquals("true", rate(user, "rateValue", "2", "reviewContent", "pause times look wrong", "application", "gc-easy",
				"filePath", URLEncoder.encode(filePath, StandardCharsets.UTF_8.name())));

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("SELECT rating, email, review_comment, txn_id FROM gc_review WHERE file_path = ?")) {
			statement.setString(1, filePath);
			try (ResultSet rs = statement.executeQuery()) {
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
				assertEquals("rater@example.com", rs.getString(2));
				assertEquals("pause times look wrong", rs.getString(3));
				// txn_id is a generated 36-character value, not one sent by the client.
				assertEquals(36, rs.getString(4).length());
			}
		}
	}

	@Test
	void invalidRatingIsAnsweredWithoutStoring() throws Exception {
		// With neither rateValue nor reviewContent given, both problems are named in a single
		// message.
		assertEquals("Star rating, Comment is not valid", rate(null, "application", "gc-easy"));
		assertEquals("Comment is not valid", rate(null, "rateValue", "4", "application", "gc-easy"));
		// The rating and comment are valid but the application is unknown, so the generic error
		// comes back.
		assertEquals(SignupServletInternal.GENERIC_ERROR, rate(null, "rateValue", "4", "reviewContent", "ok", "application", "no-such-app"));
	}
}
