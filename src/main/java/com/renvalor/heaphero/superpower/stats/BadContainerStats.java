/*
 * Counted during the heap pass: addContainer runs once for each container and addBad once for each
 * inefficient one, and addBad updates both the totals and a record per class name and kind.
 * Container counts per class are kept in a separate map and are copied into the records only when
 * topBadContainers runs.
 */
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Inefficient collections or arrays of one family: how many containers there are, how many are
 * inefficient, the memory those waste, and the figures per class and kind.
 */
public class BadContainerStats {

	/**
	 * The inefficient containers of one class and one kind.
	 */
	public static class BadContainerRec {
		public final JClass clazz;
		public final BadContainerKind kind;
		public int nBadObjs;
		/** all containers of the class */
		public int nObjsOfClass;
		public long ovhd;

		BadContainerRec(JClass clazz, BadContainerKind kind) {
			this.clazz = clazz;
			this.kind = kind;
		}
	}

	public int nObjs;
	public int nBadObjs;
	public long ovhd;
	private final Map<String, BadContainerRec> recs = new LinkedHashMap<>();
	private final Map<String, Integer> containersPerClass = new LinkedHashMap<>();

	void addContainer(JClass clazz) {
		nObjs++;
		containersPerClass.merge(clazz.humanFriendlyName, 1, Integer::sum);
	}

	void addBad(JClass clazz, BadContainerKind kind, long waste) {
		// The key joins the display name and the kind, such as "java.util.ArrayList/SPARSE", so a
		// single class can have one record for each kind.
		BadContainerRec rec = recs.computeIfAbsent(clazz.humanFriendlyName + "/" + kind, k -> new BadContainerRec(clazz, kind));
		rec.nBadObjs++;
		rec.ovhd += waste;
		nBadObjs++;
		ovhd += waste;
	}

	/**
	 * The records wasting at least minReportedSize, largest waste first.
	 */
	public BadContainerRec[] topBadContainers(long minReportedSize) {
		// peek fills nObjsOfClass on every record before the filter runs, so each call refreshes
		// the count; the sort compares b to a, which puts the largest waste first.
		return recs.values().stream().peek(r -> r.nObjsOfClass = containersPerClass.get(r.clazz.humanFriendlyName))
				.filter(r -> r.ovhd >= minReportedSize).sorted((a, b) -> Long.compare(b.ovhd, a.ovhd))
				.toArray(BadContainerRec[]::new);
	}
}
