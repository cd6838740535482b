package com.renvalor.fastthread.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.renvalor.entity.User;
import com.renvalor.util.AppOfferingEnum;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * "My patterns" (/ft-my-pattern) as the page drives it: a pattern is added, renamed and removed,
 * and each reply carries the rebuilt table: in the local storage of the default offering, and in
 * the ft_my_pattern table for a signed-in user of the free offering.
 */
class MyPatternServletTest {

	private final MockHttpSession session = new MockHttpSession();

	private JSONObject call(String... parameters) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ft-my-pattern");
		request.setSession(session);
		for (int i = 0; i < parameters.length; i += 2) {
			request.setParameter(parameters[i], parameters[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new FTMyPatternServlet().doPost(request, response);
		return new JSONObject(response.getContentAsString());
	}

	@Test
	void patternIsAddedRenamedAndRemoved() throws Exception {
		String name = "pool-wait-" + System.nanoTime();
		String renamed = name + "-renamed";

		JSONObject inserted = call("type", "insert", "firstRow", name, "secondRow", "  at a.Pool.take(Pool.java:10)\r\n\n   at a.Job.run(Job.java:5) ");
		assertEquals("success", inserted.getString("success"));
		assertTrue(inserted.getString("read").contains(name + "</div>"));
		assertTrue(inserted.getString("read").contains("at a.Pool.take(Pool.java:10)\nat a.Job.run(Job.java:5)"));
		assertEquals("already", call("type", "insert", "firstRow", name, "secondRow", "at x.Y.z(Y.java:1)").getString("already"));

		JSONObject updated = call("type", "update", "oldPattern", name, "firstRow", renamed, "secondRow", "at a.Pool.poll(Pool.java:12)");
		assertEquals("success", updated.getString("success"));
		assertTrue(updated.getString("read").contains(renamed + "</div>"));
		assertFalse(updated.getString("read").contains(name + "</div>"));

		JSONObject deleted = call("type", "delete", "firstRow", renamed);
		assertFalse(deleted.has("failed"));
		assertFalse(deleted.optString("read").contains(renamed));
		assertFalse(call("type", "read").optString("read").contains(renamed));
	}

	@Test
	void freeOfferingKeepsTheUsersPatternsInTheDatabase() throws Exception {
		assumeTrue(System.getProperty("JDBC_URL") != null, "no MySQL/MariaDB named by -DJDBC_URL");
		User user = new User();
		user.setUserId(700000 + (int) (System.nanoTime() % 100000));
		session.setAttribute("user", user);
		String name = "lock-wait";
		System.setProperty(AppOfferingEnum.OFFERING, "free");
		try {
			JSONObject inserted = call("type", "insert", "firstRow", name, "secondRow", "at a.Lock.lock(Lock.java:3)");
			assertEquals("success", inserted.getString("success"));
			assertTrue(inserted.getString("read").contains(name + "</div>"));
			assertEquals("already", call("type", "insert", "firstRow", name, "secondRow", "at x.Y.z(Y.java:1)").getString("already"));
			assertEquals("failed", call("type", "update", "oldPattern", "no-such", "firstRow", "x", "secondRow", "y").getString("failed"));
			assertEquals("null", call("type", "delete", "firstRow", name).getString("null"));
		} finally {
			System.clearProperty(AppOfferingEnum.OFFERING);
		}
	}
}
