/*
 * Turns the lines of a Windows dmesg-style capture into DmesgData entries tagged as Windows. Each
 * line that is not a header or separator is matched against one pattern with timestamp, entry type
 * and description; lines that do not match are dropped. Any exception stops the scan and is
 * logged, and the entries gathered up to that point are still returned.
 */
package com.renvalor.ycrash.parser.dmesg;

import com.renvalor.common.entity.OSType;
import com.renvalor.util.CharsetDetector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.dmesg.DmesgData;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DmesgWindowsPSParser implements DmesgParser{

    private static final Logger s_logger = LogManager.getLogger(DmesgWindowsPSParser.class);

    @Override
    public List<DmesgData> parse(List<String> contents) {
        List<DmesgData> dmesgDatas = new ArrayList<>();
        // Null or empty input returns an empty mutable list, not null.
        if(contents == null || contents.isEmpty()){
            return dmesgDatas;
        }

        try {
            // Group 1 is a timestamp shaped as two digits, slash, two digits, slash, four digits,
            // then hh:mm:ss. Group 2 is the word inside square brackets after it, and group 3 is
            // everything after the colon and space.
            Pattern pattern = Pattern.compile("(\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}) \\[(\\w+)\\]: (.*)");
            for(String line : contents){

                // Skip header and separator lines
                if(line.trim().startsWith("Index") || line.trim().startsWith("-")){
                    continue;
                }

                String utf8Format = CharsetDetector.detectCharset(line);
                byte[] utf8Bytes = line.getBytes(utf8Format);
                String convertedLine = new String(utf8Bytes, "UTF-8");

                Matcher matcher = pattern.matcher(line);
                // find() lets the timestamp start anywhere in the line, so any leading columns
                // before it are ignored. The description in group 3 runs to the end of the line.
                if(matcher.find()){
                    DmesgData dmesgData = new DmesgData(OSType.WINDOWS);
                    dmesgData.setTimeStamp(matcher.group(1));
                    dmesgData.setEntryType(matcher.group(2));
                    dmesgData.setDescription(matcher.group(3));
                    dmesgDatas.add(dmesgData);
                }
            }
        } catch (Exception e){
            s_logger.error("Failed to parse windows ps dmesg: " + ExceptionUtil.getDetails(e));
        }

        return dmesgDatas;
    }
}
