/*
 * Builds the HTML entries of a root-cause report and registers each one with the ProblemPrinter
 * passed in. Each builder fills a message template and replaces the "<URL>" placeholder of a
 * details link with the caller's report URL, often with a fragment or a file name appended. It
 * then asks the printer for a ProblemCountDescription with a Severity and a Pattern, adds it under
 * DEVICE or APP scope, and returns it. Most caller text placed into markup goes through escapeHtml
 * first; url and messages such as pingMsg and detailedText go in as given. Two helpers at the end
 * add extra query parameters to hyperlinks in finished entries.
 */
package com.renvalor.ycrash.util;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ProblemScope;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.api.pojo.ProblemLevel;
import com.renvalor.framework.entity.Severity;
import com.renvalor.heaphero.parser.PowerBroker;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.discard.DiscardSettings;
import com.renvalor.ycrash.orchestrator.DiscardEngine;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;

/**
 * Holds only static members and no state besides the logger, so its methods can be called in any
 * order. Each builder's only side effect is the addProblemCount call on the printer it is given,
 * and it returns the item it built.
 */
public class RCAReportItemFactoryYC {
	
	/**
	 * Used only by the two hyperlink helpers, which log a failure and then return their input
	 * unchanged.
	 */
	private static final Logger s_logger = LogManager.getLogger(RCAReportItemFactoryYC.class);

