/*
 * Turns the statistics of one analyzed heap dump into display-ready strings and row lists for a
 * report, and offers static helpers that validate, size, clean up and describe uploaded dump
 * files. Instance methods read the HeapStats and ReportGenerator given to the constructor; the
 * generator supplies the report threshold, percentage formatting and top-item filtering. Most
 * instance getters catch any exception, log it and fall back to "n/a", false or an empty list, so
 * a missing statistic does not stop a page from rendering. Two call orders matter:
 * computeWastedMemory must run before the wasted-memory getters, and each isXxxReferencesHistogram
 * call stores masked reference chains that the matching buildXxx method only reads back. The
 * static side checks a dump's size and format against heap and edition limits, deletes the local
 * upload when a check rejects it, and later removes local and remote copies.
 */
package com.renvalor.heaphero.util;

import com.eat.exception.AnalysisException;
import com.eat.model.common.JavaObject;
import com.eat.model.dominatortree.DominatorTreeData;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.renvalor.common.pagination.entity.PaginationResponse;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.AComparableObjectLong;
import com.renvalor.heaphero.entity.ErrorData;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.entity.superpower.boxednumber.BoxedNumber;
import com.renvalor.heaphero.entity.superpower.boxednumber.TopBoxedNumberHistogram;
import com.renvalor.heaphero.entity.superpower.ditems.DuplicateItem;
import com.renvalor.heaphero.entity.superpower.ditems.DuplicateTypeHistogram;
import com.renvalor.heaphero.entity.superpower.ditems.TopDuplicateHistogram;
import com.renvalor.heaphero.entity.superpower.heapstatistics.Statistics;
import com.renvalor.heaphero.entity.superpower.iitems.InefficientItem;
import com.renvalor.heaphero.entity.superpower.iitems.TopInefficientHistogram;
import com.renvalor.heaphero.entity.superpower.objectfinalization.ObjectWaitingForFinalization;
import com.renvalor.heaphero.entity.superpower.objectheader.ObjectHeader;
import com.renvalor.heaphero.entity.superpower.objectheader.TopObjectHeader;
import com.renvalor.heaphero.reporter.InefficientTypeHelper;
import com.renvalor.heaphero.reporter.OnewayReferenceChainHTMLBuilder;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.dump.objects.StringReader;
import com.renvalor.heaphero.superpower.report.FormattedOutputBuffer;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.BoxedNumStats;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.DupStringStats;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.stats.ProblemKind;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.MiscUtils;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.ContentEncodingUnsupported;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.MemorySizeValidator;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextUtil;
import com.renvalor.util.UnCompressUtil;
import com.renvalor.yccloud.entity.AppSettings;
import com.renvalor.yccloud.entity.AppSettingsProperty;
import com.renvalor.yccloud.util.AppSettingsUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.mat.snapshot.ISnapshot;

public class HelperUtil {
	protected static final Logger s_logger = LogManager.getLogger(HelperUtil.class);
	/**
	 * Percentage of the heap, as returned by the generator's formatter, that computeWastedMemory
	 * last found wasted; it stays 0 until that method gets past all its sums.
	 */
	private double wastedMemoryPercentage = 0;
	/**
	 * Formatted byte total of wasted memory; null until computeWastedMemory completes, so
	 * getWastedMemorySize returns null if it is called first.
	 */
	private String wastedMemorySize = null;
	/**
	 * Reference chains per problem type, written by isReferencesHistogram and read by
	 * buildReferencesHistogram. A type has an entry only after its is-check returned true, and a
	 * later successful check for the same type replaces the earlier list.
	 */
	private Map<ProblemType, List<ReferenceChain>> summariesMap = new HashMap<ProblemType, List<ReferenceChain>>();

	/**
	 * Statistics of the dump being reported. It is null after the no-argument constructor, and the
	 * guarded getters then log the NullPointerException and return their fallback values.
	 */
	private HeapStats hs;
	/**
	 * Source of minReportedSize, memNums, the formatter f and the output buffer b that the report
	 * methods share.
	 */
	private ReportGenerator generator;

	/**
	 * buildHeapSettings returns this text in place of the full heap-configuration output whenever
	 * that output contains XMX_CONFIGURED.
	 */
	private static final String NO_REC = "No major recommendations.";

	private static final String XMX_CONFIGURED = "Maximum heap size (-Xmx) is configured properly for your working set.";

	/**
	 * Upper bound, in milliseconds of sleeping, on how long readProgressFile waits for a progress
	 * file.
	 */
	private static final long TOTAL_CHECK_TIME = 2 * 60 * 1000; // 2 minutes

	/**
	 * Pause between progress-file checks: with the two-minute bound this gives 120000 / 2000 = 60
	 * checks at most.
	 */
	private static final int INTERVAL = 2 * 1000; // 2 seconds

	/**
	 * Leaves hs and generator null. The static helpers, the Gson conversion methods and the
	 * methods that take their statistics as a parameter work without them; the rest hit null and
	 * either fall back or throw.
	 */
	public HelperUtil() {

	}

	/**
	 * Binds this helper to one analyzed heap and its report generator; the instance also keeps
	 * state derived from this pair, namely the wasted-memory totals and the stored reference
	 * chains.
	 */
	public HelperUtil(HeapStats hs, ReportGenerator generator) {
		this.hs = hs;
		this.generator = generator;
	}

	/**
	 * Fails fast with an AnalysisException when no snapshot was produced, logging the same text
	 * first.
	 */
	public static void validateSnapshot(ISnapshot snapshot) {
		if (snapshot == null) {
			s_logger.error("EAT snapshot is not valid");
			throw new AnalysisException("EAT snapshot is not valid");
		}
	}

