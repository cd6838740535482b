/*
 * Reads the dump once, then one HeapStats drives a ReportGenerator and a HelperUtil.
 * helper.computeWastedMemory() runs before any section is read. The sections are then built in a
 * fixed order, each wrapped by page into a one-row PaginationResponse. Progress messages go to the
 * metadata's background progress file at the start, before computing and at the end. A failure
 * ends parse with no response; handleError turns the exception into a failed response.
 */
package com.renvalor.heaphero.parser;

import com.renvalor.common.pagination.entity.PaginationResponse;
import com.renvalor.heaphero.entity.ErrorData;
import com.renvalor.heaphero.entity.ErrorHandler;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;
import com.renvalor.heaphero.entity.superpower.boxednumber.BoxedNumber;
import com.renvalor.heaphero.entity.superpower.ditems.DuplicateItem;
import com.renvalor.heaphero.entity.superpower.heapstatistics.Statistics;
import com.renvalor.heaphero.entity.superpower.iitems.InefficientItem;
import com.renvalor.heaphero.entity.superpower.iitems.TopInefficientHistogram;
import com.renvalor.heaphero.entity.superpower.objectheader.ObjectHeader;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.read.DumpCorruptedException;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.util.HelperUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the performance report of a heap dump: reads the dump into HeapStats and turns each
 * kind of memory waste into its section of a SuperPowerResponse (one row per section, the rows
 * made by HelperUtil).
 */
public class SuperPowerParser {

	private static final Logger s_logger = LogManager.getLogger(SuperPowerParser.class);

	/**
	 * Reads the dump of metaData (its local file) and computes its statistics.
	 */
	public static HeapStats readHeapStats(HDMetaData metaData) throws DumpCorruptedException {
		// Uses metaData's local file path; a corrupted dump surfaces as DumpCorruptedException
		// from this method.
		Heap heap = new Heap(metaData.getLocalFilePath());
		// Passes "2.0" and the web-request flag, whereas HDParserOrchestrator passes "1.0" and
		// true.
		return new HeapStats(heap, new Flags("2.0", metaData.isWebRequest()));
	}

	/**
	 * Any exception leaves before setStatus(true), so a partly built response is never returned.
	 */
	public SuperPowerResponse parse(HDMetaData metaData, HttpServletRequest request) throws DumpCorruptedException {
		// The request is passed with each progress message; the three messages mark reading,
		// computing and ready.
		HelperUtil.writeSuperPowerBgProgress(metaData.getSpBgProgressFilePath(), "Reading your heap dump for the performance report...", request);
		HeapStats hs = readHeapStats(metaData);
		// The generator and the helper share the same HeapStats; generator.f formats every
		// percentage below.
		ReportGenerator generator = new ReportGenerator(hs, hs.flags);
		HelperUtil helper = new HelperUtil(hs, generator);
		HelperUtil.writeSuperPowerBgProgress(metaData.getSpBgProgressFilePath(), "Computing memory wasted in your heap dump...", request);

		SuperPowerResponse response = new SuperPowerResponse();
		// Runs first, before any wasted-memory figure or detected flag is read from the helper.
		helper.computeWastedMemory();
		Statistics statistics = new Statistics();
		statistics.setTotalSize(helper.heapSize());
		statistics.setClassCount(helper.classCount());
		statistics.setObjectCount(helper.objectCount());
		// Counted straight from the heap's thread stacks table rather than through the helper.
		statistics.setThreadCount(String.valueOf(hs.heap.threadStacksTable.size()));
		statistics.setTotalWastedMemoryPercentage(helper.getWastedMemoryPercentage());
		statistics.setTotalWastedMemorySize(helper.getWastedMemorySize());
		response.setStatistics(page(statistics));

		// The strings check takes hs and uses dupStringsOvhd, while the objects and arrays checks
		// take no argument and use dupObjsOvhd.
		DuplicateItem strings = duplicates(helper.isDuplicateStringsDetected(hs), hs.dupStrings.dupStringsOvhd, generator);
		strings.setTotalCount(helper.totalStrings(hs));
		strings.setUniqueCount(helper.uniqueStrings(hs));
		// Only this histogram receives the request and the web flag.
		strings.setTopDuplicates(helper.getTopDuplicateStringHistogram(request, metaData.isWebRequest()));
		response.setDuplicateString(page(strings));

		// Objects carry duplicateCount and a type histogram in place of total and unique counts.
		DuplicateItem objects = duplicates(helper.isDuplicateObjectsDetected(), hs.dupOtherObjects.dupObjsOvhd, generator);
		objects.setDuplicateCount(helper.duplicateObjectsCount());
		objects.setTopDuplicates(helper.getTopDuplicateObjectHistogram());
		objects.setTypeHistogram(helper.getDuplicateObjectTypeHistogram());
		response.setDuplicateObject(page(objects));

		DuplicateItem arrays = duplicates(helper.isDuplicatePrimitiveArraysDetected(), hs.dupPrimitiveArrays.dupObjsOvhd, generator);
		arrays.setDuplicateCount(helper.duplicatePrimitiveArraysCount());
		// getTopDuplicateHistogram, with no kind in its name, supplies the primitive-array rows.
		arrays.setTopDuplicates(helper.getTopDuplicateHistogram());
		arrays.setTypeHistogram(helper.getDuplicatePrimitiveArrayTypeHistogram());
		response.setDuplicatePrimitiveArray(page(arrays));

		// Each inefficient section pairs its BadContainerStats with the matching total, count and
		// top list; all three go through one builder, so the arguments must stay matched.
		response.setInefficientCollection(page(inefficient(helper, hs.badCollections(), helper.totalCollectionsCount(),
				helper.ineffficientCollectionsCount(), helper.getTopInefficientHistogram(), generator)));
		response.setInefficientObjectArray(page(inefficient(helper, hs.badObjArrays(), helper.totalObjectArraysCount(),
				helper.ineffficientObjectArraysCount(), helper.getTopInefficientObjectArrayHistogram(), generator)));
		response.setInefficientPrimitiveArray(page(inefficient(helper, hs.badPrimitiveArrays(), helper.totalPrimitiveArraysCount(),
				helper.ineffficientPrimitiveArraysCount(), helper.getTopInefficientPrimitiveArrayHistogram(), generator)));

		ObjectHeader headers = new ObjectHeader();
		headers.setDetected(helper.isObjectHeadersDetected());
		headers.setHeaderSize(helper.objectHeaderSize());
		headers.setAllHeaderSize(helper.totalSizeOfObjectHeaders());
		headers.setTopObjectHeaders(helper.getTopObjectHeaderHistogram());
		response.setObjectHeader(page(headers));

		// Boxed numbers are built inline instead of through duplicates(), yet their overhead is
		// formatted the same two ways.
		BoxedNumber boxed = new BoxedNumber();
		boxed.setDetected(helper.isBoxedStatsDetected());
		boxed.setWastedMemoryPercentage(generator.f.percentText(hs.boxedNumbers().ovhd));
		boxed.setWastedMemorySize(HelperUtil.convertSize(hs.boxedNumbers().ovhd));
		boxed.setTotalCount(helper.totalBoxedObjects());
		boxed.setTopBoxedNumbers(helper.getTopBoxedNumberHistogram());
		response.setBoxedNumber(page(boxed));

		// Whatever isFinalizationDetected and buildHeapSettings return becomes the row itself.
		response.setObjectWaitingForFinalization(page(helper.isFinalizationDetected()));
		response.setHeapSetting(page(helper.buildHeapSettings()));
		// Status becomes true only here, after every section has been built.
		response.setStatus(true);
		HelperUtil.writeSuperPowerBgProgress(metaData.getSpBgProgressFilePath(), "Performance report is ready...", request);
		return response;
	}

