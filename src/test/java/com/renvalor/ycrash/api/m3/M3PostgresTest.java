/*
 * Runs the M3 path of the free edition through the filters web.xml maps, against real databases.
 * Setup skips the class unless a -DJDBC_URL database is named and the local PostgreSQL answers. It
 * then switches the offering to free, writes connector-postgres.xml under uploadDir, clears
 * PostgresDBCreator's cached instance and registers a user with a fresh API key. The test posts
 * top output, then calls fin twice, checking m3_action between the calls. Teardown removes the
 * connector file, clears the cached instance again and restores the offering.
 */
package com.renvalor.ycrash.api.m3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.framework.servlet.ApiAuthFilter;
import com.renvalor.framework.servlet.CloudFilter;
import com.renvalor.framework.servlet.CloudTrialFilter;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.framework.servlet.LLCFilter;
import com.renvalor.framework.servlet.RememberMeFilter;
import com.renvalor.framework.servlet.TimezoneFilter;
import com.renvalor.framework.servlet.YcrashTeamsFilter;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.api.AdminAccessFilter;

import io.cyrizo.filter.AppLogFilter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * M3 of the free (cloud) edition: users and API keys in MariaDB (-DJDBC_URL), the M3 samples and
 * actions in the PostgreSQL of connector-postgres.xml (the machine's, database test). Top output of
 * a busy host, then the fin call, saves the capture action with its app in m3_action; the next fin
 * call reads it back and takes no second action.
 */
class M3PostgresTest {

	/**
	 * The direct checks and the connector file both use this URL, with user postgres and an empty
	 * password.
	 */
	private static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/test";
	private static final String TS = "2026-12-14T11-30-00";

	private static String offering;
	private static File connector;
	private static String apiKey;
	/**
	 * A fresh app name for each run, so rows that earlier runs left in m3_action never match the
	 * select.
	 */
	private static final String app = "m3-pg-" + UUID.randomUUID();

	@BeforeAll
	static void freeEditionWithPostgres() throws Exception {
		// A failed assumption skips every test of the class rather than failing it.
		assumeTrue(System.getProperty("JDBC_URL") != null, "no MySQL/MariaDB named by -DJDBC_URL");
		try (Connection ignored = DriverManager.getConnection(PG_URL, "postgres", "")) {
			// the machine's PostgreSQL answers
		} catch (Exception e) {
			assumeTrue(false, "no PostgreSQL at " + PG_URL);
		}
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", "target/test-uploadDir");
		}
		TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
		LCFilter.setHostPort(LCFilter.computeHostPort(new MockHttpServletRequest()));
		// The prior offering is kept so enterpriseEdition can put it back, or clear the property
		// if none was set.
		offering = System.getProperty(AppOfferingEnum.OFFERING);
		System.setProperty(AppOfferingEnum.OFFERING, "free");
		connector = new File(System.getProperty("uploadDir"), "connector-postgres.xml");
		// Written in the Java properties XML format, with JDBC_URL, JDBC_USER and JDBC_PASSWORD
		// entries.
		Files.writeString(connector.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
				+ "<entry key=\"JDBC_URL\">" + PG_URL + "</entry>\n<entry key=\"JDBC_USER\">postgres</entry>\n"
				+ "<entry key=\"JDBC_PASSWORD\"></entry>\n</properties>\n");
		// Without this reset, a creator built earlier in the run would keep its old settings and
		// not read the new file.
		resetPostgres();

		// a user of the free edition and the API key registration gives it
		User user = new User();
		user.setName("M3 User");
		user.setEmail("m3-" + UUID.randomUUID() + "@example.com");
		user.setEnterprise("Example Inc");
		user.setUserType(UserType.BASIC);
		UserDAO userDAO = new UserDAO();
		userDAO.insert(user);
		apiKey = "m3-key-" + UUID.randomUUID();
		// The key is stored against the new user's id; request() sends it only as a parameter and
		// sets no session attribute.
		new APIAccessDAO().insert(userDAO.selectByEmail(user.getEmail()).getUserId(), apiKey, 100, 1, "127.0.0.1");
	}

	@AfterAll
	static void enterpriseEdition() throws Exception {
		// connector is set only after both assumptions pass, so null here means setup was skipped
		// and there is nothing to undo; JUnit still runs this method in that case.
		if (connector == null) {
			return;
		}
		Files.deleteIfExists(connector.toPath());
		resetPostgres();
		if (offering == null) {
			System.clearProperty(AppOfferingEnum.OFFERING);
		} else {
			System.setProperty(AppOfferingEnum.OFFERING, offering);
		}
		TContext.getTContext().remove(TContext.IS_TEST);
	}

	/** PostgresDBCreator reads connector-postgres.xml once, when first asked for. */
	private static void resetPostgres() throws Exception {
		// Clears the private static field named instance by reflection; renaming that field makes
		// this throw NoSuchFieldException.
		Field instance = PostgresDBCreator.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The filters web.xml maps to the path after LCFilter, in its order, then the servlet. */
	private static MockHttpServletResponse send(MockHttpServletRequest request, HttpServlet servlet) throws Exception {
		// The receiver path gets AppLogFilter after LLCFilter, and AdminAccessFilter always comes
		// last; MockFilterChain runs them in list order before the servlet.
		List<Filter> filters = new ArrayList<>(List.of(new TimezoneFilter(), new ApiAuthFilter(), new RememberMeFilter(),
				new CloudFilter(), new CloudTrialFilter(), new YcrashTeamsFilter(), new LLCFilter()));
		if (request.getServletPath().equals("/m3-receiver")) {
			filters.add(new AppLogFilter());
		}
		filters.add(new AdminAccessFilter());
		// Each filter and the servlet is initialised with an empty mock config, as a container
		// would do before the first request.
		for (Filter filter : filters) {
			filter.init(new MockFilterConfig());
		}
		servlet.init(new MockServletConfig());
		MockHttpServletResponse response = new MockHttpServletResponse();
		new MockFilterChain(servlet, filters.toArray(new Filter[0])).doFilter(request, response);
		return response;
	}

	private static MockHttpServletRequest request(String path) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
		request.setServletPath(path);
		// Unlike M3CaptureTest, no session key is set, so the key has to get through the filter
		// chain on its own.
		request.setParameter("apiKey", apiKey);
		request.setParameter("de", "m3-pg-host");
		request.setParameter("ts", TS);
		return request;
	}

	private static String fin() throws Exception {
		// Both fin calls send identical parameters, so the second one asks about the same app,
		// host and ts.
		MockHttpServletRequest fin = request("/m3-fin");
		fin.setParameter("pids", "21639");
		fin.setParameter("m3apptoken", app);
		fin.setParameter("cpuCount", "8");
		fin.setParameter("timezoneID", Base64.getEncoder().encodeToString("UTC".getBytes()));
		return send(fin, new M3FinServlet()).getContentAsString();
	}

	@Test
	void busyHostsCaptureActionIsSavedWithItsAppAndNotRepeated() throws Exception {
		MockHttpServletRequest top = request("/m3-receiver");
		top.setParameter("dt", "top");
		top.setContent(Files.readAllBytes(Paths.get("src/test/resources/ycrash/top.txt")));
		send(top, new M3ReceiverServlet());

		String first = fin();
		assertTrue(first.contains("capture 21639"), first);

		try (Connection pg = DriverManager.getConnection(PG_URL, "postgres", "");
				PreparedStatement select = pg.prepareStatement("SELECT action, host, reasons FROM m3_action WHERE app = ?")) {
			select.setString(1, app);
			try (ResultSet rs = select.executeQuery()) {
				assertTrue(rs.next(), "no m3_action row for " + app);
				assertEquals("capture 21639", rs.getString(1));
				assertEquals("m3-pg-host", rs.getString(2));
				// Exactly one row is allowed, so the first fin saved a single action.
				assertFalse(rs.next());
			}
		}

		String second = fin();
		// The second fin must not return the capture again, since the action saved by the first is
		// read back.
		assertFalse(second.contains("capture 21639"), second);
	}
}
