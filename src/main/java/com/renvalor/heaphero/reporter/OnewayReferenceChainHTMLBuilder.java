/*
 * Finds and renders, per waste kind, the reference chains that hold wasteful objects alive. Each
 * is... method asks the heap statistics for the bad-object clusters of one ProblemKind, turns them
 * into chains through InefficientTypeHelper and stores them in the chains map under the matching
 * ProblemType; the paired build... method reads that entry back and renders it. Each is... must
 * therefore run before its build..., and getChains exposes everything stored so far.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BadContainerKind;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.stats.ProblemKind;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The "who is holding" tables of the performance report: the reference chains that keep each
 * kind of wasteful object alive. is...ReferencesHistogram() finds the chains (when the statistics
 * have them), build...ReferencesHistogram() renders them as table rows.
 */
public class OnewayReferenceChainHTMLBuilder extends BaseHTMLBuilder {

	/**
	 * Keyed by problem type; entries are added only when chains were found and never removed, so a
	 * later search that finds nothing leaves an earlier result in place.
	 */
	private final Map<ProblemType, List<ReferenceChain>> chains = new EnumMap<>(ProblemType.class);

	public OnewayReferenceChainHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	/**
	 * How the inefficient containers of a histogram row waste memory, e.g. "35% of
	 * java.util.HashMap are empty".
	 */
	public static String toHistogramSummaryString(BadContainerKind kind) {
		// SPARSE and any other kind fall to the default text; a null kind throws
		// NullPointerException when switched on.
		switch (kind) {
		case EMPTY:
			return "are empty";
		case ALL_NULLS_OR_ZEROS:
			return "hold only nulls or zeros";
		default:
			return "are sparse (less than half used)";
		}
	}

	/**
	 * The words for a kind named in a reference chain's problem text (a BadContainerKind, or
	 * DUPLICATES / BOXED).
	 */
	public static String toDetailedSummaryString(String kindName) {
		// Literal-first equals lets a null name fall through every test and come back as null;
		// unknown names come back unchanged.
		if ("DUPLICATES".equals(kindName)) {
			return "duplicate objects";
		}
		if ("BOXED".equals(kindName)) {
			return "boxed numbers";
		}
		if (BadContainerKind.EMPTY.name().equals(kindName)) {
			return "empty instances";
		}
		if (BadContainerKind.ALL_NULLS_OR_ZEROS.name().equals(kindName)) {
			return "instances holding only nulls or zeros";
		}
		if (BadContainerKind.SPARSE.name().equals(kindName)) {
			return "sparse instances (less than half used)";
		}
		return kindName;
	}

	private boolean find(ProblemKind kind, ProblemType type) {
		// A null array and a zero-length array both mean the statistics hold no clusters for this
		// kind, so nothing is stored.
		List<FinalObjCluster>[] clusters = hs.getBadObjectClusters(kind, generator.memNums, generator.f);
		if (clusters == null || clusters.length == 0) {
			return false;
		}
		List<ReferenceChain> found = InefficientTypeHelper.buildReferenceChains(generator, hs, clusters, type);
		// Clusters may still yield no chains; the map then stays as it was and the section counts
		// as absent.
		if (found == null || found.isEmpty()) {
			return false;
		}
		chains.put(type, found);
		return true;
	}

	/**
	 * The table rows of the chains found for the type; sectionId names the section of the page.
	 */
	private String build(ProblemType type, int sectionId, HttpServletRequest request) {
		// Reads the entry stored by find; when find failed or was never called for this type, the
		// helper receives null.
		return InefficientTypeHelper.buildReferenceHistogram(chains.get(type), type, request);
	}

	/**
	 * Each is... call reruns the cluster search and chain building, so calling it twice repeats
	 * the work and replaces the stored chains.
	 */
	public boolean isDuplicateStringsReferencesHistogram() {
		return find(ProblemKind.DUP_STRINGS, ProblemType.DUPLICATE_STRINGS);
	}

	public String buildDuplicateStringsReferencesHistogram(int sectionId, HttpServletRequest request) {
		return build(ProblemType.DUPLICATE_STRINGS, sectionId, request);
	}

	public boolean isDuplicateObjectsReferencesHistogram() {
		return find(ProblemKind.DUP_OTHER_OBJECTS, ProblemType.DUPLICATE_OBJECTS);
	}

	public String buildDuplicateObjectsReferencesHistogram(int sectionId, HttpServletRequest request) {
		return build(ProblemType.DUPLICATE_OBJECTS, sectionId, request);
	}

	public boolean isDuplicatePrimitiveArraysReferencesHistogram() {
		return find(ProblemKind.DUP_PRIMITIVE_ARRAYS, ProblemType.DUPLICATE_PRIMITIVE_ARRAYS);
	}

	public String buildDuplicatePrimitiveArraysReferencesHistogram(int sectionId, HttpServletRequest request) {
		return build(ProblemType.DUPLICATE_PRIMITIVE_ARRAYS, sectionId, request);
	}

	public boolean isInefficientCollectionReferencesHistogram() {
		return find(ProblemKind.BAD_COLLECTIONS, ProblemType.INEFFICIENT_COLLECTIONS);
	}

	public String buildInefficientCollectionReferencesHistogram(int sectionId, HttpServletRequest request) {
		return build(ProblemType.INEFFICIENT_COLLECTIONS, sectionId, request);
	}

	public boolean isInefficientObjectArraysReferencesHistogram() {
		return find(ProblemKind.BAD_OBJ_ARRAYS, ProblemType.INEFFICIENT_OBJ_ARRAYS);
	}

	public String buildInefficientObjectArraysReferencesHistogram(int sectionId, HttpServletRequest request) {
		return build(ProblemType.INEFFICIENT_OBJ_ARRAYS, sectionId, request);
	}

	public boolean isInefficientPrimitiveArraysReferencesHistogram() {
		return find(ProblemKind.BAD_PRIMITIVE_ARRAYS, ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS);
	}

	public String buildInefficientPrimitiveArraysReferencesHistogram(int sectionId, HttpServletRequest request) {
		return build(ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS, sectionId, request);
	}

	public boolean isBoxedReferencesHistogram() {
		return find(ProblemKind.BOXED_NUMBERS, ProblemType.BOXED_NUMBERS);
	}

	public String buildBoxedReferencesHistogram(int sectionId, HttpServletRequest request) {
		return build(ProblemType.BOXED_NUMBERS, sectionId, request);
	}

	/**
	 * The chains found so far, per type (what the type-reference page shows).
	 */
	public Map<ProblemType, List<ReferenceChain>> getChains() {
		// Returns the map itself, not a copy, so it also reflects finds made after this call.
		return chains;
	}
}
