/*
 * Parses Windows performance-counter CSV lines into vmstat-style rows. The line holding the
 * Available memory counter path is the header, and every other non-blank line is treated as a row.
 * Fields are split on commas and stripped of all double quotes. The remaining rows then go through
 * the base class's column-count check.
 */
package com.renvalor.ycrash.parser.vmstat;

import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class VMStatWindowsParser extends VMStatBaseParser {

    /**
     * The doubled backslashes are Java escapes, so the text matched is \Memory\Available. It
     * matches as a substring anywhere in the line.
     */
    public static final String MEMORY_FREE = "\\Memory\\Available";
    public static final String MEMORY_CACHE = "\\Memory\\Standby Cache Reserve Bytes";
    public static final String MEMORY_SWPD = "\\Process(_Total)\\Page File Bytes";
    public static final String SWAP_SI = "\\Memory\\Pages Input/sec";
    public static final String SWAP_SO = "\\Memory\\Pages Output/sec";
    public static final String IO_BI = "\\PhysicalDisk(_Total)\\Disk Transfers/sec";
    public static final String IO_BO = "\\PhysicalDisk(_Total)\\Disk Writes/sec";
    public static final String SYSTEM_IN = "\\Processor(_Total)\\Interrupts/sec";
    public static final String SYSTEM_CS = "\\System\\Context Switches/sec";
    public static final String CPU_US = "\\Processor(_Total)\\% User Time";
    public static final String CPU_SY = "\\Processor(_Total)\\% Privileged Time";
    public static final String CPU_ID = "\\Processor(_Total)\\% Idle Time";
    public static final String CPU_ST = "\\Processor(_Total)\\% DPC Time";
    public static final String PROCS_R = "\\System\\Processor Queue Length";
    public static final String PROCS_B = "\\PhysicalDisk(_Total)\\Current Disk Queue Length";

    @Override
    protected List<String> parseRowElements(String line) {
        // StringTokenizer skips empty fields. A line with an empty field therefore yields fewer
        // elements than the header, and buildRow drops it. For example, "1","2.5" yields [1, 2.5].
        StringTokenizer tokenizer = new StringTokenizer(line, ",");
        List<String> rowElements = new ArrayList<String>();

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // This removes every double quote in the token, not just the surrounding pair.
            token = token.replaceAll("\"", "");
            rowElements.add(token);
        }
        return rowElements;
    }

    @Override
    protected LineType computeLineType(String line) {
        try {
            line = line.trim();
            if (!StringUtil.isValid(line)){
                return LineType.OTHER;
            }

            // The header is recognised by this one counter path, the same test the factory uses to
            // choose this parser.
            if (line.contains(MEMORY_FREE)) {
                return LineType.HEADER;
            }

            // Any other non-blank line counts as a row; lines that do not split into the header's
            // column count are later dropped by buildRow.
            return LineType.ROW;
        }
        catch (Exception exception) {
            // A null line fails at trim and is classified OTHER.
            return LineType.OTHER;
        }
    }


}
