/*
 * Builds HTML fragments for thread-dump comparison reports: lists of thread links, sidebar
 * navigation items and a summary of newly blocked threads grouped by lock. displayThreads is the
 * core renderer. Its shorter overload passes a null dump id, which becomes 1, while
 * toAdditivesContent calls it with dump id 2 for each lock's blocked threads.
 * sameStateThreadsHyperlink returns only an opening anchor tag, which callers close after
 * appending their own text. Thread names and lock ids pass through escapeHtml before being
 * embedded, and each builder method starts from a fresh StringBuilder with no shared state.
 */
package com.renvalor.fastthread.reporter;

import com.google.common.base.Charsets;
import com.google.common.html.HtmlEscapers;
import com.google.common.io.BaseEncoding;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Super class holding HTML related codes
 */
public abstract class BaseFastThreadComparativeReporter {
    private final static Logger s_logger = LogManager.getLogger(BaseFastThreadComparativeReporter.class);
    /**
     * Cap on links listed by displayThreads; once reached, a trailing "..." link to the
     * same-state-threads page replaces the rest.
     */
    public static final int MAX_THREADS_ACROSS_DUMPS_COUNT = 20;

    /**
     * String.valueOf turns a null value into the text "null", so escaping never receives null.
     */
    private static String escapeHtml(final Object value) {
        return HtmlEscapers.htmlEscaper().escape(String.valueOf(value));
    }

    /**
     * Returns just the opening <a ...> tag; the caller must append link text and "</a>". The state
     * is inserted unescaped, and m carries the URL-safe base64 of pName's UTF-8 bytes, e.g. "run"
     * gives "&m=cnVu", omitted when StringUtil rejects pName.
     */
    public static StringBuilder sameStateThreadsHyperlink(
            final String state,
            final String pName,
            final Integer pcParam,
            final HttpServletRequest request) {
        final StringBuilder sb = new StringBuilder();
        return sb.append("<a href=\"same-state-threads.jsp?state=")
                .append(state)
                .append(StringUtil.isValid(pName) ?
                        "&m=" + BaseEncoding.base64Url().encode(pName.getBytes(Charsets.UTF_8)) :
                        "")
                .append(ProblemPrinter.pcParam(pcParam))
                .append(ReportURL.ycParam(request))
                .append("\" class=\"hyperlink font-underline font-semibold\"")
                .append(" target=\"_blank\">");
    }

    /**
     * Renders the given threads as hyperlinks, starting from the first dump.
     *
     * @param threads         threads to render
     * @param sameStateThread whether each thread links to the same-state-threads page
     * @param state           thread state used in the same-state-threads link
     * @param pName           method name used in the same-state-threads link
     * @param pcParam         problem count
     * @param request         HttpServletRequest
     * @return the rendered HTML
     */
    public static StringBuilder displayThreads(
            final List<FThread> threads,
            final boolean sameStateThread,
            final String state,
            final String pName,
            final Integer pcParam,
            final HttpServletRequest request) {
        // The null dump id is replaced by 1 in the overload below, and the boolean is boxed to
        // match its signature.
        return displayThreads(threads, null, sameStateThread, state, pName, pcParam, request);
    }

