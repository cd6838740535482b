/*
 * Each constant pairs the text to find in a log line with a label for reports and a pause flag.
 * Only the three Pause constants are stop-the-world, and isYoungGC is false for every constant.
 */
package com.renvalor.diamondgc.entity.z;

import com.renvalor.diamondgc.entity.GCPhase;

/**
 * Kinds of ZGC log lines, each with the text that identifies it. ZGCParser takes the first constant
 * whose text occurs in a line, so a text that contains another's is declared before it.
 */
public enum ZPhase implements GCPhase {
	/**
	 * Matches only where the words follow a space and precede " (", so a bare "Allocation Stall"
	 * does not match.
	 */
	ALLOCATION_STALL(" Allocation Stall (", "Allocation Stall"),
	OOMERROR_IN_THREAD("Out Of Memory (", "Out Of Memory"),
	STRING_DEDUP(",stringdedup", "String Deduplication"),
	JVM_ARGS(" jvm_args: ", "JVM Arguments"),
	YOUNG_GEN_STATS("Young Generation Statistics:", "Young Generation"),
	OLD_GEN_STATS("Old Generation Statistics:", "Old Generation"),
	MEMORY_USAGE("%)->", "Memory Usage"),
	CAPACITY("Capacity:", "Capacity"),
	USED(" Used: ", "Used"),
	METASPACE(" Metaspace: ", "Metaspace"),
	PAUSE_MARK_START("Pause Mark Start", "Pause Mark Start", true),
	PAUSE_MARK_END("Pause Mark End", "Pause Mark End", true),
	PAUSE_RELOCATE_START("Pause Relocate Start", "Pause Relocate Start", true),
	CONCURRENT_MARK_FREE("Concurrent Mark Free", "Concurrent Mark Free"),
	CONCURRENT_MARK_CONTINUE("Concurrent Mark Continue", "Concurrent Mark Continue"),
	/**
	 * "Concurrent Mark Free" and "Concurrent Mark Continue" also contain "Concurrent Mark ", which
	 * is why both precede this constant.
	 */
	CONCURRENT_MARK("Concurrent Mark ", "Concurrent Mark"),
	/**
	 * Only the shortened text must occur in a line; the longer label is for display.
	 */
	CONCURRENT_PROCESS_NON_STRONG_REFERENCES("Concurrent Process Non-Strong", "Concurrent Process Non-Strong References"),
	CONCURRENT_RESET_RELOCATION_SET("Concurrent Reset Relocation Set", "Concurrent Reset Relocation Set"),
	CONCURRENT_SELECT_RELOCATION_SET("Concurrent Select Relocation Set", "Concurrent Select Relocation Set"),
	CONCURRENT_RELOCATE("Concurrent Relocate", "Concurrent Relocate");

	private final String matchText;
	private final String displayText;
	private final boolean stwPhase;

	/**
	 * Non-pause constants use this constructor, which sets the flag to false.
	 */
	ZPhase(String matchText, String displayText) {
		this(matchText, displayText, false);
	}

	ZPhase(String matchText, String displayText, boolean stwPhase) {
		this.matchText = matchText;
		this.displayText = displayText;
		this.stwPhase = stwPhase;
	}

	public String getMatchText() {
		return matchText;
	}

	@Override
	public String getDisplayText() {
		return displayText;
	}

	@Override
	public boolean isSTWPhase() {
		return stwPhase;
	}

	@Override
	public boolean isYoungGC() {
		return false;
	}
}
