/*
 * Reads Linux vmstat output whose columns are separated by spaces. Blank lines and banner lines
 * holding "---" are skipped. A line containing "us" is a header, and any other line is a data row.
 */
package com.renvalor.ycrash.parser.vmstat;

import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class VMStatLinuxParser extends VMStatBaseParser {

    public static final String DASH_DASH = "---";
    public static final String MEMORY = "memory";
    public static final String US = "us";

    @Override
    protected List<String> parseRowElements(String line) {
        StringTokenizer tokenizer = new StringTokenizer(line, " ");
        List<String> rowElements = new ArrayList<String>();
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // a timestamp glued to the next value is split after its first 8 characters
            if (token.length() > 8 && token.contains(":")) {
                // For example, the token "12:30:45123" becomes "12:30:45" and "123".
                rowElements.add(token.substring(0, 8));
                rowElements.add(token.substring(8, token.length()));
            }
            else {
                rowElements.add(token);
            }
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

            // This check runs before the "us" test, so a line holding "---" is skipped even if it
            // also contains "us".
            if (line.contains(DASH_DASH)) {
                return LineType.OTHER;
            }

            // The substring "us" anywhere in the line makes it a header, for example a header that
            // names a us column.
            if (line.contains(US)) {
                return LineType.HEADER;
            }

            return LineType.ROW;
        }
        catch (Exception exception) {
            // A null line fails at trim and ends up here, so it is skipped instead of breaking the
            // parse.
            return LineType.OTHER;
        }
    }
}
