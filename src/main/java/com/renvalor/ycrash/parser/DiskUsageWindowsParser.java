/*
 * Reads the Windows disk listing by column name: a line holding the free-space header sets the
 * column order, and each later line with the same number of fields becomes a DFData named after
 * its Caption, DeviceID or Name column, else its first field.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.entity.df.DFData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses the Windows logical disk listing ("Caption  FreeSpace  Size", sizes in bytes). A disk
 * without a size (e.g. an empty drive) is skipped.
 */
public class DiskUsageWindowsParser extends DiskUsageParser {

	private static final Logger s_logger = LogManager.getLogger(DiskUsageWindowsParser.class);

	@Override
	public List<DFData> parse(List<String> content) {
		List<DFData> dfDatas = new ArrayList<>();
		List<String> header = null;
		for (String line : content) {
			try {
				String trimmed = line.trim();
				if (trimmed.isEmpty()) {
					continue;
				}
				String[] tokens = trimmed.split("\\s+");
				if (trimmed.contains(DiskUsageParserFactory.FREESPACE)) {
					header = Arrays.asList(tokens);
					continue;
				}
				// A row whose field count differs from the header, such as one with an empty
				// column, is skipped because fields are matched by position.
				if (header == null || tokens.length != header.size()) {
					continue;
				}
				int nameIndex = header.indexOf("Caption") >= 0 ? header.indexOf("Caption") : header.indexOf("DeviceID");
				if (nameIndex < 0) {
					nameIndex = header.indexOf("Name");
				}
				double free = Double.parseDouble(tokens[header.indexOf(DiskUsageParserFactory.FREESPACE)]);
				double size = Double.parseDouble(tokens[header.indexOf("Size")]);
				if (size <= 0) {
					continue;
				}
				DFData dfData = new DFData();
				String name = nameIndex >= 0 ? tokens[nameIndex] : tokens[0];
				dfData.setFileSystem(name);
				dfData.setMountedOn(name);
				// Bytes are divided by 1024 so the total reaches parseTotal in kilobytes, the unit
				// of df's 1K-blocks column.
				DiskUsageMacParser.parseTotal(dfData, String.valueOf((float) (size / 1024)));
				// Used percent is (size - free) * 100 / size; e.g. size 100 GB with 25 GB free
				// gives 75 used and 25 available.
				float used = TopAnalyzer.round((float) ((size - free) * 100 / size));
				dfData.setUsed(used);
				dfData.setAvailable(100 - used);
				dfDatas.add(dfData);
			} catch (Exception e) {
				s_logger.error("Failed to parse disk line: " + line + ", " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return dfDatas;
	}
}
