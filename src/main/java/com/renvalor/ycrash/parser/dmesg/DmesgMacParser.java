/*
 * Parses macOS dmesg lines of the form "[seconds]: text" by handing them to
 * DmesgLinuxParser.parseLines with the delimiter "]:" and OS type MAC.
 */
package com.renvalor.ycrash.parser.dmesg;

import com.renvalor.common.entity.OSType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.dmesg.DmesgData;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DmesgMacParser implements DmesgParser {

    private static final Logger s_logger = LogManager.getLogger(DmesgMacParser.class);


    @Override
    public List<DmesgData> parse(List<String> contents) {
        List<DmesgData> dmesgDatas = new ArrayList<>();
        try {
            if (contents == null || contents.isEmpty()) {
                return dmesgDatas;
            }

            // With "]:" as the delimiter the colon is consumed, so "[5.1]: x" gives timestamp
            // "5.1" and description " x". A line with "]" but no colon after it gets no timestamp.
            DmesgLinuxParser.parseLines(contents, dmesgDatas, OSType.MAC, "]:");
        } catch (Exception e) {
            s_logger.error("Failed to parse MacOS dmesg: " + ExceptionUtil.getDetails(e));
        }
        return dmesgDatas;
    }

}
