/*
 * Turns a thread search result into HTML fragments and comma-separated statistic strings for the
 * search page. Matching threads come grouped by thread dump id: getAllThreadPanels renders each
 * thread as a full panel through Beautician, getAllThreadHeaderPanels renders each as a header box
 * through prettyHeader, and buildThreadPanel joins the first N panels. The three *JSON methods
 * flatten count maps into strings, which buildThreadStatesHTML and buildStackLengthHTML split back
 * into label and count lines. The collecting and counting methods catch exceptions, log them and
 * return an empty or partial result. prettyHeader and the two HTML builders let exceptions
 * propagate.
 */
package com.renvalor.fastthread.reporter;

import static com.renvalor.util.StringUtil.isValid;
import static java.lang.Boolean.FALSE;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Match;
import com.renvalor.fastthread.entity.MatchType;
import com.renvalor.fastthread.entity.SearchResult;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SearchHTMLReporter {

    protected static final Logger s_logger = LogManager.getLogger(SearchHTMLReporter.class);
    public static final String BG_COLOR = "#e28e41";

    /**
     * Returns one HTML string per matching thread, ordered by the map's key order and then by list
     * order. If rendering throws partway, the panels already built are still returned; a null or
     * empty match map yields an empty list.
     */
    public static List<String> getAllThreadPanels(SearchResult sResult, boolean isMulti, HttpServletRequest request) {
        List<String> list = new ArrayList<String>();
        try {
            Map<Integer, List<FThread>> tdThreads = sResult.getMatchingThreads();
            if (tdThreads == null || tdThreads.size() == 0) {
                return list;
            }

            int i = 0;
            Iterator<Integer> tdIterator = tdThreads.keySet().iterator();
            while (tdIterator.hasNext()) {
                Integer threadDumpId = tdIterator.next();
                List<FThread> threads = tdThreads.get(threadDumpId);
                for (FThread thread : threads) {
                    // A thread with no parsed state is labelled and coloured as UNABLE_DETERMINE,
                    // so the label and the colour lookup both get a non-null state.
                    ThreadState threadState = thread.getState() != null ? thread.getState() : ThreadState.UNABLE_DETERMINE;
                    StringBuilder builder = new StringBuilder();
                    // isHyperlink is FALSE, so no anchor target is written; the thread's own
                    // matches drive the highlighting.
                    builder.append(Beautician.pretty(thread, FALSE, thread.getMatches(), request, isMulti, threadDumpId, String.valueOf(threadState), FastThreadHTMLReporter.threadStateColor(threadState)));
                    list.add(builder.toString());
                }
            }

        } catch (Exception e) {
            s_logger.error("Failed to do search: "+ExceptionUtil.getDetails(e));
        }
        return list;
    }

    /**
     * Concatenates the header boxes of all matching threads into one string. Unlike
     * getAllThreadPanels, a failure discards everything built so far and returns an empty string.
     */
    public static String getAllThreadHeaderPanels(SearchResult sResult, boolean isMulti) {
        try {
            Map<Integer, List<FThread>> tdThreads = sResult.getMatchingThreads();
            if (tdThreads == null || tdThreads.size() == 0) {
                return new String();
            }

            StringBuilder builder = new StringBuilder();
            int i = 0;
            Iterator<Integer> tdIterator = tdThreads.keySet().iterator();
            while (tdIterator.hasNext()) {
                Integer threadDumpId = tdIterator.next();
                List<FThread> threads = tdThreads.get(threadDumpId);
                for (FThread thread : threads) {
                    ThreadState threadState = thread.getState() != null ? thread.getState() : ThreadState.UNABLE_DETERMINE;
                    // This box-thread div is not closed here: the final "</div></div>" in
                    // prettyHeader closes thread-info and then this box, so the two appends must
                    // stay paired.
                    builder.append("<div class=\"box box-thread\">");
                    // The replaceAll strips one leading and one trailing double quote from the
                    // colour, so a value written as "x" with quotes becomes x.
                    builder.append(prettyHeader(thread, FALSE, thread.getMatches(), isMulti, threadDumpId, String.valueOf(threadState), FastThreadHTMLReporter.threadStateColor(threadState).replaceAll("^\"|\"$", "")));
                }
            }

            return builder.toString();

        } catch (Exception e) {
            s_logger.error("Failed to do search: "+ExceptionUtil.getDetails(e));
        }
        return new String();
    }

    /**
     * Builds the header for one thread: a title with its name, an optional row of tags, then one
     * info box for each field that is present. A field is marked when its MatchType appears in
     * highlights. The name is marked with a CSS class, and other fields are marked by wrapping the
     * value through highlight, which also escapes it.
     */
    public static String prettyHeader(FThread fThread, boolean isHyperlink, List<Match> highlights, boolean isMulti, Integer threadDumpId, String threadState, String bgColor) {
        StringBuilder builder = new StringBuilder();

        if (isHyperlink) {
            // An empty div whose id is the thread's uniqueId, written before the header so that
            // links to this id have a target; its 76px top padding sits above the heading.
            builder.append("<div style=\"padding-top:76px;\" id=\"").append(escapeHtml(fThread.uniqueId())).append("\"></div>");
        }

        builder.append("<div class=\"thread-header\">");
        builder.append("<h4 class=\"thread-heading").append(highlights != null && MatchType.IDENTITY_NAME.isPresent(highlights) ? " highlight" : "").append("\">").append(escapeHtml(fThread.getSmartName())).append("</h4>");
        // Without a dump id no tags row is written, so neither the dump number nor the state tag
        // appears.
        if (threadDumpId != null) {
            builder.append("<div class=\"tags\">");
            if (isMulti) {
                builder.append("<span class=\"tag tag-id\">Thread Dump #").append(threadDumpId).append("</span>");
            }
            // bgColor is placed inside CSS var(), so it must name a custom property. Quotes are
            // stripped again here, so callers may pass it quoted or bare.
            builder.append("<span class=\"tag tag-state\" style=\"background-color:var(" + bgColor.replaceAll("^\"|\"$", "") + ")" + "\">" + threadState + "</span>").append("</div>");
        }
        builder.append("</div>");
        builder.append("<div class=\"thread-info\">");

        if (isValid(fThread.getPriority())) {
            builder.append("<div class=\"thread-info-box\">").append("<h6 class=\"thread-info-box-heading\">priority</h6>").append("<div class=\"thread-info-box-content\">").append("<p class=\"state" + (MatchType.PRIORITY.isPresent(highlights) ? " highlight" : "") + "\">").append(escapeHtml(fThread.getPriority())).append("</p></div></div>");
        }
        if (isValid(fThread.getTId())) {
            builder.append("<div class=\"thread-info-box\">").append("<h6 class=\"thread-info-box-heading\">thread Id</h6>").append("<div class=\"thread-info-box-content\">").append("<p class=\"state\">").append(MatchType.IDENTITY_ID.isPresent(highlights) ? highlight(fThread.getTId()) : escapeHtml(fThread.getTId())).append("</p></div></div>");
        }
        if (isValid(fThread.getNativeId())) {
            builder.append("<div class=\"thread-info-box\">").append("<h6 class=\"thread-info-box-heading\">native Id</h6>").append("<div class=\"thread-info-box-content\">").append("<p class=\"state\">").append(MatchType.IDENTITY_NATIVEID.isPresent(highlights) ? highlight(fThread.getNativeId()) : escapeHtml(fThread.getNativeId())).append("</p></div></div>");
        }
        if (isValid(fThread.getNativeIdDecimal())) {
            builder.append("<div class=\"thread-info-box\">").append("<h6 class=\"thread-info-box-heading\">native Id (decimal)</h6>").append("<div class=\"thread-info-box-content\">").append("<p class=\"state\">").append(MatchType.IDENTITY_NATIVEID_DECIMAL.isPresent(highlights) ? highlight(fThread.getNativeIdDecimal()) : escapeHtml(fThread.getNativeIdDecimal())).append("</p></div></div>");
        }
        if (isValid(fThread.getAddressSpace())) {
            builder.append("<div class=\"thread-info-box\">").append("<h6 class=\"thread-info-box-heading\">addressSpace</h6>").append("<div class=\"thread-info-box-content\">").append("<p class=\"state\">").append(MatchType.IDENTITY_ADDRESSSSPACE.isPresent(highlights) ? highlight(fThread.getAddressSpace()) : escapeHtml(fThread.getAddressSpace())).append("</p></div></div>");
        }
        if (fThread.getState() != null) {
            builder.append("<div class=\"thread-info-box\">").append("<h6 class=\"thread-info-box-heading\">state</h6>").append("<div class=\"thread-info-box-content\">").append("<p class=\"state\">");
            // With a highlights list, the state shows plain unless a STATE match marks it; with a
            // null list, it is always drawn in bold red, the same way highlight draws it.
            if (highlights != null) {
                builder.append(MatchType.STATE.isPresent(highlights) ? highlight(fThread.getState().toString()) : fThread.getState());
            } else {
                builder.append("<b><span style=\"color: var(--color-report-red-600)\">").append(fThread.getState()).append("</span>").append("</b>");
            }
            builder.append("</p></div></div>");
        }

        builder.append("</div></div>");

        return builder.toString();
    }

    /**
     * Wraps the escaped text in bold red markup; used for matched ID fields and for the state.
     */
    private static StringBuilder highlight(String text) {
        return new StringBuilder("<b><span style=\"color: var(--color-report-red-600)\">").append(escapeHtml(text)).append("</span></b>");
    }

    /**
     * Null becomes the text "null". For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml(Object value) {
        // The buffer starts at the input length and grows as entities lengthen the output.
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Joins the first i panels of list. An empty list or an i of 0 gives an empty string, and a
     * negative i skips the loop. An i beyond the list size throws inside the try; the exception is
     * logged and the method also returns an empty string. For example, 5 panels with i = 3 joins
     * panels 0 to 2.
     */
    public static String buildThreadPanel(List<String> list, int i) {
        StringBuilder builder = new StringBuilder();
        try {
            if (list.size() == 0 || i == 0) {
                return builder.toString();
            }

            for (int j = 0; j < i; j++) {
                builder.append(list.get(j));
            }

            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to do search: "+ExceptionUtil.getDetails(e));
        }
        return new String();
    }

    /**
     * Flattens state counts into state,count,colour triples, each followed by a comma, in the
     * map's key order; for example, two states give six values and a trailing comma. An empty map
     * gives an empty string, and a null map throws inside the try, which also ends in an empty
     * string.
     */
    public static String threadStatesJSON(Map<ThreadState, AtomicInteger> threadStates) {
        try {
            StringBuilder builder = new StringBuilder();
            if (threadStates.isEmpty()) {
                return new String();
            }

            Set<ThreadState> keys = threadStates.keySet();
            Iterator<ThreadState> stateIterator = keys.iterator();
            while (stateIterator.hasNext()) {
                ThreadState threadState = stateIterator.next();
                AtomicInteger count = threadStates.get(threadState);
                builder.append(threadState + "," + count + "," + FastThreadHTMLReporter.threadStateColor(threadState) + ",");
            }

            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build threadStatesJSON: "+ExceptionUtil.getDetails(e));
        }
        return new String();
    }

    /**
     * Writes the count before the dump id, the reverse of the state string's order; for example,
     * dump 2 with 7 matches gives "7,2,".
     */
    public static String dumpStatsJSON(Map<Integer, AtomicInteger> dumpStats) {
        try {
            StringBuilder builder = new StringBuilder();
            if (dumpStats.isEmpty()) {
                return new String();
            }

            Set<Integer> keys = dumpStats.keySet();
            Iterator<Integer> tdIterator = keys.iterator();
            while (tdIterator.hasNext()) {
                Integer dumpID = tdIterator.next();
                AtomicInteger count = dumpStats.get(dumpID);
                builder.append(count + "," + dumpID + ",");
            }

            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build dumpStatsJSON: "+ExceptionUtil.getDetails(e));
        }
        return new String();
    }

    /**
     * Writes stackSize,count pairs using the StackSize's string form, each pair followed by a
     * comma.
     */
    public static String stackSizeStatsJSON(Map<StackSize, AtomicInteger> stackSizeStats) {
        try {
            StringBuilder builder = new StringBuilder();
            if (stackSizeStats.isEmpty()) {
                return new String();
            }

            Set<StackSize> keys = stackSizeStats.keySet();
            Iterator<StackSize> stackSizeIterator = keys.iterator();
            while (stackSizeIterator.hasNext()) {
                StackSize stackSize = stackSizeIterator.next();
                AtomicInteger count = stackSizeStats.get(stackSize);
                builder.append(stackSize + "," + count + ",");
            }

            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build threadStatesJSON: "+ExceptionUtil.getDetails(e));
        }
        return new String();
    }

    public static String buildThreadStatesHTML(SearchResult sResult) {
        StringBuilder sb = new StringBuilder();
        // split drops the trailing empty field left by the final comma; an empty stats map gives a
        // single empty element, and the loop below then does not run.
        String[] tStates = SearchHTMLReporter.threadStatesJSON(sResult.getStateStats()).split(",");
        // entries come as state, count, color: the color is skipped
        for (int tIndex = 0; tIndex < tStates.length - 1; tIndex += 2) {
            sb.append("<p class=\"ft-search-block-data font-10\">").append(tStates[tIndex]).append(" : ");
            // The pre-increment moves to the count, and the loop step of 2 then skips past the
            // colour, so each pass advances three places; six values print indexes 0:1 and 3:4.
            sb.append(tStates[++tIndex]).append("<p>");
        }
        return sb.toString();
    }

    public static String buildStackLengthHTML(SearchResult sResult) {
        StringBuilder sb = new StringBuilder();
        String[] tStacks = SearchHTMLReporter.stackSizeStatsJSON(sResult.getStackSizeStats()).split(",");
        // Each pass consumes one pair, through the header's sIndex++ and the ++sIndex on the next
        // line; four values print indexes 0:1 and 2:3.
        for (int sIndex = 0; sIndex < tStacks.length - 1; sIndex++) {
            sb.append("<p class=\"ft-search-block-data font-10\">").append(tStacks[sIndex]).append(" : ");
            sb.append(tStacks[++sIndex]).append("<p>");
        }
        return sb.toString();
    }

}
