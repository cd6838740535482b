/*
 * Picks a vmstat parser by inspecting at most the first ten lines of the capture. A line
 * containing the Windows counter path MEMORY_FREE selects the Windows parser. Otherwise, including
 * when the inspection throws, the Linux parser is returned.
 */
package com.renvalor.ycrash.parser.vmstat;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMStatParserFactory {
    private static final Logger s_logger = LogManager.getLogger(VMStatParserFactory.class);
    public static final int MAX_LINES_TO_PARSE = 10;

    public static VMStatParser chooseParser(List<String> contents) {
        try {

            // Bounding the loop by the list size keeps short captures from indexing past their
            // end.
            int linesToParse = Math.min(contents.size(), MAX_LINES_TO_PARSE);

            for (int counter = 0; counter < linesToParse; counter++) {
                String line = contents.get(counter);

                if (StringUtil.isValid(line) && line.contains(VMStatWindowsParser.MEMORY_FREE)) {
                    return new VMStatWindowsParser();
                }
            }
        }
        catch (Exception exception) {
            // A failure such as a null list is logged, and control falls through to the Linux
            // default.
            s_logger.error("Failed to chooseParser: " + ExceptionUtil.getDetails(exception));
        }

        // default is always linux
        return new VMStatLinuxParser();
    }
}
