/*
 * Picks a df parser by scanning at most the first five lines for a header marker, and returns null
 * when none is found there or the scan throws, for example on a null list.
 */
package com.renvalor.ycrash.parser;

import java.util.List;

public class DiskUsageParserFactory {
	
	public static final int LINES_TO_PARSE = 5;
	
	public static final String AVAILABLE = "Available";
	public static final String FREESPACE = "FreeSpace";
	public static final String USE_SPANISH_PERCENTAGE = "Uso%";
	public static final String CAPACITY = "Capacity";
	
	public static DiskUsageParser chooseDiskUsageParser(List<String> content) {
		try {
			int linesToParse = Math.min(LINES_TO_PARSE, content.size());
			int counter = 0;
			for(String line : content) {
				if(++counter > linesToParse) {
					return null;
				}
				
				// Checks run in this order on each line, so a header holding both Capacity and
				// Available yields the Mac parser.
				if(line.contains(FREESPACE)) {
					return new DiskUsageWindowsParser();
				}
				
				if(line.contains(CAPACITY)) {
					return new DiskUsageMacParser();
				}
				
				if(line.contains(AVAILABLE) || line.contains(USE_SPANISH_PERCENTAGE)) {
					return new DiskUsageUnixParser();
				}
			}	
		}catch (Exception e) {
		}

		return null;
	}

}
