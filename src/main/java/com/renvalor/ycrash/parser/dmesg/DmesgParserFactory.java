/*
 * Chooses a DmesgParser by checking the first five lines of input, in order, against known
 * formats. The first line that matches decides; otherwise the Linux parser is the fallback. Per
 * line, the checks run in this order: Windows PowerShell stamp, "Event[0]", bracketed macOS
 * seconds, syslog-style macOS stamp.
 */
package com.renvalor.ycrash.parser.dmesg;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DmesgParserFactory {

	private static final Logger s_logger = LogManager.getLogger(DmesgParserFactory.class);

	public static DmesgParser chooseParser(List<String> contents) {

		try {

			// Blank lines count toward the five-line budget even though they are skipped. Null
			// contents throws here and falls through to the Linux parser.
			int linesToParse = Math.min(5, contents.size());
			int counter = 0;

			for (String line : contents) {

				if (++counter > linesToParse) {
					break;
				}
				if (!StringUtil.isValid(line)) {
					continue;
				}

				if (DmesgParserFactory.isWinPSDmesg(line)) {
					return new DmesgWindowsPSParser();
				}

				if (line.startsWith("Event[0]")) {
					return new DmesgWindowsCPParser();
				}

				if(isMacDmesg(line)){
					return new DmesgMacParser();
				}

				if(isMacAltDmesg(line)){
					return new DmesgMacAltParser();
				}
			}

		} catch (Exception e) {
			s_logger.error("Failed to choose Dmesg parser: " + ExceptionUtil.getDetails(e));
		}

		return new DmesgLinuxParser();
	}

	public static boolean isMacDmesg(String line) {
		try {
			// split drops trailing empty strings, so "[12.5]" alone gives length 1 and returns
			// false, while "[12.5] x" and "[12.5]: x" both reach the pattern.
			String[] timestampDesc = line.split("]");
			if(timestampDesc.length > 1) {
				String timestamp = timestampDesc[0] + "]";
				// find() accepts "[digits.digits]" anywhere in the part before the first "]",
				// including after leading text.
				Pattern pattern = Pattern.compile("\\[(\\d+\\.\\d+)\\]");
				Matcher matcher = pattern.matcher(timestamp);
				return matcher.find();
			}
		} catch (Exception e) {
			s_logger.error("Failed to identify mac dmesg: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	public static boolean isMacAltDmesg(String line) {
		try {
			// Same pattern as DmesgMacAltParser, so every line that selects that parser can also
			// be parsed by it.
			Pattern pattern = Pattern.compile("^(\\w{3}\\s+\\d{1,2}\\s\\d{2}:\\d{2}:\\d{2})\\s(.+)$");
			Matcher matcher = pattern.matcher(line);
			return matcher.find();
		} catch (Exception e) {
			s_logger.error("Failed to identify mac Alternate dmesg: " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}

	public static boolean isWinPSDmesg(String line) {
		try {
			// matches() requires the entire line to be "dd/dd/dddd hh:mm:ss [Word]: text". Any
			// exception is swallowed without logging and gives false.
			Pattern pattern = Pattern.compile("(\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}) \\[(\\w+)\\]: (.*)");
			Matcher matcher = pattern.matcher(line);
			return matcher.matches();
		} catch (Exception e) {
		}

		return Boolean.FALSE;
	}

}
