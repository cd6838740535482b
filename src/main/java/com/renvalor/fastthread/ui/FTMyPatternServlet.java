/*
 * Serves a JSON endpoint for a user's saved thread-dump patterns, where each pattern is a name
 * plus stack lines. doProcess reads the type parameter and cleans the submitted text with
 * removeSpaceEachLine. It then calls insert, update or delete, and on success re-reads every
 * pattern through readAll. readAll turns the MyPatternDAO list into an HTML table, escaping each
 * value and folding stack traces longer than LIMIT lines into a shortVersion preview plus a modal
 * holding the full text. The insert, update and delete helpers share one rule: in the free
 * offering outside a dashboard instance they first look the pattern up by name, and they report
 * success only when the DAO touched exactly one row.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.fastthread.entity.FTMyPattern;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.mypattern.MyPatternDAO;
import com.renvalor.ycrash.dao.mypattern.MyPatternDAOFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class FTMyPatternServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(FTMyPatternServlet.class);
    public static final String TYPE = "type";
    public static final String READ = "read";
    public static final String INSERT = "insert";
    /**
     * Opens only the table and its header row. readAll appends the opening tbody tag after this,
     * and TABLE_END closes both tbody and table.
     */
    public static final String TABLE_HEADER_SELECTED = "<table id=\"table-patterns\" class=\"table header-dark\">"
            + "<thead><tr><th class=\"heading\">Name</th><th class=\"heading\">Pattern</th><th class=\"heading\">Actions</th></tr></thead>";
    public static final String TABLE_END = "</tbody></table>";

    public static final String UPDATE = "update";
    public static final String DELETE = "delete";

    /**
     * Each status constant goes into the JSON reply as both key and value, so a rejected insert
     * answers {"already":"already"}.
     */
    public static final String SUCCCESS = "success";
    public static final String NULL = "null";
    public static final String FAILED = "failed";

    public static final String FIRST_ROW = "firstRow";
    public static final String SECOND_ROW = "secondRow";
    public static final String OLD_PATTERN = "oldPattern";
    public static final String ALREADY_PRESENT = "already";
    public static final String NEXT_LINE = "\n";
    /**
     * Line threshold shared by readAll and shortVersion: a pattern of up to 5 lines is shown
     * whole, and a longer one gets a 5-line preview.
     */
    public static final int LIMIT = 5;


    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * Dispatches on the type parameter, which must be read, insert, update or delete. Any other
     * value matches no case, so nothing is printed and the reply body is empty.
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        String type = request.getParameter(TYPE);
        JSONObject obj = new JSONObject();
        // Content type and encoding are set before getWriter is called because the writer takes
        // its charset when it is obtained. Set afterwards, the UTF-8 setting would not apply to
        // this writer.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter writer = response.getWriter();
        Boolean status = Boolean.FALSE;
        String read;
        switch (type) {
            case READ:
                read = readAll(request);
                // readAll returns null when there are no patterns, and the page then receives
                // {"null":"null"} instead of a read key.
                if (read == null) {
                    obj.put(NULL, NULL);
                } else {
                    obj.put(READ, read);
                }
                writer.print(obj);
                break;
            case INSERT:
                String patternName = request.getParameter(FIRST_ROW).trim();
                String stackLines = request.getParameter(SECOND_ROW).trim();
                // Both fields are trimmed first. removeSpaceEachLine then drops blank lines and
                // trims each remaining line, so " at x", a blank line and " at y" are stored as
                // the two lines "at x" and "at y".
                stackLines = removeSpaceEachLine(stackLines);
                status = insert(patternName, stackLines, request);
                if (status) {
                    read = readAll(request);
                    obj.put(READ, read);
                    obj.put(SUCCCESS, SUCCCESS);
                } else {
                    obj.put(ALREADY_PRESENT, ALREADY_PRESENT);
                }
                writer.print(obj);
                break;
            case UPDATE:
                String pattern = request.getParameter(FIRST_ROW).trim();
                String stackLine = request.getParameter(SECOND_ROW).trim();
                stackLine = removeSpaceEachLine(stackLine);
                // oldPattern names the stored pattern to change, while pattern and stackLine are
                // its new name and lines, so a rename and an edit happen in one call.
                String oldPattern = request.getParameter(OLD_PATTERN).trim();
                status = update(oldPattern, pattern, stackLine, request);
                if (status) {
                    read = readAll(request);
                    obj.put(READ, read);
                    obj.put(SUCCCESS, SUCCCESS);
                } else {
                    obj.put(FAILED, FAILED);
                }
                writer.print(obj);
                break;
            case DELETE:
                String deletePattern = request.getParameter(FIRST_ROW).trim();
                status = delete(deletePattern, request);
                if (status) {
                    read = readAll(request);
                    // Deleting the last pattern leaves readAll with nothing to list, so that reply
                    // holds only the null key and no success key.
                    if (read == null) {
                        obj.put(NULL, NULL);
                    } else {
                        obj.put(READ, read);
                        obj.put(SUCCCESS, SUCCCESS);
                    }
                } else {
                    obj.put(FAILED, FAILED);
                }
                writer.print(obj);
                break;
        }
    }

    /**
     * Returns true only when the DAO reports exactly one changed row. In the free offering outside
     * a dashboard instance, selectByUserId must first find the pattern under oldPattern; otherwise
     * no update is attempted.
     */
    private static Boolean update(String oldPattern, String pattern, String stackLine, HttpServletRequest request) {

        MyPatternDAO myPatternDAO = MyPatternDAOFactory.getMyPatternDAO();
        int update = 0;
        if (AppOffering.isFree() && !CloudUtil.isDashboardInstance()) {
            FTMyPattern selectByUserId = myPatternDAO.selectByUserId(oldPattern, request);
            if (selectByUserId != null) {
                update = myPatternDAO.update(oldPattern, pattern, stackLine, request);
                if (update == 1) {

                    return Boolean.TRUE;
                }
            }
        } else {
            update = myPatternDAO.update(oldPattern, pattern, stackLine, request);
            if (update == 1) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Follows the same rule as update: exactly one deleted row means success, and in the free
     * non-dashboard case the pattern must first be found by name.
     */
    private static Boolean delete(String pattern, HttpServletRequest request) {

        MyPatternDAO myPatternDAO = MyPatternDAOFactory.getMyPatternDAO();
        int delete = 0;
        if (AppOffering.isFree() && !CloudUtil.isDashboardInstance()) {
            FTMyPattern selectByUserId = myPatternDAO.selectByUserId(pattern, request);
            if (selectByUserId != null) {
                delete = myPatternDAO.deleteMyPattern(request, pattern);
                if (delete == 1) {
                    return Boolean.TRUE;
                }
            }
        } else {
            delete = myPatternDAO.deleteMyPattern(request, pattern);
            if (delete == 1) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * The lookup works the other way from update and delete: in the free non-dashboard case,
     * finding an existing pattern with this name blocks the insert and returns false. In every
     * other case the call goes straight to the DAO, and only a count of 1 counts as success.
     */
    public static Boolean insert(String patternName, String stackLines, HttpServletRequest request) {
        MyPatternDAO myPatternDAO = MyPatternDAOFactory.getMyPatternDAO();
        int insert = 0;
        if (AppOffering.isFree() && !CloudUtil.isDashboardInstance()) {
            FTMyPattern selectByUserId = myPatternDAO.selectByUserId(patternName, request);
            if (selectByUserId != null) {
                return Boolean.FALSE;
            }
        }

        insert = myPatternDAO.insert(patternName, stackLines, request);

        if (insert == 1) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Builds the table from selectAll, or returns null when the DAO gives null or an empty list.
     * Each row has name, pattern and action cells, and its edit and delete buttons carry only the
     * btn-edit and btn-delete classes, with no pattern id.
     */
    public static String readAll(HttpServletRequest request) {
        MyPatternDAO myPatternDAO = MyPatternDAOFactory.getMyPatternDAO();

        List<FTMyPattern> ftMyPatterns = myPatternDAO.selectAll(request);
        if (ftMyPatterns != null && ftMyPatterns.size() != 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(TABLE_HEADER_SELECTED).append("<tbody>");
            int counter = 1;
            for (FTMyPattern ftPattern : ftMyPatterns) {
                try {
                    // Name and stack lines are HTML-escaped before entering the markup, and
                    // escapeHtml leaves newline characters as they are.
                    String name = escapeHtml(ftPattern.getName());
                    String stackLines = escapeHtml(ftPattern.getStackLines());
                    builder
                            .append("<tr>")
                            .append("<td class=\"ta-left\">")
                            .append("<div class=\"cell-heading\">Name</div>")
                            .append("<div class=\"cell-content pattern-name flex-jc-fs\">" + name + "</div>")
                            .append("</td>")
                            .append("<td class=\"ta-left\">")
                            .append("<div class=\"cell-heading\">Pattern</div>")
                            .append("<div class=\"cell-content pattern-content\">")
                            .append("<div class=\"stacked-content ta-left-m\">");
                    // split drops trailing empty strings, so "a\nb\n" counts as 2 lines. Up to
                    // LIMIT lines go in whole, while 6 or more get the short preview plus a modal
                    // holding the full text.
                    if (stackLines.split(NEXT_LINE).length <= LIMIT)
                        builder.append(stackLines);
                    else {
                        builder
                                .append("<span id=\"stacktraceShort_" + counter + "\">").append(shortVersion(stackLines)).append("</span>")
                                .append("<div class=\"flex flex-jc-fe flex-jc-fs-m\"><a href=\"#modal-pattern-" + counter + "\" class=\"hyperlink font-underline font-semibold\" rel=\"modal:open\">more...</a></div>")
                                .append("<div id=\"modal-pattern-" + counter + "\" class=\"modal modal-side modal-report\">")
                                .append("<header class=\"modal-header\"><h2 class=\"modal-heading\">stacktrace</h2></header>")
                                .append("<div class=\"modal-content\">")
                                .append("<p>" + stackLines + "</p>")
                                .append("</div></div>");
                        // counter rises only for rows that got a modal, which keeps modal ids
                        // unique and paired with their more links. For example, rows of 7, 3 and 9
                        // lines get modal-pattern-1 and modal-pattern-2.
                        counter=counter+1;
                    }
                    builder.append("</div></div></td>")
                            .append("<td class=\"ta-left\">")
                            .append("<div class=\"cell-heading\">Actions</div>")
                            .append("<div class=\"cell-content\">")
                            .append("<div class=\"actions narrow flex-jc-cen\">")
                            .append("<div class=\"action-container tooltip-trigger\">")
                            .append("<button class=\"btn-icon btn-fill-primary btn-user-action btn-edit\">")
                            .append("<span class=\"icon-container fill\">")
                            .append("<svg width=\"16\" height=\"16\"><use xlink:href=\"assets/globally-shared/images/svg-sprite.svg#svg-icon-edit\"></use></svg>")
                            .append("</span>")
                            .append("</button>")
                            .append("</div>")
                            .append("<div class=\"action-container tooltip-trigger\">")
                            .append("<button class=\"btn-icon btn-fill-red btn-user-action btn-delete\">")
                            .append("<span class=\"icon-container fill\">")
                            .append("<svg width=\"15\" height=\"15\"><use xlink:href=\"assets/globally-shared/images/svg-sprite.svg#svg-icon-delete\"></use></svg>")
                            .append("</span>")
                            .append("</button>")
                            .append("</div>")
                            .append("</div>")
                            .append("</div>")
                            .append("</td>")
                            .append("</tr>");
                } catch (Exception e) {
                    // A row that throws is logged, and the loop moves on to the next pattern
                    // instead of abandoning the table.
                    s_logger.error("Failed to build the row due to"+ExceptionUtil.getBriefDetails(e));
                }
            }
            builder.append(TABLE_END);
            return builder.toString();
        } else return null;
    }

    /**
     * Replaces the five HTML-significant characters with entities, so a<b becomes a&lt;b. A null
     * input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder out = new StringBuilder(text.length());
        // Each character is examined once, so entities produced here are never escaped again.
        // Input that already holds &lt; comes out as &amp;lt;.
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    public static String shortVersion(String stackLines) {
        if(stackLines==null)
            return "";
        StringBuilder builder=new StringBuilder();
        String[] split = stackLines.split(NEXT_LINE);
        List<String> asList = Arrays.asList(split);
        int count= Math.min(asList.size(), LIMIT);
        for(int index=0;index<count;index++)
            builder.append(asList.get(index)).append(FastThreadHTMLReporter.newLine());
        if(count<asList.size())
            builder.append("...");
        return builder.toString();
    }

    public static String removeSpaceEachLine(String inputString) {

        // Input without a newline comes back untouched, not even trimmed; doProcess has already
        // trimmed it before calling.
        if (!inputString.contains(NEXT_LINE)){
            return inputString;
        }
        // Split the input string into lines
        String[] lines = inputString.split(NEXT_LINE);

        // Remove empty lines from the array
        List<String> nonEmptyStrings = new ArrayList<>();
        for (String line : lines) {
            // Lines holding only whitespace count as empty and are dropped, so runs of blank lines
            // disappear.
            if (!line.trim().isEmpty())
                nonEmptyStrings.add(line);
        }

        // Convert the ArrayList to an array
         lines = nonEmptyStrings.toArray(new String[0]);

        // Trim spaces from the beginning and end of each line
        for (int i = 0; i < lines.length; i++)
            lines[i] = lines[i].trim();

        // Join the array of lines back into a single string with newlines
        String modifiedString = String.join(NEXT_LINE, lines);

        // String.trim removes every character up to U+0020, including a carriage return, so input
        // with Windows line endings such as "a\r\nb" comes back as "a\nb".
        return modifiedString;
    }
}