    /**
     * Renders the given threads as hyperlinks; at most MAX_THREADS_ACROSS_DUMPS_COUNT threads are listed.
     *
     * @param threads         threads to render
     * @param dId             dump id, defaults to 1
     * @param sameStateThread whether each thread links to the same-state-threads page
     * @param state           thread state used in the same-state-threads link
     * @param pName           method name used in the same-state-threads link
     * @param pcParam         problem count
     * @param request         HttpServletRequest
     * @return the rendered HTML
     */
    public static StringBuilder displayThreads(
            final List<FThread> threads,
            Integer dId,
            final Boolean sameStateThread,
            final String state,
            final String pName,
            final Integer pcParam,
            final HttpServletRequest request) {
        final StringBuilder sb = new StringBuilder();
        // A null or empty list yields an empty builder, so callers get no links and no ellipsis.
        if (threads == null || threads.size() == 0) {
            return sb;
        }
        final Iterator<FThread> it = threads.iterator();
        dId = dId == null ? 1 : dId;
        int size = 0;
        while (it.hasNext()) {
            final FThread t = it.next();
            // sameStateThread is unboxed here, so it must not be null. When true every thread
            // links to the same page and only the link text differs.
            if (sameStateThread) {
                sb.append(sameStateThreadsHyperlink(state, pName, pcParam, request)
                        .append(escapeHtml(t.getName()))
                        .append("</a>"));
            } else {
                // The tooltip holds the name and stack trace separated by a newline, escaped
                // together; the thread is identified by the base64 of its unique id plus the dump
                // id.
                sb.append("<a href=\"thread.jsp?tId=" + CodecUtil.base64Encode(t.uniqueId()) + "&dumpId=" + dId + ReportURL.ycParam(request) + "\" title=\""
                        + escapeHtml(t.getName() + "\n" + t.getStackTrace()) + "\" class=\"hyperlink font-underline font-semibold\">" + escapeHtml(t.getName()) + "</a>");
            }
            // With 25 threads, the 20th link raises size to 20, the "..." link is appended and the
            // loop stops, so 5 threads are not shown. This link uses the given state and pName
            // even when sameStateThread is false.
            if (++size >= MAX_THREADS_ACROSS_DUMPS_COUNT) {
                sb.append(sameStateThreadsHyperlink(state, pName, pcParam, request)
                        .append("<br/>...</a>"));
                break;
            }

            // The separator goes only between items, so the output has no trailing break; the
            // ellipsis link carries its own leading break.
            if (it.hasNext()) {
                sb.append("<br/> ");
            }
        }

        return sb;
    }

    /**
     * Renders one sidebar item per thread with no cap. Each item targets the element
     * #box-thread-N, N being the thread's zero-based position, so the third thread targets
     * #box-thread-2.
     */
    public StringBuilder displayMultiThreadsInDiv(
            final List<FThread> threads,
            final String state,
            Integer dId,
            final String pName) {
        final StringBuilder sb = new StringBuilder();
        if (threads == null || threads.size() == 0) {
            return sb;
        }
        final Iterator<FThread> it = threads.iterator();
        dId = dId == null ? 1 : dId;
        int size = 0;
        while (it.hasNext()) {
            final FThread t = it.next();


            // Only the first item is marked active, giving the scrollspy an initial selection.
            if (size == 0) {
                sb.append("<li class=\"dashboard-nav-li\"><a class=\"active\" data-scrollspy-target=\"");
            } else {
                sb.append("<li class=\"dashboard-nav-li\"><a data-scrollspy-target=\"");
            }
            sb.append("#box-thread-" + (size) + "\">" + escapeHtml(t.getName()) + "</a></li>");

            size++;
        }

        return sb;
    }

