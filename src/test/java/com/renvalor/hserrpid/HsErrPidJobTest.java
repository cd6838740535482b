/*
 * Runs the JVM crash-log pipeline. HsErrPidParser turns lines into an HsErrPid,
 * HsErrPidAnalysisOrchestrator turns that into an HsErrPidAnalysisResult, and HsErrPidHTMLBuilder
 * renders parts of the result. One test uses a stored crash log from the test resources. Short
 * in-memory line lists check detection by banner or name, problem statements and solutions copied
 * from the log, and the recommendation chosen from the frame type when the log offers none. The
 * upload servlet is also driven with a mock request and session to check the page it answers with.
 */
package com.renvalor.hserrpid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.heaphero.ui.HDProcessServlet;
import com.renvalor.hserrpid.analyzer.HsErrPidAnalysisOrchestrator;
import com.renvalor.hserrpid.entity.FrameType;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;
import com.renvalor.hserrpid.parser.HsErrPidParser;
import com.renvalor.hserrpid.reporter.HsErrPidHTMLBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * JVM crash job on a real hs_err file (JDK 17 crashed through sun.misc.Unsafe.putAddress(0, 0)).
 */
class HsErrPidJobTest {

	@Test
	void crashLogGivesReasonFrameThreadsAndSystem() throws Exception {
		// The path is relative to the working directory, so the test expects to run from the
		// project root.
		List<String> lines = Files.readAllLines(Paths.get("src/test/resources/heap/hs_err_pid23014.log"));
		// The name "crash.log" does not match the hs_err_pid pattern, so detection here rests on
		// the file's content.
		assertTrue(HsErrPidParser.isHsErrPidFile(lines, "crash.log"));

		HsErrPid hsErrPid = new HsErrPidParser().analyze(lines, "crash.log");
		HsErrPidAnalysisResult result = new HsErrPidAnalysisOrchestrator().analyze(hsErrPid, "/tmp/crash.log", "crash.log");
		HsErrPidHTMLBuilder html = new HsErrPidHTMLBuilder(result);

		// The reason holds only the signal name, while the HTML reason keeps the full line with
		// its code and pc.
		assertEquals("SIGSEGV", result.getCrashReasons().get(0).getReason());
		assertTrue(html.toReasonToCrash().toString().startsWith("SIGSEGV (0xb) at pc=0x00007f4427ed2f94"));
		assertEquals("V  [libjvm.so+0xed2f94]  Unsafe_PutLong+0x124", hsErrPid.getProblematicFrame());
		// A frame starting with V is VM code; the later tests show that C gives NATIVE_CODE.
		assertEquals(FrameType.VM_CODE, hsErrPid.getProblematicFrameType());
		assertTrue(result.getJreVersion().contains("17.0.15+6"));
		assertEquals("main", hsErrPid.getCurrentThread().getName());
		assertEquals("_thread_in_vm", hsErrPid.getCurrentThread().getState());
		assertTrue(hsErrPid.getStackTrace().getStackLines().contains("j  Crash.main([Ljava/lang/String;)V+25"));
		// The same thread count appears in bold in the rendered thread count.
		assertEquals(18, hsErrPid.getThreads().size());
		assertEquals("Crash", hsErrPid.getVmArguments().get("java_command"));
		assertEquals("Debian GNU/Linux 12 (bookworm)", hsErrPid.getSysData().getOs());
		assertTrue(hsErrPid.getEventsInfo().containsKey("Compilation events"));
		assertTrue(html.toThreadCount().toString().contains("<b>18</b>"));
	}

	@Test
	void uploadedCrashLogGivesTheCrashReportPage() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/heap-dump-process");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The servlet takes the uploaded files from the "filePaths" session attribute as a list of
		// paths.
		request.getSession().setAttribute("filePaths", Arrays.asList("src/test/resources/heap/hs_err_pid23014.log"));

		new HDProcessServlet().doPost(request, response);

