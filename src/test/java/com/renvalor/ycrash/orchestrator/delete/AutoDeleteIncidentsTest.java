/*
 * Checks incident removal on local disk. The auto-delete task is run once with a 30-day retention
 * against one incident 40 days old and one 2 days old. The manual delete servlet's table is asked
 * for a single day and the row for a seeded incident is found. Both tests share one StoreMan over
 * LocalDiskHandler and the default team found in class setup. incident() is the helper that
 * creates each incident folder by writing a metadata file.
 */
package com.renvalor.ycrash.orchestrator.delete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.delete.ManualDeleteIncidentsServlet;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The auto-delete timer task removes the incidents older than the retention period and keeps the
 * newer ones; the manual delete lists the incidents of a date range to pick from.
 */
public class AutoDeleteIncidentsTest {

	/**
	 * Both fields are set once in localDisk and shared by the helper and the tests.
	 */
	private static StoreMan storeMan;
	private static String ou;

	@BeforeAll
	static void localDisk() {
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", "target/test-uploadDir");
		}
		// A StoreMan is built over the local disk handler rather than taken from
		// StoreMan.getInstance.
		storeMan = new StoreMan(LocalDiskHandler.getInstance());
		// the timer cleans the default team's folder
		ou = storeMan.defaultOU(null);
		// When there is no default team yet, a folder is made under the root and the lookup is
		// repeated.
		if (ou == null) {
			new File(storeMan.rootDir(), "auto-delete-ou").mkdirs();
			ou = storeMan.defaultOU(null);
		}
	}

	/**
	 * Builds a request with ou, de and ts for the given time and computes the incident's RCA
	 * folder from it.
	 */
	private static String incident(LocalDateTime when) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("ou", ou);
		request.setParameter("de", "auto-delete-host");
		// Folder timestamps use dashes between hour, minute and second, so a time taken from now
		// maps onto the ts format.
		request.setParameter("ts", when.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss")));
		String dir = storeMan.computeStorageDir(request, Workflow.RCA).toString();
		// Writing the metadata file creates the incident. The folder path is returned so tests can
		// check it and build file paths inside it.
		storeMan.create(dir + YCrashDataType.META_DATA.fileName(), List.of("hostName=auto-delete-host", "appName=shop"));
		return dir;
	}

	@Test
	void incidentsOlderThanTheRetentionPeriodAreDeleted() {
		// With a 30-day retention, 40 days old lies well past the cutoff and 2 days old well
		// inside it, so the outcome does not depend on the exact boundary.
		String old = incident(LocalDateTime.now().minusDays(40));
		String recent = incident(LocalDateTime.now().minusDays(2));
		assertTrue(new File(old).isDirectory());

		// run() is called directly on the test thread, so deletion has finished before the
		// assertions.
		new AutoDeleteIncidentsLocalStorage(new AutoDeleteSettingsData("30days"), "localhost-8080", storeMan).run();

		// For the old incident only the metadata file's absence is checked, not the folder's.
		assertFalse(new File(old + YCrashDataType.META_DATA.fileName()).exists());
		assertTrue(new File(recent + YCrashDataType.META_DATA.fileName()).exists());
	}

	@Test
	void manualDeleteListsAnIncidentsTagsAsTheyWereWritten() throws Exception {
		// a day on which no other test writes an incident
		LocalDateTime when = LocalDateTime.of(2021, 6, 15, 12, 0);
		String dir = incident(when);
		// The tags are written exactly as stored, including the angle-bracketed one.
		storeMan.create(dir + StoreMan.NOTES_FILE, List.of("tags=prod,<untagged>"));
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter(ManualDeleteIncidentsServlet.OPERATION, ManualDeleteIncidentsServlet.CREATE_TABLE);
		request.setParameter("startDate", when.toLocalDate().toString());
		request.setParameter("endDate", when.toLocalDate().toString());
		MockHttpServletResponse response = new MockHttpServletResponse();
		ManualDeleteIncidentsServlet.doProcess(request, response);

		// The incident table is HTML carried inside the JSON reply. The row wanted is the one
		// whose input value equals the incident folder's absolute path.
		Element row = Jsoup.parse(new JSONObject(response.getContentAsString()).getString("incidentTable"))
				.selectFirst("tr:has(input[value=\"" + new File(dir).getAbsolutePath() + "\"])");
		assertNotNull(row, response.getContentAsString());
		// The tag texts must come back in the order written, with the bracketed tag unchanged.
		assertEquals(List.of("prod", "<untagged>"), row.select("p.tag-text").eachText());
	}
}