	/**
	 * Total size of all objects formatted by BytesFormatter; any failure while reading hs yields
	 * "n/a".
	 */
	public String heapSize() {
		try {
			return BytesFormatter.toStringInputInBytes(hs.totalObjSize());
		} catch (Exception e) {
			s_logger.error("Failed to heapSize(): " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	/**
	 * Locale.US grouping gives comma separators whatever the server locale is: 1234567 objects are
	 * shown as "1,234,567".
	 */
	public String objectCount() {
		try {
			return NumberFormat.getNumberInstance(Locale.US).format(hs.numAllObjs());
		} catch (Exception e) {
			s_logger.error("Failed to objectCount(): " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	/**
	 * Same formatting as objectCount, applied to the number of classes.
	 */
	public String classCount() {
		try {
			return NumberFormat.getNumberInstance(Locale.US).format(hs.numClasses());
		} catch (Exception e) {
			s_logger.error("Failed to classCount(): " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	/**
	 * A dump without any thread stack records reports "n/a" rather than "0", so an empty table and
	 * a failed read look the same on the page.
	 */
	public String threadCount() {
		try {
			int count = hs.heap.threadStacksTable.size();
			if (count == 0) {
				return "n/a";
			}
			return NumberFormat.getNumberInstance(Locale.US).format(count);
		} catch (Exception e) {
			s_logger.error("Failed to threadCount(): " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	/**
	 * Sums the overhead of each detected problem category and returns one segment per category
	 * whose stats exist, sorted by AComparableObjectLong's ordering. As a side effect it sets
	 * wastedMemoryPercentage and wastedMemorySize. If an accessor throws midway, the segments
	 * gathered so far come back unsorted and both fields keep their previous values, because
	 * sorting and the two assignments come after all sums. Example: 30 MB of duplicate strings
	 * plus 10 MB of boxed numbers, with nothing else present, give two segments and a 40 MB total.
	 */
	public List<AComparableObjectLong<ProblemType>> computeWastedMemory() {
		long totalWastedSize = 0;

		List<AComparableObjectLong<ProblemType>> wastedMemorySegments = new ArrayList<>();
		try {
			if (hs.dupStrings != null) {
				totalWastedSize = totalWastedSize + hs.dupStrings.dupStringsOvhd;
				wastedMemorySegments.add(new AComparableObjectLong<ProblemType>(ProblemType.DUPLICATE_STRINGS,
						hs.dupStrings.dupStringsOvhd));
			}

			if (hs.dupPrimitiveArrays != null) {
				totalWastedSize = totalWastedSize + hs.dupPrimitiveArrays.dupObjsOvhd;
				wastedMemorySegments.add(new AComparableObjectLong<ProblemType>(
						ProblemType.DUPLICATE_PRIMITIVE_ARRAYS, hs.dupPrimitiveArrays.dupObjsOvhd));
			}

			if (hs.dupOtherObjects != null) {
				totalWastedSize = totalWastedSize + hs.dupOtherObjects.dupObjsOvhd;
				wastedMemorySegments.add(new AComparableObjectLong<ProblemType>(ProblemType.DUPLICATE_OBJECTS,
						hs.dupOtherObjects.dupObjsOvhd));
			}

			// badCollections() is called again for the value rather than held in a local, so each
			// use reads whatever that accessor returns at that moment.
			if (hs.badCollections() != null) {
				totalWastedSize = totalWastedSize + hs.badCollections().ovhd;
				wastedMemorySegments.add(
						new AComparableObjectLong<>(ProblemType.INEFFICIENT_COLLECTIONS, hs.badCollections().ovhd));
			}

			if (hs.badPrimitiveArrays() != null) {
				totalWastedSize = totalWastedSize + hs.badPrimitiveArrays().ovhd;
				wastedMemorySegments.add(new AComparableObjectLong<>(ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS,
						hs.badPrimitiveArrays().ovhd));
			}

			if (hs.badObjArrays() != null) {
				totalWastedSize = totalWastedSize + hs.badObjArrays().ovhd;
				wastedMemorySegments
						.add(new AComparableObjectLong<>(ProblemType.INEFFICIENT_OBJ_ARRAYS, hs.badObjArrays().ovhd));
			}

			if (hs.boxedNumbers() != null) {
				totalWastedSize = totalWastedSize + hs.boxedNumbers().ovhd;
				wastedMemorySegments.add(new AComparableObjectLong<>(ProblemType.BOXED_NUMBERS, hs.boxedNumbers().ovhd));
			}

			// Only the first finalization root's retained memory is counted, and only when the
			// list is non-empty; any further roots add nothing to the total.
			if (hs.unfinalizedObjRoots != null && hs.unfinalizedObjRoots.size() > 0) {
				totalWastedSize = totalWastedSize + hs.unfinalizedObjRoots.get(0).getRetainedMemForAllGens();
				wastedMemorySegments.add(new AComparableObjectLong<>(ProblemType.WAITING_FINALIZATION,
						hs.unfinalizedObjRoots.get(0).getRetainedMemForAllGens()));
			}
			Collections.sort(wastedMemorySegments);
			// The formatter returns a double percentage that getWastedMemoryPercentage later
			// rounds to a whole number.
			wastedMemoryPercentage = generator.f.percentDouble(totalWastedSize);
			wastedMemorySize = BytesFormatter.toStringInputInBytes(totalWastedSize);
		} catch (Exception e) {
			s_logger.error("Failed to computeWastedMemory(): " + ExceptionUtil.getDetails(e));
		}
		return wastedMemorySegments;
	}

	/**
	 * Math.round rounds halves up to a whole percent: 12.5 becomes "13%" and 12.4 becomes "12%".
	 * Before computeWastedMemory has run this reads "0%".
	 */
	public String getWastedMemoryPercentage() {
		return Math.round(wastedMemoryPercentage) + "%";
	}

	public String getWastedMemorySize() {
		return wastedMemorySize;
	}

	/**
	 * Reads the HeapStats passed in, not the field; a null dupStrings throws inside the try and
	 * the method returns false.
	 */
	public boolean isDuplicateStringsDetected(HeapStats hs) {
		try {
			return hs.dupStrings.dupStringsOvhd > 0;
		} catch (Exception e) {
			s_logger.error("Failed to compute isDuplicateObjectsDetected: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * Count of all strings from the passed HeapStats, comma-grouped; missing duplicate-string
	 * stats give "n/a".
	 */
	public String totalStrings(HeapStats hs) {
		try {
			return NumberFormat.getNumberInstance(Locale.US).format(hs.dupStrings.nStrings);
		} catch (Exception e) {
			s_logger.error("Failed to compute totalStrings: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	/**
	 * Count of distinct string values from the passed HeapStats, formatted like totalStrings.
	 */
	public String uniqueStrings(HeapStats hs) {
		try {
			return NumberFormat.getNumberInstance(Locale.US).format(hs.dupStrings.nUniqueStringValues);
		} catch (Exception e) {
			s_logger.error("Failed to compute uniqueStrings: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	/*********************************** Duplicate Strings ****************************************/

	public boolean hasTopDuplicateStringsHistogram() {
		// A null dupStrings or a null list throws inside the try and yields false; only a
		// non-empty list yields true.
		try {
			return !hs.dupStrings.dupStrings.isEmpty();
		} catch (Exception e) {
			s_logger.error("Failed at hasTopDuplicateStringsHistogram(): " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Builds one masked row per top duplicate string. The generator's filter copies the qualifying
	 * entries into topDupStrings; each row reads the string's value from the heap, escapes and
	 * quotes it, removes the outer quotes again and masks it according to the request's MASK_DATA
	 * setting. Unlike its sibling histogram builders this method has no try, so a missing
	 * dupStrings, generator or mask setting propagates to the caller as an exception.
	 */
	public List<TopDuplicateHistogram> getTopDuplicateStringHistogram(HttpServletRequest request, boolean isWebRequest) {
		List<DupStringStats.DupString> topDupStrings = new ArrayList<>();
		// filterTopDupObjects fills its second argument from the first, so the empty target list
		// must exist before the call.
		generator.filterTopDupObjects(hs.dupStrings.dupStrings, topDupStrings);

		Heap heap = hs.heap;
		StringReader stringReader = heap.stringReader;
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		AppSettingsProperty appSettingsProperty = AppSettings.MASK_DATA.get(request);
		// The mask percentage is looked up only when masking is switched on in the request's
		// settings; otherwise null is handed to TextUtil.getMaskData.
		Double maskPercentage = appSettingsProperty.getStatus() ? AppSettingsUtil
				.getMaskpercentageValue(appSettingsProperty.getValue(), request) : null;
		List<TopDuplicateHistogram> duplicationStrHistogram = topDupStrings.stream().map(tds -> {
			TopDuplicateHistogram dupStrHisto = new TopDuplicateHistogram();
			// The regex removes one leading and one trailing double quote added by
			// escapeSpecialsAndAddQuotes, leaving any escaped quotes inside the value in place.
			String name = MiscUtils.escapeSpecialsAndAddQuotes(
					stringReader.readString(heap.getObjectForObjTableIdx(tds.objIdxInObjTable)), 140)
					.replaceAll("^\"|\"$", "");
			String maskName = TextUtil.getMaskData("", name, request, maskPercentage);
			// Size, percentage and count describe the duplicate overhead and instances of this one
			// string value, not the whole heap.
			String size = BytesFormatter.toStringInputInBytes(tds.ovhd);
			String percentage = generator.f.percentText(tds.ovhd);
			String objects = nf.format(tds.nInstances);
			dupStrHisto.setName(maskName);
			dupStrHisto.setSize(size);
			dupStrHisto.setPercentage(percentage);
			dupStrHisto.setObjects(objects);
			return dupStrHisto;
		}).collect(Collectors.toList());
		return duplicationStrHistogram;
	}

	/**
	 * Must run before buildDuplicateStringsReferencesHistogram, which only returns what this call
	 * stored in summariesMap.
	 */
	public boolean isDuplicateStringsReferencesHistogram(HttpServletRequest request) {
		return isReferencesHistogram(ProblemKind.DUP_STRINGS, ProblemType.DUPLICATE_STRINGS, request);
	}

	/**
	 * Returns null when the matching is-check never ran or returned false, because summariesMap
	 * then holds no entry for this type.
	 */
	public List<ReferenceChain> buildDuplicateStringsReferencesHistogram() {
		return buildReferencesHistogram(ProblemKind.DUP_STRINGS, ProblemType.DUPLICATE_STRINGS);
	}

	/*********************************** Other Duplicate Objects **********************************/

	public boolean isDuplicateObjectsDetected() {
		// False when the duplicate-object stats are absent or their overhead is zero or less; the
		// second null test cannot change the result after the early return.
		try {
			DupObjStats doo = hs.dupOtherObjects;
			if (doo == null) {
				return Boolean.FALSE;
			}
			Long ovhdVal = doo != null ? doo.dupObjsOvhd : 0L;
			return ovhdVal > 0;
		} catch (Exception e) {
			s_logger.error("Failed to compute isDuplicateObjectsDetected: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Duplicates are total objects minus unique ones: 500 objects holding 120 distinct values give
	 * "380". A null stats object throws inside the try and gives "n/a".
	 */
	public String duplicateObjectsCount() {
		try {
			DupObjStats doo = hs.dupOtherObjects;
			int duplicateObjectsCount = doo.nObjs - doo.nUniqObjs;
			return NumberFormat.getNumberInstance(Locale.US).format(duplicateObjectsCount);
		} catch (Exception e) {
			s_logger.error("Failed to compute duplicateObjectsCount: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	public boolean hasTopDuplicateObjectHistogram() {
		try {
			// True only for a non-empty duplicate-object list; a null stats object or list gives
			// false through the catch.
			return !hs.dupOtherObjects.dupObjs.isEmpty();
		} catch (Exception e) {
			s_logger.error("Failed at hasTopDuplicateObjectHistogram(): " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Same steps as the duplicate-string histogram but without masking: each row's name is the
	 * heap object's valueAsString passed through the formatter's objectAsString, with size and
	 * percentage taken from the row's overhead. Any failure, including a null dupOtherObjects,
	 * returns an empty list.
	 */
	public List<TopDuplicateHistogram> getTopDuplicateObjectHistogram() {
		try {
			List<DupObject> topDupObjs = new ArrayList<>();
			generator.filterTopDupObjects(hs.dupOtherObjects.dupObjs, topDupObjs);
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			List<TopDuplicateHistogram> topDupObjHistoList = topDupObjs.stream().map(tdo -> {
				TopDuplicateHistogram topDuplicateObjectHistogram = new TopDuplicateHistogram();
				String name = generator.f
						.objectAsString(hs.heap.getObjectForObjTableIdx(tdo.objIdxInObjTable).valueAsString());
				topDuplicateObjectHistogram.setName(name);
				String size = BytesFormatter.toStringInputInBytes(tdo.ovhd);
				topDuplicateObjectHistogram.setSize(size);
				String percentage = generator.f.percentText(tdo.ovhd);
				topDuplicateObjectHistogram.setPercentage(percentage);
				String objects = nf.format(tdo.nInstances);
				topDuplicateObjectHistogram.setObjects(objects);
				return topDuplicateObjectHistogram;
			}).collect(Collectors.toList());
			return topDupObjHistoList;
		} catch (Exception e) {
			s_logger.error("Failed to get the top duplicate objects - " + ExceptionUtil.getDetails(e));
		}
		return new ArrayList<>(0);
	}

	/**
	 * One row per duplicate object type, in the order the stats list holds them; no top filter is
	 * applied here, unlike the per-object histogram. The duplicate count per type is nObjs minus
	 * nUniqObjs, so 40 objects with 10 unique values show "30".
	 */
	public List<DuplicateTypeHistogram> getDuplicateObjectTypeHistogram() {
		try {
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			List<DupObjStats.DupObjType> types = hs.dupOtherObjects.dupObjTypes;
			List<DuplicateTypeHistogram> dupObjTypeHistoList = types.stream().map(type -> {
				DuplicateTypeHistogram duplicateObjectTypeHisto = new DuplicateTypeHistogram();
				String name = type.objClazz.humanFriendlyName;
				duplicateObjectTypeHisto.setName(name);
				String size = BytesFormatter.toStringInputInBytes(type.ovhd);
				duplicateObjectTypeHisto.setSize(size);
				String percentage = generator.f.percentText(type.ovhd);
				duplicateObjectTypeHisto.setPercentage(percentage);
				String duplicateCount = nf.format(type.nObjs - type.nUniqObjs);
				duplicateObjectTypeHisto.setDuplicateCount(duplicateCount);
				return duplicateObjectTypeHisto;
			}).collect(Collectors.toList());
			return dupObjTypeHistoList;
		} catch (Exception e) {
			s_logger.error("Failed to get duplicate object types - " + ExceptionUtil.getDetails(e));
		}
		return new ArrayList<>(0);
	}

	/**
	 * Fills summariesMap for DUPLICATE_OBJECTS; call it before
	 * buildWhoIsHoldingDuplicateObjectsHistogram.
	 */
	public boolean isDuplicateObjectsReferencesHistogram(HttpServletRequest request) {
		return isReferencesHistogram(ProblemKind.DUP_OTHER_OBJECTS, ProblemType.DUPLICATE_OBJECTS, request);
	}

	/**
	 * Reads back the chains stored by isDuplicateObjectsReferencesHistogram, or null if none were
	 * stored.
	 */
	public List<ReferenceChain> buildWhoIsHoldingDuplicateObjectsHistogram() {
		return buildReferencesHistogram(ProblemKind.DUP_OTHER_OBJECTS, ProblemType.DUPLICATE_OBJECTS);
	}

	/************************************* Duplicate Primitive Arrays *****************************/

	public boolean isDuplicatePrimitiveArraysDetected() {
		// Same rule as isDuplicateObjectsDetected, applied to the duplicate primitive-array stats.
		try {
			DupObjStats doo = hs.dupPrimitiveArrays;
			if (doo == null) {
				return Boolean.FALSE;
			}
			Long ovhdVal = doo != null ? doo.dupObjsOvhd : 0L;
			return ovhdVal > 0;
		} catch (Exception e) {
			s_logger.error("Failed to compute isDuplicateObjectsDetected: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Duplicate arrays are total arrays minus unique ones, formatted with US grouping; missing
	 * stats give "n/a".
	 */
	public String duplicatePrimitiveArraysCount() {
		try {
			DupObjStats doo = hs.dupPrimitiveArrays;
			int duplicateObjectsCount = doo.nObjs - doo.nUniqObjs;
			return NumberFormat.getNumberInstance(Locale.US).format(duplicateObjectsCount);
		} catch (Exception e) {
			s_logger.error("Failed to compute duplicatePrimitiveArraysCount: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	public boolean hasTopDuplicatePrimitiveArrayHistogram() {
		try {
			// True only for a non-empty duplicate primitive-array list; a null stats object gives
			// false through the catch.
			return !hs.dupPrimitiveArrays.dupObjs.isEmpty();
		} catch (Exception e) {
			s_logger.error("Failed at hasTopDuplicatePrimitiveArrayHistogram(): " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Reads only the duplicate primitive-array stats, whatever the general method name suggests,
	 * and builds rows with the same layout as getTopDuplicateObjectHistogram; any failure returns
	 * an empty list.
	 */
	public List<TopDuplicateHistogram> getTopDuplicateHistogram() {
		try {
			List<DupObject> topDupObjs = new ArrayList<>();
			generator.filterTopDupObjects(hs.dupPrimitiveArrays.dupObjs, topDupObjs);
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			List<TopDuplicateHistogram> topDuplicatePrimitiveArrays = topDupObjs.stream().map(array -> {
				TopDuplicateHistogram topDuplicatePrimitiveArrayHistogram = new TopDuplicateHistogram();
				String name = generator.f
						.objectAsString(hs.heap.getObjectForObjTableIdx(array.objIdxInObjTable).valueAsString());
				topDuplicatePrimitiveArrayHistogram.setName(name);
				String size = BytesFormatter.toStringInputInBytes(array.ovhd);
				topDuplicatePrimitiveArrayHistogram.setSize(size);
				String percentage = generator.f.percentText(array.ovhd);
				topDuplicatePrimitiveArrayHistogram.setPercentage(percentage);
				String objects = nf.format(array.nInstances);
				topDuplicatePrimitiveArrayHistogram.setObjects(objects);
				return topDuplicatePrimitiveArrayHistogram;
			}).collect(Collectors.toList());
			return topDuplicatePrimitiveArrays;
		} catch (Exception e) {
			s_logger.error("Failed to get top duplicate primitive array - " + ExceptionUtil.getDetails(e));
		}
		return new ArrayList<>(0);
	}

	/**
	 * Per-type rows for duplicate primitive arrays, in the stats list's order and without a top
	 * filter; the duplicate count is nObjs minus nUniqObjs.
	 */
	public List<DuplicateTypeHistogram> getDuplicatePrimitiveArrayTypeHistogram() {
		try {
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			List<DupObjStats.DupObjType> types = hs.dupPrimitiveArrays.dupObjTypes;
			List<DuplicateTypeHistogram> duplicateTypeHistograms = types.stream().map(type -> {
				DuplicateTypeHistogram duplicateTypeHistogram = new DuplicateTypeHistogram();
				String name = type.objClazz.humanFriendlyName;
				duplicateTypeHistogram.setName(name);
				String size = BytesFormatter.toStringInputInBytes(type.ovhd);
				duplicateTypeHistogram.setSize(size);
				String percentage = generator.f.percentText(type.ovhd);
				duplicateTypeHistogram.setPercentage(percentage);
				String duplicateCount = nf.format(type.nObjs - type.nUniqObjs);
				duplicateTypeHistogram.setDuplicateCount(duplicateCount);
				return duplicateTypeHistogram;
			}).collect(Collectors.toList());
			return duplicateTypeHistograms;
		} catch (Exception e) {
			s_logger.error("Failed to get the type of duplicate primitive array - " + ExceptionUtil.getDetails(e));
		}
		return new ArrayList<>(0);
	}

	/**
	 * Fills summariesMap for DUPLICATE_PRIMITIVE_ARRAYS; call it before
	 * buildWhoIsHoldingDuplicatePrimitiveArraysHistogram.
	 */
	public boolean isDuplicatePrimitiveArraysReferencesHistogram(HttpServletRequest request) {
		return isReferencesHistogram(ProblemKind.DUP_PRIMITIVE_ARRAYS, ProblemType.DUPLICATE_PRIMITIVE_ARRAYS,
				request);
	}

	/**
	 * Returns the stored chains for duplicate primitive arrays, or null when the is-check did not
	 * store any.
	 */
	public List<ReferenceChain> buildWhoIsHoldingDuplicatePrimitiveArraysHistogram() {
		return buildReferencesHistogram(ProblemKind.DUP_PRIMITIVE_ARRAYS, ProblemType.DUPLICATE_PRIMITIVE_ARRAYS);
	}

	/************************************* Inefficient Collections *******************************/

	public boolean isIneffficiencyDetected(BadContainerStats bcStats) {
		// Works on whichever container stats object is passed, so the collection, object-array and
		// primitive-array sections can share it; a null argument gives false through the catch.
		try {
			return bcStats.nBadObjs > 0;
		} catch (Exception e) {
			s_logger.error("Failed to compute isIneffficiencyDetected: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Total number of collections examined, from badCollections(); compare with
	 * ineffficientCollectionsCount for the share found inefficient.
	 */
	public String totalCollectionsCount() {
		try {
			return NumberFormat.getNumberInstance(Locale.US).format(hs.badCollections().nObjs);
		} catch (Exception e) {
			s_logger.error("Failed to compute totalCollectionsCount: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	/**
	 * Number of collections flagged inefficient, comma-grouped; missing stats give "n/a".
	 */
	public String ineffficientCollectionsCount() {
		try {
			return NumberFormat.getNumberInstance(Locale.US).format(hs.badCollections().nBadObjs);
		} catch (Exception e) {
			s_logger.error("Failed to compute ineffficientCollectionsCount: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	/**
	 * True only when topBadContainers, filtered with generator.minReportedSize, returns at least
	 * one record. The histogram getters call topBadContainers with the same threshold, so a true
	 * here means their lists are non-empty unless the stats change in between.
	 */
	public boolean hasTopHistogram(BadContainerStats stats) {
		try {
			BadContainerStats.BadContainerRec[] topBCs = stats.topBadContainers(generator.minReportedSize);
			if (topBCs.length <= 0) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to compute isHistogram: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Each row name has the form "<share> of <class> <summary>". An exact "0%" share is shown as
	 * "< 0.1%" so that small, nonzero shares do not read as zero.
	 */
	public List<TopInefficientHistogram> getTopInefficientHistogram() {
		try {
			List<BadContainerStats.BadContainerRec> topBCs = Arrays
					.asList(hs.badCollections().topBadContainers(generator.minReportedSize));
			List<TopInefficientHistogram> topInefficientHistograms = topBCs.stream().map(topBC -> {
				TopInefficientHistogram topInefficientHistogram = new TopInefficientHistogram();
				String unitPercentage = generator.getPercent(topBC);
				unitPercentage = unitPercentage.equals("0%") ? "< 0.1%" : unitPercentage;
				// The summary text comes only from the record's problem kind, so records of the
				// same kind share it.
				String histogramSummaryString = OnewayReferenceChainHTMLBuilder.toHistogramSummaryString(topBC.kind);
				StringBuilder nameBuilder = new StringBuilder();
				nameBuilder.append(unitPercentage).append(" of ").append(topBC.clazz.humanFriendlyName).append(" ")
						.append(histogramSummaryString);
				topInefficientHistogram.setName(nameBuilder.toString());
				// Size and percentage use the record's overhead, while the name's leading share
				// comes from generator.getPercent, so the two percentages can differ.
				String size = BytesFormatter.toStringInputInBytes(topBC.ovhd);
				topInefficientHistogram.setSize(size);
				String percentage = generator.f.percentText(topBC.ovhd);
				topInefficientHistogram.setPercentage(percentage);
				return topInefficientHistogram;
			}).collect(Collectors.toList());
			return topInefficientHistograms;
		} catch (Exception e) {
			s_logger.error("Failed to get the inefficient collection - " + ExceptionUtil.getDetails(e));
			// Returns inside the catch, unlike the sibling getters that return after it; either
			// way a failure gives an empty list.
			return new ArrayList<>(0);
		}
	}

	public boolean isInefficientCollectionReferencesHistogram(HttpServletRequest request) {
		return isReferencesHistogram(ProblemKind.BAD_COLLECTIONS, ProblemType.INEFFICIENT_COLLECTIONS, request);
	}

	public List<ReferenceChain> buildWhoIsHoldingInefficientCollectionHistogram() {
		return buildReferencesHistogram(ProblemKind.BAD_COLLECTIONS, ProblemType.INEFFICIENT_COLLECTIONS);
	}

	/********************************** Inefficient Object Arrays ***********************************/

	public String totalObjectArraysCount() {
		try {
			// Total object arrays examined, from badObjArrays(); "n/a" when those stats are
			// missing.
			return NumberFormat.getNumberInstance(Locale.US).format(hs.badObjArrays().nObjs);
		} catch (Exception e) {
			s_logger.error("Failed to compute totalObjectArraysCount: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	public String ineffficientObjectArraysCount() {
		try {
			// Object arrays flagged inefficient, comma-grouped; missing stats give "n/a".
			return NumberFormat.getNumberInstance(Locale.US).format(hs.badObjArrays().nBadObjs);
		} catch (Exception e) {
			s_logger.error("Failed to compute ineffficientObjectArraysCount: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	/**
	 * Same row layout as getTopInefficientHistogram, including the "< 0.1%" substitution for an
	 * exact "0%" share, but built from the object-array stats.
	 */
	public List<TopInefficientHistogram> getTopInefficientObjectArrayHistogram() {
		try {
			List<BadContainerStats.BadContainerRec> topBCs = Arrays
					.asList(hs.badObjArrays().topBadContainers(generator.minReportedSize));
			List<TopInefficientHistogram> topInefficientHistograms = topBCs.stream().map(topBC -> {
				TopInefficientHistogram topInefficientHistogram = new TopInefficientHistogram();
				String histogramSummaryString = OnewayReferenceChainHTMLBuilder.toHistogramSummaryString(topBC.kind);
				String unitPercentage = generator.getPercent(topBC);
				unitPercentage = unitPercentage.equals("0%") ? "< 0.1%" : unitPercentage;
				StringBuilder nameBuilder = new StringBuilder();
				nameBuilder.append(unitPercentage).append(" of ").append(topBC.clazz.humanFriendlyName).append(" ")
						.append(histogramSummaryString);
				topInefficientHistogram.setName(nameBuilder.toString());
				String size = BytesFormatter.toStringInputInBytes(topBC.ovhd);
				topInefficientHistogram.setSize(size);
				String percentage = generator.f.percentText(topBC.ovhd);
				topInefficientHistogram.setPercentage(percentage);
				return topInefficientHistogram;
			}).collect(Collectors.toList());
			return topInefficientHistograms;
		} catch (Exception e) {
			s_logger.error("Failed to get inefficient object array - " + ExceptionUtil.getDetails(e));
		}
		return new ArrayList<>(0);
	}

	/**
	 * Fills summariesMap for INEFFICIENT_OBJ_ARRAYS; call it before
	 * buildWhoIsHoldingInefficientObjectArrayHistogram.
	 */
	public boolean isInefficientObjectArraysReferencesHistogram(HttpServletRequest request) {
		return isReferencesHistogram(ProblemKind.BAD_OBJ_ARRAYS, ProblemType.INEFFICIENT_OBJ_ARRAYS, request);
	}

	public List<ReferenceChain> buildWhoIsHoldingInefficientObjectArrayHistogram() {
		return buildReferencesHistogram(ProblemKind.BAD_OBJ_ARRAYS, ProblemType.INEFFICIENT_OBJ_ARRAYS);
	}

	/********************************** Inefficient Primitive Arrays ***********************************/

	public String totalPrimitiveArraysCount() {
		try {
			// Total primitive arrays examined, from badPrimitiveArrays(); the log text on failure
			// names object arrays, but these are the primitive-array stats.
			return NumberFormat.getNumberInstance(Locale.US).format(hs.badPrimitiveArrays().nObjs);
		} catch (Exception e) {
			s_logger.error("Failed to compute totalObjectArraysCount: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	public String ineffficientPrimitiveArraysCount() {
		try {
			// Primitive arrays flagged inefficient, comma-grouped; missing stats give "n/a".
			return NumberFormat.getNumberInstance(Locale.US).format(hs.badPrimitiveArrays().nBadObjs);
		} catch (Exception e) {
			s_logger.error("Failed to compute ineffficientObjectArraysCount: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	/**
	 * Same row layout as getTopInefficientHistogram, including the "< 0.1%" substitution, built
	 * from the primitive-array stats.
	 */
	public List<TopInefficientHistogram> getTopInefficientPrimitiveArrayHistogram() {
		try {
			List<BadContainerStats.BadContainerRec> topBCs = Arrays
					.asList(hs.badPrimitiveArrays().topBadContainers(generator.minReportedSize));
			List<TopInefficientHistogram> topInefficientHistograms = topBCs.stream().map(topBC -> {
				TopInefficientHistogram topInefficientHistogram = new TopInefficientHistogram();
				String histogramSummaryString = OnewayReferenceChainHTMLBuilder.toHistogramSummaryString(topBC.kind);
				String unitPercentage = generator.getPercent(topBC);
				unitPercentage = unitPercentage.equals("0%") ? "< 0.1%" : unitPercentage;
				StringBuilder nameBuilder = new StringBuilder();
				nameBuilder.append(unitPercentage).append(" of ").append(topBC.clazz.humanFriendlyName).append(" ")
						.append(histogramSummaryString);
				topInefficientHistogram.setName(nameBuilder.toString());
				String size = BytesFormatter.toStringInputInBytes(topBC.ovhd);
				topInefficientHistogram.setSize(size);
				String percentage = generator.f.percentText(topBC.ovhd);
				topInefficientHistogram.setPercentage(percentage);
				return topInefficientHistogram;
			}).collect(Collectors.toList());
			return topInefficientHistograms;
		} catch (Exception e) {
			s_logger.error("Failed to get inefficient primitive array - " + ExceptionUtil.getDetails(e));
		}
		return new ArrayList<>(0);
	}

	/**
	 * Fills summariesMap for INEFFICIENT_PRIMITIVE_ARRAYS; call it before
	 * buildWhoIsHoldingInefficientPrimitiveArrayHistogram.
	 */
	public boolean isInefficientPrimitiveArraysReferencesHistogram(HttpServletRequest request) {
		return isReferencesHistogram(ProblemKind.BAD_PRIMITIVE_ARRAYS, ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS,
				request);
	}

	public List<ReferenceChain> buildWhoIsHoldingInefficientPrimitiveArrayHistogram() {
		return buildReferencesHistogram(ProblemKind.BAD_PRIMITIVE_ARRAYS, ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS);
	}

	/************************************* Object Headers *************************************/

	public boolean isObjectHeadersDetected() {
		try {
			// True when hs reports a positive fixed per-object header overhead; a missing hs gives
			// false.
			return hs.fixedPerObjectOvhd() > 0;
		} catch (Exception e) {
			s_logger.error("Failed to compute isObjectHeadersDetected(): " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Formats the size of one object's header, not the total; totalSizeOfObjectHeaders multiplies
	 * it by the object count.
	 */
	public String objectHeaderSize() {
		try {
			return BytesFormatter.toStringInputInBytes(hs.fixedPerObjectOvhd());
		} catch (Exception e) {
			s_logger.error("Failed to compute ObjectHeaderSize: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	public String totalSizeOfObjectHeaders() {
		try {
			int perObjOvhd = hs.fixedPerObjectOvhd();
			// Both factors are widened to long before multiplying so the product cannot overflow
			// int: 16 bytes times 200,000,000 objects is 3,200,000,000, which is above
			// Integer.MAX_VALUE.
			long totalOvhd = ((long) (perObjOvhd)) * ((long) (hs.numAllObjs()));
			String percentageText = generator.f.percentText(totalOvhd);
			String size = BytesFormatter.toStringInputInBytes(totalOvhd);
			// The result reads "<size> (<percent>) ", ending in a space.
			return size + " (" + percentageText + ") ";
		} catch (Exception e) {
			s_logger.error("Failed to compute totalSizeOfObjectHeaders: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	/**
	 * Ranks classes by instance count times the per-object header size, passing minReportedSize as
	 * the threshold. Each row's size is computed with the same product as the sort key, so the
	 * shown sizes follow the sort order. Any failure returns an empty list.
	 */
	public List<TopObjectHeader> getTopObjectHeaderHistogram() {
		try {
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			int perObjOvhd = hs.fixedPerObjectOvhd();
			// perObjOvhd is effectively final, which lets the metric lambda capture it.
			List<ClassStats> classesByHeaderSize = hs.objHistogram().sortedByClassStatsMetrics(generator.minReportedSize,
					cs -> (long) (cs.numInstances) * (long) (perObjOvhd));

			List<TopObjectHeader> objectHeaders = classesByHeaderSize.stream().map(header -> {
				TopObjectHeader topObjectHeader = new TopObjectHeader();
				String name = header.clazz.humanFriendlyName;
				topObjectHeader.setName(name);
				long perClassOvhd = (long) (header.numInstances) * (long) (perObjOvhd);
				String size = BytesFormatter.toStringInputInBytes(perClassOvhd);
				topObjectHeader.setSize(size);
				String percentage = generator.f.percentText(perClassOvhd);
				topObjectHeader.setPercentage(percentage);
				String objects = nf.format(header.numInstances);
				topObjectHeader.setObjects(objects);
				// Average object size per class, comma-grouped like the counts.
				String avgObjSize = nf.format(header.avgObjSize());
				topObjectHeader.setAvgObjectSize(avgObjSize);
				return topObjectHeader;
			}).collect(Collectors.toList());
			return objectHeaders;
		} catch (Exception e) {
			s_logger.error("Failed to get top object headers - " + ExceptionUtil.getDetails(e));
		}
		return new ArrayList<>(0);
	}

	/***************************************** Boxed Data *************************************/

	public boolean isBoxedStatsDetected() {
		try {
			// The section test compares total boxed-number overhead with minReportedSize using >=,
			// whereas getTopBoxedNumberHistogram keeps a single type only when its own overhead is
			// strictly greater.
			if (hs.boxedNumbers().ovhd >= generator.minReportedSize) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute isBoxedStatsAvailable(): " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	public String totalBoxedObjects() {
		try {
			// Total boxed number objects, comma-grouped; missing stats give "n/a".
			return NumberFormat.getNumberInstance(Locale.US).format(hs.boxedNumbers().nObjs);
		} catch (Exception e) {
			s_logger.error("Failed to compute totalBoxedObjects: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	public boolean isBoxedHistogram() {
		try {
			// True only when total overhead reaches minReportedSize and there is at least one
			// per-type entry; a null stats object gives false.
			BoxedNumStats boxedNumberStats = hs.boxedNumbers();
			if (boxedNumberStats.ovhd < generator.minReportedSize) {
				return Boolean.FALSE;
			}
			if (boxedNumberStats.boxedNumByType.size() > 0) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute histogram: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Keeps boxed types whose own overhead is strictly above minReportedSize, in the order of
	 * boxedNumByType: with a threshold of 1024 bytes, a type at 1024 is dropped and one at 1025 is
	 * kept. Any failure returns an empty list.
	 */
	public List<TopBoxedNumberHistogram> getTopBoxedNumberHistogram() {
		try {
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			BoxedNumStats boxedNumberStats = hs.boxedNumbers();
			List<TopBoxedNumberHistogram> topBoxedNumberHistograms = boxedNumberStats.boxedNumByType.stream()
					.filter(bNum -> bNum.ovhd > generator.minReportedSize).map(bn -> {
						TopBoxedNumberHistogram topBoxedNumberHistogram = new TopBoxedNumberHistogram();
						String name = bn.clazz.humanFriendlyName;
						topBoxedNumberHistogram.setName(name);
						String size = BytesFormatter.toStringInputInBytes(bn.ovhd);
						topBoxedNumberHistogram.setSize(size);
						String percentage = generator.f.percentText(bn.ovhd);
						topBoxedNumberHistogram.setPercentage(percentage);
						String objects = nf.format(bn.numInstances);
						topBoxedNumberHistogram.setObjects(objects);
						return topBoxedNumberHistogram;
					}).collect(Collectors.toList());
			return topBoxedNumberHistograms;
		} catch (Exception e) {
			s_logger.error("Failed to get top boxed histogram - " + ExceptionUtil.getDetails(e));
		}
		return new ArrayList<>(0);
	}

	/**
	 * Fills summariesMap for BOXED_NUMBERS; call it before buildWhoIsHoldingBoxedNumbersHistogram.
	 */
	public boolean isBoxedReferencesHistogram(HttpServletRequest request) {
		return isReferencesHistogram(ProblemKind.BOXED_NUMBERS, ProblemType.BOXED_NUMBERS, request);
	}

	public List<ReferenceChain> buildWhoIsHoldingBoxedNumbersHistogram() {
		return buildReferencesHistogram(ProblemKind.BOXED_NUMBERS, ProblemType.BOXED_NUMBERS);
	}

	/***************************************** Finalization ***********************************/

	public boolean isFinalizationDetected() {
		try {
			// True when objects awaiting finalization retain a positive amount of memory according
			// to hs.
			return hs.unfinalizedObjsRetainedMemory > 0;
		} catch (Exception e) {
			s_logger.error("Failed to compute isDuplicateObjectsDetected: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Returns a stack trace only for a Java-local GC root, rendered as one string with the heap
	 * and formatter; any other root kind, or null, gives null.
	 */
	public String getStacktrace(HeapGCRoot firstHeapRoot) {
		String stackTrace = null;
		if (firstHeapRoot != null && firstHeapRoot instanceof HeapGCRoot.JavaLocal) {
			HeapGCRoot.JavaLocal jlRoot = (HeapGCRoot.JavaLocal) firstHeapRoot;
			stackTrace = jlRoot.getStackTraceAsSingleString(hs.heap, generator.f);
		}
		return stackTrace;
	}

	/**
	 * Builds a nested list of display nodes from root's children, depth first, largest retained
	 * memory first. Each list stops growing at maxRecursiveLength entries and a call whose list is
	 * already full returns at once, so the cap applies to every level separately rather than to
	 * the whole tree. Example: with a cap of 3 and five children, only the three largest are
	 * listed at that level. The child array must hold at least one non-null slot when non-empty,
	 * because trimming stops only at a non-null entry.
	 */
	public List<ObjectWaitingForFinalization> getReferenceTree(ObjTreeNode root,
			List<ObjectWaitingForFinalization> refList, Function<ObjTreeNode, Long> getRetainedMem,
			int maxRecursiveLength) {
		ObjTreeNode[] origChildren = root.getChildren();
		int nTotalChildren = origChildren.length;
		if (nTotalChildren == 0 || refList.size() >= maxRecursiveLength) {
			return refList;
		}
		// Cull the unspecified nodes.
		while (origChildren[nTotalChildren - 1] == null) {
			nTotalChildren--;
		}
		// Copying into an exact-size array keeps the trailing null slots out of the sort and the
		// loop.
		ObjTreeNode[] childrens = new ObjTreeNode[nTotalChildren];
		System.arraycopy(origChildren, 0, childrens, 0, nTotalChildren);

		// Subtracting c1's value from c2's orders children by descending retained memory, and
		// Long.signum folds the difference to -1, 0 or 1 for the comparator.
		Arrays.sort(childrens,
				(c1, c2) -> Long.signum(getRetainedMem.apply(c2).longValue() - getRetainedMem.apply(c1).longValue()));

		for (ObjTreeNode node : childrens) {
			List<ObjectWaitingForFinalization> child = new ArrayList<>();
			ObjectWaitingForFinalization obj = new ObjectWaitingForFinalization();
			obj.setReferences(child);
			obj.setName(node.getNameAndNums(hs.heap, generator.f));
			// hasChildren is taken from the raw child array before recursion, so it reflects the
			// array length, not how many child nodes end up listed.
			obj.setHasChildren(node.getChildren() != null && node.getChildren().length > 0);
			// Recursion fills this node's own new list, which starts empty and so is subject to
			// the same cap independently.
			getReferenceTree(node, child, getRetainedMem, maxRecursiveLength);
			// The total is the listed child count after the cap, not the node's full number of
			// children.
			obj.setTotalReferences(child.size());
			refList.add(obj);
			// Checked after each add so the list never holds more than maxRecursiveLength entries.
			if (refList.size() >= maxRecursiveLength) {
				break;
			}
		}
		return refList;
	}

	/******************************************* References Histogram ********************************************/

	public boolean isReferencesHistogram(ProblemKind pk, ProblemType pt, HttpServletRequest request) {
		// Gets bad-object clusters for pk, turns them into reference chains for pt, masks the
		// chain data and stores the chains under pt for buildReferencesHistogram. Returns true
		// only when chains were stored; no clusters, no chains or any exception give false and
		// leave any earlier entry for pt unchanged.
		try {
			AppSettingsProperty appSettingsProperty = AppSettings.MASK_DATA.get(request);
			Double maskPercentage = appSettingsProperty.getStatus() ? AppSettingsUtil
					.getMaskpercentageValue(appSettingsProperty.getValue(), request) : null;
			// The generator's memNums and formatter shape how the clusters are grouped and
			// described.
			List<FinalObjCluster>[] clusters = hs.getBadObjectClusters(pk, generator.memNums, generator.f);
			if (clusters == null || clusters.length <= 0) {
				return Boolean.FALSE;
			}
			List<ReferenceChain> referenceChains = InefficientTypeHelper.buildReferenceChains(generator, hs, clusters,
					pt);
			if (referenceChains == null || referenceChains.size() == 0) {
				return Boolean.FALSE;
			}
			// Each chain's actualData is replaced in place with a masked copy, so the stored
			// chains are the masked ones.
			for (ReferenceChain rc : referenceChains) {
				List<String[]> actualDataList = rc.actualData;
				if (actualDataList != null && actualDataList.size() > 0) {
					List<String[]> newActualDataList = new ArrayList<String[]>(actualDataList.size());
					int outerCount = 0;
					// The first non-empty row of each chain is copied as is; every later non-empty
					// row is masked cell by cell. Null or empty rows are dropped from the copy.
					for (String[] actualDataArray : actualDataList) {
						if (actualDataArray != null && actualDataArray.length > 0) {
							if (outerCount == 0) {
								newActualDataList.add(actualDataArray);
								outerCount++;
								continue;
							}
							String[] newActualDataArray = new String[actualDataArray.length];
							int count = 0;
							for (String actualData : actualDataArray) {
								// Null cells stay null at the same index, so each masked row keeps
								// its column positions.
								if (actualData != null) {
									String value = TextUtil.getMaskData("", actualData, request, maskPercentage);
									newActualDataArray[count] = value;
								}
								count++;
							}
							newActualDataList.add(newActualDataArray);
						}
					}
					rc.actualData = newActualDataList;
				}
			}
			// Stored only after masking finishes, so a failure during masking stores nothing for
			// pt.
			summariesMap.put(pt, referenceChains);
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to isReferencesHistogram(): " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	public List<ReferenceChain> buildReferencesHistogram(ProblemKind pk, ProblemType pt) {
		try {
			// Only reads the map; pk appears just in the log line. A missing entry returns null,
			// not the empty list.
			return summariesMap.get(pt);
		} catch (Exception e) {
			s_logger.error("Failed to buildInefficientCollectionReferencesHistogram(): " + ExceptionUtil.getDetails(e));
			s_logger.info("Reference Histogram completed: " + pk);
		}
		return new ArrayList<>(0);
	}

	/****************************************** Heap Settings ********************************/

	public String buildHeapSettings() {
		// A fresh buffer makes printHeapConfigStats write only the heap-settings text; the
		// generator keeps this new buffer afterwards.
		generator.b = new FormattedOutputBuffer();
		generator.printHeapConfigStats();
		String superPowerRec = generator.b.getOutput();
		// Any occurrence of XMX_CONFIGURED collapses the whole output to NO_REC, even when other
		// text is present.
		if (superPowerRec.contains(XMX_CONFIGURED)) {
			// shorten up recommendations to be displayed
			return NO_REC;
		}
		return superPowerRec;
	}

	/****************************************** Helpers ************************/

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Statistics getStatisticsItems(PaginationResponse paginationResponse) {
		// Converts the first entry of a paginated response into Statistics by round-tripping it
		// through Gson: the entry arrives as Gson's LinkedTreeMap, becomes a JsonObject tree and
		// is then bound to the class. A null or empty data list, or an entry of another shape, is
		// logged and gives null; later entries are ignored.
		Statistics statistics = null;
		try {
			// The cast through a raw List only satisfies the compiler; a first element that is not
			// a LinkedTreeMap fails when it is assigned on the next line.
			List<LinkedTreeMap<?, ?>> data = (List<LinkedTreeMap<?, ?>>) (List) paginationResponse.getData();
			LinkedTreeMap<?, ?> linkedTreeMap = data.get(0);
			Gson gson = new Gson();
			statistics = gson.fromJson(gson.toJsonTree(linkedTreeMap).getAsJsonObject(), Statistics.class);
		} catch (Exception e) {
			s_logger.error("Failed to cast PaginationResponse to Statistics - " + ExceptionUtil.getDetails(e));
		}
		return statistics;
	}

	/**
	 * Same Gson round trip as getStatisticsItems, binding the first page entry to DuplicateItem;
	 * any failure gives null.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DuplicateItem getDuplicateItems(PaginationResponse paginationResponse) {
		DuplicateItem duplicateItems = null;
		try {
			List<LinkedTreeMap<?, ?>> data = (List<LinkedTreeMap<?, ?>>) (List) paginationResponse.getData();
			LinkedTreeMap<?, ?> linkedTreeMap = data.get(0);
			Gson gson = new Gson();
			duplicateItems = gson.fromJson(gson.toJsonTree(linkedTreeMap).getAsJsonObject(), DuplicateItem.class);
		} catch (Exception e) {
			s_logger.error("Failed to cast PaginationResponse to DuplicateItem - " + ExceptionUtil.getDetails(e));
		}
		return duplicateItems;
	}

	/**
	 * Same Gson round trip, binding the first page entry to InefficientItem; any failure gives
	 * null.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public InefficientItem getInefficientItems(PaginationResponse paginationResponse) {
		InefficientItem inefficientItem = null;
		try {
			List<LinkedTreeMap<?, ?>> data = (List<LinkedTreeMap<?, ?>>) (List) paginationResponse.getData();
			LinkedTreeMap<?, ?> linkedTreeMap = data.get(0);
			Gson gson = new Gson();
			inefficientItem = gson.fromJson(gson.toJsonTree(linkedTreeMap).getAsJsonObject(), InefficientItem.class);
		} catch (Exception e) {
			s_logger.error("Failed to cast PaginationResponse to InefficientItem - " + ExceptionUtil.getDetails(e));
		}
		return inefficientItem;
	}

	/**
	 * Same Gson round trip, binding the first page entry to ObjectHeader; any failure gives null.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ObjectHeader getObjectHeaderItem(PaginationResponse paginationResponse) {
		ObjectHeader objectHeaderItem = null;
		try {
			List<LinkedTreeMap<?, ?>> data = (List<LinkedTreeMap<?, ?>>) (List) paginationResponse.getData();
			LinkedTreeMap<?, ?> linkedTreeMap = data.get(0);
			Gson gson = new Gson();
			objectHeaderItem = gson.fromJson(gson.toJsonTree(linkedTreeMap).getAsJsonObject(), ObjectHeader.class);
		} catch (Exception e) {
			s_logger.error("Failed to cast PaginationResponse to ObjectHeader - " + ExceptionUtil.getDetails(e));
		}
		return objectHeaderItem;
	}

	/**
	 * Same Gson round trip, binding the first page entry to BoxedNumber; any failure gives null.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public BoxedNumber getBoxedNumberItems(PaginationResponse paginationResponse) {
		BoxedNumber boxedNumberItem = null;
		try {
			List<LinkedTreeMap<?, ?>> data = (List<LinkedTreeMap<?, ?>>) (List) paginationResponse.getData();
			LinkedTreeMap<?, ?> linkedTreeMap = data.get(0);
			Gson gson = new Gson();
			boxedNumberItem = gson.fromJson(gson.toJsonTree(linkedTreeMap).getAsJsonObject(), BoxedNumber.class);
		} catch (Exception e) {
			s_logger.error("Failed to cast PaginationResponse to BoxedNumber - " + ExceptionUtil.getDetails(e));
		}
		return boxedNumberItem;
	}

	/**
	 * Walks to the deepest cause and prefers its localized message; if StringUtil.isValid rejects
	 * that, falls back to the outer exception's own message. Example: a wrapper whose root cause
	 * says "disk full" returns "disk full". Null input returns null.
	 */
	public static String getExceptionMessage(Throwable e) {
		if (e == null) {
			return null;
		}
		Throwable cause = e;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		String errorMessage = (cause != null && StringUtil.isValid(cause.getLocalizedMessage()))
				? cause.getLocalizedMessage()
				: e.getMessage();

		return errorMessage;
	}

	/**
	 * Appends one message line to a progress file through the request's StoreMan. A path rejected
	 * by StringUtil.isValid is ignored, and write failures are only logged, so callers never see
	 * an exception.
	 */
	public static void writeEATBgProgress(String filePath, String message, HttpServletRequest request) {
		try {
			if (!StringUtil.isValid(filePath)) {
				return;
			}
			StoreMan storeMan = StoreMan.getInstance(request);
			List<String> content = new ArrayList<>();
			content.add(message);
			storeMan.createOrAppend(filePath, content);
		} catch (Exception e) {
			s_logger.error("Failed to write EAT background progress file - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Same append as the request-based variant, but with a StoreMan the caller already holds.
	 */
	public static void writeEATBgProgress(String filePath, String message, StoreMan storeMan) {
		try {
			if (!StringUtil.isValid(filePath)) {
				return;
			}
			List<String> content = new ArrayList<>();
			content.add(message);
			storeMan.createOrAppend(filePath, content);
		} catch (Exception e) {
			s_logger.error("Failed to write EAT background progress file - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Same body as writeEATBgProgress; only the failure log text differs.
	 */
	public static void writeSuperPowerBgProgress(String filePath, String message, HttpServletRequest request) {
		try {
			if (!StringUtil.isValid(filePath)) {
				return;
			}
			StoreMan storeMan = StoreMan.getInstance(request);
			List<String> content = new ArrayList<>();
			content.add(message);
			storeMan.createOrAppend(filePath, content);
		} catch (Exception e) {
			s_logger.error("Failed to write SuperPower background progress file - " + ExceptionUtil.getDetails(e));
		}

	}

	/**
	 * Waits for the file through readProgressFile; null when it did not appear in time or reading
	 * failed, an interrupt during the wait included.
	 */
	public static List<String> readEATBgProgress(String filePath, HttpServletRequest request) {
		try {
			return readProgressFile(filePath, request);
		} catch (Exception e) {
			s_logger.error("Failed to read EAT background progress file - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Same waiting read as readEATBgProgress with a different failure log text.
	 */
	public static List<String> readSuperPowerBgProgress(String filePath, HttpServletRequest request) {
		try {
			return readProgressFile(filePath, request);
		} catch (Exception e) {
			s_logger.error("Failed to read SuperPower background progress file - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Polls for the file and returns its lines as soon as a read gives non-null content. It blocks
	 * the calling thread for up to 60 sleeps of 2 seconds plus the time the storage calls take,
	 * then logs and returns null.
	 */
	private static List<String> readProgressFile(String filePath, HttpServletRequest request)
			throws InterruptedException {
		StoreMan storeMan = StoreMan.getInstance(request);

		for (long totalCheckTime = 0; totalCheckTime < TOTAL_CHECK_TIME; totalCheckTime += INTERVAL) {

			boolean isFileExists = storeMan.doesFileExist(filePath);
			if (isFileExists) {
				List<String> content = storeMan.read(filePath);
				if (content != null) {
					return content;
				}
			}

			// Placed after the first lookup, so a test still reads a file that already exists but
			// never sleeps.
			if (TContext.isTest()) {
				return null;
			}

			Thread.sleep(INTERVAL);
		}
		s_logger.info("Progress file not found...");
		return null;
	}

	/**
	 * Maps three known upload or decompression error texts, matched case-insensitively, to
	 * user-facing messages. Otherwise the error comes back unchanged, except that the
	 * "Insufficient Memory_@_" marker built by getYCErrorMessage is shown as "Insufficient Memory:
	 * ". A null error throws inside the try and null is returned.
	 */
	public static String getCustomAnalysisExceptionMessage(String error) {
		try {
			String err = error.toLowerCase();
			if (err.contains("No content was present in the request".toLowerCase())) {
				return "Sorry! It looks like you've uploaded empty file.";
			} else if (err.contains("Unexpected end of input stream".toLowerCase())) {
				return "Unexpected end of input stream. It looks like the file that you are trying to upload is corrupted or not complete file.";
			} else if (err.contains("Invalid literal/length code".toLowerCase())) {
				return "Invalid literal/length code. It looks like the file that you are trying to upload is corrupted or not complete file.";
			}
			// This check is case-sensitive, unlike the three above.
			if (!error.contains("Insufficient Memory_@_")) {
				return error;
			}
			// Every "_@_" is replaced: "Insufficient Memory_@_Your file size is 2 GB" becomes
			// "Insufficient Memory: Your file size is 2 GB".
			err = error.replace("_@_", ": ");
			return err;
		} catch (Exception e) {
		}
		return error;
	}

	/**
	 * Runs four checks in order: heap size against file size, free memory, edition size limits,
	 * then file format; the first failure stops the rest. On an AnalysisException the upload is
	 * deleted, the compressed copy when an encoding is set and the plain file otherwise, and the
	 * exception is rethrown. Any other exception, including the IllegalStateException cases in
	 * validateFileFormat, is logged and the method returns normally with the file kept.
	 */
	public static void validateHDFile(HDMetaData metadata) {
		try {
			App app = App.getApp();
			validateMemorySize(metadata, app);
			validateFreeMemory(metadata, app);
			validateFileSize(metadata, app);
			validateFileFormat(metadata);
		} catch (AnalysisException ae) {
			String path = (metadata.getContentEncoding() == null) ? metadata.getLocalFilePath()
					: metadata.getLocalCompressedFilePath();
			FileUtil.delete(path);
			throw ae;
		} catch (Exception e) {
			s_logger.error("Failed to validate the heap dump file - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Skipped for HEAP_HERO and for compressed uploads; compressed uploads get the same -Xmx check
	 * on their uncompressed size in validateCompressedHDFile. It passes only when -Xmx exceeds
	 * file size times the threshold: with a threshold of 2 and a 3 GB dump, -Xmx must be above 6
	 * GB.
	 */
	private static void validateMemorySize(HDMetaData metadata, App app) {
		s_logger.info("Validating memory size...");
		if (App.HEAP_HERO == app || metadata.getContentEncoding() != null) {
			return;
		}
		long xmxSize = MemorySizeValidator.getMaxMemorySize();
		long fileSize = metadata.getHdFileSize();
		s_logger.info("-Xmx size - " + xmxSize + ", Heap dump size - " + fileSize + " bytes");

		double xmxThreshold = MemorySizeValidator.getXmxThreshold();
		if (xmxSize > (fileSize * xmxThreshold)) {
			return;
		}

		String message = getYCErrorMessage(xmxSize, xmxThreshold, fileSize, app, metadata);
		throw new AnalysisException(message);
	}

	/**
	 * A non-blank message from MemorySizeValidator.validateFreeMemory aborts with an
	 * AnalysisException carrying that text; the message is logged at error level before the test,
	 * blank or not.
	 */
	private static void validateFreeMemory(HDMetaData metadata, App app) {
		long fileSize = metadata.getHdFileSize();
		s_logger.info("Used Memory - " + convertSize(MemorySizeValidator.getUsedMememorySize()));
		s_logger.info("Free Memory - " + convertSize(MemorySizeValidator.getTotalFreeMemory()));
		String message = MemorySizeValidator.validateFreeMemory(fileSize, app);
		s_logger.error(message);
		if (StringUtil.isValid(message)) {
			throw new AnalysisException(message);
		}
	}

	/**
	 * Rejects a zero-byte local upload, then compares the size in KB with the compressed limit
	 * when an encoding is set, else with the uncompressed limit. Remote uploads of size 0 pass the
	 * empty check. The limits come from getCompressedFileSize and getUncompressedFileSize, which
	 * initCompressedFileSize and initUncompressedFileSize can override, but the messages always
	 * quote the HDS3FormBuilder limits.
	 */
	private static void validateFileSize(HDMetaData metadata, App app) {
		if (metadata.getHdFileSize() == 0 && !metadata.isRemoteLocation()) {
			throw new AnalysisException("Sorry! It looks like you've uploaded empty file.");
		}
		double fileSizeInKB = bytesToKB(metadata.getHdFileSize());
		s_logger.info("Heap dump size - " + fileSizeInKB);

		boolean isCompressed = (metadata.getContentEncoding() == null) ? Boolean.FALSE : Boolean.TRUE;

		double compressedFileSizeThreshold = getCompressedFileSize();
		double uncompressedFileSizeThreshold = getUncompressedFileSize();

		// A compressed file within the compressed limit falls through to the else-if and is also
		// compared with the uncompressed limit.
		if (isCompressed && fileSizeInKB > compressedFileSizeThreshold) {
			Map<String, String> placeHolders = new HashMap<>();
			placeHolders.put("@size@", convertFromKB(HDS3FormBuilder.EDITION_LIMIT_COMPRESSED));
			placeHolders.put("@fileSize@", convertSize(metadata.getHdFileSize()));
			String message = "Your compressed file size is @fileSize@. The tool is capable of analyzing heap dumps only upto @size@.";
			// For the free offering the message is replaced with one that links elsewhere, and
			// setPlaceholder adds the link, log type and style values it needs.
			if (AppOfferingEnum.isFree()) {
				message = "Online Cloud Edition does not process compressed heap dumps larger than @size@. To analyze larger files, please download <a href=\"@trialLink@\" target=\"_blank\" class=\"@hyperlinkClass@ text-decoration-underline\"><u>Enterprise Edition</u></a>.";
				setPlaceholder(placeHolders);
			}
			// appendValue substitutes each map key found in the message with its value.
			message = MemorySizeValidator.appendValue(message, placeHolders);
			throw new AnalysisException(message);
		} else if (fileSizeInKB > uncompressedFileSizeThreshold) {
			Map<String, String> placeHolders = new HashMap<>();
			placeHolders.put("@size@", convertFromKB(HDS3FormBuilder.EDITION_LIMIT));
			placeHolders.put("@fileSize@", convertSize(metadata.getHdFileSize()));
			String message = "Your file size is @fileSize@. The tool is capable of analyzing heap dumps only upto @size@.";
			if (AppOfferingEnum.isFree()) {
				message = "Online Cloud Edition does not process heap dumps larger than @size@. To analyze larger files, please download <a href=\"@trialLink@\" target=\"_blank\" class=\"@hyperlinkClass@ text-decoration-underline\"><u>Enterprise Edition</u></a>.";
				setPlaceholder(placeHolders);
			}
			message = MemorySizeValidator.appendValue(message, placeHolders);
			throw new AnalysisException(message);
		}

	}

	/**
	 * Three rejections in order: a name PayloadReaderOne does not support raises an
	 * AnalysisException, while a name UnCompressUtil flags and a content encoding listed in
	 * ContentEncodingUnsupported raise IllegalStateException. The reported extension is the text
	 * after the last dot, so "heap.xyz" gives "xyz"; a name without a dot gives the whole name
	 * because lastIndexOf returns -1 and substring starts at 0.
	 */
	public static void validateFileFormat(HDMetaData metadata) {
		String fileName = metadata.getHDFileName();
		if (!PayloadReaderOne.isFileSupported(fileName)) {
			String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
			throw new AnalysisException(
					ext + " format not supported yet. We support only " + ContentEncoding.getSupportedEncodings() + " formats.");
		}
		if (UnCompressUtil.isUnsupportedCompressedFormat(fileName)) {
			String ext = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
			throw new IllegalStateException(ext + PayloadReaderOne.UNSUPPORTED_ENCODING);
		}
		if (metadata.getContentEncoding() != null && ContentEncodingUnsupported
				.fromType(metadata.getContentEncoding().fileExtension()) != null) {
			throw new IllegalStateException(
					metadata.getContentEncoding().fileExtension() + PayloadReaderOne.UNSUPPORTED_ENCODING);
		}
	}

	/**
	 * Applies only to compressed uploads, and only ZIP is measured; other encodings keep a size of
	 * 0. Apps other than HEAP_HERO compare -Xmx with the uncompressed size and either return or
	 * throw, so the free-memory and edition checks below run only for HEAP_HERO.
	 */
	public static void validateCompressedHDFile(HDMetaData metadata, String filePath) {
		if (metadata.getContentEncoding() == null) {
			return;
		}
		s_logger.info("Validating compressed HD file size...");
		long uncompressedFileSize = 0;
		File file = new File(filePath);
		if (ContentEncoding.ZIP == metadata.getContentEncoding()) {
			uncompressedFileSize = getUnzipFileSize(file);
		}

		// ZipEntry.getSize returns -1 when a size is not stored in the local header; if that makes
		// the sum negative, for example one such entry alone, all checks are skipped.
		if (uncompressedFileSize < 0) {
			return;
		}
		App app = App.getApp();

		if (App.HEAP_HERO != app) {
			long xmxSize = MemorySizeValidator.getMaxMemorySize();
			double xmxThreshold = MemorySizeValidator.getXmxThreshold();
			s_logger.info("Uncompressed file size - " + bytesToKB(uncompressedFileSize) + ", Xmx size - " + xmxSize
					+ ", Xmx threshold - " + xmxThreshold);
			s_logger.info("Used Memory - " + convertSize(MemorySizeValidator.getUsedMememorySize()));
			s_logger.info("Free Memory - " + convertSize(MemorySizeValidator.getTotalFreeMemory()));

			if (xmxSize > (uncompressedFileSize * xmxThreshold)) {
				return;
			}

			String message = getYCErrorMessage(xmxSize, xmxThreshold, uncompressedFileSize, app, metadata);
			throw new AnalysisException(message);
		}

		// Overwrites the metadata's size so validateFreeMemory and later steps see the
		// uncompressed size.
		metadata.setHdFileSize(uncompressedFileSize);
		validateFreeMemory(metadata, app);

		double fileSizeInKB = bytesToKB(uncompressedFileSize);
		s_logger.info("Heap dump size - " + fileSizeInKB + " KB");
		double uncompressedFileSizeThreshold = getUncompressedFileSize();

		// The same edition limit as for plain uploads, applied to the uncompressed size in KB.
		if (fileSizeInKB > uncompressedFileSizeThreshold) {
			Map<String, String> placeHolders = new HashMap<>();
			placeHolders.put("@size@", convertFromKB(HDS3FormBuilder.EDITION_LIMIT));
			placeHolders.put("@fileSize@", convertSize(uncompressedFileSize));
			String message = "After uncompressing your file, the file size is @fileSize@. The tool is capable of analyzing heap dumps only upto @size@.";
			if (AppOfferingEnum.isFree()) {
				message = "After uncompressing your file, the file size is @fileSize@. Online Cloud Edition does not process heap dumps larger than @size@. To analyze larger files, please download <a href=\"@trialLink@\" target=\"_blank\" class=\"@hyperlinkClass@ text-decoration-underline\"><u>Enterprise Edition</u></a>.";
				setPlaceholder(placeHolders);
			}
			message = MemorySizeValidator.appendValue(message, placeHolders);
			throw new AnalysisException(message);
		}
	}

	/**
	 * Adds the link, log-type and link-style values used by the free-offering messages, choosing
	 * them by whether App.getApp(null) is HEAP_HERO; returns the same map it filled.
	 */
	private static Map<String, String> setPlaceholder(Map<String, String> placeHolders) {
		App app = App.getApp(null);
		if (App.HEAP_HERO == app) {
			placeHolders.put("@trialLink@", "https://heap-analyzer.example/heap-trial-registration.jsp");
			placeHolders.put("@logType@", "heap dump");
			placeHolders.put("@hyperlinkClass@", "");
		} else {
			placeHolders.put("@trialLink@", "https://crash-analyzer.example/yc-trial.jsp");
			placeHolders.put("@logType@", "heap dump");
			placeHolders.put("@hyperlinkClass@", "yc-green");
		}
		return placeHolders;
	}

	/**
	 * Builds the memory error text. For YCC it only states that the file is too large. For other
	 * apps it starts with the "Insufficient Memory_@_" marker and fills in the current -Xmx, the
	 * required multiple, the expected -Xmx from getExpectedXmx and the launch-script extension for
	 * this OS, using the compressed wording when an encoding is set.
	 */
	private static String getYCErrorMessage(long xmxSize, double xmxThreshold, long fileSize, App app,
			HDMetaData metadata) {
		String xmxSizeWithUnit = convertSize(xmxSize);
		String xmxThresholdStr = MemorySizeValidator.removeDecimal(xmxThreshold);
		String expectedXmx = MemorySizeValidator.getExpectedXmx(fileSize, xmxThreshold);
		String fileSizeWithUnit = convertSize(fileSize);
		Map<String, String> placeHolders = new HashMap<>();
		placeHolders.put("@size@", fileSizeWithUnit);

		if (App.YCC == app) {
			String message = MemorySizeValidator.appendValue(
					"Your file size (@size@) is too large. The tool doesn't have sufficient capacity to analyze this sizable file. We recommend downloading <a href=\"@trialLink@\" target=\"_blank\" class=\"@hyperlinkClass@ text-decoration-underline\"><u>Enterprise Edition</u></a> and try analyzing your @logType@ file again.",
					placeHolders);
			return message;
		}

		String message = (metadata.getContentEncoding() == null)
				? "Insufficient Memory_@_Your file size is @size@, whereas this tool's allocated memory is only @xmx_size@. Tool's memory size (i.e., -Xmx) has to be @xmx_threshold@x the size of your file. Update @expected_xmx@ in the launch-yc-server.@launch_extenstion@ and restart the tool."
				: "Insufficient Memory_@_Your file size is @size@ (when compressed), whereas this tool's allocated memory is only @xmx_size@. Tool's memory size (i.e., -Xmx) has to be @xmx_threshold@x the size of your file. Update @expected_xmx@ in the launch-yc-server.@launch_extenstion@ and restart the tool.";
		String launchFileExtension = MemorySizeValidator.findLaunchScriptExtensionByOS();
		placeHolders.put("@xmx_size@", MemorySizeValidator.removeDecimal(xmxSizeWithUnit));
		placeHolders.put("@xmx_threshold@", MemorySizeValidator.removeDecimal(xmxThresholdStr));
		placeHolders.put("@expected_xmx@", MemorySizeValidator.removeDecimal(expectedXmx));
		placeHolders.put("@launch_extenstion@", launchFileExtension);
		message = MemorySizeValidator.appendValue(message, placeHolders);
		return message;
	}

	/**
	 * Values up to 1024, negative ones included, print as whole bytes; above that the unit index
	 * is floor(log base 1024) and the value prints with two decimals in the default locale.
	 * Examples: 1024 gives "1024 B", 1536 gives "1.50 KB", 5,000,000 gives "4.77 MB".
	 */
	public static String convertSize(long bytes) {
		if (bytes <= 1024) {
			return bytes + " B";
		}
		final long kilo = 1024;
		final String suffix[] = { "B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB" };
		int i = (int) Math.floor(Math.log((double) bytes) / Math.log((double) kilo));

		return String.format("%.2f %s", (double) bytes / Math.pow((double) kilo, i), suffix[i]);
	}

	/**
	 * Same scheme as convertSize but the input is already in KB, so index 0 means KB: 2048 gives
	 * "2.00 MB" and 1024 gives "1024 KB".
	 */
	public static String convertFromKB(long kilobytes) {
		if (kilobytes <= 1024) {
			return kilobytes + " KB";
		}

		final long kilo = 1024;
		final String suffix[] = { "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB" };
		int i = (int) Math.floor(Math.log((double) kilobytes) / Math.log((double) kilo));

		return String.format("%.2f %s", (double) kilobytes / Math.pow((double) kilo, i), suffix[i]);
	}

	/**
	 * 1024*1024*1024 is 2^30, which still fits in int before being widened to long.
	 */
	public static double bytesToGB(long bytes) {
		final long gigaByte = 1024 * 1024 * 1024;
		return (double) bytes / gigaByte;
	}

	/**
	 * Binary kilobytes as a double: 1536 bytes give 1.5.
	 */
	public static double bytesToKB(long bytes) {
		final long kiloByte = 1024;
		return (double) bytes / kiloByte;
	}

	/**
	 * -1 means no override; any other value is a compressed-size limit in bytes that
	 * getCompressedFileSize converts to KB. It is static, so it applies to every caller in the
	 * JVM.
	 */
	private static int s_uniTestCompressedFileSize = -1;

	/**
	 * Stays in force until resetCompressedFileSize puts back -1.
	 */
	public static void initCompressedFileSize(int fileSize) {
		s_uniTestCompressedFileSize = fileSize;
	}

	public static void resetCompressedFileSize() {
		s_uniTestCompressedFileSize = -1;
	}

	/**
	 * Returns a limit in KB, either the converted override or
	 * HDS3FormBuilder.EDITION_LIMIT_COMPRESSED, for comparison with sizes from bytesToKB.
	 */
	public static double getCompressedFileSize() {
		if (s_uniTestCompressedFileSize != -1) {
			return HelperUtil.bytesToKB(s_uniTestCompressedFileSize);
		}
		return HDS3FormBuilder.EDITION_LIMIT_COMPRESSED;
	}

	/**
	 * -1 means no override; otherwise an uncompressed-size limit in bytes, static and shared
	 * JVM-wide like the compressed one.
	 */
	private static int s_uniTestUncompressedFileSize = -1;

	public static void initUncompressedFileSize(int fileSize) {
		s_uniTestUncompressedFileSize = fileSize;
	}

	public static void resetUncompressedFileSize() {
		s_uniTestUncompressedFileSize = -1;
	}

	/**
	 * Returns a limit in KB, either the converted override or HDS3FormBuilder.EDITION_LIMIT.
	 */
	public static double getUncompressedFileSize() {
		if (s_uniTestUncompressedFileSize != -1) {
			return HelperUtil.bytesToKB(s_uniTestUncompressedFileSize);
		}
		return HDS3FormBuilder.EDITION_LIMIT;
	}

	/**
	 * Deletes the compressed upload if any, then the whole local storage root (the log line names
	 * the file path, but the root is what is removed), then possibly its parent, then remote
	 * copies. A failure in the first two deletions skips the rest and is logged at info level; the
	 * last two steps catch their own failures.
	 */
	public static void deleteLocalFile(HDMetaData hdMetaData, HttpServletRequest request) {
		try {
			if (hdMetaData.getContentEncoding() != null) {
				s_logger.info(
						"Deleting the compressed heap dump from disk - " + hdMetaData.getLocalCompressedFilePath());
				FileUtil.delete(hdMetaData.getLocalCompressedFilePath());
			}
			s_logger.info("Deleting the heap dump from disk - " + hdMetaData.getLocalFilePath());
			FileUtil.delete(hdMetaData.getLocalStorageRootPath());

			deleteFromLocalDisk(hdMetaData);
			deleteFromRemoteFiles(request, hdMetaData);
		} catch (Exception e) {
			s_logger.info("Failed to delete compressed file from the disk - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Not for HEAP_HERO. Removes the storage root's parent directory only when it lists at most
	 * two entries, and ignores a parent that no longer exists. Called from deleteLocalFile after
	 * the root was deleted, so a parent left with two other entries is removed and one with three
	 * is kept.
	 */
	private static void deleteFromLocalDisk(HDMetaData metadata) {

		try {
			App app = App.getApp();
			if (App.HEAP_HERO == app) {
				return;
			}

			Path filePath = Paths.get(metadata.getLocalStorageRootPath());
			Path modifiedPath = filePath.getParent();
			try (Stream<Path> files = Files.list(modifiedPath)) {
				long fileCount = files.count();
				if (fileCount > 2) {
					return;
				}
				FileUtil.delete(modifiedPath.toString());
			} catch (NoSuchFileException e) {
				// parent folder is already gone
			} catch (IOException e) {
				// Other I/O errors are rethrown to the outer catch, which logs them; only a
				// missing folder passes silently.
				throw e;
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete hd files from local disk - " + ExceptionUtil.getBriefDetails(e));
		}

	}

	/**
	 * Only with remote storage: deletes the remote storage root, then, for apps other than
	 * HEAP_HERO, its parent when the parent lists one or two entries. Paths.get is used only to
	 * cut off the last segment of the key to find the parent, and an empty listing leaves the
	 * parent in place.
	 */
	private static void deleteFromRemoteFiles(HttpServletRequest request, HDMetaData metadata) {

		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			if (!storeMan.isRemoteStorage()) {
				return;
			}

			storeMan.deleteFolder(metadata.getS3StorageRootPath());

			App app = App.getApp();
			if (App.HEAP_HERO == app) {
				return;
			}

			Path filePath = Paths.get(metadata.getS3StorageRootPath());
			Path modifiedPath = filePath.getParent();
			List<String> files = storeMan.listFiles(modifiedPath.toString());
			if (files.size() == 0 || files.size() > 2) {
				return;
			}
			storeMan.deleteFolder(modifiedPath.toString());
		} catch (Exception e) {
			s_logger.error("Failed to delete hd files from remote storage - " + ExceptionUtil.getBriefDetails(e));
		}

	}

	/**
	 * Walks up from hdDirectory until the parent's name is "yc", ignoring case, then deletes the
	 * child of that folder on the path: for /data/yc/abc/123/hd it deletes /data/yc/abc. The path
	 * needs such an ancestor; otherwise getParent eventually returns null and new File(null)
	 * throws NullPointerException.
	 */
	public static void deleteFolders(String hdDirectory) {
		File dir = new File(hdDirectory);
		String name = "";
		String path = "";
		while (!"yc".equalsIgnoreCase(name)) {
			File parent = new File(dir.getParent());
			path = dir.getAbsolutePath();
			name = parent.getName();
			dir = parent;
		}
		FileUtil.delete(path);
	}

	/**
	 * Returns HTML steps for turning the troubleshooting report back on. Dashboard or receiver
	 * instances are sent to the settings page; other installs are told to edit the launch script
	 * for this OS, remove -DonlyPerformanceReport and raise -Xmx.
	 */
	public static String getTroubleshootingReportMsg(HttpServletRequest request) {

		String extension = MemorySizeValidator.findLaunchScriptExtensionByOS();
		StringBuilder sb = new StringBuilder();
		sb.append(
				"<p>The Troubleshooting Report is currently disabled for this analysis. To enable it, please follow these steps:</p>")
				.append("<ul class=\"list-group list-group-flush numbered-list desc\">");
		if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
			sb.append("<li class=\"numbered-item\">")
					.append("Go to the <strong>")
					.append("<a href=\"https://crash-analyzer.example/yc-app-settings.jsp\" target=\"_blank\">App Settings page</a>")
					.append("</strong>.").append("</li>")
					.append("<li class=\"numbered-item\">")
					.append("Disable <strong>\"Only Performance Report\"</strong> property.")
					.append("</li>").append("<li class=\"numbered-item\">")
					.append("Upload your file again.").append("</li>");
		} else {
			sb.append("<li class=\"numbered-item\">")
					.append("Open the <strong>launch-script.").append(extension).append("</strong> file.")
					.append("<li class=\"numbered-item\">")
					.append("Remove the <strong>\"-DonlyPerformanceReport=true\"</strong> system property.")
					.append("</li>").append("<li class=\"numbered-item\">")
					.append("Increase tool's <strong>memory size (i.e. -Xmx)</strong> to be 2x the size of your heap dump file.")
					.append("</li>").append("<li class=\"numbered-item\">")
					.append("Save the changes to the file.").append("</li>").append("<li class=\"numbered-item\">")
					.append("Restart the yCrash application.").append("</li>").append("<li class=\"numbered-item\">")
					.append("Upload your file again.").append("</li>");
		}
		sb.append("</ul>").append("<br/>")
				.append("<p>For more information on the '-DonlyPerformanceReport' system property, please visit ")
				.append("<a href=\"https://docs.crash-analyzer.example/server/app-settings/only-performance-report.html\" target=\"_blank\">")
				.append("Enable only performance report</a>.</p>");
		return sb.toString();
	}

	/**
	 * HTML counterpart of getTroubleshootingReportMsg for the performance report, naming the
	 * -DonlyTroubleshootingReport property and setting instead.
	 */
	public static String getPerformanceReportMsg(HttpServletRequest request) {
		String extension = MemorySizeValidator.findLaunchScriptExtensionByOS();
		StringBuilder sb = new StringBuilder();
		sb.append(
				"<p>Generating the 'Performance Report' takes more time and memory. If you are diagnosing memory problems, 'Troubleshooting Report' should be good enough. On the other hand, if you are a developer looking to optimize memory, follow the steps given below to generate the 'Performance Report.'</p>")
				.append("<ul class=\"list-group list-group-flush numbered-list desc\">");

		if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
			sb.append("<li class=\"numbered-item\">")
					.append("Go to the <strong>")
					.append("<a href=\"https://crash-analyzer.example/yc-app-settings.jsp\" target=\"_blank\">App Settings page</a>")
					.append("</strong>.").append("</li>")
					.append("<li class=\"numbered-item\">")
					.append("Disable <strong>\"Only Troubleshooting Report\"</strong> property.")
					.append("</li>").append("<li class=\"numbered-item\">")
					.append("Upload your file again.").append("</li>");
		} else {
			sb.append("<li class=\"numbered-item\">")
					.append("Open the <strong>launch-script.").append(extension).append("</strong> file.").append("</li>")
					.append("<li class=\"numbered-item\">")
					.append("Remove the <strong>\"-DonlyTroubleshootingReport=true\"</strong> system property.")
					.append("</li>").append("<li class=\"numbered-item\">")
					.append("Increase tool's <strong>memory size (i.e. -Xmx)</strong> to be 2x the size of your heap dump file.")
					.append("</li>").append("<li class=\"numbered-item\">")
					.append("Save the changes to the file.").append("</li>").append("<li class=\"numbered-item\">")
					.append("Restart the yCrash application.").append("</li>").append("<li class=\"numbered-item\">")
					.append("Upload your file again.").append("</li>");
		}
		sb.append("</ul>").append("<br/>")
				.append("<p>For more information on the '-DonlyTroubleshootingReport' system property, please visit ")
				.append("<a href=\"https://docs.crash-analyzer.example/server/app-settings/only-troubleshooting-report.html\" target=\"_blank\">")
				.append("Enable only troubleshooting report</a>.</p>");
		return sb.toString();
	}

	/**
	 * For the free HEAP_HERO offering it returns a purchase message, as plain text for non-web
	 * requests and as HTML for web requests; all other cases get a link that opens the
	 * viewPerformanceModal dialog. The introduction placed in sb is not part of any returned text.
	 */
	public static String getNotGeneratedMsgPerformanceReport(HDMetaData metadata) {
		StringBuilder sb = new StringBuilder();
		sb.append(
				"The Performance Report section highlights memory inefficiencies caused by suboptimal programming practices,")
				.append("such as duplicate strings, overallocated data structures, redundant objects, and overhead from object headers, boxed numbers...")
				.append("By addressing these issues, you can optimize your application's memory usage, enhance performance.<br/><br/>");
		App app = App.getApp();
		if (AppOffering.isFree() && App.HEAP_HERO == app) {
			if (!metadata.isWebRequest()) {
				return "Performance report is available in the Enterprise Edition. For pricing, visit:https://heap-analyzer.example/heap-pricing.jsp.";
			} else {
				return "Performance Report is not generated. To view performance report purchase <a href=\"./heap-pricing.jsp\" target=\"_blank\">Enterprise Edition</a>.";
			}
		}
		return "Performance Report is not generated. <a href=\"#\" data-bs-toggle=\"modal\" data-bs-target=\"#viewPerformanceModal\"><u>Learn how to generate?</u></a>";
	}

	/**
	 * Fixed HTML with a link that opens the viewTroubleshootingModal dialog; metadata is not
	 * consulted.
	 */
	public static String getNotGeneratedMsgTroubleshootingReport(HDMetaData metadata) {
		return "Not Generated. <a href=\"#\" data-bs-toggle=\"modal\" data-bs-target=\"#viewTroubleshootingModal\"><u>Learn how to generate?</u></a>";
	}

	/**
	 * Plain-text numbered steps for API callers, with no HTML, chosen by instance type as in the
	 * HTML variants, ending with passing performanceReport=true.
	 */
	public static String getYCNotGeneratedMsgPerformanceReport() {
		StringBuilder sb = new StringBuilder();
		if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
			sb.append(
					"1.Go to the App Setting page (https://crash-analyzer.example/yc-app-settings.jsp) in yCrash cloud application. ")
					.append("2.Disable 'Only Troubleshooting Report' property. ")
					.append("3.Pass 'performanceReport=true' to your REST API request and send REST API request again.");
		} else {
			sb.append(
					"1.Open the launch-yc-server.sh (or launch-yc-server.bat based on your operating system). ")
					.append("2.Remove \"-DonlyTroubleshootingReport=true\" system property. ")
					.append("3.Increase tool's memory size (i.e. -Xmx) to be 2x the size of your heap dump file. ")
					.append("4.Save the changes to the file. ").append("5.Restart the yCrash application. ")
					.append("6.Pass 'performanceReport=true' to your REST API request and send REST API request again.");
		}
		return sb.toString();
	}

	/**
	 * Plain-text steps for getting the troubleshooting report through the API, chosen by instance
	 * type.
	 */
	public static String getYCNotGeneratedMsgTroubleshootingReport() {
		StringBuilder sb = new StringBuilder();
		if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
			sb.append(
					"1.Go to the App Setting page (https://crash-analyzer.example/yc-app-settings.jsp) in yCrash cloud application. ")
					.append("2.Disable \"Only Performance Report\" property. ")
					.append("3.Send REST API request again.");
		} else {
			sb.append(
					"1.Open the launch-yc-server.sh (or launch-yc-server.bat based on your operating system). ")
					.append("2.Remove \"-DonlyPerformanceReport=true\" system property. ")
					.append("3.Increase tool's memory size (i.e. -Xmx) to be 2x the size of your heap dump file.")
					.append("4.Save the changes to the file. ").append("5.Restart the yCrash application. ")
					.append("6.Send REST API request again.");
		}
		return sb.toString();
	}

	/**
	 * Serializes errData to a single JSON line and writes it with StoreMan.create; unlike the
	 * progress writers it creates rather than appends and lets failures reach the caller.
	 */
	public static void writeCustomMessageInErrorFile(HttpServletRequest request, String filePath, ErrorData errData) {
		StoreMan storeMan = StoreMan.getInstance(request);
		List<String> content = new ArrayList<>(1);
		content.add(new Gson().toJson(errData));
		s_logger.info("Writing custom message to " + filePath + "\n Message - " + errData.getMessage());
		storeMan.create(filePath, content);
	}

	/**
	 * Heap usage from the memory MXBean, formatted by convertSize; non-heap memory is not
	 * included.
	 */
	public static String getMemoryUsedByProcess() {
		MemoryUsage heapMemoryUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		return HelperUtil.convertSize(heapMemoryUsage.getUsed());
	}

	/**
	 * Takes a fraction: 0.1234 gives "12.34%", formatted in the default locale.
	 */
	public static String convertToPercentage(double percentage) {
		return String.format("%.2f%%", percentage * 100);
	}

	/**
	 * Keeps the text before the first "@", trimmed: "java.lang.String @ 0x1a" gives
	 * "java.lang.String". A name without "@" is returned unchanged.
	 */
	public static String extractClassName(String name) {
		if (name.contains("@")) {
			return name.split("@")[0].trim();
		}
		return name;
	}

	/**
	 * Plain concatenation through StringBuilder, so a null part appears as "null".
	 */
	public static String appendPrefixSuffix(String name, String prefix, String suffix) {
		StringBuilder sb = new StringBuilder();
		sb.append(prefix).append(name).append(suffix);
		return sb.toString();
	}

	/**
	 * Labels starting with "Other" pass through unchanged; the rest become "<class> <retained
	 * size> (<percent>)". For a retained size of 5,000,000 bytes and a percent of 0.1234 the tail
	 * reads "4.77 MB (12.34%)".
	 */
	public static String buildChartLabel(DominatorTreeData data) {
		if (data.getLabel().startsWith("Other")) {
			return data.getLabel();
		} else {
			String className = extractClassName(data.getLabel());
			StringBuilder sb = new StringBuilder();
			sb.append(className).append(" ")
					.append(convertSize(data.getRetainedSize()))
					.append(" ").append("(").append(convertToPercentage(data.getPercent())).append(")");
			return sb.toString();
		}
	}

	/**
	 * Class name and retained size only, with no percentage, for a single object.
	 */
	public static String buildChartLabel(JavaObject data) {
		String className = extractClassName(data.getLabel());
		StringBuilder sb = new StringBuilder();
		sb.append(className).append(" ").append(convertSize(data.getRetainedSize()));
		return sb.toString();
	}

	/**
	 * Locale.US fixes '.' as the separator: 0.5 gives "50.00".
	 */
	public static String formatPercentageWithoutSymbol(double percentage) {
		return String.format(Locale.US, "%.2f", percentage * 100);
	}

	/**
	 * Rounds through text with DecimalFormat's default half-even mode and drops trailing zeros:
	 * 3.14159 gives 3.14 and 2.50 gives 2.5. US symbols keep the '.' that Double.parseDouble
	 * expects.
	 */
	public static double formatToTwoDecimalPlaces(double value) {
		DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
		return Double.parseDouble(df.format(value));
	}

	/**
	 * Number part of convertSize only: 1536 gives "1.50", so values in different units lose their
	 * unit.
	 */
	public static String formatRetainSizeWithoutMetric(long size) {
		String formattedSize = convertSize(size);
		return formattedSize.split(" ")[0];
	}

	/**
	 * 62 letters and digits; buildRandomAlphanumericString picks each character uniformly from
	 * them.
	 */
	private static final String ALPHANUMERIC_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * A new SecureRandom per call produces 10 characters, one of 62^10 possible strings.
	 */
	public static String buildRandomAlphanumericString() {
		Random RANDOM = new SecureRandom();
		int length = 10;
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			int index = RANDOM.nextInt(ALPHANUMERIC_CHARACTERS.length());
			sb.append(ALPHANUMERIC_CHARACTERS.charAt(index));
		}
		return sb.toString();
	}

	/**
	 * Example: id 7 gives "7_" followed by 10 random letters or digits, so equal ids still get
	 * different strings with high probability.
	 */
	public static String buildObjectId(int id) {
		StringBuilder sb = new StringBuilder();
		sb.append(id).append("_").append(buildRandomAlphanumericString());
		return sb.toString();
	}

	/**
	 * Empty unless -DshowGCReadyObjects=true, in which case "keep_unreachable_objects" is set to
	 * "true" for the parser.
	 */
	public static Map<String, String> buildParsingOptions() {
		Map<String, String> options = new HashMap<>();
		if (isShowGCReadyObjectsConfigured()) {
			options.put("keep_unreachable_objects", "true");
		}
		return options;
	}

	private static final String SHOW_GC_READY_OBJECTS = "showGCReadyObjects";

	/**
	 * Boolean.parseBoolean ignores case, so "TRUE" counts; any other value, or none, gives false.
	 * Each true result is logged.
	 */
	public static boolean isShowGCReadyObjectsConfigured() {
		String showGCReadyObjectsParam = System.getProperty(SHOW_GC_READY_OBJECTS);
		if (StringUtil.isValid(showGCReadyObjectsParam) && Boolean.parseBoolean(showGCReadyObjectsParam)) {
			s_logger.info("-DshowGCReadyObjects system property is configured. Heap report will load unreachable objects.");
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Sums the declared sizes of non-directory entries while reading through the archive. An entry
	 * whose size is not in its local header adds -1, and a read error is logged and returns the
	 * partial sum.
	 */
	private static long getUnzipFileSize(File file) {
		long totalSize = 0;
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					totalSize += entry.getSize();
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to get unzipped file size - " + ExceptionUtil.getDetails(e));
		}
		return totalSize;
	}

	private static long getUnCompressedGZipFileSize(File file) {
		long totalSize = 0;
		try (RandomAccessFile raf = new RandomAccessFile(file, "r");) {
			// gzip stores the uncompressed size in the last 4 bytes
			raf.seek(raf.length() - 4);
			totalSize = Integer.toUnsignedLong(raf.readInt());
		} catch (Exception e) {
			s_logger.error("Failed to get uncompressed file size - " + ExceptionUtil.getDetails(e));
		}

		return totalSize;
	}

	/**
	 * Used memory is the heap the JVM currently holds minus its free part, not measured against
	 * -Xmx.
	 */
	public static String getConsumedMem() {
		Runtime runtime = Runtime.getRuntime();
		long totalMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		long usedMemory = totalMemory - freeMemory;
		return HelperUtil.convertSize(usedMemory);
	}

	/**
	 * Free memory is logged as raw bytes while consumed memory is formatted by convertSize.
	 */
	public static void printMem() {
		s_logger.info("Consumed Memory - " + getConsumedMem() + " | Free Memory - "
				+ Runtime.getRuntime().freeMemory() + " | Time - " + new Date());
	}

	/**
	 * True only when the sanitizeHD system property parses as true, ignoring case.
	 */
	public static boolean sanitizeHD() {
		String propVal = System.getProperty("sanitizeHD");
		if (StringUtil.isValid(propVal)) {
			return Boolean.parseBoolean(propVal);
		}
		return Boolean.FALSE;
	}

	/**
	 * Inserts "-sanitized" before the last extension: /tmp/heap.hprof becomes
	 * /tmp/heap-sanitized.hprof and heap.hprof.gz becomes heap.hprof-sanitized.gz; a name without
	 * a dot gets the suffix appended. For a bare file name getParent() is null, which concatenates
	 * as "null".
	 */
	public static String buildSanitizedFilePath(String filePath) {
		File inputFile = new File(filePath);
		String fileName = inputFile.getName();
		int lastDotIndex = fileName.lastIndexOf('.');
		String sanitizedFileName =  (lastDotIndex == -1) ?
			fileName + "-sanitized" : fileName.substring(0, lastDotIndex) +
				 "-sanitized" + fileName.substring(lastDotIndex);
		 return inputFile.getParent() + File.separator + sanitizedFileName;
	}
	
}
