/*
 * Answers the report page's questions about each waste kind. Detection flags and counts come from
 * one HelperUtil built with the builder, and every overhead figure is formatted by overhead from a
 * byte total read directly off the heap statistics.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.util.HelperUtil;

/**
 * The headline figures of each section of the performance report: whether the waste was
 * detected, how many objects are concerned and how much memory they waste ("size (share)").
 */
public class StatisticsHTMLBuilder extends BaseHTMLBuilder {

	/**
	 * Created once in the constructor and shared by every getter, whereas the other builders
	 * create a helper per call.
	 */
	private final HelperUtil helper;

	public StatisticsHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
		this.helper = new HelperUtil(hs, generator);
	}

	/**
	 * Formats a byte total as the byte text followed by generator.f's percent text in brackets;
	 * both parts come from the same value, so they always describe one figure.
	 */
	private String overhead(long ovhd) {
		return BytesFormatter.toStringInputInBytes(ovhd) + " (" + generator.f.percentText(ovhd) + ")";
	}

	public boolean isDuplicateStringsDetected() {
		// Some helper checks take the statistics as an argument while others read them from the
		// helper itself; both see the same hs object.
		return helper.isDuplicateStringsDetected(hs);
	}

	public String totalStrings() {
		return helper.totalStrings(hs);
	}

	public String uniqueStrings() {
		return helper.uniqueStrings(hs);
	}

	public String duplicateStringsoverhead() {
		// Duplicate strings use dupStringsOvhd, while the other two duplicate kinds use
		// dupObjsOvhd.
		return overhead(hs.dupStrings.dupStringsOvhd);
	}

	public boolean isDuplicateObjectsDetected() {
		return helper.isDuplicateObjectsDetected();
	}

	public String duplicateObjectsCount() {
		return helper.duplicateObjectsCount();
	}

	public String duplicateObjectsOverhead() {
		return overhead(hs.dupOtherObjects.dupObjsOvhd);
	}

	public boolean isDuplicatePrimitiveArraysDetected() {
		return helper.isDuplicatePrimitiveArraysDetected();
	}

	public String duplicatePrimitiveArraysCount() {
		return helper.duplicatePrimitiveArraysCount();
	}

	public String duplicatePrimitiveArraysOverhead() {
		return overhead(hs.dupPrimitiveArrays.dupObjsOvhd);
	}

	public boolean isIneffficientCollectionsDetected() {
		// The three inefficient container kinds share one detection check, given the matching
		// container statistics each time.
		return helper.isIneffficiencyDetected(hs.badCollections());
	}

	public String totalCollectionsCount() {
		return helper.totalCollectionsCount();
	}

	public String ineffficientCollectionsCount() {
		return helper.ineffficientCollectionsCount();
	}

	public String ineffficientCollectionsOverhead() {
		return overhead(hs.badCollections().ovhd);
	}

	public boolean isIneffficientObjectArraysDetected() {
		return helper.isIneffficiencyDetected(hs.badObjArrays());
	}

	public String totalObjectArraysCount() {
		return helper.totalObjectArraysCount();
	}

	public String ineffficientObjectArraysCount() {
		return helper.ineffficientObjectArraysCount();
	}

	public String ineffficientObjectArraysOverhead() {
		return overhead(hs.badObjArrays().ovhd);
	}

	public boolean isIneffficientPrimitiveArraysDetected() {
		return helper.isIneffficiencyDetected(hs.badPrimitiveArrays());
	}

	public String totalPrimitiveArraysCount() {
		return helper.totalPrimitiveArraysCount();
	}

	public String ineffficientPrimitiveArraysCount() {
		return helper.ineffficientPrimitiveArraysCount();
	}

	public String ineffficientPrimitiveArraysOverhead() {
		return overhead(hs.badPrimitiveArrays().ovhd);
	}

	public boolean isBoxedStatsDetected() {
		return helper.isBoxedStatsDetected();
	}

	public String totalBoxedObjects() {
		return helper.totalBoxedObjects();
	}

	public String boxedOverhead() {
		return overhead(hs.boxedNumbers().ovhd);
	}

	public boolean isFinalizationDetected() {
		// Finalization has only a flag and an overhead, the overhead being the memory retained by
		// unfinalized objects.
		return helper.isFinalizationDetected();
	}

	public String finalizationOverhead() {
		return overhead(hs.unfinalizedObjsRetainedMemory);
	}
}
