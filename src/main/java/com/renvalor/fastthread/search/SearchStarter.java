/*
 * Builds the HTML checkbox list items used to filter threads by state and by dump number.
 * Single-dump callers are wrapped in a MultiDumpAnalysisResult and passed to the multi-dump
 * builders. Those builders gather the values, split the caller's comma-separated selection with
 * selectedList, test each value with isContainOption, and render it through buildListItem and
 * LI_TEMPLATE. DEFAULT_THREAD_STATES_OPTIONS holds one unchecked item for every ThreadState and is
 * built once when the class initialises.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SearchStarter {
    private static final Logger s_logger = LogManager.getLogger(SearchStarter.class);
    /**
     * Positional slots, filled in this order by buildListItem: 1 input id, 2 input name, 3
     * data-type value, 4 label for, 5 label text, 6 the checked attribute.
     */
    private static final String LI_TEMPLATE =
            "<li><div class=\"form-input-container\"><input id=\"%1$s\" class=\"form-checkbox form-item\" type=\"checkbox\" name=\"%2$s\"%6$s" +
                    "/data-type=\"%3$s\"><label class=\"form-input-label-inline\" for=\"%4$s\">%5$s</label></div></li>";
    public static final String OPTION_START = "<option value=\"";
    public static final String OPTION_START_CLOSE = "\">";
    public static final String OPTION_END = "</option>";
    public static final String SELECTED_OPTION_START_CLOSE = "\" selected>";
    public static final String THREAD_STATE_FIRST_OPTION = "<option value=\"\">State: All</option>";


    /**
     * Wraps one dump's result so the single-dump view reuses the multi-dump state list; each call
     * returns a new builder.
     */
    public static StringBuilder threadStatesOptions(AnalysisResult aResult, String selectedThreadStatesValues) {
        MultiDumpAnalysisResult mResult = new MultiDumpAnalysisResult();
        mResult.addAnalysisResult(aResult);
        return threadStatesOptions(mResult, selectedThreadStatesValues);
    }

    public static StringBuilder threadDumpsOptions(AnalysisResult aResult, String selectedThreadDumpValues) {
        MultiDumpAnalysisResult mResult = new MultiDumpAnalysisResult();
        mResult.addAnalysisResult(aResult);
        return threadDumpsOptions(mResult, selectedThreadDumpValues);
    }

    /**
     * The five text values are escaped, but the checked flag is not, because it is only ever empty
     * or the fixed text " checked". Example: a checked BLOCKED state gives an input with id
     * filterThreadStateBLOCKED and data-type BLOCKED, plus a label reading BLOCKED.
     */
    public static String buildListItem(String inputId, String inputName, String inputType, String labelFor, String labelText, boolean checked) {


        String isCheckString = checked ? " checked" : "";

        return String.format(
                LI_TEMPLATE, escapeHtml(inputId), escapeHtml(inputName), escapeHtml(inputType),
                escapeHtml(labelFor), escapeHtml(labelText), isCheckString);
    }

    /**
     * Escapes the five HTML-significant characters, so a state name such as a<b becomes a&lt;b. A
     * null input returns null, and String.format then renders it as "null".
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
     * Collects the distinct state types across all dumps, then emits one checkbox per state; the
     * builder is returned empty when there are no results. All states are gathered before anything
     * is appended, so a failure while reading a dump (for instance a null thread-state list) is
     * logged and leaves the builder empty rather than half filled.
     */
    public static StringBuilder threadStatesOptions(MultiDumpAnalysisResult mResult, String selectedThreadStatesValues) {
        StringBuilder builder = new StringBuilder();
        try {

            if (mResult == null || mResult.getAnalysisResults() == null || mResult.getAnalysisResults().size() == 0) {
                return builder;
            }

            Set<String> states = new TreeSet<String>(); //already with natural ascending order

            for (AnalysisResult result : mResult.getAnalysisResults()) {

                List<SameTypeThreads> sameTypeThreadStates = result.getThreadStates();

                for (SameTypeThreads sameTypeThreads : sameTypeThreadStates) {
                    states.add(sameTypeThreads.getType());//duplicate avoided automatically by TreeSet
                }
            }
            // Example: the selection "blocked,RUNNABLE" with states BLOCKED, RUNNABLE and WAITING
            // checks the first two, because isContainOption ignores case.
            List<String> selectedList = selectedList(selectedThreadStatesValues);
            for (String state : states) {
                boolean isChecked = isContainOption(state, selectedList);
                String inputId = "filterThreadState" + state;
                String inputName = "filterThreadState";
                builder.append(buildListItem(inputId, inputName, state, inputId, state, isChecked));
            }

        } catch (Exception e) {
            s_logger.error("Failed to handle threadStatesOptions: " + ExceptionUtil.getDetails(e));
        }
        return builder;
    }

    /**
     * Built once during class initialisation, after the constants above it; every reader gets this
     * same StringBuilder instance.
     */
    public static final StringBuilder DEFAULT_THREAD_STATES_OPTIONS = defaulThreadStatesOptions();

    public static final String THREAD_DUMPS_FIRST_OPTION = "<option value=\"\">Dumps: All</option>";

    /**
     * Emits every ThreadState in enum declaration order, none of them checked, and uses the
     * constant's string form for the id, the data-type and the label.
     */
    public static StringBuilder defaulThreadStatesOptions() {
        StringBuilder builder = new StringBuilder();

        for (ThreadState state : ThreadState.values()) {

            String inputId = "filterThreadState" + state;
            String inputName = "filterThreadState";

            builder.append(buildListItem(inputId, inputName, String.valueOf(state), inputId, String.valueOf(state), false));
        }
        return builder;
    }

    /**
     * Numbers dumps from 1 up to the result count and matches the selection against those numbers
     * as text. Example: three dumps with the selection "1,3" render items 1, 2 and 3, with 1 and 3
     * checked.
     */
    public static StringBuilder threadDumpsOptions(MultiDumpAnalysisResult mResult, String selectedThreadDumpValues) {
        StringBuilder builder = new StringBuilder();
        try {

            if (mResult == null || mResult.getAnalysisResults() == null || mResult.getAnalysisResults().size() == 0) {
                return builder;
            }

            List<String> selectedList = selectedList(selectedThreadDumpValues);

            for (int i = 1; i <= mResult.getAnalysisResults().size(); i++) {

                boolean isChecked = isContainOption(Integer.toString(i), selectedList);
                String inputId = "filterThreadDump" + i;
                String inputName = "filterThreadDump";
                builder.append(buildListItem(inputId, inputName, String.valueOf(i), inputId, String.valueOf(i), isChecked));

            }

        } catch (Exception e) {
            s_logger.error("Failed to handle threadDUmpsOptions: " + ExceptionUtil.getDetails(e));
        }
        return builder;
    }


    /**
     * Linear scan comparing without regard to case. An empty selection list matches nothing.
     */
    public static boolean isContainOption(String item, List<String> selectedVlaues) {

        Iterator<String> itr = selectedVlaues.iterator();
        while (itr.hasNext()) {
            String selectedValue = itr.next();
            if (selectedValue.equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits on commas without trimming, so "1, 3" gives "1" and " 3", and " 3" matches no option.
     * Null input gives an empty list; an empty string gives a one-element list holding "". The
     * comma case returns a fixed-size list backed by the split array, so it cannot be added to or
     * removed from.
     */
    public static List<String> selectedList(String dropdownVals) {

        List<String> list = new ArrayList<String>();
        try {
            if (dropdownVals != null) {
                if (dropdownVals.contains(",")) {
                    list = Arrays.asList(dropdownVals.split(","));
                } else {
                    list.add(dropdownVals);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to get list of selected options: " + ExceptionUtil.getDetails(e));
        }

        return list;
    }

}
