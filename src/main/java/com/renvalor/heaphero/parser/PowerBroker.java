/*
 * Control runs in a fixed order: the remote status is set on the metadata, the dump is read once,
 * and one shared builder set serves all section jobs on a static pool. The reference chains are
 * merged after every job returns. Then come the API problems, the JSON save, the
 * performance-report job and the troubleshooting parse. The calendar incident is created last. A
 * failed section job is logged, not thrown, so the later steps still run.
 */
package com.renvalor.heaphero.parser;

import com.google.gson.Gson;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.executor.FastThreadExecutor;
import com.renvalor.framework.executor.JobResult;
import com.renvalor.heaphero.api.HeapHeroAPIServlet;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.jobs.BaseRBJob;
import com.renvalor.heaphero.reporter.jobs.BoxedRBJob;
import com.renvalor.heaphero.reporter.jobs.DuplicateObjectsRBJob;
import com.renvalor.heaphero.reporter.jobs.DuplicatePrimitiveArraysRBJob;
import com.renvalor.heaphero.reporter.jobs.DuplicateStringsRBJob;
import com.renvalor.heaphero.reporter.jobs.FinalizationRBJob;
import com.renvalor.heaphero.reporter.jobs.ICollectionsRBJob;
import com.renvalor.heaphero.reporter.jobs.IObjectArraysRBJob;
import com.renvalor.heaphero.reporter.jobs.IPrimitiveArraysRBJob;
import com.renvalor.heaphero.reporter.jobs.LargeClassesRBJob;
import com.renvalor.heaphero.reporter.jobs.ObjectsHeaderRBJob;
import com.renvalor.heaphero.reporter.jobs.OthersSectionRBJob;
import com.renvalor.heaphero.superpower.dump.read.DumpCorruptedException;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.util.HDStorageManager;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the analysis of an uploaded heap dump: reads the dump into its statistics and builds every
 * section of the performance report - web page (webResponse) and API answer (apiResponse) - side
 * by side, then puts the problems found into the API answer. The web report is saved as JSON
 * beside the dump; the performance report is stored as JSON (SuperPowerAsyncParserProcessor, in
 * the background for a web upload) with the dump's hd-metadata.json in its report folder. The
 * troubleshooting report (heap engine) is parsed from the dump in that folder's eat/.
 */
public class PowerBroker {

	private static final Logger s_logger = LogManager.getLogger(PowerBroker.class);
	/**
	 * Static, so one executor serves every webInvoke call; the name and the two size arguments go
	 * to FastThreadExecutor.
	 */
	private static final FastThreadExecutor EXECUTOR = new FastThreadExecutor("heap-report", 4, 4);

