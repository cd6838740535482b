/*
 * Parses Windows PowerShell-style event lines of the form "dd/dd/dddd hh:mm:ss [Type]: message"
 * into WINDOWS entries with timestamp, entry type and description. It skips header lines and any
 * line that does not match. It uses find() rather than the factory's matches(), so lines with
 * extra leading or trailing text still parse.
 */
package com.renvalor.ycrash.parser.dmesg;

import com.renvalor.common.entity.OSType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.ycrash.entity.dmesg.DmesgData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tika.parser.txt.CharsetDetector;

public class DmesgWindowsPSParser implements DmesgParser {

	private static final Logger s_logger = LogManager.getLogger(DmesgWindowsPSParser.class);


	@Override
	public List<DmesgData> parse(List<String> contents) {
		List<DmesgData> dmesgDatas = new ArrayList<>();
		if (contents == null || contents.isEmpty()) {
			return dmesgDatas;
		}
		try {
			Pattern pattern = Pattern.compile("(\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}) \\[(\\w+)\\]: (.*)");
			for(String line : contents){

				// Ignore "Index" and "-----" header
				if(line.trim().startsWith("Index") || line.trim().startsWith("-")) {
					continue;
				}
				// If the detected charset name is unsupported, getBytes throws. That ends the
				// whole loop, and the entries parsed so far are returned.
				String lines = detectCharset(line);
				byte[] lineBytes = line.getBytes(lines);
				new String(lineBytes,"UTF-8");
				// Matching runs on the original line, not on the converted bytes.
				Matcher matcher = pattern.matcher(line);
				if (matcher.find()) {
					DmesgData dmesgData = new DmesgData(OSType.WINDOWS);
					dmesgData.setTimeStamp(matcher.group(1));
					// The type is captured with \w+, so a bracketed type containing spaces or
					// punctuation makes the line not match.
					dmesgData.setEntryType(matcher.group(2));
					dmesgData.setDescription(SecurityUtil.forHtmlContent(matcher.group(3)));
					dmesgDatas.add(dmesgData);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse windows ps dmesg: " + ExceptionUtil.getDetails(e));
		}
		return dmesgDatas;
	}
	/**
	 * Runs the detector on the string's bytes in the platform default charset and returns the name
	 * of its best match.
	 */
	private static String detectCharset(String text) throws IOException {
		CharsetDetector detector = new CharsetDetector();
		detector.setText(text.getBytes());
		String charset = detector.detect().getName();
		return charset;
	}
}
