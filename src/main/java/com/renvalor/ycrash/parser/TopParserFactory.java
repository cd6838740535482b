/*
 * Picks a TopParser from format markers in the first few lines. Each line is tested for "Name"
 * with "ID", then "%VSZ", "MemRegions: " and "top:", and the first match wins. With no match, or
 * if the scan throws, the result is TopUnixParser.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopParserFactory
{
    private static final Logger s_logger = LogManager.getLogger(TopParserFactory.class);
    public static final String NAME = "Name";
    public static final String ID = "ID";
    public static final int LINES_TO_PARSE = 5;

    public static TopParser chooseParser(final List<String> content)
    {
        try
        {
            int linesToParse = Math.min(LINES_TO_PARSE, content.size());
            int counter = 0;
            Iterator<String> iterator = content.iterator();
            while (iterator.hasNext())
            {
                String line = iterator.next();
                // The count is compared before it is incremented, so counts 0 to 5 are checked;
                // with 10 lines, the seventh ends the scan.
                if (counter++ > linesToParse)
                {
                    break;
                }

                if (line.contains(NAME) && line.contains(ID))
                {
                    return new TopWindowsParser2();
                }

                if (line.contains("%VSZ"))
                {
                    return new TopAlpineUnixParser();
                }

                if (line.contains("MemRegions: "))
                {
                    return new TopMacParser();
                }

                if(line.contains(TopGoParser.TOP_COLON)){
                    return new TopGoParser();
                }

            }
        }
        catch (Exception e)
        {
            s_logger.error("Failed to choose parser: " + ExceptionUtil.getBriefDetails(e));
        }
        return new TopUnixParser();
    }
}