    /**
     * Returns null for null input. Entities.escape runs first and turns '&' into "&amp;"; the
     * quote replacements come after it, so the '&' inside "&quot;" and "&#39;" is not escaped a
     * second time. The result can be placed inside single- or double-quoted attribute values
     * without closing them.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return Entities.escape(text).replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Only fileSystem is escaped; url is inserted into the link as given. The same inlineText is
     * passed as both the inline text and the fifth argument to buildProblemCountDescription.
     */
    public static ProblemCountDescription buildDiskUsageItem(ProblemPrinter rcaReport, String appName, String url, float usedSpacePercentage, String fileSystem, HttpServletRequest request) {
        String inlineText, headerText;
        inlineText = "Disk usage is " + DataFormatter.decimalFormat(usedSpacePercentage) + "% on " + escapeHtml(fileSystem);
        headerText = inlineText + ". " + SEE_DETAILS;
        // replaceAll reads URL as a regex and url as a regex replacement. "<URL>" has no regex
        // meta-characters, but a '$' or '\' in url has special meaning in the replacement.
        headerText = headerText.replaceAll(URL, url);


        // The threshold is inclusive: 90.0 gives DANGER, while 89.9 gives WARNING.
        Severity severity = usedSpacePercentage >= 90.0F ? Severity.DANGER : Severity.WARNING;
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.DISK_USAGE, inlineText, headerText, inlineText);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    /**
     * These are constant expressions built only from literals and other constants, so they are
     * fixed at compile time. Their position after buildDiskUsageItem does not matter. Each "<...>"
     * token is a placeholder that one or more builders replace with String.replace.
     */
    public static final String URL = "<URL>";
    /**
     * Every builder that appends this link must replace URL afterwards, or the href keeps the
     * literal "<URL>".
     */
    public static final String SEE_DETAILS = "See the <a class=\"hyperlink underline\" href='" + URL + "'><u>detail here</u></a>.";
    public static final String PROCESS_ID = "Process Id:";
    public static final String CPU_MSG = "CPU usage is greater than ";
    /**
     * "Process Id:" has 11 characters, so this is 11.
     */
    public static final int PROCESS_ID_LEN = PROCESS_ID.length();
    public static final String MEM_MSG = "Memory usage is greater than ";
    public static final String STATE = "<STATE>";
    public static final String COUNT = "<COUNT>";
    /**
     * The "<HOST>" token is written as a literal here and is replaced only in buildNetworkItem.
     */
    public static final String NETWORK_HEADER_MSG = COUNT + " connections to host <HOST> are in the " + STATE +
                                          " state. This may indicate an issue. ";
    public static final String NETWORK_INLINE_MSG = COUNT + " connections are in " + STATE + " state. <a class=\"hyperlink underline\" href=\"https://blog.diagtool.example/tcp-ip-network-errors\" target=\"_blank\"><u>Learn More</u></a>.";
    public static final String SYS_TIME_MSG = "System(sys) time is very high. ";
    public static final String SYS_TIME_FIX_URL = "<a href=\"https://blog.diagtool.example/2020/11/28/system-cpu-time-sys-time-in-top\" class=\"hyperlink\" target=\"_blank\">How to solve it?</a>";
    public static final String WA_TIME_MSG = "Waiting(wa) time is very high. ";
    public static final String WA_TIME_FIX_URL = "<a href=\"https://blog.diagtool.example/2020/11/28/i-o-waiting-cpu-time-wa-in-top\" class=\"hyperlink\" target=\"_blank\">How to solve it?</a>";
    public static final String ST_TIME_MSG = "Stolen (st) CPU time is very high. ";
    public static final String ST_TIME_FIX_URL = "<a href=\"https://blog.diagtool.example/2020/11/28/steal-cpu-time-st-time-in-top\" class=\"hyperlink\" target=\"_blank\">How to solve it?</a>";
    public static final String SI_TIME_MSG = "Software Interrupts(si) time is very high. ";
    public static final String SI_TIME_FIX_URL = "<a href=\"https://blog.diagtool.example/2020/11/28/software-interrupt-time-si-time-in-top\" class=\"hyperlink\" target=\"_blank\">How to solve it?</a>";
    public static final String HI_TIME_MSG = "Hardware Interrupts(hi) time is very high. ";
    public static final String HI_TIME_FIX_URL = "<a href=\"https://blog.diagtool.example/2020/11/28/hardware-interrupt-time-hi-time-in-top\" class=\"hyperlink\" target=\"_blank\">How to solve it?</a>";
    public static final String NI_TIME_MSG = "Nice(ni) value is very high. ";
    public static final String NI_TIME_FIX_URL = "<a href=\"https://blog.diagtool.example/2020/11/28/nice-cpu-time-ni-time-in-top\" class=\"hyperlink\" target=\"_blank\">How to solve it?</a>";
    public static final String SYS_USER_TIME_MSG = "System(sys) time is greater than User(us) time. ";
    public static final String MEM_WARN_MSG = "Free memory is less than 10% of total memory. ";
    public static final String MEM_USAGE_WARN_MSG = "You are utilizing only @_usedPercent_@% of memory. You can consider either adding more processes or downsizing to a smaller capacity machine.";
    public static final String MEM_DANGER_MSG = "Free memory is less than 5% of total memory. ";
    public static final String SWAP_WARN_MSG = "Used swap memory is more than 10% of total memory. ";
    public static final String ERROR_COUNT = "<ERROR_COUNT>";
    public static final String DMESG_MSG = "Kernel reported " + ERROR_COUNT;
    public static final String APPLOG_MSG = "Found below errors in ";
    public static final String SINGLE_APPLOG_MSG = "Found <ERRORS> and more errors in ";
    public static final String DMESG_OOM_MSG = "Kernel has killed a process due to lack of memory. ";
    public static final String DMESG_OOM_FIX_URL = "<a href='https://blog.memtool.example/java-outofmemoryerror-kill-process/' class='hyperlink' target='_blank'>How to solve it?</a>";
    /**
     * All four tokens are filled by the REPEATING branch of the second buildApplogItem; the link
     * appends "&fileName=" to the url, so url is expected to carry a query string already.
     */
    public static final String REPEATING_STATEMENT_MSG = "\"<STATEMENT>\" statement has occurred <COUNT> times. To see frequently repeating statements <a href='<URL>&fileName=<FILENAME>' class='hyperlink font-underline'>click here</a>.";
    public static final String TIME_GAP_MSG = "There is a <COUNT> seconds time gap between two log lines. To see such a time gap between log lines <a href='<URL>&fileName=<FILENAME>' class='hyperlink font-underline'>click here</a>.";

    
    
