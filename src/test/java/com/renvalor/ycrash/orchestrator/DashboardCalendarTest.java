/*
 * Files incidents the way an upload would: it derives an RCA storage folder from the request
 * parameters ou, de and ts, then writes a metadata file with hostName and appName.
 * DashboardCalendarBuilder is then asked for the month. The static setup fixes uploadDir and the
 * team once, and files two February 2019 incidents that every test shares. The tracker test makes
 * two extra team folders and removes them in finally, because the other tests file under the
 * default team and expect it to stay the same.
 */
package com.renvalor.ycrash.orchestrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.IncidentTracker;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Incidents filed in the storage show on their day of the dashboard calendar, and the search
 * keeps the ones whose app, host, process or tags hold a searched word. The month's incident
 * counts of all teams are summed from each team's incident tracker.
 */
public class DashboardCalendarTest {

	/**
	 * The team every incident and query here uses, set once before any test runs.
	 */
	private static String ou;

	@BeforeAll
	static void incidents() {
		// A value given on the command line is kept. Otherwise storage goes under target, set
		// before any StoreMan is obtained.
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", "target/test-uploadDir");
		}
		ou = defaultOU(StoreMan.getInstance(new MockHttpServletRequest()));
		// The time part of ts uses dashes (HH-mm-ss). The two incidents fall on different days of
		// February 2019, with different hosts and apps.
		incident("calendar-web-01", "2019-02-07T09-00-00", "shop");
		incident("calendar-db-01", "2019-02-09T18-30-00", "billing");
	}

	private static void incident(String host, String ts, String app) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("ou", ou);
		request.setParameter("de", host);
		request.setParameter("ts", ts);
		StoreMan storeMan = StoreMan.getInstance(request);
		String dir = storeMan.computeStorageDir(request, Workflow.RCA).toString();
		storeMan.create(dir + YCrashDataType.META_DATA.fileName(), List.of("hostName=" + host, "appName=" + app));
	}

	/** The team the storage files under when a request names none; made when the storage has none yet. */
	static String defaultOU(StoreMan storeMan) {
		// When the lookup finds no team, a folder is made under the storage root and the lookup is
		// repeated, so later calls get a non-empty team.
		String ou = storeMan.defaultOU(null);
		if (ou == null || ou.isEmpty()) {
			new java.io.File(storeMan.rootDir(), "ycrash-test-ou").mkdirs();
			ou = storeMan.defaultOU(null);
		}
		return ou;
	}

	@Test
	void incidentsShowOnTheirDayAndSearchFiltersThem() {
		// In "calendar" mode with an empty search, every incident of the month is returned, keyed
		// by day. The two incidents filed in setup give exactly two keys, sorted so the 7th comes
		// first.
		Map<String, List<Incident>> calendar = DashboardCalendarBuilder.process(null, ou, new YearMonth(2019, 2), "", "calendar");
		List<String> days = calendar.keySet().stream().sorted().collect(Collectors.toList());
		assertEquals(2, days.size());
		// Both an unpadded and a zero-padded day key are accepted.
		assertTrue(days.get(0).endsWith("-7") || days.get(0).endsWith("-07"), days.toString());
		assertTrue(calendar.get(days.get(0)).get(0).getIncidentURL().contains("yc-report.jsp"));

		// The search word "billing" matches only the appName of calendar-db-01, so one day with
		// that incident remains.
		Map<String, List<Incident>> found = DashboardCalendarBuilder.process(null, ou, new YearMonth(2019, 2), "billing", "search");
		assertEquals(1, found.size());
		assertEquals("billing", found.values().iterator().next().get(0).appName());
	}

	@Test
	void aTeamsUnreadableTrackerIsRebuiltFromThatTeamsIncidents() throws Exception {
		StoreMan storeMan = StoreMan.getInstance(new MockHttpServletRequest());
		new File(storeMan.rootDir(), "tracker-team-a").mkdirs();
		new File(storeMan.rootDir(), "tracker-team-b").mkdirs();
		String own = defaultOU(storeMan);
		// Whichever made team is not the default one serves as the other team, so the two counts
		// come from different teams.
		String other = own.equals("tracker-team-a") ? "tracker-team-b" : "tracker-team-a";
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("ou", own);
		request.setParameter("ts", "2019-05-10T10-00-00");
		MockHttpServletRequest team = new MockHttpServletRequest();
		team.setParameter("ou", other);
		team.setParameter("de", "tracker-host");
		team.setParameter("ts", "2019-05-12T10-00-00");
		// These folders are the month folders that hold the tracker file: the tracker is written
		// into otherMonth and read back with getIC(request, ownMonth).
		String ownMonth = storeMan.computeStorageDir(request, Workflow.RCA, false, true).toString();
		String otherMonth = storeMan.computeStorageDir(team, Workflow.RCA, false, true).toString();
		try {
			// The own team's tracker is set directly to IC=7, and notes with IC=7 back it.
			IncidentTracker.setIC(7, 0, 0, 0, 0, 0, 0, request);
			storeMan.create(storeMan.computeStorageDir(request, Workflow.RCA) + StoreMan.NOTES_FILE, List.of("IC=7", "DC=0", "JC=7"));
			String otherIncident = storeMan.computeStorageDir(team, Workflow.RCA).toString();
			storeMan.create(otherIncident + YCrashDataType.META_DATA.fileName(), List.of("hostName=tracker-host", "appName=shop"));
			storeMan.create(otherIncident + StoreMan.NOTES_FILE, List.of("IC=3", "DC=1", "JC=2"));
			// A tracker with content that cannot be read makes getTeamsIC rebuild the other team's
			// count from its incident notes, which give IC=3.
			storeMan.create(otherMonth + File.separator + "incident-tracker.txt", List.of("unreadable"));

			// 7 from the own team's tracker plus 3 rebuilt for the other team gives 10.
			assertEquals(10, IncidentTracker.getTeamsIC(request, new YearMonth(2019, 5)).getIC());
			assertEquals(3, IncidentTracker.getIC(request, otherMonth).getIC());
			// The own team's count stays 7, so the rebuild touched only the other team.
			assertEquals(7, IncidentTracker.getIC(request, ownMonth).getIC());
		} finally {
			// the other tests file under the default team: leave the teams as they were
			FileUtils.deleteDirectory(new File(ownMonth));
			// The own month folder and both team folders are removed; the default team's February
			// incidents stay in place.
			FileUtils.deleteDirectory(new File(storeMan.rootDir(), "tracker-team-a"));
			FileUtils.deleteDirectory(new File(storeMan.rootDir(), "tracker-team-b"));
		}
	}
}
