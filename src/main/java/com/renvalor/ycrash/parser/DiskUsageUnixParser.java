/*
 * Reads df output line by line, skipping blank and header lines, and turns each data line into a
 * DFData with file system, total, used and available percent, and mount point. A file system name
 * standing alone on a line is held until the next line, so a wrapped entry still forms one record.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.entity.df.DFData;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses Linux df output ("Filesystem 1K-blocks Used Available Use% Mounted on", also df -h and
 * localized headers with "Uso%"). A file system name too long for its column stands alone on a
 * line and its figures follow on the next one.
 */
public class DiskUsageUnixParser extends DiskUsageParser {

	private static final Logger s_logger = LogManager.getLogger(DiskUsageUnixParser.class);

	@Override
	public List<DFData> parse(List<String> content) {
		List<DFData> dfDatas = new ArrayList<>();
		String pendingFileSystem = null;
		for (String line : content) {
			try {
				String trimmed = line.trim();
				// Lines holding either header marker from DiskUsageParserFactory are skipped as
				// headers.
				if (trimmed.isEmpty() || trimmed.contains(DiskUsageParserFactory.AVAILABLE)
						|| trimmed.contains(DiskUsageParserFactory.USE_SPANISH_PERCENTAGE)) {
					continue;
				}
				String[] tokens = trimmed.split("\\s+");
				if (tokens.length == 1) {
					pendingFileSystem = tokens[0];
					continue;
				}
				// A held name is joined only to a five-field line, e.g. "/dev/mapper/vg-root" then
				// "20511312 9876544 9569864 51% /" gives six fields; any other line drops the held
				// name.
				if (pendingFileSystem != null && tokens.length == 5) {
					String[] joined = new String[6];
					joined[0] = pendingFileSystem;
					System.arraycopy(tokens, 0, joined, 1, 5);
					tokens = joined;
				}
				pendingFileSystem = null;
				if (tokens.length < 6 || !tokens[4].endsWith(DiskUsageMacParser.PERCENTAGE)) {
					continue;
				}
				DFData dfData = new DFData();
				dfData.setFileSystem(tokens[0]);
				DiskUsageMacParser.parseTotal(dfData, tokens[1]);
				// Used and available come from the Use% column alone, not from the block counts:
				// 51% gives used 51 and available 49.
				float used = TopAnalyzer.round(Float.parseFloat(tokens[4].replace(DiskUsageMacParser.PERCENTAGE, "")));
				dfData.setUsed(used);
				dfData.setAvailable(100 - used);
				// A mount point may hold spaces: everything after the Use% column.
				StringBuilder mountedOn = new StringBuilder(tokens[5]);
				for (int counter = 6; counter < tokens.length; counter++) {
					mountedOn.append(' ').append(tokens[counter]);
				}
				dfData.setMountedOn(mountedOn.toString());
				dfDatas.add(dfData);
			} catch (Exception e) {
				// A line that fails to parse is logged and skipped, and the loop goes on with the
				// next one.
				s_logger.error("Failed to parse df line: " + line + ", " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return dfDatas;
	}
}
