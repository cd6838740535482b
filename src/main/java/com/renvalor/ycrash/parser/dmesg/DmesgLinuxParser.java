/*
 * Parses Linux dmesg lines of the form "[timestamp] text" into DmesgData entries. Its
 * line-splitting loop is public and static, and the macOS parser reuses it with a different
 * delimiter. parse returns an empty list for null or empty input, and if something fails it logs
 * the error and returns the entries added before the failure.
 */
package com.renvalor.ycrash.parser.dmesg;

import com.renvalor.common.entity.OSType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.dmesg.DmesgData;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DmesgLinuxParser implements DmesgParser {

	private static final Logger s_logger = LogManager.getLogger(DmesgLinuxParser.class);


	@Override
	public List<DmesgData> parse(List<String> contents) {
		List<DmesgData> dmesgDatas = new ArrayList<>();
		try {
			if (contents == null || contents.isEmpty()) {
				return dmesgDatas;
			}

			// "]" ends the bracketed seconds value that starts each Linux line.
			parseLines(contents, dmesgDatas, OSType.LINUX, "]");
		} catch (Exception e) {
			s_logger.error("Failed to parse Linux dmesg: " + ExceptionUtil.getDetails(e));
		}
		return dmesgDatas;
	}

	/**
	 * Parse lines of Unix systems
	 */
	public static void parseLines(List<String> contents, List<DmesgData> dmesgDatas, OSType osType, String delimiter) {
		for (String line : contents) {
			// Only invalid lines are skipped. Every other line produces exactly one entry, even
			// when it lacks the delimiter.
			if (!StringUtil.isValid(line)) {
				continue;
			}

			DmesgData dmesgData = new DmesgData(osType);

			// Example: "[12.5] usb ok" gives timestamp "12.5" and description " usb ok". The line
			// is split only at the first delimiter, so later delimiters stay in the description.
			String[] dmesg = line.split(delimiter, 2);
			// Without the delimiter, no timestamp is set and the whole line becomes the
			// description.
			if(dmesg.length > 1){
				// Every "[" in the prefix is removed, but whitespace is kept: "[  5.1] x" gives
				// the timestamp "  5.1".
				String dmesgTimeStamp = dmesg[0].replace("[", "");
				dmesgData.setTimeStamp(dmesgTimeStamp);
			}

			// Only the description passes through SecurityUtil.forHtmlContent; the timestamp is
			// stored as split.
			dmesgData.setDescription(SecurityUtil.forHtmlContent(dmesg.length > 1 ? dmesg[1] : dmesg[0]));
			dmesgDatas.add(dmesgData);
		}
	}

}
