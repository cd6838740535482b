/*
 * Collects the problems found during an analysis and turns them into HTML fragments for the
 * report. Callers first build a ProblemCountDescription through one of the
 * buildProblemCountDescription variants, which stamps it with the next value of a per-instance
 * counter. They then pass it to addProblemCount, which files it by severity and app/device scope
 * into one of four maps keyed by effect, bumps a per-scope severity counter and, in verbose mode,
 * returns an inline notification block. buildHeader, the summary builders and
 * getProblemDescription read those maps later, so they reflect only descriptions added before they
 * run. Static helpers format the problem-count URL parameter, notification blocks and effect
 * lists, and check whether any printer attached to an analysis result built a description.
 */
package com.renvalor.fastthread.util;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ProblemScope;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProblemPrinter {
    private static final Logger s_logger = LogManager.getLogger(ProblemPrinter.class);
    // maps holding problem descriptions for apps
    private Map<Pattern.Effect, List<ProblemCountDescription>> appProblemCountMap = new HashMap<>();
    /**
     * Problem maps hold FATAL and DANGER descriptions and warning maps hold WARNING ones, each
     * grouped under the pattern's effect; NONE descriptions are never stored in any map.
     */
    private Map<Pattern.Effect, List<ProblemCountDescription>> appWarningCountMap = new HashMap<>();
    // maps holding problem descriptions for devices
    private Map<Pattern.Effect, List<ProblemCountDescription>> deviceProblemCountMap = new HashMap<>();
    private Map<Pattern.Effect, List<ProblemCountDescription>> deviceWarningCountMap = new HashMap<>();

    /**
     * Counts every description created through buildProblemCountDescription, whether or not it is
     * later added. It supplies each description's counter, so counters are unique within one
     * printer and start at 1.
     */
    private AtomicInteger problemCounter = new AtomicInteger(0);
    // app counter
    private AtomicInteger appFatalCounter = new AtomicInteger(0);
    private AtomicInteger appDangerCounter = new AtomicInteger(0);
    private AtomicInteger appWarningCounter = new AtomicInteger(0);
    // device counter
    private AtomicInteger deviceFatalCounter = new AtomicInteger(0);
    private AtomicInteger deviceDangerCounter = new AtomicInteger(0);
    private AtomicInteger deviceWarningCounter = new AtomicInteger(0);

    /**
     * When false, addProblemCount returns no markup and buildHeader renders only a problem count
     * with an upgrade prompt instead of the full list.
     */
    private boolean isVerbose = Boolean.TRUE;

    public ProblemPrinter(boolean isVerbose) {
        this.isVerbose = isVerbose;
    }

    public static final String PREFIX_TEXT = FastThreadHTMLReporter.danger() + "<span class=\"badge\" style=\"background-color:#ff0000;\">";
    public static final String CIRCLE = "<i class='fa fa-question-circle' style='color: #FF0000;'></i>";
    public static final String SUFFIX_TEXT = "</span>";
    public static final String NO_PROBLEM = "<i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i>";
    public static final String NO_DATA = "<img src=\"assets/yc-images/fastthread-no-data.svg\"></img>&nbsp;";
    public static final String PROBLEM_COUNTER = "pc";

    /**
     * REF_TOKEN and PROBLEM_TEXT are the placeholders that buildBrillianceButton fills in the
     * *_BUTTON templates. REF_TOKEN goes to replaceAll as a regex, which matches literally because
     * it holds only letters and an underscore.
     */
    public static final String REF_TOKEN = "REF_TOKEN";
    public static final String WARNING_REF_TOKEN = "WARNING_REF_TOKEN";
    public static final String HEADER_REF_TOKEN = "headerRefToken";
    public static final String WARNING_HEADER_REF_TOKEN = "warningHeaderRefToken";
    public static final String PROBLEM_TEXT = "PROBLEM_TEXT";

    public static final String PROBLEM_TEXT_HEADER = "Look for 'Problem' button in this report & click on it.";
    public static final String WARNING_TEXT_HEADER = "Look for 'Warning' button in this report & click on it.";
    
    public static final String BRILLIANCE_BUTTON_PREFIX = "<div id=\"REF_TOKEN\"><p class=\"bg-danger p-10\"><img src=\"assets/globally-shared/images/icon-error.svg\" title=\"Serious problem discovered\" alt=\"danger\">";
    public static final String BRILLIANCE_BUTTON_SUFFIX=" PROBLEM_TEXT</p></div>";    
    /**
     * Template for DANGER descriptions; after substitution the block id reads like
     * notification-message-7 for counter 7.
     */
    public static final String BRILLIANCE_BUTTON = "<div id=\"notification-message-REF_TOKEN\" class=\"notification-message-block notification-error has-scroll-margin\" style=\"--scrollMarginOffset: 12px;\"><div class=\"content\"><p>PROBLEM_TEXT</p></div></div>";
    public static final String BRILLIANCE_BUTTON_HEADER = "<i class=\"fa fa-times-circle fa-2x\" style=\"color:red\" data-target=\"#REF_TOKEN\"></i>";
    
    public static final String WARNING_ICON = "<i class=\"fa fa-exclamation-triangle\"></i>";
    public static final String WARNING_ICON_YELLOW = "<i class=\"fa fa-exclamation-triangle fa-3x\" style=\"color:yellow\"></i>";
    public static final String WARNING_ICON_RED = "<img src=\"assets/globally-shared/images/icon-error.svg\" title=\"Serious problem discovered\" alt=\"danger\">";
    public static final String WARNING_BUTTON_PREFIX = "<div id=\"REF_TOKEN\"><p class=\"bg-warning\"><img src=\"assets/globally-shared/images/icon-warning.svg\" title=\"Serious problem discovered\" alt=\"warning\" >";
    public static final String WARNING_BUTTON_SUFFIX = " PROBLEM_TEXT</p></div>";    
    public static final String WARNING_BUTTON = "<div id=\"notification-message-REF_TOKEN\" class=\"notification-message-block notification-warning has-scroll-margin\" style=\"--scrollMarginOffset: 12px;\"><div class=\"content\"><p>PROBLEM_TEXT</p></div></div>";
    public static final String WARNING_BUTTON_HEADER = "<i class=\"fa fa-exclamation-triangle fa-2x\" style=\"color:#EEA236\" data-target=\"#REF_TOKEN\"></i>";

    public static final String NONE_BUTTON_PREFIX = "<div id=\"REF_TOKEN\"><p class=\"bg-none\">";
    public static final String NONE_BUTTON_SUFFIX = " PROBLEM_TEXT</p></div>";    
    public static final String NONE_BUTTON = "<div id=\"notification-message-REF_TOKEN\" class=\"notification-message-block notification-none has-scroll-margin\" style=\"--scrollMarginOffset: 12px;\"><div class=\"content\"><p>PROBLEM_TEXT</p></div></div>";    
    public static final String FATAL_BUTTON = "<div id=\"notification-message-REF_TOKEN\" class=\"notification-message-block notification-fatal has-scroll-margin\" style=\"--scrollMarginOffset: 12px;\"><div class=\"content\"><p>PROBLEM_TEXT</p></div></div>";
    
    public static final String ERROR_ICON = "<img src=\"assets/globally-shared/images/icon-error.svg\" title=\"Serious problem discovered\" alt=\"danger\">";

    public static final String ISSUE_WARNING = "issue-warning";
    public static final String ISSUE_ERROR = "issue-error";
    public static final String ISSUE_FATAL = "issue-fatal";
    public static final String ASSISTANCE_LINK = "If above findings aren't solving your problems, explore accurate  troubleshooting techniques mentioned <a href='https://docs.vendor.example/capture/launch-modes/only-capture-mode.html' class='hyperlink font-underline font-semibold' target='_blank'>here.</a>";

    public static final String SMILE_FACE = "<i class=\"fa fa-smile-o fa-4x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
    public static final String FROWN_FACE = "<i class=\"fa fa-frown-o fa-5x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
    public static final String CPU_PROBLEM = "high CPU consumption";
    public static final String MEMORY_PROBLEM = "memory problems";
    public static final String RESPONSE_TIME_PROBLEM = "application unresponsiveness";

    public static final String HR_TAG = "<hr/>";

    // build the problem count URL parameter
    public static String pcParam(Integer problemCount) {
        try {
            return problemCount != null ? ("&" + PROBLEM_COUNTER + "=" + problemCount) : "";
        } catch (Exception e) {
            s_logger.error("Failed to compute pcParam: " + ExceptionUtil.getDetails(e));
            return "";
        }
    }

    // parse the problem count and build its URL parameter
    public static String pcParam(String problemCountString) {
        Integer problemCount = null;
        try {
            problemCount = Integer.valueOf(problemCountString);
        } catch (Exception e) {
            // not a number: no parameter
        }
        return pcParam(problemCount);
    }

    // using problem counter get its description
    public ProblemCountDescription getProblemDescription(int counter) {
        try {
            Iterator<Pattern.Effect> iterator = appProblemCountMap.keySet().iterator();
            while (iterator.hasNext()) {
                Pattern.Effect effect = iterator.next();
                List<ProblemCountDescription> probleCountDescriptions = appProblemCountMap.get(effect);
                for (ProblemCountDescription problemCountDescription : probleCountDescriptions) {
                    if (problemCountDescription.getCounter().intValue() == counter) {
                        return problemCountDescription;
                    }
                }
            }

            iterator = appWarningCountMap.keySet().iterator();
            while (iterator.hasNext()) {
                Pattern.Effect effect = iterator.next();
                List<ProblemCountDescription> problemCountDescriptions = appWarningCountMap.get(effect);
                for (ProblemCountDescription problemCountDescription : problemCountDescriptions) {
                    if (problemCountDescription.getCounter().intValue() == counter) {
                        return problemCountDescription;
                    }
                }
            }

            // device
            iterator = deviceProblemCountMap.keySet().iterator();
            while (iterator.hasNext()) {
                Pattern.Effect effect = iterator.next();
                List<ProblemCountDescription> probleCountDescriptions = deviceProblemCountMap.get(effect);
                for (ProblemCountDescription problemCountDescription : probleCountDescriptions) {
                    if (problemCountDescription.getCounter().intValue() == counter) {
                        return problemCountDescription;
                    }
                }
            }

            iterator = deviceWarningCountMap.keySet().iterator();
            while (iterator.hasNext()) {
                Pattern.Effect effect = iterator.next();
                List<ProblemCountDescription> problemCountDescriptions = deviceWarningCountMap.get(effect);
                for (ProblemCountDescription problemCountDescription : problemCountDescriptions) {
                    if (problemCountDescription.getCounter().intValue() == counter) {
                        return problemCountDescription;
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to get problemDescription: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    // create object of problem count description
    public ProblemCountDescription buildProblemCountDescription(Severity severity, Pattern pattern) {
        Integer count = problemCounter.incrementAndGet();
        return new ProblemCountDescription(severity, pattern, count);
    }

    // create object of the problem count description
    public ProblemCountDescription buildProblemCountDescription(Severity severity, Pattern pattern, String headerText) {
        return buildProblemCountDescription(severity, pattern, null, headerText, null);
    }

    // create object of the problem count description
    public ProblemCountDescription buildProblemCountDescription(Severity severity, Pattern pattern, String inlineText, String headerText, String detailedText) {
        ProblemCountDescription pcDescription = buildProblemCountDescription(severity, pattern);
        pcDescription.setDescription(inlineText);
        pcDescription.setHeaderDescription(headerText);
        pcDescription.setDetailedDescription(detailedText);
        return pcDescription;
    }

    // create object of the problem count description
    public ProblemCountDescription buildNewHeapProblemCountDescription(com.eat.model.heapproblem.Severity severity, Pattern pattern, String inlineText, String headerText, String detailedText) {
        Severity sever = getSeverity(severity);
        ProblemCountDescription pcDescription = buildProblemCountDescription(sever, pattern);
        pcDescription.setDescription(inlineText);
        pcDescription.setHeaderDescription(headerText);
        pcDescription.setDetailedDescription(detailedText);
        return pcDescription;
    }

    // map input severity to output severity
    private Severity getSeverity(com.eat.model.heapproblem.Severity severity) {
        switch (severity) {
            case DANGER:
                return Severity.DANGER;
            case INFO:
                return Severity.NONE;
            case WARNING:
                return Severity.WARNING;
            default:
                return null;
        }
    }

    // create object of the problem count description
    public ProblemCountDescription buildProblemCountDescription(Severity severity, Pattern pattern, String inlineText, String headerText, String detailedText, String apiText, String ycText) {
        ProblemCountDescription pcDescription = buildProblemCountDescription(severity, pattern);
        pcDescription.setDescription(inlineText);
        pcDescription.setHeaderDescription(headerText);
        pcDescription.setDetailedDescription(detailedText);
        pcDescription.setApiDescription(apiText);
        pcDescription.setYCHeaderDescription(ycText);
        return pcDescription;
    }


    // add problem to a map
    public String addProblemCount(ProblemCountDescription pcDescription) {
        return addProblemCount(pcDescription, ProblemScope.APP);
    }

    // add problem to a map
    public String addProblemCount(ProblemCountDescription pcDescription, ProblemScope problemScope) {

        if (pcDescription == null) {
            return "";
        }

        Pattern pattern = pcDescription.getPattern();

        Map<Pattern.Effect, List<ProblemCountDescription>> countMap = null;
        // FATAL and DANGER share the problem map; WARNING uses the warning map; any other severity
        // leaves countMap null.
        if (pcDescription.getSeverity() == Severity.DANGER || pcDescription.getSeverity() == Severity.FATAL) {
            countMap = problemScope == ProblemScope.DEVICE ? deviceProblemCountMap : appProblemCountMap;
        } else if (pcDescription.getSeverity() == Severity.WARNING) {
            countMap = problemScope == ProblemScope.DEVICE ? deviceWarningCountMap : appWarningCountMap;
        }

        // problem counters based on scope of app or device
        if (problemScope == ProblemScope.DEVICE) {
            if (pcDescription.getSeverity() == Severity.FATAL) {
                deviceFatalCounter.incrementAndGet();
            } else if (pcDescription.getSeverity() == Severity.DANGER) {
                deviceDangerCounter.incrementAndGet();
            } else if (pcDescription.getSeverity() == Severity.WARNING) {
                deviceWarningCounter.incrementAndGet();
            }
        } else {
            if (pcDescription.getSeverity() == Severity.FATAL) {
                appFatalCounter.incrementAndGet();
            } else if (pcDescription.getSeverity() == Severity.DANGER) {
                appDangerCounter.incrementAndGet();
            } else if (pcDescription.getSeverity() == Severity.WARNING) {
                appWarningCounter.incrementAndGet();
            }
        }

        // only fatal, danger and warning descriptions are collected in a map
        if (countMap != null) {
            // The list for an effect is created on first use, so descriptions with the same effect
            // accumulate in insertion order.
            List<ProblemCountDescription> problemsCountDescription = countMap.get(pattern.getEffect());
            if (problemsCountDescription == null) {
                problemsCountDescription = new ArrayList<>();
                countMap.put(pattern.getEffect(), problemsCountDescription);
            }
            problemsCountDescription.add(pcDescription);
        }

        // Filing and counting are already done at this point, so non-verbose mode still feeds the
        // header and summaries; it only suppresses the inline markup.
        if (isVerbose == false) {
            return "";
        }

        // if description does not exists in object instance
        if (pcDescription.getDescription() == null) {
            return "";
        }

        // instantiate a brillance button
        return buildBrillianceButton(pcDescription);
    }

    // build brillance button
    public static String buildBrillianceButton(ProblemCountDescription pcDescription) {
        String brillianceButton = null;
        if (pcDescription.getSeverity() == Severity.DANGER) {
            brillianceButton = BRILLIANCE_BUTTON.replaceAll(REF_TOKEN, String.valueOf(pcDescription.getCounter()));
        } else if (pcDescription.getSeverity() == Severity.WARNING) {
            brillianceButton = WARNING_BUTTON.replaceAll(REF_TOKEN, String.valueOf(pcDescription.getCounter()));
        } else if (pcDescription.getSeverity() == Severity.FATAL) {
            brillianceButton = FATAL_BUTTON.replaceAll(REF_TOKEN, String.valueOf(pcDescription.getCounter()));
        } else {
            brillianceButton = NONE_BUTTON.replaceAll(REF_TOKEN, String.valueOf(pcDescription.getCounter()));
        }
        brillianceButton = brillianceButton.replace(PROBLEM_TEXT, pcDescription.getDescription());
        return brillianceButton;
    }

    public int getProblemCounter() {
        return problemCounter.get();
    }

    // get header of the report
    public String buildHeader(MultiDumpAnalysisResult multiDumpAnalysisResult) {
        return buildHeader(multiDumpAnalysisResult, null);
    }

    // get header of the report
    public String buildHeader(MultiDumpAnalysisResult multiDumpAnalysisResult, AnalysisResult result) {

        String problemText = "";
        try {
            StringBuilder builder = new StringBuilder();

            if (multiDumpAnalysisResult == null && result == null) {
                // no data found
                return builder.toString();
            }

            // when problem or warnings are detected
            if (appProblemCountMap.size() != 0 || appWarningCountMap.size() != 0) {
                String adjective = "can";
                // "may" is used when only warnings exist and "can" when at least one effect has a
                // FATAL or DANGER problem; emptiness is judged by effect keys, not by list
                // lengths.
                if (this.appProblemCountMap.size() == 0 && this.appWarningCountMap.size() > 0) {
                    adjective = "may";
                }

                if (this.isVerbose == false) {

                    // problemText is filled only in this branch; in verbose mode it stays empty
                    // and the introduction names no count. Example: counter 3 gives "3 Problems",
                    // 1 gives "1 Problem", 0 leaves it empty.
                    int problemCount = this.problemCounter.get();
                    if (problemCount == 1) {
                        problemText = "1 Problem";
                    } else if (problemCount > 1) {
                        problemText = problemCount + " Problems";
                    }


                    // header for report
                    builder.append("<div class=\"report-header-block\">")
                            .append("<div class=\"header-text\">")
                            .append("<h3 class=\"report-heading font-color-secondary\">" + problemText + " Detected!</h3>")
                            .append("</div>")                            
                            .append("</div>")

                            // container for msg
                            .append("<div class=\"content-block\">")
                            .append("<div class=\"box box-problem-detected\">")
                            .append("<div class=\"text\">")
                            .append("<p>").append(buildIntroduction(adjective, problemText)).append(". To see the identified problems and recommended solutions, please <a class=\"hyperlink font-semibold font-underline\" target=\"_blank\" href=\"ft-pricing.jsp?up=upgrade\">subscribe to our plan</a>.").append("</p>")
                            .append("<a class=\"btn btn-app btn-fill-transparent\" target=\"_blank\" href=\"ft-pricing.jsp?up=upgrade\">Upgrade Plan</a>")
                            .append("</div>")
                            .append("<div class=\"img-container\">")
                            .append("<img src=\"assets/fastthread/images/img-problem-detected.svg\" alt=\"Problem Detected\">")
                            .append("</div>")
                            .append("</div>")
                            .append("</div>");

                    // The non-verbose block is complete and self-closed, so it returns before the
                    // list and closing tags below.
                    return builder.toString();
                } else {
                    // Opens content-block and box-problems; the "</div>" after the list closes the
                    // box and the final "</div>" closes content-block, so both must stay paired
                    // with these openings.
                    builder.append("<div class=\"report-header-block\">")
                            .append("<div class=\"header-text\">")
                            .append("<h3 class=\"report-heading\">Problem Detected</h3>")
                            .append("</div></div>")                            
                            .append("<div class=\"content-block\">")
                            .append("<div class=\"box box-problems\">");
                }

                builder.append("<p>").append(buildIntroduction(adjective, problemText)).append("</p>")
                        .append("<ul id=\"list-problems\" class=\"list-issues\">");

                // content in summary
                StringBuilder problemContent = buildAppProblemSummary();
                if (problemContent != null) {
                    builder.append(problemContent);
                }
                StringBuilder warningContent = buildAppWarningSummary();
                if (warningContent != null) {
                    builder.append(warningContent);
                }

                builder.append("</ul>"); // list close
                builder.append("</div>");

                // When problems are detected, add the Useful tips section
                builder.append("<p>")
                        .append(ASSISTANCE_LINK)
                        .append("</p>");

            } else {
                // when there are no warnings and problems
                if (multiDumpAnalysisResult != null && multiDumpAnalysisResult.isErrorInComparativeAndChildReports() != null
                        && multiDumpAnalysisResult.isErrorInComparativeAndChildReports() == Boolean.TRUE) {
                    return builder.toString();
                }
                if (ThreadUtil.isForcedDump(multiDumpAnalysisResult, result)) {
                    return builder.toString();
                } else if (!ThreadUtil.isResultCorrect(multiDumpAnalysisResult, result)) {
                    return builder.toString();
                }
                return builder.toString();

            }

            builder.append("</div>");
            return builder.toString();

        } catch (Exception e) {
            s_logger.error("Failed to buildHeader: " + ExceptionUtil.getDetails(e));
            return new String();
        }
    }

    // return fatal or danger problems
    public StringBuilder buildAppProblemSummary() {
        // Each summary builder returns null for an empty map and otherwise a list-item fragment
        // meant to sit inside the ul opened by buildHeader.
        return buildSummary(appProblemCountMap);
    }

    // return warning problems
    public StringBuilder buildAppWarningSummary() {
        return buildSummary(appWarningCountMap);
    }

    // return device problem summary
    public StringBuilder buildDeviceProblemSummary() {
        return buildSummary(deviceProblemCountMap);
    }

    // return device warning summary
    public StringBuilder buildDeviceWarningSummary() {
        return buildSummary(deviceWarningCountMap);
    }

    // return rca problem summary
    public List<String> buildRCAProblemSummary() {
        // The RCA summaries return raw header texts rather than HTML list items, drawn from the
        // device maps.
        return buildRCASummary(deviceProblemCountMap, Severity.DANGER);
    }

    // return rca warning summary
    public List<String> buildRCAWarningSummary() {
        return buildRCASummary(deviceWarningCountMap, Severity.WARNING);
    }

    // build summary based on map
    private StringBuilder buildSummary(Map<Pattern.Effect, List<ProblemCountDescription>> problemCountMap) {
        if (problemCountMap == null || problemCountMap.isEmpty()) {
            return null;
        }
        
        StringBuilder fatal = new StringBuilder();
        StringBuilder danger = new StringBuilder();
        StringBuilder warning = new StringBuilder();

        Set<Map.Entry<Pattern.Effect, List<ProblemCountDescription>>> entrySet = problemCountMap.entrySet();
        for (Map.Entry<Pattern.Effect, List<ProblemCountDescription>> entry : entrySet) {
            List<ProblemCountDescription> problemCountDescriptions = entry.getValue();
            for (ProblemCountDescription problemCountDescription : problemCountDescriptions) {
                String headerDescription = problemCountDescription.getHeaderDescription();
                if (headerDescription == null) {
                    continue;
                }
                Severity severity = problemCountDescription.getSeverity();
                String hdClass = "";
                // HEAP patterns get an extra CSS class; for others hdClass stays empty, leaving a
                // trailing space inside the class attribute.
                if (problemCountDescription.getPattern() == Pattern.HEAP) {
                    hdClass = "heap-issues";
                }

                String severityClass = getSeverityClass(severity);
                String problemStatement = buildProblemStatement(severityClass, hdClass, headerDescription);
                switch (severity) {
                    case FATAL:
                        fatal.append(problemStatement);
                        break;
                    case DANGER:
                        danger.append(problemStatement);
                        break;
                    default:
                        warning.append(problemStatement);
                        break;
                }
            }
        }
        return fatal.append(danger).append(warning);
    }

    /**
     * FATAL maps to issue-fatal, DANGER to issue-error, and every other severity to issue-warning,
     * matching the grouping in buildSummary.
     */
    private String getSeverityClass(Severity severity) {
        switch (severity) {
            case FATAL:
                return ISSUE_FATAL;
            case DANGER:
                return ISSUE_ERROR;
            default:
                return ISSUE_WARNING;
        }
    }

    /**
     * Example: ("issue-error", "heap-issues", "Deadlock") gives <li class="item issue-error
     * heap-issues"> <p>Deadlock</p></li>. The header text is inserted without escaping, so it may
     * carry its own markup.
     */
    private String buildProblemStatement(String severityClass, String hdClass, String headerDescription) {
        return new StringBuilder()
                .append("<li class=\"item ")
                .append(severityClass)
                .append(" ")
                .append(hdClass)
                .append("\"> ")
                .append("<p>").append(headerDescription).append("</p>")
                .append("</li>")
                .toString();
    }

    // build summary based on map
    private List<String> buildRCASummary(Map<Pattern.Effect, List<ProblemCountDescription>> problemCountMap, Severity severity) {
        if (problemCountMap == null || problemCountMap.size() == 0) {
            return null;
        }
        List<String> summary = new ArrayList<String>();
        Iterator<Pattern.Effect> iterator = problemCountMap.keySet().iterator();
        while (iterator.hasNext()) {
            Pattern.Effect effect = iterator.next();
            List<ProblemCountDescription> probleCountDescriptions = problemCountMap.get(effect);
            for (ProblemCountDescription problemCountDescription : probleCountDescriptions) {
                summary.add(problemCountDescription.getHeaderDescription());
            }

        }
        return summary;
    }

    // represent list of problems to its string representation
    public static StringBuilder toString(List<ProblemCountDescription> problemCounList) {
        StringBuilder builder = new StringBuilder();
        for (ProblemCountDescription problemCountDescription : problemCounList) {
            builder.append("<br/>").append(FastThreadHTMLReporter.danger() + " - ");
            String description = "";
            if (problemCountDescription.getDescription().contains("<A>")) {
                description = problemCountDescription.getDescription().replace("<A>", "<a href='#" + problemCountDescription.getCounter() + "'>");
            } else {
                description = problemCountDescription.getDescription() + ". To see the problem <a href='#" + problemCountDescription.getCounter() + "'><u>click here</u></a>";
            }
            builder.append(description);
        }
        return builder;
    }

    // help to set variable is verbose
    public void setVerbose(boolean isVerbose) {
        this.isVerbose = isVerbose;
    }

    // get content provisions for intro statement
    public StringBuilder buildIntroduction(String adjective, String problemText) {
        StringBuilder builder = new StringBuilder();
            builder.append(" Our <span class='font-extrabold'>machine learning (ML)</span> algorithms have detected " + problemText + " in your application which ").append(adjective).append(" cause ");
            builder.append("<span class='font-extrabold'>");

            // A fresh TreeSet is needed because toString removes NONE from the set it receives;
            // copying keeps the maps' own key sets intact and also lists effects in the enum's
            // declaration order rather than HashMap order.
            Set<Pattern.Effect> effects = new TreeSet<Pattern.Effect>();;
            effects.addAll(appProblemCountMap.keySet());
            effects.addAll(appWarningCountMap.keySet());
            builder.append(toString(effects));

        builder.append("</span>");
        return builder;
    }

    // helper function to get string representation within intro statement
    public static String toString(Set<Pattern.Effect> effects) {
        StringBuilder effectsBuilder = new StringBuilder();
        try {

            if (effects == null || effects.isEmpty()) {
                return effectsBuilder.toString();
            }
            effects.remove(Pattern.Effect.NONE);

            for (Pattern.Effect effect : effects) {
                if (effect == null) {
                    continue;
                }
                if (effectsBuilder.length() > 0) {
                    effectsBuilder.append(", ");
                }
                switch (effect) {
                    case CPU:
                        effectsBuilder.append(CPU_PROBLEM);
                        break;
                    case MEMORY:
                        effectsBuilder.append(MEMORY_PROBLEM);
                        break;
                    case UNRESPONSIVE:
                        effectsBuilder.append(RESPONSE_TIME_PROBLEM);
                        break;
                    default:
                        break;
                }
            }

        } catch (Exception e) {
            s_logger.error("Failed in toString(): " + ExceptionUtil.getDetails(e));
        }
        return effectsBuilder.toString();
    }

    /**
     * These accessors hand out the live maps and counters, so changes made through them are seen
     * by every method here.
     */
    public Map<Pattern.Effect, List<ProblemCountDescription>> getProblemCountMap() {
        return appProblemCountMap;
    }

    /**
     * Replaces the app problem map that getProblemDescription, buildHeader, buildIntroduction and
     * buildAppProblemSummary read.
     */
    public void setProblemCountMap(Map<Pattern.Effect, List<ProblemCountDescription>> problemCountMap) {
        this.appProblemCountMap = problemCountMap;
    }

    public Map<Pattern.Effect, List<ProblemCountDescription>> getWarningCountMap() {
        return appWarningCountMap;
    }

    public Map<Pattern.Effect, List<ProblemCountDescription>> getDeviceProblemCountMap() {
        return deviceProblemCountMap;
    }

    public Map<Pattern.Effect, List<ProblemCountDescription>> getDeviceWarningCountMap() {
        return deviceWarningCountMap;
    }

    public AtomicInteger getAppFatalCounter() {
        return appFatalCounter;
    }

    public AtomicInteger getAppDangerCounter() {
        return appDangerCounter;
    }

    public AtomicInteger getAppWarningCounter() {
        return appWarningCounter;
    }

    public AtomicInteger getDeviceFatalCounter() {
        return deviceFatalCounter;
    }

    public AtomicInteger getDeviceDangerCounter() {
        return deviceDangerCounter;
    }

    public AtomicInteger getDeviceWarningCounter() {
        return deviceWarningCounter;
    }

    // check if problem exists within objects
    public static Boolean isProblemExists(MultiDumpAnalysisResult mResult, AnalysisResult result) {
        try {
            if (mResult != null) {
                List<AnalysisResult> analysisResults = mResult.getAnalysisResults();
                for (AnalysisResult analysisResult : analysisResults) {
                    PatternsHTMLBuilder htmlContent = analysisResult.getHtmlContent();
                    if (htmlContent == null) {
                        continue;
                    }
                    ProblemPrinter pc = htmlContent.getPc();
                    if (pc.getProblemCounter() > 0) {
                        return Boolean.TRUE;
                    }
                }
            } else {
                PatternsHTMLBuilder htmlContent = result.getHtmlContent();
                ProblemPrinter pc = htmlContent.getPc();
                if (pc.getProblemCounter() > 0) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in isProblemExists" + ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }
}