	public static void webInvoke(String filePath, HDMetaData metaData, ProblemPrinter matRCAReport, ProblemPrinter superPowerRCAReport,
			HttpServletRequest request, WebResponse webResponse, HeapHeroJSONResponse apiResponse) throws DumpCorruptedException {
		// Stored on metaData first, before the metadata goes to the reader, the background job and
		// the incident builder below.
		metaData.setHdFilesRemoteStatus(HDStorageManager.computeHDFilesRemoteStatus(metaData));
		s_logger.info("Analyzing heap dump " + filePath);
		// Reads the file named by metaData's local path; filePath is used only for the log line
		// and the eat/ link.
		HeapStats hs = SuperPowerParser.readHeapStats(metaData);
		// One builder set is shared by all eleven jobs, so state they gather, such as refChainHB's
		// chains, spans all sections.
		HeapHTMLBuilders builders = new HeapHTMLBuilders(hs);
		// Each job writes its own section of webResponse and apiResponse; the list order is only
		// the order in which jobs are handed to the executor.
		List<BaseRBJob> jobs = Arrays.asList(
				new DuplicateStringsRBJob(webResponse, apiResponse, builders, superPowerRCAReport, request),
				new DuplicateObjectsRBJob(webResponse, apiResponse, builders, superPowerRCAReport, request),
				new DuplicatePrimitiveArraysRBJob(webResponse, apiResponse, builders, superPowerRCAReport, request),
				new ICollectionsRBJob(webResponse, apiResponse, builders, superPowerRCAReport, request),
				new IObjectArraysRBJob(webResponse, apiResponse, builders, superPowerRCAReport, request),
				new IPrimitiveArraysRBJob(webResponse, apiResponse, builders, superPowerRCAReport, request),
				new BoxedRBJob(webResponse, apiResponse, builders, superPowerRCAReport, request),
				new FinalizationRBJob(webResponse, apiResponse, builders, superPowerRCAReport, request),
				new LargeClassesRBJob(webResponse, apiResponse, builders, superPowerRCAReport, request),
				new ObjectsHeaderRBJob(webResponse, apiResponse, builders, superPowerRCAReport, request),
				new OthersSectionRBJob(webResponse, apiResponse, builders, superPowerRCAReport, request));
		// A failed job is only logged under its class name and never rethrown, so the other
		// sections, the save and the incident still happen, and the failed section keeps whatever
		// it had.
		for (JobResult result : EXECUTOR.executeJobs(jobs)) {
			if (result.getException() != null) {
				s_logger.error("Failed to build " + result.getJob().getClass().getSimpleName() + ": "
						+ ExceptionUtil.getDetails(result.getException()));
			}
		}
		// Runs after executeJobs has returned, so the chains of every job are present before the
		// report is saved.
		webResponse.summariesMap.putAll(builders.refChainHB.getChains());
		// Problems from both RCA printers are set on the API answer before the web report is
		// written.
		HeapHeroAPIServlet.setProblems(matRCAReport, superPowerRCAReport, request, apiResponse);
		// the saved report (MyHDReportServlet, p = <dump>.zip.json) reads this web report back
		StoreMan.getLocalDisk().create(metaData.getLocalCompressedFilePath() + HDMetaData.JSON_EXTENSION,
				Arrays.asList(new Gson().toJson(webResponse)));
		// the report link's page reads the sections of the performance report as JSON, and
		// hd-metadata.json, from the dump's report folder: in the background for a web upload
		SuperPowerAsyncParserProcessor superPowerJob = new SuperPowerAsyncParserProcessor(metaData, request);
		// For a web upload the performance report runs on a new thread and this method does not
		// wait for it; otherwise it runs inline and finishes before the troubleshooting parse
		// starts.
		if (metaData.isWebRequest()) {
			new Thread(superPowerJob).start();
		} else {
			superPowerJob.run();
		}
		// The && short-circuits, so the troubleshooting parse runs only when
		// isDualProcessConfigured() is true, which here it always is; a failed link or parse gives
		// false.
		boolean isEATParsed = isDualProcessConfigured() && parseTroubleshootingReport(filePath, metaData, request);
		// The incident receives whether the heap engine parse succeeded and the problem count of
		// the performance RCA.
		CalendarIncidentBuilder.createIncidentHD(metaData, request, isEATParsed, true, superPowerRCAReport.getProblemCounter());
	}

	/**
	 * The heap engine's parse of the dump, linked into the report folder's eat/ where the report
	 * link's page opens its snapshot, the engine's index files beside it.
	 */
	private static boolean parseTroubleshootingReport(String filePath, HDMetaData metaData, HttpServletRequest request) {
		try {
			// The link is named after the dump inside the eat folder: with folder r/eat and file
			// d.hprof it is r/eat/d.hprof.
			Path eatFilePath = Paths.get(metaData.getLocalEATFolderPath(), metaData.getHDFileName());
			// createDirectories does nothing when the folders already exist.
			Files.createDirectories(eatFilePath.getParent());
			// The target is made absolute so the link does not resolve relative to the eat folder;
			// an existing link makes this throw FileAlreadyExistsException, an IOException, which
			// gives false below.
			Files.createSymbolicLink(eatFilePath, Paths.get(filePath).toAbsolutePath());
			// The engine is given the link path, so it works inside eat/ with its index files
			// beside the dump.
			return new EATParser().parse(eatFilePath.toString(), metaData, request).getStatus();
		} catch (IOException e) {
			// Only IOException is caught here; any other exception from EATParser propagates to
			// webInvoke.
			s_logger.error("Failed to link the heap dump into " + metaData.getLocalEATFolderPath() + ": " + ExceptionUtil.getDetails(e));
			return false;
		}
	}

	/**
	 * A report counts as built when one of its sections has counted its objects.
	 */
	public static boolean isTotalCountPresent(WebResponse webResponse) {
		// A missing response counts as no report.
		if (webResponse == null) {
			return false;
		}
		// Only these five sections are checked; the duplicate objects and duplicate
		// primitive-array sections are not.
		for (ReportResponse.Section section : Arrays.asList(webResponse.dStrings, webResponse.iCollections, webResponse.iObjectArrays,
				webResponse.iPrimitiveArrays, webResponse.boxedNumbers)) {
			// StringUtil.isValid decides whether a count is set, and the first section that passes
			// ends the search.
			if (StringUtil.isValid(section.totalCount)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the problems of the API answer come from the troubleshooting (heap engine) report:
	 * no, the heap engine is a stand-in here; they come from the performance report.
	 */
	public static boolean isMatProcess() {
		// A constant false: every caller that branches on it takes the performance-report path.
		return false;
	}

	/**
	 * Whether both reports are built for each dump: yes, the troubleshooting report as well.
	 */
	public static boolean isDualProcessConfigured() {
		// A constant true, so webInvoke always attempts the troubleshooting parse.
		return true;
	}
}
