/*
 * Checks the memory waste statistics that HeapStats computes from a heap dump, which
 * HeapDumpSample writes into a temporary folder. The areas covered are duplicate strings, boxed
 * numbers, empty, sparse and zero containers, equal objects and arrays, clusters of wasteful
 * objects grouped by the chain holding them, and objects waiting for finalization. readDump builds
 * hs and generator once, and every test only reads them. Expected counts come from HeapDumpSample
 * constants, and at-least comparisons are used where other objects of the same class may also be
 * in the dump.
 */
package com.renvalor.heaphero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.read.DumpCorruptedException;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BadContainerKind;
import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.stats.ProblemKind;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.Flags;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The memory waste rules of the heap dump statistics, on a real dump of HeapDumpSample.
 */
class HeapStatsRulesTest {

	@TempDir
	static Path dir;
	static HeapStats hs;
	static ReportGenerator generator;

	@BeforeAll
	static void readDump() throws Exception {
		hs = new HeapStats(new Heap(HeapDumpSample.makeDump(dir)), new Flags("2.0", true));
		// The generator is built over the same statistics and their flags; its getPercent, memNums
		// and f are used by the sparse-array and cluster tests.
		generator = new ReportGenerator(hs, hs.flags);
	}

	/**
	 * Finds the record for one class name and kind among topBadContainers(0), and fails with the
	 * class and kind in the message when there is none.
	 */
	private static BadContainerStats.BadContainerRec rec(BadContainerStats stats, String clazz, BadContainerKind kind) {
		return Arrays.stream(stats.topBadContainers(0)).filter(r -> r.clazz.humanFriendlyName.equals(clazz) && r.kind == kind)
				.findFirst().orElseThrow(() -> new AssertionError(clazz + " " + kind));
	}

	@Test
	void duplicateStringsWasteAllButOneCopy() {
		// The first duplicate-string entry must be the sample's repeated value, read back through
		// its object table index.
		DupObject top = hs.dupStrings.dupStrings.get(0);
		assertEquals("dup-string-value", hs.heap.stringReader.readString(hs.heap.getObjectForObjTableIdx(top.objIdxInObjTable)));
		// the 1000 copies and the literal they were made from share one byte[]: only the String objects are wasted
		assertEquals(HeapDumpSample.DUP_STRINGS + 1, top.nInstances);
		// With DUP_STRINGS wasted String objects of one size s, the overhead is DUP_STRINGS × s;
		// for example, 1000 copies of s bytes give 1000s, which leaves no remainder.
		assertEquals(0, top.ovhd % HeapDumpSample.DUP_STRINGS);
		assertTrue(hs.dupStrings.nUniqueStringValues < hs.dupStrings.nStrings);
	}

	@Test
	void boxedNumbersWasteWhatIsBeyondTheirValue() {
		ClassStats integers = hs.boxedNumbers().boxedNumByType.stream()
				.filter(c -> c.clazz.humanFriendlyName.equals("java.lang.Integer")).findFirst().get();
		// At least BOXED, because other Integer instances may be in the dump.
		assertTrue(integers.numInstances >= HeapDumpSample.BOXED);
		// Overhead is everything beyond the 4-byte int payload: for example, 10 Integers totalling
		// 160 bytes give 160 − 4 × 10 = 120.
		assertEquals(integers.size - 4L * integers.numInstances, integers.ovhd);
	}

	@Test
	void emptySparseAndZeroContainersAreInefficient() {
		assertTrue(rec(hs.badCollections(), "java.util.ArrayList", BadContainerKind.EMPTY).nBadObjs >= HeapDumpSample.EMPTY_LISTS);
		assertTrue(rec(hs.badPrimitiveArrays(), "int[]", BadContainerKind.ALL_NULLS_OR_ZEROS).nBadObjs >= HeapDumpSample.ZERO_ARRAYS);
		BadContainerStats.BadContainerRec sparse = rec(hs.badObjArrays(), "java.lang.Object[]", BadContainerKind.SPARSE);
		assertTrue(sparse.nBadObjs >= HeapDumpSample.SPARSE_ARRAYS);
		// The sparse record's share is rendered as text ending in a percent sign.
		assertTrue(generator.getPercent(sparse).endsWith("%"));
	}

	@Test
	void equalObjectsAndArraysAreDuplicates() {
		DupObjStats.DupObjType points = hs.dupOtherObjects.dupObjTypes.stream()
				.filter(t -> t.objClazz.humanFriendlyName.endsWith("HeapDumpSample$Point")).findFirst().get();
		assertEquals(HeapDumpSample.POINTS, points.nObjs);
		// All POINTS Point objects are equal, so they collapse to one unique object.
		assertEquals(1, points.nUniqObjs);
		// ZERO_ARRAYS equal all-zero int[] arrays leave at least ZERO_ARRAYS − 1 surplus copies,
		// for example 50 arrays leave 49; other int[] duplicates may add more.
		assertTrue(hs.dupPrimitiveArrays.dupObjTypes.stream().anyMatch(t -> t.objClazz.humanFriendlyName.equals("int[]")
				&& t.nObjs - t.nUniqObjs >= HeapDumpSample.ZERO_ARRAYS - 1));
	}

	@Test
	void wastefulObjectsAreClusteredByTheChainHoldingThem() {
		// Only the first list of the returned array of cluster lists is searched.
		List<FinalObjCluster> clusters = hs.getBadObjectClusters(ProblemKind.BAD_COLLECTIONS, generator.memNums, generator.f)[0];
		FinalObjCluster emptyLists = clusters.stream()
				.filter(c -> c.summary.contains("java.util.ArrayList: " + HeapDumpSample.EMPTY_LISTS + " objects")).findFirst().get();
		// The chain is built from the cluster's aggregated parent, starting at the wasteful
		// objects and walking toward the root.
		List<String> chain = emptyLists.aggrParent.getReverseChain(hs.heap, generator.f);
		// the empty lists, the array of the list that holds them, that list, ..., the GC root
		assertTrue(chain.get(0).startsWith("java.util.ArrayList (" + HeapDumpSample.EMPTY_LISTS + " objects"));
		assertTrue(chain.get(1).startsWith("java.lang.Object[]"));
		assertTrue(chain.get(chain.size() - 1).contains("[GC root: "));
		// The cluster's table holds the object count as text in the first cell of its second row.
		assertEquals(String.valueOf(HeapDumpSample.EMPTY_LISTS), emptyLists.table.get(1)[0]);
	}

	@Test
	void objectsOnTheFinalizerQueueWaitForFinalization() {
		// The first unfinalized root's children are per-class nodes.
		ObjTreeNode[] classes = hs.unfinalizedObjRoots.get(0).getChildren();
		ObjTreeNode pending = Arrays.stream(classes).filter(c -> c.name.endsWith("HeapDumpSample$Pending")).findFirst().get();
		assertEquals(HeapDumpSample.FINALIZABLE, pending.numObjects);
		// The total retained by unfinalized objects covers at least the Pending class node's
		// retained memory.
		assertTrue(hs.unfinalizedObjsRetainedMemory >= pending.retainedMem);
	}

	@Test
	void aFileThatIsNotAHeapDumpIsRefused() throws Exception {
		// The file has a .hprof name but text content, so refusal must come from the content
		// rather than the extension.
		Path text = Files.writeString(dir.resolve("not-a-dump.hprof"), "Full thread dump OpenJDK 64-Bit Server VM");
		DumpCorruptedException e = assertThrows(DumpCorruptedException.class, () -> new Heap(text.toString()));
		assertTrue(e.getMessage().startsWith("Not a HPROF heap dump"));
	}
}
