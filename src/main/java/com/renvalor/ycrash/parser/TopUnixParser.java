/*
 * Turns the text output of the Unix top command into a list of TopData snapshots, one per "top - "
 * header line. isTopData and isTopDataStart spot that header, and parse walks the lines through a
 * peeking iterator, classifies each with computeLineType and hands it to a section parser that
 * fills the current TopData. A task header line, once seen, fixes the column order for later task
 * rows; before that a fixed column order is assumed. Parsing stops at the end of input, or when
 * the line after a task row is a timestamp or a thread dump start, and that line is left unread
 * for the caller. Most parse failures are caught and logged, so the affected section is left unset
 * and parsing goes on.
 */
package com.renvalor.ycrash.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.parser.GCLineParser;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.parser.NewThreadDumpParser;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.TotalUsedFree;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no instance state: every parsing method is static and keeps its state in locals, and the
 * interface method parse(List) only wraps the list and delegates to the static parse.
 */
public class TopUnixParser implements TopParser {

    private static final Logger s_logger = LogManager.getLogger(TopUnixParser.class);

    /**
     * Labels matched against raw top lines; each _LEN constant is the label length handed to
     * ParserUtil.plough together with that label.
     */
    public static final String TOP_HYPHEN = "top - ";
    public final static int TOP_HYPHEN_LEN = TOP_HYPHEN.length();
    public static final String UP = "up";
    public final static int UP_LEN = UP.length();
    public static final String USER = "user";
    public static final String LOAD_AVG_COLON = "load average: ";
    public final static int LOAD_AVG_COLON_LEN = LOAD_AVG_COLON.length();
    public static final String TASKS_COLON = "Tasks: ";
    public static final String THREADS = "Threads";
    public static final String THREADS_COLON = THREADS + ": ";
    /**
     * "Processes: ", "Load Avg:" and "CPU usage:" are a second top layout's labels, recognised by
     * computeLineType next to the Linux ones.
     */
    public static final String PROCESSES_COLON = "Processes: ";
    public static final String LOADAVG_COLON = "Load Avg:";
    public final static int LOADAVG_COLON_LEN = LOADAVG_COLON.length();
    public static final String CPU = "Cpu";
    public static final String PERCENTAGE_CPU = "%Cpu";
    public static final String CPU_USAGE = "CPU usage:";
    public static final String MEM_COLON = "Mem: ";
    public static final String MEM_SPACE_COLON = "Mem : ";
    public static final String SWAP_COLON = "Swap: ";
    public static final String TIME_PLUS = "TIME+";
    /**
     * Time of day only; buildCalendar parses the header's clock time with this pattern.
     */
    public static final String FORMAT = "HH:mm:ss";
    /**
     * Markers in the value part of Mem/Swap lines, used by parseTotalUsedFree to tell column order
     * and the type of the fourth value.
     */
    public static final String USED = "used";
    public static final String BUFFERS = "buffers";
    public static final String BUFF_CACHE = "buff/cache";

    /**
     * Category returned by computeLineType; the switch in parse dispatches on it, and OTHER lines
     * are ignored there.
     */
    public enum LineType {
        FIRST, TASKS_STATS, CPU_STATS, MEM_STATS, SWAP_STATS, TASK_HEADLINE, TASK, LOAD_AVERAGE,
        OTHER;
    }


