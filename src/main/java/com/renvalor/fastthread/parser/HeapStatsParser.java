/*
 * Collects generation sizes from the heap block into one JVMHeapStats. parseHeapStats walks the
 * indented lines using peek before next, so the first non-indented line is left unread for the
 * caller. Each recognised line fills a size/peak pair through kb. When no whole-heap line was
 * seen, young plus old stand in for the overall size.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.JVMHeapStats;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the "Heap" block a HotSpot thread dump (kill -3, jcmd GC.heap_info) ends with:
 * Heap
 *  PSYoungGen      total 76288K, used 3932K [0x000000076ab00000, ...)
 *  ParOldGen       total 175104K, used 0K [0x00000006c0000000, ...)
 *  Metaspace       used 2696K, capacity 4486K, committed 4864K, reserved 1056768K
 * Sizes are kept in KB: a generation's size is its total (capacity) and its peak is the used
 * part.
 */
public class HeapStatsParser {

	public static final String HEAP = "Heap";
	private static final Pattern TOTAL = Pattern.compile("total (\\d+)K");
	private static final Pattern USED = Pattern.compile("used (\\d+)K");
	private static final Pattern COMMITTED = Pattern.compile("committed (\\d+)K");

	public static boolean isHeapStatsStart(String line) {
		return line != null && line.trim().equals(HEAP);
	}

	/**
	 * Consumes the indented lines that follow; skips a leading "Heap" line.
	 */
	public static JVMHeapStats parseHeapStats(PeekingIterator<String> iterator) {
		JVMHeapStats heapStats = new JVMHeapStats();
		boolean found = false;
		while (iterator.hasNext()) {
			String line = iterator.peek();
			// A 'Heap' line is skipped only before any recognised line; once found is set, it ends
			// the block like any other non-indented line.
			if (isHeapStatsStart(line) && !found) {
				iterator.next();
				continue;
			}
			if (line == null || line.isEmpty() || !Character.isWhitespace(line.charAt(0))) {
				break;
			}
			iterator.next();
			String trimmedLine = line.trim();
			Long total = kb(TOTAL, trimmedLine);
			Long used = kb(USED, trimmedLine);
			if (trimmedLine.startsWith("Metaspace")) {
				// Metaspace has no total, so its size is the committed figure: the sample line
				// gives a size of 4864 and a peak of 2696.
				heapStats.setMetaSpaceSize(kb(COMMITTED, trimmedLine));
				heapStats.setPeakMetaSpaceSize(used);
			} else if (trimmedLine.startsWith("PSPermGen") || trimmedLine.startsWith("Perm") || trimmedLine.contains("perm gen")) {
				heapStats.setPermGenSize(total);
				heapStats.setPeakPermGenSize(used);
			} else if (trimmedLine.startsWith("PSYoungGen") || trimmedLine.startsWith("def new generation") || trimmedLine.startsWith("par new generation")) {
				heapStats.setYoungGenSize(total);
				heapStats.setPeakYoungGenSize(used);
			} else if (trimmedLine.startsWith("ParOldGen") || trimmedLine.startsWith("PSOldGen") || trimmedLine.startsWith("tenured generation")
					|| trimmedLine.startsWith("concurrent mark-sweep generation")) {
				heapStats.setOldGenSize(total);
				heapStats.setPeakOldGenSize(used);
			} else if (trimmedLine.startsWith("garbage-first heap") || trimmedLine.startsWith("ZHeap") || trimmedLine.startsWith("Shenandoah")) {
				heapStats.setOverallSize(total);
				heapStats.setPeakOverallSize(used);
			} else {
				// Unrecognised indented lines, such as region or class space details, are consumed
				// but do not set found.
				continue;
			}
			found = true;
		}
		// For the parallel collector sample, overall is 76288 + 175104 = 251392 KB and peak is
		// 3932 + 0 = 3932 KB.
		if (heapStats.getOverallSize() == 0L && (heapStats.getYoungGenSize() > 0 || heapStats.getOldGenSize() > 0)) {
			heapStats.setOverallSize(heapStats.getYoungGenSize() + heapStats.getOldGenSize());
			heapStats.setPeakOverallSize(heapStats.getPeakYoungGenSize() + heapStats.getPeakOldGenSize());
		}
		// Null means no recognised line was found, even if indented lines were consumed.
		return found ? heapStats : null;
	}

	private static Long kb(Pattern pattern, String line) {
		Matcher matcher = pattern.matcher(line);
		// A missing figure counts as 0, never null.
		return matcher.find() ? Long.valueOf(matcher.group(1)) : 0L;
	}
}
