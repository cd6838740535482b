/*
 * Turns each recognised logcat GC line into one event of a new GCLog, trying the ART pattern first
 * and the Dalvik one only if it fails. Lines matching neither are skipped, and a line that throws
 * is logged and skipped, so one bad line never ends the parse. Sizes go through BytesFormatter to
 * the kb format, and durations become seconds.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.ValueBytes;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads Android logcat GC lines. ART: "04-14 05:34:11.859 24206 5143 I art : Background concurrent
 * mark sweep GC freed 2048(64KB) AllocSpace objects, 0(0B) LOS objects, 40% free, 12MB/20MB,
 * paused 1.2ms total 25.3ms"; Dalvik: "GC_CONCURRENT freed 2049K, 45% free 5678K/10240K, paused
 * 2ms+3ms, total 30ms". The collection kind (text before " GC freed", or the GC_ name) is kept as
 * the event's cause; the paused times are its pauses, the total its duration.
 */
public class AndroidGCLogParser {
	private static final Logger s_logger = LogManager.getLogger(AndroidGCLogParser.class);

	public static final Pattern ART = Pattern.compile(": (.+?) GC freed [^(]*\\(([0-9.]+[KMG]?B)\\).*?(\\d+(?:\\.\\d+)?[KMG]?B)/(\\d+(?:\\.\\d+)?[KMG]?B), paused ([^ ]+) total ([0-9.]+)(ms|us|s)");
	public static final Pattern DALVIK = Pattern.compile("(GC_\\w+) freed ([0-9]+[KMG]), \\d+% free ([0-9]+[KMG])/([0-9]+[KMG]), paused ([^ ,]+)(?:, total ([0-9.]+)(ms|us|s))?");
	public static final Pattern DURATION = Pattern.compile("([0-9.]+)(ms|us|s)");

	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setAndroidGCLog(Boolean.TRUE);
		gcLog.setParserType(GCParserType.AndroidGCLogParser);
		for (String line : lines) {
			try {
				Matcher m = ART.matcher(line);
				boolean art = m.find();
				if (!art) {
					m = DALVIK.matcher(line);
					if (!m.find()) {
						continue;
					}
				}
				GCEvent event = new GCEvent();
				event.setWhen(UniversalTimestampParser.parse(TimestampType.ANDROID, line, gcLog));
				String kind = m.group(1).trim();
				List<String> causes = new ArrayList<>();
				causes.add(kind);
				event.setGCCauseTypes(causes);
				// Kinds naming an explicit or allocation-triggered collection count as FULL, e.g.
				// "GC_FOR_ALLOC" or "Explicit concurrent mark sweep", while "GC_CONCURRENT" and
				// "Background concurrent mark sweep" are YOUNG. Matching is case-sensitive, so
				// "GC_FOR_ALLOC" is caught by "FOR_ALLOC", not by "Alloc".
				event.setGcEventType(kind.contains("Explicit") || kind.contains("Alloc") || kind.contains("EXPLICIT")
						|| kind.contains("FOR_ALLOC") ? GCEventType.FULL : GCEventType.YOUNG);
				// For the ART example, freed is "64KB", used "12MB" and total "20MB"; the heap
				// before is taken as used plus freed.
				long freed = toKB(m.group(2)), used = toKB(m.group(3)), total = toKB(m.group(4));
				event.setOverallSize(new EventHeapSize(used + freed, used, total));
				List<Float> pauses = new ArrayList<>();
				float pauseSum = 0;
				// Dalvik's "2ms+3ms" gives pauses of 0.002 and 0.003 and a sum of 0.005.
				for (String pause : m.group(5).split("\\+")) {
					float seconds = seconds(pause);
					pauses.add(seconds);
					pauseSum += seconds;
				}
				// Without a total, which the Dalvik pattern allows, real time is the pause sum and
				// concurrent time is 0. "total 30ms" with 0.005 of pauses gives concurrent 0.025,
				// and a total below the sum clamps concurrent to 0.
				float real = m.group(6) != null ? seconds(m.group(6) + m.group(7)) : pauseSum;
				GCTime gcTime = new GCTime(real);
				gcTime.setSTWTime(pauseSum);
				gcTime.setPhaseSTWTimes(pauses);
				gcTime.setConcurrentTime(Math.max(0, real - pauseSum));
				event.setGcTime(gcTime);
				gcLog.addGCEvent(event);
			} catch (Exception e) {
				s_logger.error("Failed to parse the log line: " + line + ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return gcLog;
	}

	private static long toKB(String size) {
		// Dalvik sizes lack the B, so "2049K" becomes "2049KB" before parsing; ART sizes already
		// end in B.
		String text = size.endsWith("B") ? size : size + "B";
		ValueBytes vb = BytesFormatter.extractValueBytes(text);
		return (long) BytesFormatter.convertTo(vb.getValue(), vb.getFormat(), BytesFormatter.Format.kb);
	}

	private static float seconds(String duration) {
		Matcher m = DURATION.matcher(duration);
		if (!m.find()) {
			return 0;
		}
		float value = Float.parseFloat(m.group(1));
		// The suffix picks the divisor: "1.2ms" gives 0.0012, "500us" gives 0.0005 and "2s" gives
		// 2; text without a number and unit gives 0.
		return "ms".equals(m.group(2)) ? value / 1000 : "us".equals(m.group(2)) ? value / 1000000 : value;
	}
}
