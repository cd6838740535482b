/*
 * Orders disk-usage rows so the largest raw total comes first, then hands back a new list holding
 * those rows. The caller's list itself is reordered in place before the copy is made.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.df.DFData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DFAnalyzer {
    private static final Logger s_logger = LogManager.getLogger(DFAnalyzer.class);
    public static final int MAX_ROWS = 6;

    public static List<DFData> analyze(List<DFData> dfDatas, ProblemPrinter rcaReport, HttpServletRequest request) {
        // A null or empty input is returned as the same reference, not copied.
        if (dfDatas==null || dfDatas.size()==0){
            return dfDatas;
        }
        sort(dfDatas);
        List<DFData> result = new ArrayList<>(dfDatas.size());
        result.addAll(dfDatas);
        return result;
    }
    
    /**
     * If sorting throws, the error is only logged and analyze still copies the list in whatever
     * order it was left.
     */
    private static void sort(List<DFData> dfDatas) {
        try {
            // descending by raw total
            Collections.sort(dfDatas, new Comparator<DFData>() {
                @Override
                public int compare(DFData o1, DFData o2) {
                    // Compares explicitly rather than subtracting, so the result is always -1, 0
                    // or 1.
                    return o2.getRawTotal() > o1.getRawTotal() ? 1 : (o2.getRawTotal() < o1.getRawTotal() ? -1 : 0);
                }
            });
        } catch (Exception e) {
            s_logger.error("Failed to sort: " + ExceptionUtil.getDetails(e));
        }
    }
}
