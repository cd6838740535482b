/*
 * Reads a workflow's stored Boomi data file and attaches the parsed result to a YCrashResult. The
 * request-based entry point resolves the workflow's storage directory through StoreMan and then
 * hands off to the overload that checks for the file, reads its lines and passes them to
 * BoomiParser. A missing or empty file leaves the Boomi section null. Failures are logged rather
 * than thrown, so the first overload returns null only when setup before the hand-off fails, and
 * otherwise returns the result even if reading failed.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.BoomiData;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.parser.BoomiParser;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportBuilderPlatform {

	private static final Logger s_logger = LogManager.getLogger(DeviceReportAnalyzer.class);

	public static YCrashResult doBoomiAnalysis(HttpServletRequest request, Workflow workflow) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			YCrashResult result = new YCrashResult();
			ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
			String dirPath = storeMan.computeStorageDir(request, workflow).toString();
			// An exception inside this overload is caught and logged there, so control always
			// comes back here and the result is returned with whatever Boomi state was set.
			doBoomiAnalysis(result, rcaReport, dirPath, request);
			return result;
		} catch (Exception e) {
			s_logger.error("failed to read Boomi details:" + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static void doBoomiAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath,
			HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			// The path is plain string concatenation with no separator inserted, so dirPath must
			// already end the way the storage expects; isBoomiFilePresent builds the same path.
			if (storeMan.doesFileExist(dirPath + YCrashDataType.BOOMI.fileName())) {
				List<String> content = storeMan.read(dirPath + YCrashDataType.BOOMI.fileName());
				processBoomi(result, content);
			} else {
				result.setBoomi(null);
			}
		} catch (Exception e) {
			s_logger.error("Failed to read Boomi data basecause :" + ExceptionUtil.getDetails(e));
		}
	}

	private static void processBoomi(YCrashResult result, List<String> content) {
		// A null list and an empty list are treated alike: the Boomi section is cleared and the
		// parser is never called.
		if (content == null || content.isEmpty()) {
			result.setBoomi(null);
			return;
		}
		BoomiData boomiData = BoomiParser.parse(content);
		result.setBoomi(boomiData);
	}

	/**
	 * Uses the same storage-directory and file-name composition as doBoomiAnalysis, so a true
	 * answer here means that method will find the file.
	 */
	public static boolean isBoomiFilePresent(HttpServletRequest httpServletRequest, Workflow workflow) {
		StoreMan storeMan = StoreMan.getInstance(httpServletRequest);
		String dirPath = storeMan.computeStorageDir(httpServletRequest, workflow).toString();
		return storeMan.doesFileExist(dirPath + YCrashDataType.BOOMI.fileName());
	}

}
