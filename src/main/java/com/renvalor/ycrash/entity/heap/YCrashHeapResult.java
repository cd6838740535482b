/*
 * Summarises a heap-dump analysis for reporting: counts, sizes and wasted-memory percentages, plus
 * problem text and JSON sections that callers set directly. One constructor copies values from a
 * HeapHeroJSONResponse and null-guards each optional summary. The other pulls each figure from a
 * SuperPowerResponse through HDGetReportDataServlet and HelperUtil, with one private method per
 * figure. Each of those methods catches any exception, logs it and returns null, so a failing
 * section leaves only its own field null and the rest still fill.
 */
package com.renvalor.ycrash.entity.heap;

import com.renvalor.common.pagination.entity.PaginationResponse;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;
import com.renvalor.heaphero.entity.superpower.boxednumber.BoxedNumber;
import com.renvalor.heaphero.entity.superpower.ditems.DuplicateItem;
import com.renvalor.heaphero.entity.superpower.heapstatistics.Statistics;
import com.renvalor.heaphero.entity.superpower.iitems.InefficientItem;
import com.renvalor.heaphero.entity.superpower.objectheader.ObjectHeader;
import com.renvalor.heaphero.ui.HDGetReportDataServlet;
import com.renvalor.heaphero.util.HelperUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class YCrashHeapResult {


	/**
	 * One logger is shared by every instance; the private fetch methods report their failures
	 * here, with the text from ExceptionUtil.getDetails appended.
	 */
	private static final Logger s_logger=LogManager
	.getLogger(YCrashHeapResult.class);

	/**
	 * Set only through setProblems. totalProblems is a separate count set through its own setter
	 * and is not derived from this list's size anywhere here.
	 */
	private List<String> problems;
	private int totalProblems;
	private String webReport;
	private String wastedMemoryPercentage;
	private String classCount;
	/**
	 * Integer rather than int, so it stays null when no count was obtained; the other heap figures
	 * are held as Strings.
	 */
	private Integer threadCount;
	private String totalSize;
	private String objectCount;
	private String allHeaderSize;
	private String duplicateStringsWastedMemory;
	private String duplicateObjectsWastedMemory;
	private String duplicatePrimitveArraysWastedMemory;
	private String inefficientCollectionsWastedMemory;
	private String inefficientObjectArraysWastedMemory;
	private String inefficientPrimitiveArraysWastedMemory;
	private String boxedNumbersWastedMemory;
	/**
	 * The three JSON sections are filled only through their setters; neither converting
	 * constructor touches them.
	 */
	private JSONObject overview;
	private JSONArray leakSuspect;
	private JSONArray largeObjects;



	/**
	 * Leaves every reference field null and totalProblems at 0, for callers that populate the
	 * result through setters.
	 */
	public YCrashHeapResult() {	}


	/**
	 * Reads the top-level getters directly, so hdResponse must not be null. Only the nested
	 * summary objects are null-checked, and the count and size values are copied as they are
	 * returned.
	 */
	public YCrashHeapResult(HeapHeroJSONResponse hdResponse) {
		this.wastedMemoryPercentage = hdResponse.getWastedMemoryPercentage();
		this.classCount = hdResponse.getClassCount();
		this.threadCount = hdResponse.getThreadCount();
		this.totalSize = hdResponse.getTotalSize();
		this.objectCount = hdResponse.getObjectCount();
		// Example: when getObjectsHeaderSummary() returns null, allHeaderSize becomes null instead
		// of throwing. The same guard pattern repeats for each of the seven wasted-memory
		// summaries below.
		this.allHeaderSize = hdResponse.getObjectsHeaderSummary() == null ? null : hdResponse.getObjectsHeaderSummary().getAllHeadersSize();
		this.boxedNumbersWastedMemory = hdResponse.getBoxedNumbersSummary() == null ? null : hdResponse.getBoxedNumbersSummary().getWastedMemoryPercentage();
		this.duplicateObjectsWastedMemory = hdResponse.getDuplicateObjectsSummary() == null ? null : hdResponse.getDuplicateObjectsSummary().getWastedMemoryPercentage();
		this.duplicatePrimitveArraysWastedMemory = hdResponse.getDuplicatePrimitveArraysSummary() == null ? null : hdResponse.getDuplicatePrimitveArraysSummary().getWastedMemoryPercentage();
		this.duplicateStringsWastedMemory = hdResponse.getDuplicateStringsSummary() == null ? null : hdResponse.getDuplicateStringsSummary().getWastedMemoryPercentage();
		this.inefficientCollectionsWastedMemory = hdResponse.getInefficienctCollectionsSummary() == null ? null : hdResponse.getInefficienctCollectionsSummary().getWastedMemoryPercentage();
		this.inefficientObjectArraysWastedMemory = hdResponse.getInefficienctObjectArraysSummary() == null ? null : hdResponse.getInefficienctObjectArraysSummary().getWastedMemoryPercentage();
		this.inefficientPrimitiveArraysWastedMemory = hdResponse.getInefficienctPrimitiveArraysSummary() == null ? null : hdResponse.getInefficienctPrimitiveArraysSummary().getWastedMemoryPercentage();
	}

	/**
	 * Fills allHeaderSize and the seven wasted-memory fields. wastedMemoryPercentage, classCount,
	 * threadCount, totalSize, objectCount and the remaining fields keep their defaults unless set
	 * through setters.
	 */
	public YCrashHeapResult(SuperPowerResponse hdResponse) {
		// One servlet and one helper are created per conversion and passed to every fetch method,
		// so no state is shared between YCrashHeapResult instances.
		HDGetReportDataServlet hdReportData = new HDGetReportDataServlet();
		HelperUtil helper = new HelperUtil();
		// Each fetch is independent and swallows its own failure, so the order of these
		// assignments does not matter and one null result never stops the next.
		this.allHeaderSize = getAllHeaderSize(hdReportData, helper, hdResponse);
		this.boxedNumbersWastedMemory = getBoxedNumbersWastedMemory(hdReportData, helper, hdResponse);
		this.duplicateObjectsWastedMemory = getDuplicateObjectsWastedMemory(hdReportData, helper, hdResponse);
		this.duplicatePrimitveArraysWastedMemory = getDuplicatePrimitveArraysWastedMemory(hdReportData, helper, hdResponse);
		this.duplicateStringsWastedMemory = getDuplicateStringsWastedMemory(hdReportData, helper, hdResponse);
		this.inefficientCollectionsWastedMemory = getInefficientCollectionsWastedMemory(hdReportData, helper, hdResponse);
		this.inefficientObjectArraysWastedMemory = getInefficientObjectArraysWastedMemory(hdReportData, helper, hdResponse);
		this.inefficientPrimitiveArraysWastedMemory = getInefficientPrimitiveArraysWastedMemory(hdReportData, helper, hdResponse);
	}

	/**
	 * Fetches the statistics page and assigns five fields in sequence; an exception at any step is
	 * logged and leaves the fields after it unchanged.
	 */
	private void setStatistics(HDGetReportDataServlet hdReportData, HelperUtil helper, SuperPowerResponse hdResponse) {
		try {
			PaginationResponse paginationResponse = hdReportData.getHeapStatistics(hdResponse);
			Statistics statistics = helper.getStatisticsItems(paginationResponse);
			this.wastedMemoryPercentage = statistics.getTotalWastedMemoryPercentage();
			this.classCount = statistics.getClassCount();
			this.objectCount = statistics.getObjectCount();
			// Example: "12" gives threadCount 12. A non-numeric value throws NumberFormatException
			// after wastedMemoryPercentage, classCount and objectCount were already assigned, so
			// totalSize keeps its old value.
			this.threadCount = Integer.parseInt(statistics.getThreadCount());
			this.totalSize = statistics.getTotalSize();
		} catch (Exception e) {
			s_logger.error("Failed to get heap stats: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Because the catch covers every Exception, a null page or null ObjectHeader from the helpers
	 * ends as a logged NullPointerException and a null result rather than a failure.
	 */
	private String getAllHeaderSize(HDGetReportDataServlet hdReportData, HelperUtil helper, SuperPowerResponse hdResponse) {
		try {
			PaginationResponse paginationResponse = hdReportData.getObjectHeader(hdResponse);
			ObjectHeader objectHeader = helper.getObjectHeaderItem(paginationResponse);
			return objectHeader.getAllHeaderSize();
		} catch (Exception e) {
			s_logger.error("Failed to get header size: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}


	private String getBoxedNumbersWastedMemory(HDGetReportDataServlet hdReportData, HelperUtil helper, SuperPowerResponse hdResponse) {
		try {
			PaginationResponse paginationResponse = hdReportData.getBoxedNumber(hdResponse);
			BoxedNumber boxedNumber = helper.getBoxedNumberItems(paginationResponse);
			return boxedNumber.getWastedMemoryPercentage();
		} catch (Exception e) {
			s_logger.error("Failed to get heap boxed numbers: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	private String getDuplicateObjectsWastedMemory(HDGetReportDataServlet hdReportData, HelperUtil helper, SuperPowerResponse hdResponse) {
		try {
			PaginationResponse paginationResponse = hdReportData.getDObject(hdResponse);
			// getDuplicateItems serves duplicate objects, primitive arrays and strings alike;
			// which figure comes back depends only on the servlet method that produced the page.
			DuplicateItem duplicateObjs = helper.getDuplicateItems(paginationResponse);
			return duplicateObjs.getWastedMemoryPercentage();
		} catch (Exception e) {
			s_logger.error("Failed to get heap boxed numbers: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	private String getDuplicatePrimitveArraysWastedMemory(HDGetReportDataServlet hdReportData, HelperUtil helper, SuperPowerResponse hdResponse) {
		try {
			PaginationResponse paginationResponse = hdReportData.getDPrimitiveArray(hdResponse);
			// Same helper as for duplicate objects, applied to the duplicate primitive-array page.
			DuplicateItem duplicatePrimitiveArray = helper.getDuplicateItems(paginationResponse);
			return duplicatePrimitiveArray.getWastedMemoryPercentage();
		} catch (Exception e) {
			s_logger.error("Failed to get heap duplicate primitive arrays: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	private String getDuplicateStringsWastedMemory(HDGetReportDataServlet hdReportData, HelperUtil helper, SuperPowerResponse hdResponse) {
		try {
			PaginationResponse paginationResponse = hdReportData.getDString(hdResponse);
			// Same helper again, here applied to the duplicate-string page.
			DuplicateItem duplicateString = helper.getDuplicateItems(paginationResponse);
			return duplicateString.getWastedMemoryPercentage();
		} catch (Exception e) {
			s_logger.error("Failed to get heap duplicate string: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}


	private String getInefficientCollectionsWastedMemory(HDGetReportDataServlet hdReportData, HelperUtil helper, SuperPowerResponse hdResponse) {
		try {
			PaginationResponse paginationResponse = hdReportData.getICollection(hdResponse);
			// getInefficientItems likewise serves collections, object arrays and primitive arrays;
			// the servlet call chooses the section.
			InefficientItem inefficientItem = helper.getInefficientItems(paginationResponse);
			return inefficientItem.getWastedMemoryPercentage();
		} catch (Exception e) {
			s_logger.error("Failed to get heap inefficient collections: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	private String getInefficientObjectArraysWastedMemory(HDGetReportDataServlet hdReportData, HelperUtil helper, SuperPowerResponse hdResponse) {
		try {
			PaginationResponse paginationResponse = hdReportData.getIObjectArray(hdResponse);
			InefficientItem inefficientObjectArray = helper.getInefficientItems(paginationResponse);
			return inefficientObjectArray.getWastedMemoryPercentage();
		} catch (Exception e) {
			s_logger.error("Failed to get heap inefficient object arrays: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}


	private String getInefficientPrimitiveArraysWastedMemory(HDGetReportDataServlet hdReportData, HelperUtil helper, SuperPowerResponse hdResponse) {
		try {
			PaginationResponse paginationResponse = hdReportData.getIPrimitiveArray(hdResponse);
			InefficientItem inefficientPrimitiveArray = helper.getInefficientItems(paginationResponse);
			return inefficientPrimitiveArray.getWastedMemoryPercentage();
		} catch (
		Exception e) {
			s_logger.error("Failed to get heap inefficient primitive arrays: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}



	public List<String> getProblems() {
		return problems;
	}

	public void setProblems(List<String> problems) {
		this.problems = problems;
	}

	public String getWastedMemoryPercentage() {
		return wastedMemoryPercentage;
	}

	public void setWastedMemoryPercentage(String wastedMemoryPercentage) {
		this.wastedMemoryPercentage = wastedMemoryPercentage;
	}


	public String getWebReport() {
		return webReport;
	}


	public void setWebReport(String webReport) {
		this.webReport = webReport;
	}


	public String getClassCount() {
		return classCount;
	}


	public void setClassCount(String classCount) {
		this.classCount = classCount;
	}


	/**
	 * Can return null, for example after the SuperPowerResponse constructor or the no-argument
	 * constructor, so unboxing into an int needs a null check first.
	 */
	public Integer getThreadCount() {
		return threadCount;
	}

	public String getAllHeaderSize() {
		return allHeaderSize;
	}

	public void setAllHeaderSize(String allHeaderSize) {
		this.allHeaderSize = allHeaderSize;
	}

	public String getDuplicateStringsWastedMemory() {
		return duplicateStringsWastedMemory;
	}

	public void setDuplicateStringsWastedMemory(
			String duplicateStringsWastedMemory) {
		this.duplicateStringsWastedMemory = duplicateStringsWastedMemory;
	}

	public String getDuplicateObjectsWastedMemory() {
		return duplicateObjectsWastedMemory;
	}


	public void setDuplicateObjectsWastedMemory(
			String duplicateObjectsWastedMemory) {
		this.duplicateObjectsWastedMemory = duplicateObjectsWastedMemory;
	}


	public String getDuplicatePrimitveArraysWastedMemory() {
		return duplicatePrimitveArraysWastedMemory;
	}

	public void setDuplicatePrimitveArraysWastedMemory(
			String duplicatePrimitveArraysWastedMemory) {
		this.duplicatePrimitveArraysWastedMemory = duplicatePrimitveArraysWastedMemory;
	}


	public String getInefficientCollectionsWastedMemory() {
		return inefficientCollectionsWastedMemory;
	}


	public void setInefficientCollectionsWastedMemory(
			String inefficientCollectionsWastedMemory) {
		this.inefficientCollectionsWastedMemory = inefficientCollectionsWastedMemory;
	}


	public String getInefficientObjectArraysWastedMemory() {
		return inefficientObjectArraysWastedMemory;
	}


	public void setInefficientObjectArraysWastedMemory(
			String inefficientObjectArraysWastedMemory) {
		this.inefficientObjectArraysWastedMemory = inefficientObjectArraysWastedMemory;
	}


	public String getInefficientPrimitiveArraysWastedMemory() {
		return inefficientPrimitiveArraysWastedMemory;
	}


	public void setInefficientPrimitiveArraysWastedMemory(
			String inefficientPrimitiveArraysWastedMemory) {
		this.inefficientPrimitiveArraysWastedMemory = inefficientPrimitiveArraysWastedMemory;
	}


	public String getBoxedNumbersWastedMemory() {
		return boxedNumbersWastedMemory;
	}


	public void setBoxedNumbersWastedMemory(String boxedNumbersWastedMemory) {
		this.boxedNumbersWastedMemory = boxedNumbersWastedMemory;
	}


	public void setThreadCount(Integer threadCount) {
		this.threadCount = threadCount;
	}


	public String getTotalSize() {
		return totalSize;
	}


	public void setTotalSize(String totalSize) {
		this.totalSize = totalSize;
	}


	public String getObjectCount() {
		return objectCount;
	}


	public void setObjectCount(String objectCount) {
		this.objectCount = objectCount;
	}



	public JSONObject getOverview() {
		return overview;
	}

	public void setOverview(JSONObject overview) {
		this.overview = overview;
	}

	public JSONArray getLeakSuspect() {
		return leakSuspect;
	}

	public void setLeakSuspect(JSONArray leakSuspect) {
		this.leakSuspect = leakSuspect;
	}

	public JSONArray getLargeObjects() {
		return largeObjects;
	}

	public void setLargeObjects(JSONArray largeObjects) {
		this.largeObjects = largeObjects;
	}

	/**
	 * Independent of the problems list; callers must keep the two consistent themselves.
	 */
	public int getTotalProblems() {
		return totalProblems;
	}

	public void setTotalProblems(int totalProblems) {
		this.totalProblems = totalProblems;
	}
}
