/*
 * Converts periodic jstat samples into GC events by comparing consecutive rows. The parse loop
 * remembers the latest header and the previous numeric row. Each later row whose token count
 * matches the header is parsed and handed with prev to addEvents. get resolves a column name to
 * its index in the current header. The metrics are overwritten on every row, so after the loop
 * they hold the last sample's counters. A failing row is logged and skipped, and prev keeps the
 * last good row.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.JStatMetrics;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.util.ExceptionUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads "jstat -gc [-t]" output: a header naming the columns (S0U, S1U, EU, EC, OU, OC, YGC, YGCT,
 * FGC, FGCT, optionally Timestamp) and one row of numbers per sample. Between two samples, a
 * rise of YGC or FGC is a young or full collection that took the rise of YGCT or FGCT (spread
 * evenly when several happened); sizes are the sample's (KB). The last sample's counters become
 * the log's jstat metrics.
 */
public class JStatParser {
	private static final Logger s_logger = LogManager.getLogger(JStatParser.class);

	public static boolean isJStatData(List<String> lines) {
		if (lines == null) {
			return false;
		}
		// Only the first 50 lines are checked. " EU " needs spaces on both sides, which separates
		// the column from EU-like text inside other words.
		int count = Math.min(lines.size(), 50);
		for (int i = 0; i < count; i++) {
			String line = lines.get(i);
			if (line != null && line.contains("YGCT") && line.contains("FGCT") && line.contains(" EU ")) {
				return true;
			}
		}
		return false;
	}

	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setParserType(GCParserType.JStatParser);
		List<String> header = null;
		double[] prev = null;
		for (String line : lines) {
			try {
				String[] tokens = line.trim().split("\\s+");
				// Any line containing YGCT counts as a header and replaces the column list. prev
				// is kept, so the next row is compared with the last one read.
				if (line.contains("YGCT")) {
					header = Arrays.asList(tokens);
					continue;
				}
				// Blank lines, text lines and rows with a different number of tokens than the
				// header are skipped before any number is parsed.
				if (header == null || tokens.length != header.size()) {
					continue;
				}
				double[] row = new double[tokens.length];
				for (int i = 0; i < tokens.length; i++) {
					// Commas become dots so decimals printed with a comma parse, e.g. "12,5"
					// becomes 12.5. A non-numeric token throws and skips the row.
					row[i] = Double.parseDouble(tokens[i].replace(',', '.'));
				}
				if (prev != null) {
					addEvents(gcLog, header, prev, row, "YGC", "YGCT", GCEventType.YOUNG);
					addEvents(gcLog, header, prev, row, "FGC", "FGCT", GCEventType.FULL);
				}
				gcLog.setJstatMetrics(new JStatMetrics((int) get(header, row, "YGC"), (float) get(header, row, "YGCT"),
						(int) get(header, row, "FGC"), (float) get(header, row, "FGCT")));
				prev = row;
			} catch (Exception e) {
				s_logger.error("Failed to parse the jstat line: " + line + ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return gcLog;
	}

	private static void addEvents(GCLog gcLog, List<String> header, double[] prev, double[] row, String countColumn, String timeColumn,
			GCEventType type) {
		// The count is the rise of the counter between the two samples. No change, or a drop,
		// gives no event.
		int count = (int) (get(header, row, countColumn) - get(header, prev, countColumn));
		if (count <= 0) {
			return;
		}
		// Example: YGC going from 10 to 13 and YGCT from 0.30 to 0.42 gives 3 events of 0.04
		// seconds each.
		float time = (float) (get(header, row, timeColumn) - get(header, prev, timeColumn)) / count;
		// Sizes come from the later sample. The generation sizes get no before value, while the
		// overall size uses the previous sample's total usage as before.
		long young = (long) (get(header, row, "S0U") + get(header, row, "S1U") + get(header, row, "EU"));
		long youngCapacity = (long) (get(header, row, "S0C") + get(header, row, "S1C") + get(header, row, "EC"));
		long old = (long) get(header, row, "OU"), oldCapacity = (long) get(header, row, "OC");
		long prevUsed = (long) (get(header, prev, "S0U") + get(header, prev, "S1U") + get(header, prev, "EU") + get(header, prev, "OU"));
		for (int i = 0; i < count; i++) {
			GCEvent event = new GCEvent();
			if (header.contains("Timestamp")) {
				// The timestamp column's double is passed as text, e.g. 123.4 becomes "123.4". All
				// events from one sample share that time.
				event.setWhen(UniversalTimestampParser.hpTimestamp(String.valueOf(get(header, row, "Timestamp")), gcLog, gcLog.getInitialTimeStamp()));
			}
			event.setGcEventType(type);
			GCTime gcTime = new GCTime(time);
			gcTime.setSTWTime(time);
			event.setGcTime(gcTime);
			event.setYoungGenSize(new EventHeapSize(null, young, youngCapacity));
			event.setOldGenSize(new EventHeapSize(null, old, oldCapacity));
			event.setOverallSize(new EventHeapSize(prevUsed, young + old, youngCapacity + oldCapacity));
			gcLog.addGCEvent(event);
		}
	}

	private static double get(List<String> header, double[] row, String column) {
		int index = header.indexOf(column);
		// A missing column reads as 0. For example, without Timestamp or a capacity column, those
		// figures simply add nothing.
		return index == -1 ? 0 : row[index];
	}
}
