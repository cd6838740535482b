/*
 * Turns one HsErrPidAnalysisResult into HTML fragments, one per section of the crash report, for a
 * page template to embed. Each to… method reads one field from the result's parsed data and hands
 * it to a shared formatter. justPass covers single values and line lists, presentAsMap covers
 * labelled lists, presentAsMapForTable covers two-column tables, and section covers the events
 * submenu. Most formatters catch any exception, log it and return the shared "Not reported"
 * placeholder, so the caller always gets a fragment. The only state is the result given at
 * construction, which every method reads and none changes.
 */
package com.renvalor.hserrpid.reporter;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.reporter.Beautician;
import com.renvalor.hserrpid.entity.CrashReason;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;
import com.renvalor.hserrpid.entity.HsErrPidThread;
import com.renvalor.hserrpid.entity.SystemData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class HsErrPidHTMLBuilder {
    /**
     * Read by every to… method and never reassigned, so a builder renders exactly one analysis.
     */
    private HsErrPidAnalysisResult analysisResult;
    public static final String NOT_REPORTED = "<div class=\"box-no-hid\" data-okay-message=\"Not reported\"></div>";
    /**
     * Callers receive this same instance from many methods, so it must be treated as read-only:
     * anything appended to it would show up in every later fallback.
     */
    public static final StringBuilder NOT_REPORTED_SB = new StringBuilder(NOT_REPORTED);
    private static final String TABLE_START = "<div class=\"grid-d-12 grid-t-12 grid-m-12\"><div class=\"table-wrapper\"><table class=\"table header-dark\" id=\"hs-table\">";
    private static final String TABLE_HEAD_START = "<thead>";
    private static final String TABLE_BODY_START = "<tbody>";
    private static final String TABLE_ROW_START = "<tr>";
    private static final String TABLE_HEADER_NAME = "<th class=\"heading\">Name</th>";
    private static final String TABLE_HEADER_VALUES = "<th class=\"heading\">Values</th>";
    private static final String TABLE_ROW_END = "</tr>";
    private static final String TABLE_HEAD_END = "</tbody>";
    private static final String TABLE_BODY_END = "</tbody>";
    private static final String TABLE_END = "</table></div></div>";
    private static final String NO_JVM_ARGUMENTS = "<div class=\"box grid-d-12 grid-t-12 grid-m-12\"><div class=\"box-no-hid\" data-okay-message=\"Not reported\"></div></div>";
    /**
     * Matches 80 characters, counting an HTML entity such as &amp; as one, so a break is never
     * placed inside an escaped sequence.
     */
    private static final String TABLE_DATA_REPLACE_PATTERN = "((?:&[#a-z0-9]+;|.){80})";
    private static final String TABLE_DATA_REPLACE_WITH = "$1<br/>";
    private static final String WHITESPACE_REPLACE_PATTERN = "\\s+";
    private static final String WHITESPACE_REPLACE_WITH = " ";
    private static final String TABLE_DATA_START = "<td><p class=\"cell-heading\">";
    private static final String TABLE_DATA_OPENING = "</p><div class=\"cell-content\">";
    private static final String TABLE_DATA_CLOSING = "</div></td>";

    /**
     * Markup for the events-info submenu that section builds.
     */
    private static final String UL_START = "<ul id=\"eventsSubmenu\" class=\"subpages-list\">";
    private static final String LI_START = "<li class=\"subpage-li\">";
    private static final String LI_END = "</li>";
    private static final String UL_END = "</ul>";
    /**
     * A_START, A_MIDDLE_S and A_MIDDLE_E wrap a subsection name twice: once as the link id with
     * "Menu" appended and once as the href fragment.
     */
    private static final String A_START = "<a class='' id='";
    private static final String A_END = "</a>";
    private static final String A_MIDDLE_S = "Menu' href='#";
    private static final String A_MIDDLE_E = "'>";

    public static final String NO_PADDING = "";
    /**
     * Limit handed to DataFormatter.fitToLength for the single-line header values such as JRE
     * version, file name and times.
     */
    public static final int TEXT_LENGTH = 100;

    public HsErrPidHTMLBuilder(HsErrPidAnalysisResult analysisResult) {
        this.analysisResult = analysisResult;
    }

    /**
     * Ampersands are replaced first, so the entities added by the later replacements are not
     * escaped again. For example, a<"b" becomes a&lt;&quot;b&quot;. A null input is returned as
     * null.
     */
    private static String escapeHtml(String s){
        if(s == null) return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * One line per crash reason, written as "reason - text". An empty list gives an empty builder,
     * not the placeholder.
     */
    public StringBuilder toCrashReasons(){
        try {
            StringBuilder builder = new StringBuilder();
            List<CrashReason> reasons = this.analysisResult.getCrashReasons();
            for(CrashReason crashReason: reasons){
                builder.append(crashReason.getReason() + " - " + crashReason.getReasonText()).append(HTMLGCReporter.newLine());
            }
            return builder;
        }catch (Exception e){
            UserErrorUtil.s_logger.error("Failed to analyze the result - "+ ExceptionUtil.getDetails(e));
            return NOT_REPORTED_SB;
        }
    }

    /**
     * An empty library list gives the placeholder. A null list throws inside the try and also ends
     * up as the placeholder.
     */
    public StringBuilder toLibraries(){
        try {
            StringBuilder builder = new StringBuilder();
            List<String> dLibraries = this.analysisResult.getParsedData().getDynamicLibraries();
            if(dLibraries.isEmpty()){
                return NOT_REPORTED_SB;
            }
            for(String dLibrary: dLibraries){
                builder.append(dLibrary).append(HTMLGCReporter.newLine());
            }
            return builder;
        }catch (Exception e){
            UserErrorUtil.s_logger.error("Failed to analyze the result - "+ ExceptionUtil.getDetails(e));
            return NOT_REPORTED_SB;
        }
    }

    /**
     * With no threads this returns an empty builder rather than the placeholder, so the count line
     * is simply left out of the page while toThreads shows "Not reported".
     */
    public StringBuilder toThreadCount(){
        try {
            List<HsErrPidThread> threads = this.analysisResult.getParsedData().getThreads();
            if(threads == null || threads.size() ==0 ){
                return new StringBuilder();
            }
            StringBuilder builder = new StringBuilder();
            builder.append("Thread Count: ").append("<b>" + threads.size() + "</b>").append("<br/><br/>");
            return builder;
        }catch (Exception e){
            UserErrorUtil.s_logger.error("Failed to analyze the result - "+ ExceptionUtil.getDetails(e));
            return NOT_REPORTED_SB;
        }
    }

    public StringBuilder toThreads(){
        try {
            List<HsErrPidThread> threads = this.analysisResult.getParsedData().getThreads();
            if(threads == null || threads.size() == 0){
                return NOT_REPORTED_SB;
            }
            StringBuilder builder = new StringBuilder();
            for (HsErrPidThread thread: threads){
                builder.append(Beautician.pretty(thread)).append(HTMLGCReporter.newLine());
            }
            return builder;
        }catch (Exception e){
            UserErrorUtil.s_logger.error("Failed to analyze the result - "+ ExceptionUtil.getDetails(e));
            return NOT_REPORTED_SB;
        }
    }

    /**
     * The current thread is always printed. The stack trace is added only when both the trace and
     * its line list are non-null.
     */
    public StringBuilder toCurrentThread(){
        try {
            StringBuilder builder = new StringBuilder();
            HsErrPidThread thread = this.analysisResult.getParsedData().getCurrentThread();
            builder.append(Beautician.pretty(thread)).append(HTMLGCReporter.newLine());
            StackTrace st = this.analysisResult.getParsedData().getStackTrace();
            if(st != null && st.getStackLines() != null) {
                builder.append("<b>Stacktrace: </b><br/>").append(Beautician.pretty(st));
            }
            return builder;
        }catch (Exception e){
            UserErrorUtil.s_logger.error("Failed to analyze the result - "+ ExceptionUtil.getDetails(e));
            return NOT_REPORTED_SB;
        }
    }

    /**
     * Each of OS, memory, CPU and VM info is added only if StringUtil.isValid accepts it, followed
     * by two line breaks.
     */
    public StringBuilder toSystemData(){
        try {
            StringBuilder builder = new StringBuilder();
            SystemData sysData = this.analysisResult.getParsedData().getSysData();

            if(StringUtil.isValid(sysData.getOs())) {
                builder.append("<b>Operating System:</b> " + sysData.getOs()).append(HTMLGCReporter.newLine()).append(HTMLGCReporter.newLine());
            }

            if(StringUtil.isValid(sysData.getMemory())) {
                builder.append("<b>Memory:</b> " + sysData.getMemory()).append(HTMLGCReporter.newLine()).append(HTMLGCReporter.newLine());
            }

            if(StringUtil.isValid(sysData.getCpu())) {
                builder.append("<b>CPU:</b> " + sysData.getCpu()).append(HTMLGCReporter.newLine()).append(HTMLGCReporter.newLine());
            }

            if(StringUtil.isValid(sysData.getVmInfo())) {
                builder.append("<b>VM Info:</b> " + sysData.getVmInfo()).append(HTMLGCReporter.newLine()).append(HTMLGCReporter.newLine());
            }
            // This check is on non-null fields, not on isValid. So if some field is non-null but
            // every field fails isValid, the builder comes back empty instead of as the
            // placeholder.
            if(sysData.getOs() != null || sysData.getMemory() != null || sysData.getCpu() != null || sysData.getVmInfo() != null) {
                return builder;
            }
            return NOT_REPORTED_SB;
        }catch (Exception e){
            UserErrorUtil.s_logger.error("Failed to analyze the result - "+ ExceptionUtil.getDetails(e));
            return NOT_REPORTED_SB;
        }
    }

    /**
     * Keys rejected by isValid are skipped. Keys and values are appended as given, without
     * escaping.
     */
    public StringBuilder presentAsMap(Map<String, String> map){
        try {
            StringBuilder builder = new StringBuilder();
            if(map == null || map.size()==0){
                builder.append(NOT_REPORTED);
                return builder;
            }
            for(String key: map.keySet()){
                if(StringUtil.isValid(key)) {
                    builder.append("<b>").append(key).append(": </b>").append(map.get(key)).append(HTMLGCReporter.newLine());
                }
            }
            return builder;
        }catch (Exception e){
            UserErrorUtil.s_logger.error("Failed to analyze the result - "+ ExceptionUtil.getDetails(e));
            return NOT_REPORTED_SB;
        }
    }

    /**
     * Builds a two-column Name/Values table. Rows with an invalid key or value are skipped, and an
     * empty or null map gives the boxed "Not reported" block.
     */
    public String presentAsMapForTable(Map<String, String> map){
        if(map == null || map.isEmpty()){
            return NO_JVM_ARGUMENTS;
        }
        StringBuilder builder = new StringBuilder();
        //Fill table Header
        builder.append(TABLE_START)
                .append(TABLE_HEAD_START)
                .append(TABLE_ROW_START)
                .append(TABLE_HEADER_NAME)
                .append(TABLE_HEADER_VALUES)
                .append(TABLE_BODY_END)
                .append(TABLE_BODY_START);
        int rowCounter = 0;

        for(String key: map.keySet()){
            String value = map.get(key);
            if(!StringUtil.isValid(key) || !StringUtil.isValid(value)) continue;
            // Start Row
            builder.append(TABLE_ROW_START);

            //Fill Name data
            builder.append(TABLE_DATA_START).append("Name").append("</p><div class='cell-content'>").append(escapeHtml(key)).append(TABLE_DATA_CLOSING);

            //Fill Value data
            builder.append(TABLE_DATA_START).append("Values").append("</p><div class='cell-content'>")
                    .append(escapeHtml(value).replaceAll(WHITESPACE_REPLACE_PATTERN, WHITESPACE_REPLACE_WITH)
                            .replaceAll(TABLE_DATA_REPLACE_PATTERN, TABLE_DATA_REPLACE_WITH)).append(TABLE_DATA_CLOSING).append(TABLE_DATA_CLOSING);

            //End Row
            builder.append(TABLE_ROW_END);

            rowCounter++;
        }
        builder.append(TABLE_BODY_END).append(TABLE_END);
        return builder.toString();

    }
    /**
     * Passes a valid value through unchanged, with no escaping and no trailing line break.
     * Anything else becomes the placeholder.
     */
    public StringBuilder justPass(String field){
        try {
            StringBuilder builder = new StringBuilder();
            if(StringUtil.isValid(field)) {
                builder.append(field);
            }else{
                builder.append(NOT_REPORTED);
            }
            return builder;
        }catch (Exception e){
            UserErrorUtil.s_logger.error("Failed to analyze the result - "+ ExceptionUtil.getDetails(e));
            return NOT_REPORTED_SB;
        }
    }

    /**
     * Each valid line is followed by a line break, and invalid lines are dropped. If every line is
     * dropped, the result is an empty builder rather than the placeholder.
     */
    public StringBuilder justPass(List<String> fields){
        try {
            StringBuilder builder = new StringBuilder();
            if(fields == null || fields.size() == 0){
                builder.append(NOT_REPORTED);
                return builder;
            }
            for(String field: fields){
                if(StringUtil.isValid(field)) {
                    builder.append(field).append(HTMLGCReporter.newLine());
                }
            }
            return builder;
        }catch (Exception e){
            UserErrorUtil.s_logger.error("Failed to analyze the result - "+ ExceptionUtil.getDetails(e));
            return NOT_REPORTED_SB;
        }
    }

    /**
     * Builds the submenu list. Spaces in a name become underscores for the id and href, so "GC
     * Heap History" links as id GC_Heap_HistoryMenu with href #GC_Heap_History, while the visible
     * text keeps its spaces. An empty or null set gives the placeholder.
     */
    private StringBuilder section(Set<String> fields){
        try {
            StringBuilder builder = new StringBuilder();
            if(fields == null || fields.size() == 0){
                builder.append(NOT_REPORTED);
                return builder;
            }
            builder.append(UL_START);
            for(String subsection: fields){
                builder.append(LI_START)
                        .append(A_START).append(escapeHtml(subsection.replace(" ","_"))).append(A_MIDDLE_S).append(escapeHtml(subsection.replace(" ","_"))).append(A_MIDDLE_E)
                        .append(escapeHtml(subsection))
                        .append(A_END)
                        .append(LI_END);
            }
            builder.append(UL_END);
            return builder;
        }catch (Exception e){
            UserErrorUtil.s_logger.error("Failed to analyze the result - "+ ExceptionUtil.getDetails(e));
            return NOT_REPORTED_SB;
        }
    }

    /**
     * Delegates to justPass, as the short to… methods below do. Which overload runs depends on the
     * getter's declared type.
     */
    public StringBuilder toReasonToCrash(){
        return justPass(this.analysisResult.getParsedData().getProblemStatement());
    }

    public StringBuilder toRecommendedSolutions(){
        return justPass(this.analysisResult.getParsedData().getRecommendedSolutions());
    }

    /**
     * The JVM arguments and the environment variables below share the same table renderer.
     */
    public String toJVMArguments(){
        return presentAsMapForTable(this.analysisResult.getParsedData().getVmArguments());
    }

    public StringBuilder toGlobalFlag(){
        return justPass(this.analysisResult.getParsedData().getGlobalFlags());
    }

    public String toEnvironmentVariables(){
        return presentAsMapForTable(this.analysisResult.getParsedData().getEnvironmentVariables());
    }

    public StringBuilder toVMState(){
        return justPass(this.analysisResult.getParsedData().getVMState());
    }

    public StringBuilder toMutex(){
        return justPass(this.analysisResult.getParsedData().getMutexLines());
    }

    public StringBuilder toProblemFrame(){
        return justPass(this.analysisResult.getParsedData().getProblematicFrame());
    }

    public StringBuilder toCoredumpLocation(){
        return justPass(this.analysisResult.getParsedData().getCoredumpLocation());
    }

    /**
     * Returns the map's key set directly, so the names line up with the keys toEventsInfo looks
     * up.
     */
    public Set<String> getSubSectionslistForEventsInfo(){
        return this.analysisResult.getParsedData().getEventsInfo().keySet();
    }

    public StringBuilder getSubSectionslistForEventsInfoHTML(){
        return section(this.analysisResult.getParsedData().getEventsInfo().keySet());
    }


    /**
     * Drops the first and last character of the value's string form, so a form like "[x, y]"
     * becomes "x, y". The subsection must be one of the events-info keys, and the string form
     * needs at least two characters.
     */
    public String toEventsInfo(String subsection){
        String result = this.analysisResult.getParsedData().getEventsInfo().get(subsection).toString();
        return result.substring(1, result.length()-1);
    }

    /**
     * Returned as stored, for the heap chart rather than as HTML.
     */
    public JVMHeapStats toHeapGraph(){
        JVMHeapStats heapStats = this.analysisResult.getParsedData().getHeapStats();
        return heapStats;
    }

    public String toJREVersion(){
        return DataFormatter.fitToLength(justPass(this.analysisResult.getJreVersion()).toString(), TEXT_LENGTH, NO_PADDING);
    }


    /**
     * The file name is escaped before justPass and fitToLength, unlike the JRE version, crash time
     * and elapsed time, which are passed through unescaped.
     */
    public String toFileName(){
        return DataFormatter.fitToLength(justPass(escapeHtml(this.analysisResult.getOrignalFileName())).toString(), TEXT_LENGTH, NO_PADDING);
    }

    public String toCrashTime(){
        return DataFormatter.fitToLength(justPass(this.analysisResult.getParsedData().getCrashTime()).toString(), TEXT_LENGTH, NO_PADDING);
    }

    public String toElapsedTime(){
        return DataFormatter.fitToLength(justPass(this.analysisResult.getParsedData().getElapsedTime()).toString(), TEXT_LENGTH, NO_PADDING);
    }
}