    /**
     * True when the trimmed line starts with "top - "; a null line gives false.
     */
    public static boolean isTopDataStart(String currentLine) {
        try {
            if (currentLine != null) {
                if (currentLine.trim().startsWith(TOP_HYPHEN)) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute isTopDataStart()" + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

    public static boolean isTopDataStart(String currentLine, String nextLine) {
        try {
            if (currentLine != null) {
                if (currentLine.trim().startsWith(TOP_HYPHEN)) {
                    return Boolean.TRUE;
                } else if (currentLine.contains(TOP_HYPHEN) && nextLine.contains(" running, ")) {
                    //Weird format where top time and task info are on multiple lines
                    //top - 13:39:32 up 4 min,  1 user,  load average: 1.76, 1.11, 0.48\ntop - 13:39:32\nTasks: 217 total,...
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute isTopDataStart()" + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

    /**
     * Check if the input content is indeed top data. If first 10 lines do not have top data, we return false
     */
    public static boolean isTopData(List<String> content) {
        // Only the first ten lines are checked, or fewer if the list is shorter, so a header on
        // the eleventh line is not found; a null or empty list gives false.
        try {
            if (content == null || content.size() == 0) return Boolean.FALSE;

            int lineCount = Math.min(10, content.size());
            for (int counter = 0; counter < lineCount; counter++) {
                String line = content.get(counter);
                if (isTopDataStart(line)) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute isTopDataStart()" + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

    @Override
    public List<TopData> parse(List<String> content) {
        // Null is passed as the current line, so the first loop pass in parse does nothing but
        // pull the first element from the iterator.
        PeekingIterator<String> iterator = Iterators.peekingIterator(content.iterator());
        return parse(null, iterator);
    }

    /**
     * The line argument is a line the caller has already taken from the iterator, such as the
     * header found by isTopDataStart; it is processed before anything else is read.
     */
    public static List<TopData> parse(String line, PeekingIterator<String> iterator) {
        List<TopData> topDatas = new ArrayList<TopData>();
        // Placeholder that takes any sections seen before the first header line; it is added to
        // the result only if no FIRST line was met.
        TopData topData = new TopData(OSType.LINUX);
        // Stays null until a TIME+ header line is seen, and parseTopTask then falls back to its
        // fixed column order.
        List<TaskElementType> taskHeaderElements = null;
        boolean exit = Boolean.FALSE;

        try {
            do {


                if (line != null) {
                    LineType lineType = computeLineType(line);
                    switch (lineType) {
                        case FIRST:
                            topData = new TopData(OSType.LINUX);
                            // The new snapshot is added before its header is parsed, so the output
                            // follows input order even if parsing the header line fails partway.
                            topDatas.add(topData);         //Maintaining the relative element positions
                            parseFirstLine(topData, line);
                            break;
                        case LOAD_AVERAGE:
                            parseLoadAvg(topData, ParserUtil.plough(line, LOADAVG_COLON, LOADAVG_COLON_LEN));
                            break;
                        case TASKS_STATS:
                            parseTaskStats(topData, line);
                            break;
                        case CPU_STATS:
                            parseCPUStats(topData, line);
                            break;
                        case MEM_STATS:
                            parseMemStats(topData, line);
                            break;
                        case SWAP_STATS:
                            parseSwapStats(topData, line);
                            break;
                        case TASK:

                            // Uses the latest header's column order; a row that cannot be parsed
                            // yields null, and that value is still passed to addTopTask.
                            TopTask taskRow = parseTopTask(taskHeaderElements, line);
                            topData.addTopTask(taskRow);

                            /**
                             * Check the next line. If it is a timestamp or a thread dump start, then top data has ended
                             * 2017-08-27T13:05:31.187522+00:00
                             * 2017-08-27 13:05:31
                             * 2017-08-27T13:05
                             *
                             * 2017-08-27T13:05:31.187522+00:00 2017-08-27T13:05 2017-08-27 13:05:31
                             */
                            String peekedLine = iterator.hasNext() ? iterator.peek() : null;

                            // The block ends when there is no next line, when
                            // NewThreadDumpParser.parseDate accepts the next line, or when that
                            // line starts a thread dump.
                            if (peekedLine == null || NewThreadDumpParser.parseDate(peekedLine) != null
                                    || NewThreadDumpParser.isNewThreadDumpStart(peekedLine)) {
                                exit = Boolean.TRUE;
                            }
                            break;
                        case TASK_HEADLINE:
                            // A later header replaces the column order for every following row,
                            // including rows of later snapshots in the same call.
                            taskHeaderElements = parseHeaderElements(line);
                            break;
                        default:
                            break;
                    }
                }
                //Header has already been read as 'line' from the previous Iterator.next()
                if (!exit) line = iterator.hasNext() ? iterator.next() : null;
            }
            while (exit != Boolean.TRUE && line != null) ;
        } catch (Exception e) {
            s_logger.error("Failed to parse Top Data: " + ExceptionUtil.getDetails(e));
        }

        // The result is never empty: with no header line seen, the placeholder snapshot is added
        // here. The contains check relies on TopData.equals.
        if (!topDatas.contains(topData)) {
            topDatas.add(topData);
        }
        return topDatas;
    }

    public static void parseFirstLine(TopData topData, String line) {
        // Text from "top - " up to "up" is taken as the clock time; for "top - 13:39:32 up 4 min,
        // 1 user, load average: 1.76, 1.11, 0.48" that gives "13:39:32".
        String timestamp = ParserUtil.plough(line, TOP_HYPHEN, TOP_HYPHEN_LEN, UP);
        topData.setTimestamp(buildCalendar(timestamp.trim()));


        String upTimeAndUsers = ParserUtil.plough(line, UP, UP_LEN, USER);

        // The segment between "up" and "user" holds the uptime parts and then the user count, all
        // comma separated.
        String[] upTimeAndUsersTokens = upTimeAndUsers.split(",");

        // The last comma token is the user count; in " 2 days,  3:04,  1 " that is " 1 ", giving 1
        // user. A token that is not a number throws, and the caller's catch ends parsing of that
        // block.
        String userCountString = upTimeAndUsersTokens[upTimeAndUsersTokens.length - 1];
        if (StringUtil.isValid(userCountString)) {
            int users = Integer.valueOf(userCountString.trim());
            topData.setUsers(users);
        }

        StringBuilder upTime = new StringBuilder();
        // All earlier tokens, trimmed and joined with single spaces, form the uptime: " 2 days"
        // and "  3:04" become "2 days 3:04".
        for (int counter = 0; counter < upTimeAndUsersTokens.length - 1; counter++) {
            if (counter > 0) {
                upTime.append(" ");
            }
            upTime.append(upTimeAndUsersTokens[counter].trim());
        }

        topData.setUpTime(upTime.toString());

        // The text after "load average: " is parsed the same way as a separate Load Avg line.
        String loadAverageString = ParserUtil.plough(line, LOAD_AVG_COLON, LOAD_AVG_COLON_LEN);
        parseLoadAvg(topData, loadAverageString);
    }

    public static Calendar buildCalendar(String timestampString) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
            Calendar cal = Calendar.getInstance();
            // The calendar is set to the parsed time of day, not to the capture date; on a parse
            // failure the error is logged and null is returned, so the snapshot timestamp can be
            // null.
            cal.setTime(formatter.parse(timestampString));
            return cal;
        } catch (Exception e) {
            s_logger.error("Failed to build calendar object: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    public static void parseLoadAvg(TopData topData, String loadAverageString) {
        try {
            // "1.76, 1.11, 0.48" splits into three values, added in order; if one token fails, the
            // values added before it remain.
            String[] loadAverageTokens = loadAverageString.split(", ");
            for (String loadAverageToken : loadAverageTokens) {
                topData.addLoadAverage(GCLineParser.getFloatValueOf(loadAverageToken.trim()));
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse load average: " + loadAverageString + ", " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Reads a line such as "Tasks: 217 total, 1 running, 216 sleeping, 0 stopped, 0 zombie" into
     * per-type counts and a total; blank lines are ignored.
     */
    public static void parseTaskStats(TopData topData, String line) {
        try {
            if (!StringUtil.isValid(line)) {
                return;
            }
            // Only the text between the first and second colon is used as the value part;
            // allTokens[0] is the label.
            String[] allTokens = line.split(":");
            // A "Threads:" label marks the snapshot as counting threads rather than processes.
            if (allTokens[0].contains(THREADS)) {
                topData.setThreads(Boolean.TRUE);
            }
            String[] tokens = allTokens[1].split(",");
            List<TaskTypeCount> taskTypeStats = new ArrayList<>(tokens.length);
            for (String token : tokens) {
                token = token.trim();
                // For each comma token the first TaskType whose text appears in it wins, and the
                // count is the text before that type's label, as "1" from "1 running".
                for (TaskType taskType : TaskType.values()) {
                    if (!token.contains(taskType.text())) {
                        continue;
                    }
                    String taskCountString = ParserUtil.ploughFromStart(token, taskType.text());
                    if (StringUtil.isValid(taskCountString)) {
                        int count = Integer.valueOf(taskCountString.trim());
                        taskTypeStats.add(new TaskTypeCount(taskType, count));
                    }
                    break;
                }
            }
            topData.setTaskTypesCount(taskTypeStats);

            // The total is the text before "total" in the whole value part, as 217 in the example
            // above.
            String totalTasksString = ParserUtil.ploughFromStart(allTokens[1].trim(), "total");
            if (StringUtil.isValid(totalTasksString)) {
                int totalTasks = Integer.valueOf(totalTasksString.trim());
                topData.setTotalTasks(totalTasks);
            }
        } catch (Exception e) {
            s_logger.error("Failed to parseTaskStats: " + line + ", " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Reads per-category CPU percentages from a Cpu, %Cpu or "CPU usage:" line and adds them as
     * one group to the snapshot; blank lines are ignored.
     */
    public static void parseCPUStats(TopData topData, String line) {
        try {

            if (!StringUtil.isValid(line)) {
                return;
            }

            String[] allTokens = line.split(":");
            String[] tokens = allTokens[1].split(", ");
            // A slash in the value part marks the compact "us/sy" form, which is handed to
            // parseLimitedCPUStats instead.
            if (allTokens[1].contains("/")) {
                parseLimitedCPUStats(topData, allTokens[1]);
                return;
            }

            List<CPUTypeUsage> cpuTypeStats = new ArrayList<>(tokens.length);
            for (String token : tokens) {
                token = token.trim();
                // The first CPUType whose toString text appears in the token is used, and the loop
                // breaks after it, so each token yields at most one entry.
                for (CPUType cpuType : CPUType.values()) {
                    if (!token.contains(cpuType.toString())) {
                        continue;
                    }
                    // The number is the text before "%", or before the first space if there is no
                    // percent sign: "2.3 us" gives 2.3 and "5.12% user" gives 5.12.
                    int endIndex = token.indexOf("%");
                    if (endIndex == -1) {
                        endIndex = token.indexOf(" ");
                    }
                    String cpuString = token.substring(0, endIndex);
                    if (StringUtil.isValid(cpuString)) {
                        float cpu = GCLineParser.getFloatValueOf(cpuString);
                        cpuTypeStats.add(new CPUTypeUsage(cpuType, cpu));
                    }
                    break;
                }
            }
            topData.addCpuTypesUsage(cpuTypeStats);
        } catch (Exception e) {
            s_logger.error("Failed to parseCPUStats: " + line + ", " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * 4566/2009     0[                                                    ]
     * 4566/2008
     */
    private static void parseLimitedCPUStats(TopData topData, String tokenString) {
        // The first whitespace token holds user and system usage split by a slash: "4566/2009
        // 0[" gives us 4566 and sy 2009. A token without a slash throws here, and the exception is
        // caught in parseCPUStats.
        String[] tokens = tokenString.trim().split("[ ]+");
        String[] cpuStats = tokens[0].split("/"); //Tokens are in order of us & sy

        List<CPUTypeUsage> cpuTypeStats = new ArrayList<>(2);
        cpuTypeStats.add(new CPUTypeUsage(CPUType.us, Float.valueOf(cpuStats[0])));
        cpuTypeStats.add(new CPUTypeUsage(CPUType.sy, Float.valueOf(cpuStats[1])));
        topData.addCpuTypesUsage(cpuTypeStats);
    }

    //Mem:      132006120 total,    63007580 used,    68998540 free,      656024 buffers
    //KiB Mem : 21977916 total,  1619344 free,   608252 used, 19750320 buff/cache
    private static TotalUsedFree parseTotalUsedFree(String line) {
        // Reads total, used, free and the optional buff/cache or buffers value from a Mem or Swap
        // line, scaled by the unit in the label; any failure, including fewer than four value
        // tokens, is logged and gives null.
        try {
            if (!StringUtil.isValid(line)) {
                return null;
            }

            String[] allTokens = line.split(":");
            // Values split on ", " or ". ", so "KiB Swap: 0 total, 0 free, 0 used. 1234 avail Mem"
            // gives four tokens, the fourth being "1234 avail Mem", which matches neither marker
            // and leaves both extras at 0.
            String[] tokens = allTokens[1].split(", |\\. ");
            // Only the text before the first space or plus sign is kept as the number, so
            // "21977916 total" gives "21977916".
            String[] totalTokens = tokens[0].trim().split(" |\\+");

            // A slash in the first value means the percent-of-total form, which is parsed from the
            // whole line instead.
            if (totalTokens[0].contains("/")) {
                //Mem:  27.2%/62663.5MiB    [||||||||||||||||||||||||||||||||||||||||||                                                    ]                Memory and swap usage
                return parsePercentageTotal(line);
            }
            double total = BytesFormatter.convertToBytes(totalTokens[0]);
            double used = 0, free = 0;
            // If the second token names "used", the order is total, used, free; otherwise it is
            // total, free, used, as in the "KiB Mem :" example above.
            if (tokens[1].contains(USED)) {
                String[] usedTokens = tokens[1].trim().split(" |\\+");
                used = BytesFormatter.convertToBytes(usedTokens[0]);
                String[] freeTokens = tokens[2].trim().split(" |\\+");
                free = BytesFormatter.convertToBytes(freeTokens[0]);
            } else {
                String[] usedTokens = tokens[2].trim().split(" |\\+");
                used = BytesFormatter.convertToBytes(usedTokens[0]);
                String[] freeTokens = tokens[1].trim().split(" |\\+");
                free = BytesFormatter.convertToBytes(freeTokens[0]);
            }

            double buffCache = 0;
            if (tokens[3].contains(BUFF_CACHE)) {
                String[] buffCacheTokens = tokens[3].trim().split(" |\\+");
                buffCache = BytesFormatter.convertToBytes(buffCacheTokens[0]);
            }

            double buffers = 0;
            if (tokens[3].contains(BUFFERS)) {
                String[] buffersTokens = tokens[3].trim().split(" |\\+");
                buffers = BytesFormatter.convertToBytes(buffersTokens[0]);
            }

            // The multiplier comes from the label before the colon: "KiB Mem " gives 1024, and a
            // plain "Mem" gives 1.
            double bytes = bytes(allTokens[0]);
            return new TotalUsedFree(total * bytes, used * bytes, free * bytes, buffCache * bytes, buffers * bytes);
        } catch (Exception e) {
            s_logger.error("Failed to parseMemStats: " + line + ", " + ExceptionUtil.getBriefDetails(e));
        }

        return null;
    }

    /**
     * Unit multiplier found by substring, checked GiB, then MiB, then KiB; a text with none of
     * them gives 1.
     */
    private static double bytes(String unitSize) {
        try {
            if (unitSize.contains("GiB")) {
                return (1024 * 1024 * 1024);
            } else if (unitSize.contains("MiB")) {
                return (1024 * 1024);
            } else if (unitSize.contains("KiB")) {
                return 1024;
            }
        } catch (Exception e) {
            s_logger.error("Failed to bytes: " + unitSize + ", " + ExceptionUtil.getBriefDetails(e));
        }
        return 1;
    }

    /**
     * Mem:  27.2%/62663.5MiB    [||||||||||||||||||||||||||||||||||||||||||
     */
    public static TotalUsedFree parsePercentageTotal(String line) {
        // For "Mem:  27.2%/62663.5MiB    [|||": the part before " [" is "27.2%/62663.5MiB", MiB
        // gives 1048576, the total is 62663.5 × 1048576 = 65,707,442,176 bytes, used is 27.2% of
        // that, and free is the rest.
        try {
            if (!StringUtil.isValid(line)) {
                return null;
            }

            String[] allTokens = line.split(": ");
            // The split needs a space before the bracket, which the padded bar in this layout
            // supplies.
            String[] numbers = allTokens[1].split(" \\[");

            String[] sizes = numbers[0].trim().split("/");
            double bytes = bytes(allTokens[0] + sizes[1]);
            // All but digits and dots are stripped from the size, so "62663.5MiB" becomes 62663.5
            // before scaling.
            double total = Double.parseDouble(sizes[1].replaceAll("[^0-9.]", "")) * bytes;
            double used = (Double.parseDouble(sizes[0].replace("%", "").trim()) / 100) * total;
            double free = total - used;
            return new TotalUsedFree(total, used, free);
        } catch (Exception e) {
            s_logger.error("Failed to parsePercentageTotal" + ": " + ExceptionUtil.getDetails(e));
        }

        return null;
    }

    public static void parseMemStats(TopData topData, String line) {
        // A null result from a failed parse is stored as is, so memory stats may be null.
        TotalUsedFree memStats = parseTotalUsedFree(line);
        topData.setMemStats(memStats);
    }

    public static void parseSwapStats(TopData topData, String line) {
        // Swap lines use the same layouts and parser as Mem lines; a null result is stored as is.
        TotalUsedFree swapStats = parseTotalUsedFree(line);
        topData.setSwapStats(swapStats);
    }

    /**
     * PID   USER             PR   NI         VIRT    RES    SHR S  %CPU  %MEM    TIME+ COMMAND
     */
    public enum TaskElementType {
        /**
         * Columns of the task header; each constant's text is the exact header label, which for
         * CPU, MEM and TIME is "%CPU", "%MEM" and "TIME+" instead of the constant name.
         */
        PID, USER, PR, NI, VIRT, RES, SHR, S, CPU("%CPU"), MEM("%MEM"), TIME("TIME+"), COMMAND;

        /**
         * Label compared by exact string equality in parseHeaderElements.
         */
        private String text;

        TaskElementType() {
            this.text = this.name();
        }

        TaskElementType(String text) {
            this.text = text;
        }

        private String getText() {
            return text;
        }

    }

    /**
     * Maps each space-separated header label to its column type, keeping header order and skipping
     * unknown labels; "PID USER PR NI VIRT RES SHR S %CPU %MEM TIME+ COMMAND" yields all twelve
     * types in that order.
     */
    public static List<TaskElementType> parseHeaderElements(String line) {
        try {
            List<TaskElementType> headerElements = new ArrayList<TaskElementType>(TaskElementType.values().length);
            StringTokenizer tokenizer = new StringTokenizer(line, " ");
            while (tokenizer.hasMoreTokens()) {
                String elementText = tokenizer.nextToken();
                for (TaskElementType elementDefinition : TaskElementType.values()) {
                    if (elementText.equals(elementDefinition.getText())) {
                        headerElements.add(elementDefinition);
                        break;
                    }
                }
            }

            return headerElements;
        } catch (Exception e) {
            s_logger.error("Exception in parsing Header Elements" + ": " + ExceptionUtil.getDetails(e));
        }
        // Null here makes later task rows use the fixed column order.
        return null;
    }

    /**
     * 5832 gcapp     20   0  105232 101424    564 R 100.0 0.4 246:56.46 java
     * 30  0         8035      8     0  SN  0.0   0.0   0:00.07 ksoftirqd/2
     * { 14200 root      20   0       0      0      0 S  0.0  0.0   0:06.74 [kworker/36]
     */
    public static TopTask parseTopTask(List<TaskElementType> headerElements, String line) {
        // Each header element calls its TopUnixTaskRowParser reader on one shared tokenizer, so
        // the header order decides which row value goes into which field. Fields whose column is
        // absent keep their defaults of -1, null or 0.
        try {
            if (!StringUtil.isValid(line)) {
                return null;
            }

            if (headerElements == null || headerElements.size() == 0) {
                // Without a header, the fixed standard column order is used.
                return parseTopTask(line);
            }

            StringTokenizer tokenizer = new StringTokenizer(line, " ");
            long pid = -1;
            String user = null;
            String priority = null;
            int nice = 0;
            double virtual = -1;
            double res = -1;
            double share = -1;
            TaskType type = null;
            float cpu = -1;
            float mem = -1;
            String time = null;
            StringBuilder command = null;

            for (TaskElementType headerElement : headerElements) {
                switch (headerElement) {
                    case PID:
                        pid = TopUnixTaskRowParser.parsePid(tokenizer);
                        break;
                    case USER:
                        user = TopUnixTaskRowParser.parseUser(tokenizer);
                        break;
                    case PR:
                        priority = TopUnixTaskRowParser.parsePriority(tokenizer);
                        break;
                    case NI:
                        nice = TopUnixTaskRowParser.parseNice(tokenizer);
                        break;
                    case VIRT:
                        virtual = TopUnixTaskRowParser.parseVirtual(tokenizer);
                        break;
                    case RES:
                        res = TopUnixTaskRowParser.parseRes(tokenizer);
                        break;
                    case SHR:
                        share = TopUnixTaskRowParser.parseShare(tokenizer);
                        break;
                    case S:
                        type = TopUnixTaskRowParser.parseTaskType(tokenizer);
                        break;
                    case CPU:
                        cpu = TopUnixTaskRowParser.parseCPU(tokenizer);
                        break;
                    case MEM:
                        mem = TopUnixTaskRowParser.parseMem(tokenizer);
                        break;
                    case TIME:
                        time = TopUnixTaskRowParser.parseTime(tokenizer);
                        break;
                    case COMMAND:
                        command = TopUnixTaskRowParser.parseCommand(tokenizer);
                        break;
                }

            }

            // A row is returned only when a PID column yielded a value above -1; otherwise the
            // result is null.
            if (pid > -1) {
                return new TopTask(pid, user, priority, nice, virtual, res, share, type, cpu, mem, time, command.toString());
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse Top Task: " + line + ", " + ExceptionUtil.getBriefDetails(e));
        }

        return null;
    }

    /**
     * 5832 gcapp     20   0  105232 101424    564 R 100.0 0.4 246:56.46 java
     * 30  0         8035      8     0  SN  0.0   0.0   0:00.07 ksoftirqd/2
     * { 14200 root      20   0       0      0      0 S  0.0  0.0   0:06.74 [kworker/36]
     */
    public static TopTask parseTopTask(String line) {
        // Reads the twelve columns in the standard order PID, USER, PR, NI, VIRT, RES, SHR, S,
        // %CPU, %MEM, TIME+, COMMAND from one tokenizer; any failure is logged and gives null.
        try {
            if (!StringUtil.isValid(line)) {
                return null;
            }

            StringTokenizer tokenizer = new StringTokenizer(line, " ");
            long pid = TopUnixTaskRowParser.parsePid(tokenizer);
            String user = TopUnixTaskRowParser.parseUser(tokenizer);
            String priority = TopUnixTaskRowParser.parsePriority(tokenizer);
            int nice = TopUnixTaskRowParser.parseNice(tokenizer);
            double virtual = TopUnixTaskRowParser.parseVirtual(tokenizer);
            double res = TopUnixTaskRowParser.parseRes(tokenizer);
            double share = TopUnixTaskRowParser.parseShare(tokenizer);
            TaskType type = TopUnixTaskRowParser.parseTaskType(tokenizer);
            float cpu = TopUnixTaskRowParser.parseCPU(tokenizer);
            float mem = TopUnixTaskRowParser.parseMem(tokenizer);
            String time = TopUnixTaskRowParser.parseTime(tokenizer);
            StringBuilder command = TopUnixTaskRowParser.parseCommand(tokenizer);

            return new TopTask(pid, user, priority, nice, virtual, res, share, type, cpu, mem, time, command.toString());
        } catch (Exception e) {
            s_logger.error("Failed to parse Top Task: " + line + ", " + ExceptionUtil.getBriefDetails(e));
        }

        return null;
    }

    /**
     * Checks run in a fixed order and the first match wins; a non-blank line that matches no label
     * is treated as a task row.
     */
    public static LineType computeLineType(String line) {
        try {
            line = line.trim();
            if (!StringUtil.isValid(line)) {
                return LineType.OTHER;
            }

            // This uses contains, not startsWith, so a line with text before "top - " is still a
            // header line.
            if (line.contains(TOP_HYPHEN)) {
                return LineType.FIRST;
            } else if (line.startsWith(TASKS_COLON) || line.startsWith(THREADS_COLON) || line.startsWith(PROCESSES_COLON)) {
                return LineType.TASKS_STATS;
            } else if (line.startsWith(CPU) || line.startsWith(PERCENTAGE_CPU) || line.startsWith(CPU_USAGE)) {
                return LineType.CPU_STATS;
            } else if (line.startsWith(MEM_COLON) || line.contains(MEM_SPACE_COLON)) {
                return LineType.MEM_STATS;
            } else if (line.contains(SWAP_COLON)) {
                return LineType.SWAP_STATS;
            } else if (line.contains(TIME_PLUS)) {
                return LineType.TASK_HEADLINE;
            } else if (line.startsWith(LOADAVG_COLON)) {
                return LineType.LOAD_AVERAGE;
            } else {
                return LineType.TASK;
            }
        } catch (Exception e) {

        }

        // Reached only when classification throws, such as for a null line, which is then ignored
        // by parse.
        return LineType.OTHER;
    }
}