    /**
     * Renders sidebar links that call the page's loadThread function with the thread's base64
     * unique id and the dump id. request must be non-null because its pc parameter is read.
     */
    public StringBuilder displayThreadsInDiv(
            final List<FThread> threads,
            final Boolean sameStateThread,
            Integer dId,
            final String state,
            final String pName,
            final String activeThread,
            final HttpServletRequest request) {
        final StringBuilder sb = new StringBuilder();
        if (threads == null || threads.size() == 0) {
            return sb;
        }
        final Iterator<FThread> it = threads.iterator();
        final String requestPcStr = request.getParameter("pc");
        ProblemPrinter.pcParam(requestPcStr);
        dId = dId == null ? 1 : dId;
        int size = 0;
        while (it.hasNext()) {
            final FThread t = it.next();
            String tname = escapeHtml(t.getUIName());
            // Single quotes are stripped from activeThread before comparing, so a quoted value
            // such as 'abc' matches the thread whose encoded id is abc.
            boolean isDropdownActive = activeThread != null && activeThread.replaceAll("'", "").equals(CodecUtil.base64Encode(t.uniqueId()));
            sb.append("<li class=\"dashboard-nav-li\">");

            sb.append("<a class=\"thread-link" + (isDropdownActive ? " active" : "") + "\" onclick=\"loadThread('" + CodecUtil.base64Encode(t.uniqueId()) + "', " + dId + ")\">" + tname + "</a></li>");
            // The check runs after appending and size counts from 0, so it is true on the 201st
            // thread. That link is written first, then a note giving the list size minus 200; for
            // 250 threads, 201 links are followed by "50 more threads".
            if (size == 200) {
                sb.append("<li class=\"dashboard-nav-li\"><a class=\"active cur-default\">" + (threads.size() - 200) + " more threads with same stack trace.</a></li>");
                break;
            }
            size++;
        }

        return sb;
    }

    /**
     * Fallback text returned when toAdditivesContent fails, followed by the reporter's newline
     * markup.
     */
    public static final String UNABLE_TO_DETERMINE = "Unable to determine"
            + FastThreadHTMLReporter.newLine();

    /**
     * Lists the threads that newly started to block, grouped by the lock they block on.
     *
     * @param newlyBlockedThreads blocked threads keyed by lock
     * @param problem             problem printer used for the problem count
     * @param request             HttpServletRequest
     * @return the rendered HTML, or UNABLE_TO_DETERMINE on failure
     */
    public StringBuilder toAdditivesContent(
            final Map<Lock, BlockerBlocked> newlyBlockedThreads,
            final ProblemPrinter problem,
            final HttpServletRequest request) {
        try {
            final StringBuilder sb = new StringBuilder();
            // An empty or null map gives a fixed panel message and skips the problem-count header.
            if (newlyBlockedThreads == null || newlyBlockedThreads.size() == 0) {
                sb.append("<div class=\"panel new-panel\">"
                        + "No Blocked Threads found</div>")
                        .append(FastThreadHTMLReporter.newLine());
                return sb;
            }
            final Iterator<Lock> lockIterator = newlyBlockedThreads.keySet().iterator();

            // The problem-count header is built from the printer and written once, before any lock
            // group.
            final ProblemCountDescription pcDescription = PCDescriptionFactory.buildAdditiveDesc(problem);
            sb.append(problem.addProblemCount(pcDescription));
            while (lockIterator.hasNext()) {
                final Lock lock = lockIterator.next();
                // Each lock's blocked threads are rendered as thread.jsp links for dump 2,
                // followed by the escaped lock id.
                final BlockerBlocked blockerBlocked = newlyBlockedThreads.get(lock);
                sb.append(FastThreadHTMLReporter.newLine())
                        .append(displayThreads(blockerBlocked.getBlockeds(), 2, false, null, null, problem.getProblemCounter(), request))
                        .append(" started to block on the "
                                + escapeHtml(lock.getLockId()));
            }
            return sb;
        } catch (Exception e) {
            s_logger.error("Failed to compute toNewlyBlockedThreadsContent: "
                    + ExceptionUtil.getDetails(e));
            return new StringBuilder(UNABLE_TO_DETERMINE);
        }
    }

    /**
     * Inline 32-pixel warning icon tag for marking report rows.
     */
    protected String warning() {
        return "<img src=\"assets/images/warning.png\" title=\"Warning\" alt=\"warning\" width=\"32\" height=\"32\" style=\"display:inline;\">";
    }

    /**
     * Inline 32-pixel animated icon tag used for serious problems.
     */
    protected String danger() {
        return "<img src=\"assets/images/fire-anim.gif\" title=\"Serious problem discovered\" alt=\"danger\" width=\"32\" height=\"32\" style=\"display:inline;\">";
    }
}