    /**
     * The anchor's element id is "topCPUCommand" plus id, and its onclick passes the same string
     * to setCommand. Callers therefore need distinct ids within one page, or two anchors share an
     * id. The escaped command is stored in data-report-id. The threshold shown comes from
     * Threshold.APP_CPU_PERCENTAGE for appName and request.
     */
    public static ProblemCountDescription buildTopCPUUsageItem(ProblemPrinter rcaReport, long processId, String url, String command, int id, String appName, int processErrorCounter, HttpServletRequest request) {
        String inlineText, headerText, processCommand;
        inlineText = CPU_MSG + Threshold.APP_CPU_PERCENTAGE.value(appName, request) + "%. ";
        headerText = inlineText + SEE_DETAILS;

        processCommand = "<a class=\"hyperlink\" href=\"#command\" "
                + "rel=\"modal:open\" id=\"topCPUCommand" + id + "\" data-report-id=\""
                + escapeHtml(command) + "\" onclick=\"setCommand('topCPUCommand" + id + "');\"> "
                + PROCESS_ID + processId + "</a> ";
        // The process link is placed in front of both the header text and the fifth argument, but
        // not in front of the inline text.
        headerText = processCommand + headerText;
        // The URL placeholder is filled after the process link is prepended. command is escaped
        // first, so a "<URL>" inside it arrives as "&lt;URL&gt;" and is not replaced. The fragment
        // is the counter: url "r.jsp?id=7" with counter 3 gives "r.jsp?id=7#3".
        headerText = headerText.replace(URL, url + "#" + processErrorCounter);

        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.CPU_USAGE, inlineText, headerText, processCommand + inlineText);
        // The counter is stored on the item and is also used as the "#" fragment of the details
        // link.
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    /**
     * Same flow as buildTopCPUUsageItem, with the memory threshold and the "topMemCommand" id
     * prefix. This anchor has no space between '>' and the process label.
     */
    public static ProblemCountDescription buildTopMemoryUsageItem(ProblemPrinter rcaReport, long processId, String url, String command, int id, String appName, int processErrorCounter, HttpServletRequest request) {
        String inlineText, headerText, processCommand;
        inlineText = MEM_MSG + Threshold.APP_MEMORY_PERCENTAGE.value(appName,request) + "%. ";
        headerText = inlineText + SEE_DETAILS;

        processCommand = "<a class=\"hyperlink font-underline\" href=\"#command\" "
                + "rel=\"modal:open\" id=\"topMemCommand" + id + "\" data-report-id=\""
                + escapeHtml(command) + "\" onclick=\"setCommand('topMemCommand" + id + "');\">"
                + PROCESS_ID + processId + "</a> ";
        headerText = processCommand + headerText;
        headerText = headerText.replace(URL, url + "#" + processErrorCounter);

        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.MEMORY_USAGE, inlineText, headerText, processCommand + inlineText);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    /**
     * state, host and count are escaped before replacement. Any "<...>" placeholder inside them
     * becomes "&lt;...&gt;" and is not replaced by a later call in the chain. url is not escaped
     * and always gets the "#table-host-connections" fragment. For example, count "12" and state
     * "CLOSE_WAIT" give "12 connections are in CLOSE_WAIT state." inline.
     */
    public static ProblemCountDescription buildNetworkItem(ProblemPrinter rcaReport, String url, String host, String state, String count, Severity severity) {
        String inlineText, headerText;
        headerText = (NETWORK_HEADER_MSG + SEE_DETAILS).replace(STATE, escapeHtml(state)).replace("<HOST>", escapeHtml(host)).replace(COUNT, escapeHtml(count)).replace(URL, url + "#table-host-connections");
        inlineText = NETWORK_INLINE_MSG.replace(STATE, escapeHtml(state)).replace(COUNT, escapeHtml(count));
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.MEMORY_USAGE, inlineText, headerText, inlineText);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    /**
     * This builder and the five time builders after it share one shape. The header links to
     * url#counter, the inline text adds a fix link, and the fifth argument is the plain message
     * alone. Only the template, the link and the Pattern change.
     */
    public static ProblemCountDescription buildSysTimeItem(ProblemPrinter rcaReport, String url, int processErrorCounter, Severity severity) {
        String inlineText, headerText;
        headerText = SYS_TIME_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL, url + "#" + processErrorCounter);
        inlineText = SYS_TIME_MSG + SYS_TIME_FIX_URL;

        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.SYS_TIME, inlineText, headerText, SYS_TIME_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);

        return rcaReportItem;
    }

    public static ProblemCountDescription buildWaTimeItem(ProblemPrinter rcaReport, String url, int processErrorCounter, Severity severity) {
        String inlineText, headerText;
        headerText = WA_TIME_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL, url + "#" + processErrorCounter);
        inlineText = WA_TIME_MSG + WA_TIME_FIX_URL;

        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.WA_TIME, inlineText, headerText, WA_TIME_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildSTTimeItem(ProblemPrinter rcaReport, String url, int processErrorCounter, Severity severity) {
        String inlineText, headerText;
        headerText = ST_TIME_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL, url + "#" + processErrorCounter);
        inlineText = ST_TIME_MSG + ST_TIME_FIX_URL;

        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.ST_TIME, inlineText, headerText, ST_TIME_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildSITimeItem(ProblemPrinter rcaReport, String url, int processErrorCounter, Severity severity) {
        String inlineText, headerText;
        headerText = SI_TIME_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL, url + "#" + processErrorCounter);
        inlineText = SI_TIME_MSG + SI_TIME_FIX_URL;

        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.SI_TIME, inlineText, headerText, SI_TIME_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildHiItem(ProblemPrinter rcaReport, String url, int processErrorCounter, Severity severity) {
        String inlineText, headerText;
        headerText = HI_TIME_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL, url + "#" + processErrorCounter);
        inlineText = HI_TIME_MSG + HI_TIME_FIX_URL;

        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.HI_TIME, inlineText, headerText, HI_TIME_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildNiItem(ProblemPrinter rcaReport, String url, int processErrorCounter, Severity severity) {
        String inlineText, headerText;
        headerText = NI_TIME_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL, url + "#" + processErrorCounter);
        inlineText = NI_TIME_MSG + NI_TIME_FIX_URL;

        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.NI_VALUE, inlineText, headerText, NI_TIME_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    /**
     * Reuses SYS_TIME_FIX_URL and Pattern.SYS_TIME, so this item and buildSysTimeItem's share a
     * pattern.
     */
    public static ProblemCountDescription buildSysAndUserTimeItem(ProblemPrinter rcaReport, String url, int processErrorCounter, Severity severity) {
        String inlineText, headerText;
        headerText = SYS_USER_TIME_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL, url + "#" + processErrorCounter);
        inlineText = SYS_USER_TIME_MSG + SYS_TIME_FIX_URL;

        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.SYS_TIME, inlineText, headerText, SYS_USER_TIME_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    /**
     * The inline text and the fifth argument are both the bare message, with no fix link. Severity
     * is fixed at WARNING.
     */
    public static ProblemCountDescription buildMemWarnItem(ProblemPrinter rcaReport, String url, int processErrorCounter) {
        String headerText;
        headerText = MEM_WARN_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL, url + "#" + processErrorCounter);

        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING, Pattern.MEM_WARN, MEM_WARN_MSG, headerText, MEM_WARN_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildMemUsageWarnItem(ProblemPrinter rcaReport, String url, int processErrorCounter, double usedPercentage) {
        // For usedPercentage 23.5 the text reads "You are utilizing only 23.5% of memory."
        String inlineText = MEM_USAGE_WARN_MSG.replace("@_usedPercent_@", String.valueOf(usedPercentage));
        String headerText = inlineText + SEE_DETAILS;
        headerText = headerText.replace(URL, url + "#" + processErrorCounter);

        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING, Pattern.MEM_WARN, inlineText, headerText, inlineText);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    /**
     * Same as buildMemWarnItem, with a fixed DANGER severity and the MEM_DANGER pattern.
     */
    public static ProblemCountDescription buildMemDangerItem(ProblemPrinter rcaReport, String url, int processErrorCounter) {
        String headerText;
        headerText = MEM_DANGER_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL, url + "#" + processErrorCounter);

        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.MEM_DANGER, MEM_DANGER_MSG, headerText, MEM_DANGER_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    /**
     * Same shape as buildMemWarnItem, with the SWAP_WARN pattern.
     */
    public static ProblemCountDescription buildSwapWarnItem(ProblemPrinter rcaReport, String url, int processErrorCounter) {
        String headerText;
        headerText = SWAP_WARN_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL, url + "#" + processErrorCounter);

        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING, Pattern.SWAP_WARN, SWAP_WARN_MSG, headerText, SWAP_WARN_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    /**
     * url gets no fragment here. pingMsg and learnMoreLink are inserted unescaped, so they may
     * carry markup. The inline text is their concatenation, while the fifth argument is pingMsg
     * alone.
     */
    public static ProblemCountDescription buildPingItem(ProblemPrinter rcaReport, String url, String pingMsg, String learnMoreLink) {
        String headerText = pingMsg + SEE_DETAILS;
        headerText = headerText.replace(URL, url);

        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.PING_WARN, pingMsg + learnMoreLink, headerText, pingMsg);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildDmesgItem(ProblemPrinter rcaReport, String url, int errorCount) {
        String inlineText;
        String headerText;
        inlineText = DMESG_MSG.replace(ERROR_COUNT, String.valueOf(errorCount));
        // Counts up to 1 use the singular: 1 gives "Kernel reported 1 warning. ", 0 gives "Kernel
        // reported 0 warning. ", and 3 gives "3 warnings. ".
        inlineText = inlineText + (errorCount > 1 ? " warnings. " : " warning. ");
        headerText = inlineText + SEE_DETAILS;
        headerText = headerText.replace(URL, url);

        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING, Pattern.PING_WARN, inlineText, headerText, inlineText);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    /**
     * details keeps the caller's HTML for the header, while errors is reduced to its text content
     * only to decide whether an item is made. When StringUtil.isValid rejects that text, null is
     * returned and nothing is added to the report. Otherwise the item is always added, with no
     * DiscardEngine check.
     */
    public static ProblemCountDescription buildApplogItem(ProblemPrinter rcaReport, String url, String errors, String fileName, boolean isM3Incident, DiscardSettings discardRules, String appName, HashMap<String, Severity> discardedIssues, Severity severity, String originalFileName) {
        String details = errors;
        String inlineText = APPLOG_MSG;
        String displayName = fileName;
        errors = Jsoup.parse(errors).text();
        if (!StringUtil.isValid(errors)) {
            return null;
        }

        // For M3 incidents a leading all-digit prefix before the first '-' is dropped from the
        // shown name. "123-app.log" shows as "app.log", while "abc-app.log" and "-app.log" (idx 0)
        // stay as they are.
        if (isM3Incident && fileName != null) {
            int idx = fileName.indexOf("-");
            if (idx > 0) {
                String prefix = fileName.substring(0, idx);
                if (prefix.matches("\\d+")) {
                    displayName = fileName.substring(idx + 1);
                }
            }
        }

        // For M3 incidents the link's fileName parameter uses originalFileName rather than the
        // shortened display name.
        String URLfileName = isM3Incident ? originalFileName : displayName;

        // The caller's HTML is cleaned with Jsoup's relaxed safelist plus a class attribute on
        // every element. It is appended after the details link, so the header text ends with the
        // error markup.
        String headerText = inlineText + escapeHtml(displayName) + " log. " + SEE_DETAILS
                + Jsoup.clean(details, Safelist.relaxed().addAttributes(":all", "class"));
        headerText = headerText.replace(URL, url + "&fileName=" + escapeHtml(URLfileName));

        final ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.PING_WARN, inlineText, headerText, inlineText);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildSingleApplogItem(ProblemPrinter rcaReport, String url, String errors, String fileName, boolean isM3Incident, DiscardSettings discardRules, String appName, HashMap<String, Severity> discardedIssues, Severity severity, String originalFileName) {
        // The template's inline text embeds the escaped errors, so both the inline text and the
        // header text show them.
        String inlineText = SINGLE_APPLOG_MSG.replace("<ERRORS>", escapeHtml(errors));
        String displayName = fileName;
        if (isM3Incident && fileName != null) {
            int idx = fileName.indexOf("-");
            if (idx > 0) {
                String prefix = fileName.substring(0, idx);
                if (prefix.matches("\\d+")) {
                    displayName = fileName.substring(idx + 1);
                }
            }
        }

        String URLfileName = isM3Incident ? originalFileName : displayName;

        String headerText = inlineText + escapeHtml(displayName) + " log. " + SEE_DETAILS;
        headerText = headerText.replace(URL, url + "&fileName=" + escapeHtml(URLfileName));

        final ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.PING_WARN, inlineText, headerText, inlineText);
        // The item is always built and returned, but it reaches the report only when
        // DiscardEngine.canDisplayError allows the finished header text. It is checked with an
        // empty set, the given severity and the discardedIssues map.
        if (DiscardEngine.canDisplayError(headerText, discardRules, appName, new HashSet<>(), severity, discardedIssues)) {
            rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
        }
        return rcaReportItem;
    }

    /**
     * No fragment is added to url, and the severity is fixed at DANGER.
     */
    public static ProblemCountDescription buildDmesgOOMItem(ProblemPrinter rcaReport, String url) {
        String inlineText = DMESG_OOM_MSG + DMESG_OOM_FIX_URL;
        String headerText;
        headerText = DMESG_OOM_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL, url);

        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.MEM_DANGER, inlineText, headerText, DMESG_OOM_MSG);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }
    public static ProblemCountDescription buildApplogItem(ProblemPrinter rcaReport, String url, String messageType, String content,String count, String fileName, boolean isM3Incident, DiscardSettings discardRules, String appName, HashMap<String, Severity> discardedIssues) {
        String inlineText;
        String headerText = "";
        // messageType selects the template. Any value other than "REPEATING" or "TIME_GAP", null
        // included, falls through to the form that names content as the errors found.
        if ("REPEATING".equals(messageType)) {
            inlineText = REPEATING_STATEMENT_MSG;
            // The url is substituted unescaped, and "<COUNT>" is replaced before "<URL>". A count
            // such as "5" gives "... has occurred 5 times."
            headerText = inlineText.replace("<STATEMENT>", escapeHtml(content)).replace("<COUNT>", escapeHtml(count)).replace("<URL>", url).replace("<FILENAME>", escapeHtml(fileName));


        } else if ("TIME_GAP".equals(messageType)) {
            inlineText = TIME_GAP_MSG;
            headerText =  inlineText.replace("<COUNT>", escapeHtml(count)).replace("<URL>", url).replace("<FILENAME>", escapeHtml(fileName));

        } else {
            inlineText = SINGLE_APPLOG_MSG.replace("<ERRORS>", escapeHtml(content));
            // In this branch the M3 display name is the second segment of a split on '-'.
            // "12-app.log" gives "app.log", and "12-app-x.log" gives "app". The link's fileName
            // parameter keeps the full escaped fileName.
            headerText = inlineText + escapeHtml(isM3Incident ? fileName.split("-")[1] : fileName) + " log. <a href='" + url + "&fileName=" + escapeHtml(fileName)+ "' class='hyperlink font-underline'>Click here</a>";
        }
        // The item always has WARNING severity and APPLOG_MSG as its inline text, whichever
        // template built the header. The discard check below passes Severity.DANGER.
        final ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING, Pattern.PING_WARN, APPLOG_MSG, headerText, APPLOG_MSG);
        if (DiscardEngine.canDisplayError(headerText, discardRules, appName, new HashSet<>(), Severity.DANGER, discardedIssues)) {
            rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
        }
        return rcaReportItem;
    }
    
    /**
     * detailedText is taken as HTML and is not escaped; ". " is put between it and the details
     * link.
     */
    public static ProblemCountDescription buildAppLogItem(ProblemPrinter rcaReport, String url, String detailedText, Severity severity) {
        String headerText = detailedText + ". " + SEE_DETAILS;
        // As in buildDiskUsageItem, replaceAll treats '$' and '\' in url as special replacement
        // characters.
        headerText = headerText.replaceAll(URL, url);

        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.APP_LOG_DANGER, detailedText, headerText, detailedText);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
        return rcaReportItem;
    }
    
    /**
     * Uses the three-argument buildProblemCountDescription, so the item carries only
     * problemStatement as its text.
     */
    public static ProblemCountDescription buildGCItem(ProblemPrinter rcaReport, String problemStatement, Severity severity, String url) {
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.GC, problemStatement);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
        return rcaReportItem;
    }
    
    public static ProblemCountDescription buildThreadItem(ProblemPrinter rcaReport, ProblemLevel problemLevel, String ycParameters, String problemStatement) {
        // Only SEVERE and FATAL are mapped, to DANGER and FATAL; every other level, null included,
        // gives WARNING.
        Severity severity = ProblemLevel.SEVERE == problemLevel ? Severity.DANGER : ProblemLevel.FATAL == problemLevel ? Severity.FATAL : Severity.WARNING;
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.THREAD, problemStatement);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
        return rcaReportItem;
    }
    
    public static ProblemCountDescription buildHDItem(ProblemPrinter rcaReport, Problem problem, String url) {
        String headerText = problem.getDescription() + " " + SEE_DETAILS;
        // When PowerBroker.isDualProcessConfigured() is true, "&reportType=matReport" is appended
        // to url, so url should already hold a query string. Severity follows the problem's level
        // through Severity.getSeverity.
        headerText = headerText.replace(URL, PowerBroker.isDualProcessConfigured() ? url + "&reportType=matReport" : url);
        Severity severity = Severity.getSeverity(problem.getLevel());
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.HEAP, headerText);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
        return rcaReportItem;
    }
    
    /**
     * Uses the heap-problem model's own Severity type and the printer's separate builder for it.
     * The inline text and the fifth argument are passed as null, and headerText is used as given.
     */
    public static ProblemCountDescription buildNewHDItem(ProblemPrinter rcaReport, com.eat.model.heapproblem.Problem problem, String headerText) {
        
        com.eat.model.heapproblem.Severity severity = problem.getSeverity();
        
        ProblemCountDescription rcaReportItem = rcaReport.buildNewHeapProblemCountDescription(severity, Pattern.HEAP, null, headerText, null);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
        return rcaReportItem;
    }
    
    public static final String HREF = "href=";
    public static final String SINGLE_QUOTE = "'";
    /**
     * "href='" has 6 characters, so this is 6; HREF_DOUBLE_QUOTE_LEN is also 6.
     */
    public static final int HREF_SINGLE_QUOTE_LEN = (HREF + SINGLE_QUOTE).length();
    public static final String DOUBLE_QUOTE = "\"";
    public static final String HREF_DOUBLE_QUOTE = HREF + DOUBLE_QUOTE;
    public static final int HREF_DOUBLE_QUOTE_LEN = HREF_DOUBLE_QUOTE.length();
    public static final String HASH = "#";
    public static final String HREF_SINGLE_QUOTE = "href='";
    
    /**
     * Fast path for the first hyperlink only. If the first quoted href value holds a '#', params
     * are inserted before that '#' with '&', which assumes the link already has a query string.
     * Example: "href='r.jsp?id=1#tabs-2'" becomes "href='r.jsp?id=1&k=v#tabs-2'". Without a '#',
     * all .jsp links go through appendYCParamsInHref.
     */
    public static String insertYCParametersInHref(String rcaReportItem, String ycParameters) {
        // Any exception is logged and the input is returned unchanged. For example, text ending in
        // "href=" makes charAt run past the end.
        try {
            if (!rcaReportItem.contains(HREF)) { //There is no hyperlink (<a href=)
                return rcaReportItem;
            }
            // The character right after "href=" is taken as the opening quote. hrefEnd is the next
            // occurrence of that character, found from just after the opening quote. hashIndex is
            // the first '#' from the first href onward.
            final int hrefIndex = rcaReportItem.indexOf(HREF);
            if (hrefIndex == -1) {
                return rcaReportItem;
            }
            
            //<a href='#tabs-2'><u class='text-primary'>detail here</u></a>
            final int hrefEnd = rcaReportItem.indexOf(rcaReportItem.charAt(hrefIndex + HREF.length()), hrefIndex + HREF_SINGLE_QUOTE_LEN);
            final int hashIndex = rcaReportItem.indexOf(HASH, hrefIndex);
            // A '#' counts only when it lies inside the first href value, or anywhere after it
            // when no closing quote is found. A '#' in a later link goes to the Jsoup path, which
            // handles every .jsp link.
            if (hashIndex != -1 && (hrefEnd == -1 || hashIndex < hrefEnd)) {
                String left = rcaReportItem.substring(0, hashIndex);
                String right = rcaReportItem.substring(hashIndex);
                return left + "&" + ycParameters + right;
            }
            
            //<a href='command.jsp?a=b&c=d'><u class='text-primary'>detail here</u></a>
            return appendYCParamsInHref(rcaReportItem, ycParameters);
        } catch(Exception ex) {
            s_logger.error("Failed to insertYCParametersInHref: " + ExceptionUtil.getDetails(ex));
            return rcaReportItem;
        }
    }
    
    public static String appendYCParamsInHref(String html, String params) {
        // Jsoup.parse wraps the fragment in html and body elements; only the body's inner HTML is
        // returned below.
        Document doc = Jsoup.parse(html);
        try {
            Elements links = doc.getElementsByTag("a");
            for (Element link : links) {
                String href = link.attr("href");
                // A href that java.net.URI cannot parse, such as one with a space, throws. The
                // whole method then returns the original html, so no link in it is changed.
                URI uri = new URI(href);

                // The separator depends on whether the href already has a query. "r.jsp#3" gives
                // "r.jsp?k=v#3", while "r.jsp?id=1" gives "r.jsp?id=1&k=v".
                String separator = uri.getQuery() == null ? "?" : "&";

                // Only links to .jsp pages receive the parameters
                if (href.contains(".jsp")) {
                    StringBuilder builder = new StringBuilder(href);
                    // Parameters go before the fragment, because anything after '#' is not sent as
                    // part of the query.
                    if (href.contains("#")) {
                        final int hashIndex = href.indexOf('#');
                        String left = href.substring(0, hashIndex);
                        String right = href.substring(hashIndex);
                        builder = new StringBuilder(left).append(separator).append(params).append(right);
                    } else {
                        builder.append(separator).append(params);
                    }
                    link.attr("href", builder.toString());
                }
            }
            // Jsoup reserializes the whole fragment, so markup other than the changed hrefs may
            // also come back in its normalized form.
            String result = doc.body().html();
            // Jsoup writes '&' inside attributes as "&amp;", and this turns it back so the
            // parameters are joined by a bare '&'. It also turns every other "&amp;" in the
            // fragment, escaped text included, into a bare '&'.
            result = result.replace("&amp;", "&");
            return result;
        } catch (Exception ex) {
            s_logger.error("Failed to append yc params to hyperlinks in the RCA report - " + ExceptionUtil.getBriefDetails(ex));
            return html;
        }
    }

}
