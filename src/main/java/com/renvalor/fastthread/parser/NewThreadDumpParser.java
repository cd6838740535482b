/*
 * Recognises where a new thread dump begins in a stream of log lines and creates an empty
 * ThreadDump for it. parse first tries to read a timestamp from the current line. If one is found,
 * it peeks at the next line, reads a HotSpot JVM type from it, and when that line is a dump header
 * it consumes the line and returns a dump with both values. Otherwise the current line is
 * classified by newThreadDumpStartType, and a Software AG header takes its timestamp from the
 * following line. Errors become null.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NewThreadDumpParser {

	private static final Logger s_logger = LogManager.getLogger(NewThreadDumpParser.class);

	/**
	 * this is for software AG
	 * Fri Jul 02 11:12:58 EDT 2021
	 */
	public static final String DATE_PATTERN_SOFTWAREAG = "EEE MMM dd HH:mm:ss zzz yyyy";

	// below is the "primary" date pattern
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static boolean isNewThreadDumpStart(String line) {
		if (newThreadDumpStartType(line) != null) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	private static enum TdType {
		NORMAL,
		SOFTWARE_AG
	};

	/**
	 * Checks run in order and the first hit wins. The "mixed mode):" ending is tested first so a
	 * Software AG header with that ending is still told apart, while "Full thread dump Java
	 * HotSpot(TM) 64-Bit Server VM (23.0-b21 mixed mode):" yields NORMAL there.
	 */
	public static TdType newThreadDumpStartType(String line) {
		try {
			if (StringUtil.isValid(line) == false) return null;

			if (line.endsWith("mixed mode):")) {
				if (line.startsWith("Integration Server thread dump")) {
					return TdType.SOFTWARE_AG;
				}
				return TdType.NORMAL;
			}
			if (line.indexOf("THREAD DUMP START") != -1)
				return TdType.NORMAL;

			if (line.indexOf("Full thread dump") != -1)
				return TdType.NORMAL;

			if (line.indexOf("Full Thread Dump") != -1)
				return TdType.NORMAL;

			if (line.indexOf("FULL THREAD DUMP") != -1)
				return TdType.NORMAL;

			if (line.indexOf("Thread dump triggered") != -1)
				return TdType.NORMAL;

			if (line.indexOf("Attaching to process ID") != -1)
				return TdType.NORMAL;

			if (line.indexOf("Dumped this Thread") != -1)
				return TdType.NORMAL;

			if (line.startsWith("0SECTION"))
				return TdType.NORMAL;

			if (line.indexOf(" JVM information:") != -1)
				return TdType.NORMAL;

			if (line.startsWith("Thread Dump for PID"))
				return TdType.NORMAL;

			if (line.trim().equals("Thread Dump"))
				return TdType.NORMAL;

			if (line.indexOf("=== Threads on") != -1)
				return TdType.NORMAL;

			// Reached only by Software AG headers that lack the "mixed mode):" ending and every
			// earlier marker.
			if (line.startsWith("Integration Server thread dump"))
				return TdType.SOFTWARE_AG;

			return null;

		} catch (Exception e) {
			s_logger.error("Failed to compute whether new Thread Dump started or not: "
					+ ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public ThreadDump parse(String currentLine, PeekingIterator<String> iterator) {
		ThreadDump threadDump = null;
		try {

			Calendar timeStamp = parseDate(currentLine);
			String jvmType=null;
			if (timeStamp != null) {
				// After a timestamp, the peeked line becomes currentLine, so every check below
				// inspects that line. An exhausted iterator makes peek throw, and the catch
				// returns null.
				currentLine = iterator.peek();
				jvmType = parseJVMtype(currentLine, iterator);
			}
			// jvmType is only set when a timestamp was found. If the peeked line is no header
			// here, the later classification of the same line also gives null.
			if (timeStamp != null || jvmType != null) {
				String nextLine = iterator.peek();
				if (isNewThreadDumpStart(nextLine)) {
					threadDump = new ThreadDump();
					threadDump.setJVMType(jvmType);
					threadDump.setTimestamp(timeStamp);
					// Consumes the peeked header so the caller's next read starts after it.
					iterator.next();  //consume the extra line
					return threadDump;
				}
			}

			TdType tdType = newThreadDumpStartType(currentLine);
			if (tdType == null) {
				return null;
			}

			switch (tdType) {
				case SOFTWARE_AG:
					threadDump = new ThreadDump();
					// The timestamp sits on the line after the header and peek leaves that line in
					// the iterator. An unparsable line gives a null timestamp.
					threadDump.setTimestamp(softwareAGTimeStamp(iterator.peek()));
					break;
				case NORMAL:
				default:
					threadDump = new ThreadDump();
			}
			return threadDump;
		} catch (Exception e) {
			s_logger.error("Failed to parse NewThreadDump " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Parsing a zone name may overwrite the format's time zone, so the calendar takes its zone
	 * from the format afterwards rather than from the JVM default. Null or mismatching input
	 * returns null.
	 */
	public static Calendar softwareAGTimeStamp(String dateString) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN_SOFTWAREAG);
			Date date = format.parse(dateString);
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			String timeZoneId = format.getTimeZone().getID();
			TimeZone tz = TimeZone.getTimeZone(timeZoneId);
			calendar.setTimeZone(tz);
			return calendar;
		}catch (Exception e) {
			return null;
		}
	}

	/**
	 * Finds the first "dddd-dd-" run anywhere in the line and captures it through to the line's
	 * end.
	 */
	private static final Pattern PATTERN = Pattern.compile("\\d\\d\\d\\d-\\d\\d-.*");

	public static Calendar parseDate(String currentLine) {
		Date date = null;
		try {
			if (StringUtil.isValid(currentLine) == false) return null;
			Matcher matcher = PATTERN.matcher(currentLine);
			if (!matcher.find()) return null;

			// SimpleDateFormat.parse reads from the start and ignores trailing text, so words
			// after the seconds do not stop a match.
			String dateStr = matcher.group();
			SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
			try {
				date = format.parse(dateStr);
			} catch (ParseException e) {
				// Fallback for stamps with a 'T' between date and time, which the space pattern
				// rejects. A second failure reaches the outer catch and returns null.
				format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				date = format.parse(dateStr);
			}
			// The calendar keeps the JVM default time zone because no zone is read from the line.
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			return calendar;
		} catch (Exception e) {
			return null;
		}
	}


	public static final String PREFIX = "Full thread dump Java HotSpot(TM) ";

	/**
	 * Class logic to get the JVM type.
	 * <p>
	 * An example line goes like this:
	 * Full thread dump Java HotSpot(TM) 64-Bit Server VM (23.0-b21 mixed mode):
	 * <p>
	 * Ensuring that we get only JVM Type Info
	 */
	public String parseJVMtype(String line, PeekingIterator<String> iterator) {

		if (StringUtil.isValid(line) == false) return null; // wont contain valid jvm info;
		if (line.startsWith(PREFIX) == false) return null; // dude, this is not what we were seeking for!

		// Starts at the prefix's trailing space and drops the last character, so the example above
		// yields " 64-Bit Server VM (23.0-b21 mixed mode)", with a leading space and no colon.
		return line.substring(PREFIX.length() - 1, line.length() - 1);
	}
}