		// The response body is the address of the next page, and the analysis result is left in
		// the session under "hsErrPidAnalysisResult".
		assertEquals("./hs-report.jsp", response.getContentAsString());
		HsErrPidAnalysisResult result = (HsErrPidAnalysisResult) request.getSession().getAttribute("hsErrPidAnalysisResult");
		assertEquals("SIGSEGV", result.getCrashReasons().get(0).getReason());
	}

	@Test
	void fileIsRecognisedByNameOrBanner() {
		List<String> banner = Arrays.asList("#", "# A fatal error has been detected by the Java Runtime Environment:");
		List<String> threadDump = Arrays.asList("Full thread dump OpenJDK 64-Bit Server VM (17.0.15+6 mixed mode):");
		assertTrue(HsErrPidParser.isHsErrPidFile(banner, "upload.txt"));
		// A hs_err_pid name is enough even for thread dump content, while the same lines under
		// another name are refused.
		assertTrue(HsErrPidParser.isHsErrPidFile(threadDump, "hs_err_pid42.log"));
		assertFalse(HsErrPidParser.isHsErrPidFile(threadDump, "threads.txt"));
	}

	@Test
	void outOfMemoryCrashKeepsTheFilesOwnSolutions() {
		// An out-of-memory log that carries both a "Possible reasons" section and a "Possible
		// solutions" section.
		List<String> lines = Arrays.asList(
				"#",
				"# There is insufficient memory for the Java Runtime Environment to continue.",
				"# Native memory allocation (mmap) failed to map 12288 bytes for committing reserved memory.",
				"# Possible reasons:",
				"#   The system is out of physical RAM or swap space",
				"# Possible solutions:",
				"#   Reduce memory load on the system",
				"#  Out of Memory Error (os_linux.cpp:2798), pid=7, tid=8",
				"#",
				"# JRE version: OpenJDK Runtime Environment (11.0.2+9) (build 11.0.2+9)",
				"# Problematic frame:",
				"# C  [libzip.so+0x1234]  inflate+0x10");
		HsErrPid hsErrPid = new HsErrPidParser().analyze(lines, "hs_err_pid7.log");
		HsErrPidAnalysisResult result = new HsErrPidAnalysisOrchestrator().analyze(hsErrPid, "p", "hs_err_pid7.log");

		// Only the lines under "Possible solutions:" become solutions; the reasons line is not
		// among them.
		assertEquals(Arrays.asList("Reduce memory load on the system"), hsErrPid.getRecommendedSolutions());
		assertTrue(hsErrPid.getProblemStatement().contains("Out of Memory Error (os_linux.cpp:2798), pid=7, tid=8"));
		// The out-of-memory log yields a single crash reason.
		assertEquals(1, result.getCrashReasons().size());
		assertEquals(FrameType.NATIVE_CODE, hsErrPid.getProblematicFrameType());
		// The JRE version is the text after "# JRE version: ".
		assertEquals("OpenJDK Runtime Environment (11.0.2+9) (build 11.0.2+9)", result.getJreVersion());
	}

	@Test
	void frameKindDecidesTheRecommendationWhenTheFileHasNone() {
		HsErrPid hsErrPid = new HsErrPidParser().analyze(Arrays.asList(
				"# SIGBUS (0x7) at pc=0x1, pid=1, tid=2",
				"# Problematic frame:",
				"# C  [libnative.so+0x10]  copy+0x4"), "hs_err_pid1.log");
		// With no solutions section, parsing leaves the solutions null.
		assertNull(hsErrPid.getRecommendedSolutions());
		HsErrPidAnalysisResult result = new HsErrPidAnalysisOrchestrator().analyze(hsErrPid, "p", "n");
		assertEquals("SIGBUS", result.getCrashReasons().get(0).getReason());
		// analyze fills the missing solutions, and the native C frame leads to a native library
		// recommendation.
		assertTrue(hsErrPid.getRecommendedSolutions().get(0).contains("native library"));
	}
}
