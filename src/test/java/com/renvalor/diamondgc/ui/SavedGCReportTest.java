/*
 * Checks that a report saved for a signed-in user of the free offering reopens through its share
 * link. The upload and process servlets run in one session holding the user. Then exactly one
 * gc_report row must exist, with the file name and the same throughput the report page shows. The
 * link built from that row's file path is sent back to the process servlet as a shared report. It
 * must give the same max pause without adding a second row. The test needs -DJDBC_URL, and it sets
 * the offering system property for each test and restores it afterwards.
 */
package com.renvalor.diamondgc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.reporter.HTMLBuilders;
import com.renvalor.diamondgc.reporter.KPIHTMLBuilder;
import com.renvalor.entity.User;
import com.renvalor.fastthread.reporter.SessionReportManager;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.TContext;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

/**
 * A signed-in user of the free offering uploads a GC log: the report is saved in gc_report, and
 * the share link built from the saved row reopens the same report without saving it again.
 */
class SavedGCReportTest {

	/**
	 * Read when the test instance is created, before the free offering is set, so clear() can
	 * restore the value the JVM started with.
	 */
	private final String offering = System.getProperty(AppOfferingEnum.OFFERING);

	@BeforeEach
	void freeOffering() {
		TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
		System.setProperty(AppOfferingEnum.OFFERING, "free");
	}

	@AfterEach
	void clear() {
		TContext.getTContext().remove(TContext.IS_TEST);
		// If the property was not set before the test, it is cleared rather than left as "free".
		if (offering == null) {
			System.clearProperty(AppOfferingEnum.OFFERING);
		} else {
			System.setProperty(AppOfferingEnum.OFFERING, offering);
		}
	}

	@Test
	void savedReportIsReopenedByItsShareLink() throws Exception {
		assumeTrue(System.getProperty("JDBC_URL") != null, "no MySQL/MariaDB named by -DJDBC_URL");
		User user = new User();
		// A user id offset from 800000 by the clock, so runs are unlikely to share rows.
		user.setUserId(800000 + (int) (System.nanoTime() % 100000));
		// Removes any rows an earlier run left under this id, so the count below starts from zero.
		new GCReportDAO().deleteByUserId(user.getUserId());
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("user", user);

		MockHttpServletRequest upload = new MockHttpServletRequest("POST", "/diamondGCUpload");
		upload.setSession(session);
		upload.setContentType("multipart/form-data");
		upload.addPart(new GCReportJobTest.FilePart("g1-unified.log", Files.readAllBytes(GCReportJobTest.resource("g1-unified.log"))));
		DiamondGCUploadServlet uploadServlet = new DiamondGCUploadServlet();
		uploadServlet.init(new MockServletConfig());
		uploadServlet.doPost(upload, new MockHttpServletResponse());
		MockHttpServletRequest process = new MockHttpServletRequest("POST", "/diamondGCProcess");
		process.setSession(session);
		process.setParameter("ts", "21");
		new MyGCReportServlet().doProcess(process, new MockHttpServletResponse());
		HTMLBuilders hbs = (HTMLBuilders) session.getAttribute(SessionReportManager.getGCHTMLBuildersAttributeName(process));

		List<GCReport> saved = new GCReportDAO().selectAllReportsByUserId(user.getUserId());
		// Processing the upload saved exactly one report for the user.
		assertEquals(1, saved.size());
		GCReport report = saved.get(0);
		assertEquals("g1-unified.log", report.getFileName());
		// The throughput stored in the row matches the one the report page computes.
		assertEquals(KPIHTMLBuilder.calculateThroughputFloat(hbs.throughputHTMLBuilder), report.getThroughput(), 0.001);

		String link = MyGCReportURLGeneratorServlet.generateURL(report.getFilePath());
		MockHttpServletRequest shared = new MockHttpServletRequest("POST", "/diamondGCProcess");
		shared.setParameter("isSharedReport", "t");
		shared.setParameter("ts", "22");
		// Everything after the first "p=" in the link is taken as the encoded path.
		shared.setParameter("p", link.substring(link.indexOf("p=") + 2));
		shared.getSession().setAttribute("user", user);
		MockHttpServletResponse reopened = new MockHttpServletResponse();
		new MyGCReportServlet().doProcess(shared, reopened);
		assertEquals("./diamondgc-report.jsp?ts=22", reopened.getContentAsString());
		GCAnalysisResult result = SessionReportManager.getGCAnalysisResultFromSession(shared);
		assertEquals(report.getMaxPauseTime(), KPIHTMLBuilder.computeMaxLatency(result), 0.001);
		// Still one row: reopening a shared report must not save it again.
		assertEquals(1, new GCReportDAO().selectAllReportsByUserId(user.getUserId()).size());
	}
}
