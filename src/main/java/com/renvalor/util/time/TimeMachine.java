/*
 * Accumulates total elapsed nanoseconds and hit counts per parsing phase in concurrent maps of
 * atomic counters, all gated by one static activation flag. Callers take timestamps with getTime,
 * pass the difference to logEventTime for an instance such as the shared tMachine, and may fold
 * instances together with merge. printTime then logs every phase with positive time, largest
 * first. While the flag is false, each of these returns early.
 */
package com.renvalor.util.time;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeMachine {

	protected static final Logger s_logger = LogManager.getLogger(TimeMachine.class);

	private final Map<LogParsingPhase, AtomicLong> eventsTime = new ConcurrentHashMap<>();
	private final Map<LogParsingPhase, AtomicLong> eventsCount = new ConcurrentHashMap<>();

	/**
	 * Starts false, so nothing is recorded, merged or printed until it is set.
	 */
	public static boolean isActivated = false;

	public static TimeMachine tMachine = new TimeMachine();

	public static TimeMachine getMachine() {
		return tMachine;
	}

	/**
	 * Adds the duration to the phase total and increments its count; a null tm is ignored. The two
	 * updates are separate atomic steps.
	 */
	public static void logEventTime(TimeMachine tm, LogParsingPhase event, long duration) {

		if (!isActivated) {
			return;
		}

		if (tm != null) {
			AtomicLong time = tm.eventsTime.computeIfAbsent(event, k -> new AtomicLong(0));
			time.addAndGet(duration);
			AtomicLong count = tm.eventsCount.computeIfAbsent(event, k -> new AtomicLong(0));
			count.incrementAndGet();
		}
	}

	private static final DecimalFormat MILLIS_FORMAT = new DecimalFormat("#0.00");

	/**
	 * Picks the largest unit that keeps the value under its next step; for example, 1,500,000 ns
	 * gives 1500 µs, which is too many, then 1.5 ms, printed as "1.50 ms".
	 */
	private static String formatSmart(long nanos) {
		if (nanos < 1_000) {
			return nanos + " ns";
		}

		double micros = nanos / 1_000.0;
		if (micros < 1_000) {
			return String.format("%.2f \u00b5s", micros);
		}

		double millis = nanos / 1_000_000.0;
		if (millis < 1_000) {
			return String.format("%.2f ms", millis);
		}

		double seconds = nanos / 1_000_000_000.0;
		if (seconds < 60) {
			return String.format("%.2f sec", seconds);
		}

		double minutes = seconds / 60.0;
		if (minutes < 60) {
			return String.format("%.2f min", minutes);
		}

		double hours = minutes / 60.0;
		return String.format("%.2f hr", hours);
	}

	public void printTime() {
		if (!isActivated || eventsTime.isEmpty()) {
			return;
		}

		s_logger.info("Time Spent in Each Event (sorted by duration):");

		// Phases with zero total are skipped.
		eventsTime.entrySet().stream()
				.filter(e -> e.getValue().get() > 0)
				.sorted((e1, e2) -> Long.compare(e2.getValue().get(), e1.getValue().get()))
				.forEach(entry -> {
					LogParsingPhase phase = entry.getKey();
					long nanos = entry.getValue().get();
					// A phase with time but no count entry reports zero hits.
					long hits = eventsCount.getOrDefault(phase, new AtomicLong(0)).get();
					s_logger.info("{} --> {} (hits: {})", phase, formatSmart(nanos), hits);
				});
	}
	
	/**
	 * Returns 0 when inactive, so an end-minus-start difference is also 0.
	 */
	public static long getTime() {
		return isActivated ? System.nanoTime() : 0L;
	}

	/**
	 * Adds the other instance's totals and counts into this one phase by phase, creating missing
	 * entries.
	 */
	public void merge(TimeMachine other) {
	    if (!isActivated || other == null) {
	        return;
	    }

	    // Merge time
	    for (Map.Entry<LogParsingPhase, AtomicLong> entry : other.eventsTime.entrySet()) {
	        LogParsingPhase phase = entry.getKey();
	        long otherTime = entry.getValue().get();
	        eventsTime.computeIfAbsent(phase, k -> new AtomicLong(0)).addAndGet(otherTime);
	    }

	    // Merge count
	    for (Map.Entry<LogParsingPhase, AtomicLong> entry : other.eventsCount.entrySet()) {
	        LogParsingPhase phase = entry.getKey();
	        long otherCount = entry.getValue().get();
	        eventsCount.computeIfAbsent(phase, k -> new AtomicLong(0)).addAndGet(otherCount);
	    }
	}
}