	/**
	 * Fills the fields shared by the duplicate sections; one overhead value gives both the
	 * percentage text and the size text.
	 */
	private static DuplicateItem duplicates(boolean detected, long ovhd, ReportGenerator generator) {
		DuplicateItem item = new DuplicateItem();
		item.setDetected(detected);
		item.setWastedMemoryPercentage(generator.f.percentText(ovhd));
		item.setWastedMemorySize(HelperUtil.convertSize(ovhd));
		return item;
	}

	/**
	 * The counts and rows arrive ready-made; only the detected flag and the wasted texts are
	 * derived here, from stats.
	 */
	private static InefficientItem inefficient(HelperUtil helper, BadContainerStats stats, String total, String inefficientCount,
			List<TopInefficientHistogram> top, ReportGenerator generator) {
		InefficientItem item = new InefficientItem();
		item.setDetected(helper.isIneffficiencyDetected(stats));
		item.setWastedMemoryPercentage(generator.f.percentText(stats.ovhd));
		item.setWastedMemorySize(HelperUtil.convertSize(stats.ovhd));
		item.setTotalCount(total);
		item.setInefficientCount(inefficientCount);
		item.setTopInefficient(top);
		return item;
	}

	/**
	 * Every section becomes a page with status true, a single-element data list, and 1 for both
	 * the total and the filtered record count.
	 */
	private static PaginationResponse page(Object row) {
		PaginationResponse page = new PaginationResponse();
		page.setStatus(true);
		page.setData(Arrays.asList(row));
		page.setRecordsTotal(1);
		page.setRecordsFiltered(1);
		return page;
	}

	/**
	 * Marks the response failed with the error the failure maps to.
	 */
	public static SuperPowerResponse handleError(Throwable e, SuperPowerResponse response, HDMetaData metaData) {
		// A null response is replaced, so a caller whose parse failed before a response existed
		// can still pass null.
		if (response == null) {
			response = new SuperPowerResponse();
		}
		// The error is chosen from this message: getErrorByTitle looks it up, and getErrorData
		// joins it with the exception and the metadata.
		String message = HelperUtil.getExceptionMessage(e);
		s_logger.error("Performance report failed: " + ExceptionUtil.getBriefDetails(e));
		ErrorData error = ErrorHandler.getErrorData(ErrorHandler.getErrorByTitle(message), e, metaData);
		response.setStatus(false);
		response.setMessage(message);
		response.setErrorData(error);
		return response;
	}
}
