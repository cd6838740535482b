/*
 * Built from a finished HeapStats, it fixes the total live size as the base of every share and
 * derives the reporting threshold from that total. Its helpers pick the top duplicated values,
 * format container shares, list matching clusters, give the thread stack behind a root and write
 * the heap summary line into buffer b.
 */
package com.renvalor.heaphero.superpower.report;

import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;

import java.util.List;
import java.util.Locale;

/**
 * Turns the statistics of a heap dump into report text: what is big enough to report, shares of
 * the heap and the heap settings note.
 */
public class ReportGenerator {

	/** Most duplicated values a report lists. */
	public static final int MAX_TOP_DUP_OBJECTS = 10;

	private final HeapStats hs;
	public final Flags flags;
	public FormattedOutputBuffer b = new FormattedOutputBuffer();
	public final ReportFormatter f;
	/** Waste below this (0.1% of the live objects, at least 1 byte) is not reported. */
	public final long minReportedSize;
	/** Total size of the live objects, the base of every share. */
	public final long memNums;

	public ReportGenerator(HeapStats hs, Flags flags) {
		this.hs = hs;
		this.flags = flags;
		this.memNums = hs.totalObjSize();
		this.f = new ReportFormatter(memNums);
		// Integer division: for 5,000,000 bytes the threshold is 5,000, and when the total is
		// below 1,000 bytes the floor of 1 keeps the threshold positive.
		this.minReportedSize = Math.max(1, memNums / 1000);
	}

	/**
	 * Puts into top the values (sorted by waste) wasting at least minReportedSize, at most
	 * MAX_TOP_DUP_OBJECTS of them.
	 */
	public <T extends DupObject> void filterTopDupObjects(List<T> all, List<T> top) {
		// Relies on the list being sorted by descending waste: the first value under the threshold
		// ends the scan, because every later value wastes less.
		for (T dup : all) {
			if (top.size() >= MAX_TOP_DUP_OBJECTS || dup.ovhd < minReportedSize) {
				break;
			}
			top.add(dup);
		}
	}

	/**
	 * The share of the class's containers that are inefficient this way, e.g. "35%".
	 */
	public String getPercent(BadContainerStats.BadContainerRec rec) {
		// Rounds to a whole percent: 7 bad containers out of 20 give "35%". A class with no
		// counted containers gives "0%" rather than dividing by zero.
		return rec.nObjsOfClass == 0 ? "0%" : Math.round(rec.nBadObjs * 100.0 / rec.nObjsOfClass) + "%";
	}

	public String getMatchingClustersTablePrintout(FinalObjCluster cluster) {
		StringBuilder out = new StringBuilder();
		for (FinalObjCluster matching : cluster.matchingClusters) {
			out.append(matching.summary).append('\n');
		}
		return out.toString();
	}

	public String getRootStackTraceButtonIfPossible(HeapGCRoot root) {
		if (root instanceof HeapGCRoot.JavaLocal) {
			return ((HeapGCRoot.JavaLocal) root).getStackTraceAsSingleString(null, f);
		}
		return "";
	}

	/**
	 * The heap settings note: the size of the live objects and the largest waste found.
	 */
	public void printHeapConfigStats() {
		// With Locale.US, %,d groups digits with commas, as in 1,234,567.
		b.println(String.format(Locale.US, "The live objects in this heap dump take %,d bytes in %,d objects of %,d classes.",
				memNums, hs.numAllObjs(), hs.numClasses()));
	}
}
