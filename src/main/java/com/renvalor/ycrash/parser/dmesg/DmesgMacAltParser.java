/*
 * Parses macOS log lines that start with a syslog-style stamp such as "Mar  5 09:12:33" followed
 * by text. Each matching line becomes a MAC entry, and lines that do not match are dropped.
 */
package com.renvalor.ycrash.parser.dmesg;

import com.renvalor.common.entity.OSType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.ycrash.entity.dmesg.DmesgData;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DmesgMacAltParser implements DmesgParser {

	private static final Logger s_logger = LogManager.getLogger(DmesgMacAltParser.class);


	@Override
	public List<DmesgData> parse(List<String> contents) {
		List<DmesgData> dmesgDatas = new ArrayList<>();
		try {
			if (contents == null || contents.isEmpty()) {
				return dmesgDatas;
			}

			// Group 1 is three word characters, one or more spaces, a one- or two-digit day, one
			// space and hh:mm:ss. Group 2 is the non-empty rest after one space. "Mar  5 09:12:33
			// kernel: x" gives "Mar  5 09:12:33" and "kernel: x". The pattern is identical to
			// DmesgParserFactory.isMacAltDmesg.
			Pattern pattern = Pattern.compile("^(\\w{3}\\s+\\d{1,2}\\s\\d{2}:\\d{2}:\\d{2})\\s(.+)$");

			for(String line : contents){
				// A null element throws here. The catch then ends the loop, and the entries parsed
				// so far are returned.
				Matcher matcher = pattern.matcher(line);
				if (matcher.find()) {
					DmesgData dmesgData = new DmesgData(OSType.MAC);
					dmesgData.setTimeStamp(matcher.group(1));
					dmesgData.setDescription(SecurityUtil.forHtmlContent(matcher.group(2)));
					dmesgDatas.add(dmesgData);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse MacOS dmesg: " + ExceptionUtil.getDetails(e));
		}
		return dmesgDatas;
	}

}
