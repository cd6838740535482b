/*
 * Turns lines of top-style output into a list of TopData snapshots tagged OSType.GO. parse reads
 * the lines once: a line containing "top:" opens a new snapshot, stamped with a time from
 * TopUnixParser.buildCalendar. Each non-blank line is also passed to parseTopGoTask, and any
 * non-null task it returns joins the current snapshot.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopGoParser implements TopParser
{
    private static final Logger s_logger = LogManager.getLogger(TopGoParser.class);
    public static final String TOP_COLON = "top:";	//top: 16:44:31.29
    public static final String TIME = "time - ";	//top -L - 16:44:31.29
    /**
     * Works out to 4 + 7 + 1 = 12 characters.
     */
    public static final int TOP_TIME_LEN = TOP_COLON.length() + TIME.length() + 1;// +1 for space
    @Override
    public List<TopData> parse(final List<String> content)
    {
        List<TopData> topDatas = new ArrayList<>();
        // Collects tasks that appear before the first "top:" line; each later header replaces it
        // with a fresh snapshot.
        TopData topData = new TopData(OSType.GO);
        try 
        {
            Iterator<String> iterator = content.iterator();
            while (iterator.hasNext()) 
            {
                String line = iterator.next();
                if (!StringUtil.isValid(line)) 
                {
                    continue;
                }
                /*
                top: 16:44:31.29
                    PID	%CPU	 %MEM(RSS)	COMMAND
                    0	99.5	0.0(0)	      kernel_task
                    160	14.1	0.3(53008)	translated-serve
                    78766 0.5 1.41(221988)  java
                 */
                if (line.contains(TOP_COLON)) 
                {
                    topData = new TopData(OSType.GO);
                    // The time is the text after "top:" (and after "time - " where present); a
                    // time that can't be parsed is stored as null.
                    String timestamp = line.substring(line.indexOf(TOP_COLON) + TOP_COLON.length());
                    // For "top: 16:44:31.29" the remainder is " 16:44:31.29", which holds no "time
                    // - ", so "16:44:31.29" is passed on after trimming.
                    if (timestamp.contains(TIME)) {
                        timestamp = timestamp.substring(timestamp.indexOf(TIME) + TIME.length());
                    }
                    topData.setTimestamp(TopUnixParser.buildCalendar(timestamp.trim()));
                    topDatas.add(topData);
                }

                // Header and column-title lines are tried here too; their first token is not a
                // number, so they yield null and add nothing.
                TopTask topAgentTask = parseTopGoTask(line);
                if (topAgentTask != null) 
                {
                    topData.addTopTask(topAgentTask);
                }
            }
        } catch (Exception e) 
        {
            // A failure ends the scan, but the snapshots gathered so far are still returned.
            s_logger.error("Failed to parse yc-360 script Top: " + ExceptionUtil.getDetails(e));
        }
        // Adds the current snapshot, such as the initial one when no header was seen, unless it is
        // already listed, so the result is never empty.
        if (!topDatas.contains(topData))
        {
            topDatas.add(topData);
        }
        return topDatas;
    }

    public static TopTask parseTopGoTask(String line) 
    {
        /*
        PID	%CPU	 %MEM(RSS)	COMMAND
        0	  86.75	0.0(0)	kernel_task
        Tokens are tab separated; lines that don't parse yield null.
        */
        TopTask topGoTask = new TopTask();
        try 
        {
            line = line.trim();
            String[] tokens = line.split("\t");
            // Example: "160\t14.1\t0.3(53008)\ttranslated-serve" gives pid 160, cpu 14.1 and
            // command "translated-serve".
            topGoTask.setPid(Long.valueOf(tokens[0]));
            topGoTask.setCpu(Float.parseFloat(tokens[1]));
            // Keeps only the text before "(", so "0.3(53008)" becomes 0.3 and the bracketed figure
            // is dropped.
            topGoTask.setMem(Float.parseFloat(tokens[2].split("\\(")[0].trim()));
            topGoTask.setCommand(tokens[3]);
        } catch (Exception e) 
        {
            s_logger.error("Failed to parseTop yc-360 script Task: " + ExceptionUtil.getDetails(e));
            return null;
        }
        return topGoTask;
    }

}
