package io.cyrizo.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.common.entity.DataTableEntity;
import com.renvalor.util.DatatableParamUtility;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.report.M3LandingPageHTMLBuilder;

import io.cyrizo.entity.Highlight;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleElementLogLine;
import io.cyrizo.search.ColumnFilter;
import io.cyrizo.search.CyriZoSearchEngine;
import io.cyrizo.search.MatchCriteria;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet responsible for rendering the Log Table using server-side DataTables.
 * 
 * This implementation supports:
 * <ul>
 *   <li>Server-side pagination, sorting, and filtering</li>
 *   <li>Column-based filtering using filterModel parameter</li>
 *   <li>Number of rows per page configuration via length parameter</li>
 *   <li>Error row styling</li>
 * </ul>
 */
public class LSLogTableServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(LSLogTableServlet.class);
    public static final String LOG_TABLE_ROWS = "logTableRows";
    public static final String LOG_TABLE = "logTable";
    public static final String SEARCH_STRING = "searchText";
    public static final String ERROR_JSON = "errorJSON";
    public static final String TOP_ERROR_JSON = "topErrorJSON";
    public static final String STATEMENT_JSON = "statementJSON";
    public static final String PAGINATION = "pagination";
    public static final String DURATION = "duration";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String VIEW_TYPE = "viewType";
    public static final String FILE_NAME = "fileName";
    public static final String SHOW_ERRORS = "showErrors";
    public static final String SHOW_TABLE_VIEW = "showTableView";
    public static final String DATE_FORMAT = "dateFormat";
    
    // DataTable pagination parameters
    public static final String PAGE_NUMBER = "pageNumber";
    public static final String PAGE_SIZE = "pageSize";

    public static final String DATA_TABLE_PAGINATION_ERROR = "Failed to process datatable pagination";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * Process the DataTables AJAX request.
     * Handles pagination, sorting and filtering (column search).
     * 
     * @param request HTTP request containing DataTables parameters
     * @param response HTTP response with JSON data
     * @throws IOException if an I/O error occurs
     * @throws ServletException if a servlet error occurs
     */
    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The content type and encoding are set before getWriter so that the writer encodes UTF-8;
        // set afterwards, they would not change the writer's charset.
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
        // This timer is reset again before the search, so the first log line times only the
        // search.
        long startTime = System.currentTimeMillis();
        Map<String, Object> responseJson = new HashMap<>();
        
        // Every path, including the early return and any exception, ends in the finally block,
        // which writes responseJson as the body.
        try {
            // Parse DataTables parameters from request
            DataTableEntity dataTableEntity = DatatableParamUtility.getParams(request);
            
            // Extract DataTables parameters
            int draw = dataTableEntity.getDraw();
            int start = dataTableEntity.getStart();
            int length = dataTableEntity.getLength();
            
            // Handle search object safely
            String searchString = null;
            // A request without a search object leaves searchString null, and the search runs with
            // no global text filter.
            if (dataTableEntity.getSearch() != null) {
                searchString = dataTableEntity.getSearch().getValue();
            }
            
            // Get file name and other custom parameters
            String fileName = dataTableEntity.getFileName();
            String showErrors = dataTableEntity.getShowErrors();
            
            s_logger.info("Parsed params - draw: " + draw + ", start: " + start + ", length: " + length + ", search: " + searchString);
            s_logger.info("Custom params - fileName: " + fileName + ", showErrors: " + showErrors);
            
            // Calculate page number from start and length (0-indexed start)
            int pageNumber = (start / length) + 1;
            // pageNumber above is 1-based and rounds down. For example, start 20 and length 10
            // give page 3, and start 25 gives page 3 too. A length of 0 throws
            // ArithmeticException, which the catch below turns into the error response.
            int pageSize = length;
            
            // Get the timestamp from request parameter and build session key
            String timestamp = request.getParameter("ts");
            // The key is built from the "ts" parameter and the file name. LSPIIGraphServlet builds
            // it the same way, so both servlets read the same CyriZo.
            String sessionKey = ReportBuilder.buildSessionKey(timestamp, fileName);
            
            // getSession() creates a session if there is none. A fresh session has no CyriZo, so
            // the request gets the expired-session reply rather than an exception.
            HttpSession session = request.getSession();
            CyriZo cyriZo = (CyriZo) session.getAttribute(sessionKey);
            
            if (cyriZo == null) {
                responseJson.put("draw", draw);
                responseJson.put("recordsTotal", 0);
                responseJson.put("recordsFiltered", 0);
                responseJson.put("data", Collections.emptyList());
                responseJson.put("error", "Your session has expired or no log data is available. Please try uploading the log file again.");
                // Returning here still runs the finally block, so the client gets draw, zero
                // counts and the error text.
                return;
            }
            
            startTime = System.currentTimeMillis(); // Reset for searching timing
            
            // Get the current Log Sense's view type
            CyriZoView cyriZoView = cyriZo.getCyriZoView();
            
            // Determine MatchCriteria from search entity
            MatchCriteria matchCriteria = MatchCriteria.NONE;
            // Handle search object safely
            if (dataTableEntity.getSearch() != null) {
                // If neither flag is set, matchCriteria stays NONE.
                boolean isRegex = dataTableEntity.getSearch().isRegex();
                boolean isCaseSensitive = dataTableEntity.getSearch().isCaseSensitive();
                if (isRegex && isCaseSensitive) {
                    matchCriteria = MatchCriteria.WHOLE_WORD_CASE_SENSITIVE;
                } else if (isRegex) {
                    matchCriteria = MatchCriteria.REGEX;
                } else if (isCaseSensitive) {
                    matchCriteria = MatchCriteria.CASE_SENSITIVE;
                }
            }
            
            // Extract column filters from filterModel for server-side filtering
            List<ColumnFilter> columnFilters = Collections.emptyList();
            // Column filters apply only to the table view, and only when header types are known;
            // otherwise the list stays empty.
            if (cyriZo.getCyriZoView() == CyriZoView.TABLE_VIEW && cyriZo.getTableHeaderElements() != null) {
                columnFilters = extractColumnFilters(dataTableEntity, cyriZo);
            }
            
            // Search: apply both global search and column filters
            CyriZo lsSearch = CyriZoSearchEngine.search(cyriZo, searchString, matchCriteria, columnFilters, cyriZoView);
            
            s_logger.info("App log search took (ms): " + (System.currentTimeMillis() - startTime));
            
            if (cyriZoView == CyriZoView.TABLE_VIEW) {
                // Build table view response with pagination
                buildTableViewResponse(lsSearch, pageNumber, pageSize, draw, showErrors, dataTableEntity, responseJson);
            } else {
                // Build list view response with pagination
                buildListViewResponse(lsSearch, pageNumber, pageSize, draw, searchString, showErrors, responseJson);
            }
            
            startTime = System.currentTimeMillis();
            // Include filter labels in response if table view
            if (cyriZo.getCyriZoView() == CyriZoView.TABLE_VIEW) {
                // Filter labels come from the unsearched cyriZo, so they list values from all
                // records whatever the current search. They are computed once and stored on the
                // session object, so later requests reuse them.
                Map<String, List<String>> filterLabels = cyriZo.getFilterLabels();
                if (filterLabels == null) {
                    filterLabels = computeFilterLabels(cyriZo);
                    cyriZo.setFilterLabels(filterLabels);
                }
                responseJson.put("filterLabels", filterLabels);
                
            }
            s_logger.info("populateFilterLabels took (ms): " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            // Only the exception message is logged; the client receives the generic constant, not
            // the message.
            s_logger.error(DATA_TABLE_PAGINATION_ERROR + ": " + e.getMessage());
            responseJson.put("error", DATA_TABLE_PAGINATION_ERROR);
        } finally {
            out.print(gson.toJson(responseJson));
            out.flush();
        }
    }

    /**
     * Builds header index to name mapping, handling NO_DATA, UNKNOWN, and NUMERIC cases.
     */
    public static Map<Integer, String> buildHeaderIndexMap(LogElementType[] headers, String[] columnNames) {
        // The map is keyed by the original element index, so IGNORE columns leave gaps in the
        // keys. LinkedHashMap keeps index order, so values() gives headers in column order.
        // Headers [NO_DATA, IGNORE, NUMERIC] give {0:"Column 1", 2:"Column 2"}. Header types take
        // precedence; column names are used only when header types are null.
        Map<Integer, String> indexToHeader = new LinkedHashMap<>();
        int noDataCount = 1;
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                LogElementType element = headers[i];
                if (element == LogElementType.IGNORE) {
                    continue;
                }
                String headerName = (element == LogElementType.NO_DATA || element == LogElementType.UNKNOWN || element == LogElementType.NUMERIC) ? ("Column " + noDataCount++) : element.getName();
                indexToHeader.put(i, headerName);
            }
        } else if (columnNames != null) {
            for (int i = 0; i < columnNames.length; i++) {
                indexToHeader.put(i, columnNames[i]);
            }
        }
        return indexToHeader;
    }

    /**
     * Scans records and computes distinct values for each column (by header name), skipping the message column.
     */
    public static Map<String, List<String>> computeFilterLabels(CyriZo cyriZo) {
        // Each header except the message column maps to its distinct values in first-seen order.
        // Blank or null values become "-".
        Map<String, List<String>> filterLabels = new HashMap<>();
        List<MultiElementLogLine> records = cyriZo.getTableViewRecords();
        LogElementType[] headers = cyriZo.getTableHeaderElements();
        Map<Integer, String> indexToHeader = buildHeaderIndexMap(headers, cyriZo.getColumnNames());
        
        for (Map.Entry<Integer, String> entry : indexToHeader.entrySet()) {
            int col = entry.getKey();
            String headerName = entry.getValue();
            if (LogElementType.MESSAGE.getName().equalsIgnoreCase(headerName)) {
                continue;
            }
            Map<String, Integer> labelCount = new LinkedHashMap<>();
            int lineCount = 0;
            // The log level column is scanned only over the first quarter of the records. For
            // example, 1000 records give 250.0, so lines 1 to 250 are read. That count includes
            // lines skipped for being too short.
            double linesToScan = records.size() * 0.25;
                    
            boolean isLogLevelColumn = headerName.equals(LogElementType.LOG_LEVEL.getName());
            for (MultiElementLogLine line : records) {
                // The check runs before adding, so a column holds at most 26 labels.
                if (labelCount.size() > 25) {
                    break;
                }
                if (isLogLevelColumn) {
                    lineCount++;
                    if (lineCount > linesToScan) {
                        break;
                    }
                }
                List<LogLineElement> elements = line.getElements();
                // Records with fewer elements than this column index add nothing for it.
                if (col >= elements.size()) {
                    continue;
                }
                String value = elements.get(col).getContent();
                    if (value != null) {
                        value = value.trim();
                    }
                    value = (!StringUtil.isValid(value)) ? "-" : value;
                labelCount.put(value, labelCount.getOrDefault(value, 0) + 1);
            }
            List<String> labels = new ArrayList<>(labelCount.keySet());
            filterLabels.put(headerName, labels);
        }
        return filterLabels;
    }

    /**
     * Extract column filters from DataTables filterModel for server-side filtering.
     * Converts filterModel (header name -> selected values) to ColumnFilter list (column index -> selected value).
     * 
     * The filterModel from frontend contains header names as keys, but ColumnFilter needs column indices.
     * This method maps header names to their corresponding column indices.
     * 
     * @param dataTableEntity The datatable request entity containing filterModel
     * @param cyriZo The log sense object containing header information
     * @return List of ColumnFilter objects for server-side filtering
     */
    public static List<ColumnFilter> extractColumnFilters(DataTableEntity dataTableEntity, CyriZo cyriZo) {
        // Header names are mapped to indices by the same rules as buildHeaderIndexMap, so both
        // must change together or filters would hit the wrong column.
        List<ColumnFilter> filters = new ArrayList<>();
        
        if (dataTableEntity.getColumns() == null) {
            // With no columns in the request, no filters are built, even if a filterModel is
            // present.
            return filters;
        }
        
        // Build a map of header name -> column index (same logic as buildTableViewResponse)
        LogElementType[] headerTypes = cyriZo.getTableHeaderElements();
        String[] columnNames = cyriZo.getColumnNames();
        int noDataCount = 1;
        Map<String, Integer> nameToIndex = new HashMap<>();
        
        if (headerTypes != null) {
            for (int i = 0; i < headerTypes.length; i++) {
                LogElementType element = headerTypes[i];
                if (element == LogElementType.IGNORE) {
                    continue;
                }
                String headerName = (element == LogElementType.NO_DATA || element == LogElementType.UNKNOWN || element == LogElementType.NUMERIC) ? ("Column " + noDataCount++) : element.getName();
                nameToIndex.put(headerName, i);
            }
        } else if (columnNames != null) {
            for (int i = 0; i < columnNames.length; i++) {
                // With duplicate column names, the last index wins.
                nameToIndex.put(columnNames[i], i);
            }
        }
        
        // Now process the filterModel
        if (dataTableEntity.getFilterModel() != null) {
            // Names not found among the headers are dropped without notice. An empty value list
            // adds no filter for that column.
            for (Map.Entry<String, List<String>> entry : dataTableEntity.getFilterModel().entrySet()) {
                String columnName = entry.getKey(); // Header name like "Message", "Datetime", etc.
                Integer colIndex = nameToIndex.get(columnName);
                
                if (colIndex != null) {
                    for (String value : entry.getValue()) {
                        // Trim whitespace for consistency with search records
                        String normalized = (value != null) ? value.trim() : value;
                        // Each selected value becomes its own ColumnFilter on the same index. A
                        // null value stays null.
                        filters.add(new ColumnFilter(colIndex, normalized));
                    }
                }
            }
        }
        
        return filters;
    }

    /**
     * Pagination helper.
     */
    public static class PaginationRequest {
        /**
         * pageNumber is 1-based. Page 3 of size 10 gives from 20, and to(25) gives 25. from() can
         * exceed the total, so callers check it before indexing.
         */
        private final int pageNumber;
        private final int pageSize;
        
        public PaginationRequest(int pageNumber, int pageSize) {
            this.pageNumber = pageNumber;
            this.pageSize = pageSize;
        }

        public int from() {
            return (pageNumber - 1) * pageSize;
        }

        public int to(int totalSize) {
            return Math.min(from() + pageSize, totalSize);
        }
    }

    /**
     * Builds response for table view with pagination support.
     */
    private static void buildTableViewResponse(CyriZo cyriZo, int pageNumber, int pageSize, int draw, 
            String showErrors, DataTableEntity dataTableEntity, Map<String, Object> responseJson) {
        
        // recordsTotal reports all records, and recordsFiltered reports those left after the
        // showErrors filter.
        List<Map<String, Object>> data = new ArrayList<>();
        LogElementType[] headers = cyriZo.getTableHeaderElements();
        String[] columnNames = cyriZo.getColumnNames();
        List<MultiElementLogLine> records = cyriZo.getTableViewRecords();
        boolean isErrorsExists = CyriZoHTMLBuilder.isErrorsExists(cyriZo, showErrors);
        
        // A set showErrors with no error records yields the empty table, with headers but no rows.
        if (records == null || records.isEmpty() || (StringUtil.isValid(showErrors) && !isErrorsExists)) {
            buildEmptyTableResponse(draw, headers, columnNames, responseJson);
            return;
        }
        
        List<MultiElementLogLine> filteredRecords = new ArrayList<>();
        for (MultiElementLogLine line : records) {
            // Any valid showErrors value keeps only highlighted lines.
            if (StringUtil.isValid(showErrors) && line.getHighlight() == null) {
                continue;
            }
            filteredRecords.add(line);
        }
        
        int filteredCount = filteredRecords.size();
        
        // Apply sorting if specified
        if (dataTableEntity.getOrders() != null && !dataTableEntity.getOrders().isEmpty()) {
            // Only the first order entry is used. Its column index counts the shown columns, which
            // leave out IGNORE ones, so it is mapped to the element index through the header map.
            final int displayIndex = dataTableEntity.getOrders().get(0).getColumn();
            List<Integer> rawIndices = new ArrayList<>(buildHeaderIndexMap(headers, columnNames).keySet());
            final int sortIndex = (displayIndex >= 0 && displayIndex < rawIndices.size()) ? rawIndices.get(displayIndex) : displayIndex;
            final String sortDir = dataTableEntity.getOrders().get(0).getDir();
            // Comparison is case-insensitive text, so numeric cells order as strings, e.g. "10"
            // before "9". A missing element or any other exception makes the pair compare equal.
            filteredRecords.sort((a, b) -> {
                try {
                    String valA = a.getElements().get(sortIndex).getContent();
                    String valB = b.getElements().get(sortIndex).getContent();
                    if (valA == null) valA = "";
                    if (valB == null) valB = "";
                    return "asc".equalsIgnoreCase(sortDir) ? valA.compareToIgnoreCase(valB) : valB.compareToIgnoreCase(valA);
                } catch (Exception e) {
                    return 0;
                }
            });
        }
        
        Map<Integer, String> indexToHeaderMap = buildHeaderIndexMap(cyriZo.getTableHeaderElements(), cyriZo.getColumnNames());
        List<String> headerNames = new ArrayList<>(indexToHeaderMap.values());
        PaginationRequest pagination = new PaginationRequest(pageNumber, pageSize);
        int fromIndex = pagination.from();
        int toIndex = pagination.to(filteredCount);

        // If requested page is out of bounds, reset to first page
        if (fromIndex >= filteredCount) {
            // A page past the end falls back to page 1 rather than returning no rows. With zero
            // filtered records, from and to are both 0, so the loop adds nothing.
            pageNumber = 1;
            pagination = new PaginationRequest(pageNumber, pageSize);
            fromIndex = pagination.from();
            toIndex = pagination.to(filteredCount);
        }
        
        for (int i = fromIndex; i < toIndex; i++) {
            MultiElementLogLine line = filteredRecords.get(i);
            List<LogLineElement> elements = line.getElements();
            Map<String, Object> row = new LinkedHashMap<>();
            for (int j = 0; j < elements.size(); j++) {
                // Only indices present in the header map become row keys, so IGNORE columns never
                // reach the client.
                if (indexToHeaderMap.containsKey(j)) {
                    String header = indexToHeaderMap.get(j);
                    String content = elements.get(j).getContent();
                    // The Message value is always a list. It holds the content alone, the
                    // additional statements alone, or the content followed by the statements.
                    if ("Message".equals(header)) {
                        List<String> messageLines = elements.get(j).getAdditionalStatements();
                        
                        // Handle null or empty additionalStatements
                        if (messageLines == null || messageLines.isEmpty()) {
                            // An empty message becomes ["-"], so the client always gets at least
                            // one entry.
                            messageLines = Collections.singletonList(StringUtil.isValid(content) ? content : "-");
                        } else if (StringUtil.isValid(content)) {
                            // If there is a valid content and there are additionalStatements; we will send it as an array with content in the 1st index.
                            // This content was extracted from the message which means you missed the log statement creation.
                            // Hence, we will use this content to display in the UI along with other messages.                     
                            messageLines = new ArrayList<>(messageLines); // Create a new mutable list to prevent UnsupportedOperationException if the list is immutable, as add(0, ...) modifies the list in-place.
                            messageLines.add(0, content);
                        }
                        // else: messageLines remains as is (non-empty list with content possibly empty, but additionalStatements valid)
                        row.put("Message", messageLines);
                    } else {
                        // Blank content or a single space shows as "-".
                        if (!StringUtil.isValid(content) || " ".equals(content)) {
                            row.put(header, "-");
                        } else {
                            String trimmed = content.trim();
                            // Numeric detection: allow integers, decimals, optional sign
                            if (isNumeric(trimmed)) {
                                // Use Long for integers, Double for decimals
                                if (trimmed.contains(".") || trimmed.contains("e") || trimmed.contains("E")) {
                                    // Text with a decimal point or an exponent becomes a Double.
                                    // Other numeric text becomes a Long.
                                    row.put(header, Double.parseDouble(trimmed));
                                } else {
                                    try {
                                        row.put(header, Long.parseLong(trimmed));
                                    } catch (NumberFormatException e) {
                                        // Text that Double.parseDouble accepts but Long.parseLong
                                        // rejects stays as trimmed text. Examples are "NaN",
                                        // "Infinity" and "99999999999999999999".
                                        row.put(header, trimmed); // fallback if somehow fails
                                    }
                                }
                            } else {
                                row.put(header, trimmed);
                            }
                        }
                    }
                }
            }
            if (line.getHighlight() != null) {
                // DT_RowClass is the DataTables key for a CSS class on the row, and here it marks
                // highlighted lines.
                row.put("DT_RowClass", "bg-color-red has-error");
            }
            data.add(row);
        }
        
        responseJson.put("draw", draw);
        responseJson.put("recordsTotal", records.size());
        responseJson.put("recordsFiltered", filteredCount);
        responseJson.put("data", data);
        responseJson.put("tableHeaders", headerNames);
        responseJson.put("cyriZoView", "TABLE_VIEW");
    }

    /**
     * Helper to check if the content is numeric (integer, decimal, optional sign)
     */
    private static boolean isNumeric(String str) {
        // Anything Double.parseDouble accepts counts, including exponents and "NaN".
        if (str == null || str.isEmpty()) return false;
        try {
            // Accepts integers, decimals, optional sign
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Builds empty response for table view.
     */
    private static void buildEmptyTableResponse(int draw, LogElementType[] headers, String[] columnNames, Map<String, Object> responseJson) {
        List<String> headerNames = new ArrayList<>();
        int noDataCount = 1;
        if (headers != null) {
            for (LogElementType element : headers) {
                headerNames.add(element == LogElementType.NO_DATA || element == LogElementType.UNKNOWN ||
                        element == LogElementType.NUMERIC ? "Column " + noDataCount++ : element.getName());
            }
        } else if (columnNames != null) {
            headerNames.addAll(Arrays.asList(columnNames));
        }
        
        responseJson.put("draw", draw);
        responseJson.put("recordsTotal", 0);
        responseJson.put("recordsFiltered", 0);
        responseJson.put("data", Collections.emptyList());
        responseJson.put("tableHeaders", headerNames);
        responseJson.put("cyriZoView", "TABLE_VIEW");
    }

    /**
     * Builds response for list view with server-side pagination.
     * Supports filtering (showErrors).
     * 
     * @param cyriZo The CyriZo object containing the parsed logs
     * @param pageNumber Current page number (1-indexed)
     * @param pageSize Number of rows per page
     * @param draw DataTables draw counter for synchronization
     * @param searchString Search string for filtering records
     * @param showErrors Filter to show only Error/Exception records (if present)
     * @param responseJson Map to populate with response data
     */
    private static void buildListViewResponse(CyriZo cyriZo, int pageNumber, int pageSize, int draw, 
                                             String searchString, String showErrors, Map<String, Object> responseJson) {
        // Any exception here is caught locally and sets only the error key, without draw or
        // counts.
        AtomicInteger counter = new AtomicInteger();
        List<List<String>> data = new ArrayList<>();
        
        try {
            List<SingleElementLogLine> textViewRecords = cyriZo.getListViewRecords();
            boolean isErrorsExists = CyriZoHTMLBuilder.isErrorsExists(cyriZo, showErrors);
            
            // An empty or null list returns zero counts and a message, with no rows.
            if (null == textViewRecords || textViewRecords.isEmpty()) {
                String message = isErrorsExists ? "No Errors Found" : "No Data Found";
                responseJson.put("draw", draw);
                responseJson.put("recordsTotal", 0);
                responseJson.put("recordsFiltered", 0);
                responseJson.put("data", Collections.emptyList());
                responseJson.put("cyriZoView", "LIST_VIEW");
                responseJson.put("message", message);
                return;
            }
            
            // Apply showErrors filter
            int filteredCount = 0;
            List<SingleElementLogLine> filteredRecords = new ArrayList<>();
            
            for (SingleElementLogLine logLine : textViewRecords) {
                // Filter by showErrors if specified
                if (StringUtil.isValid(showErrors) && logLine.getHighlight() == null) {
                    continue;
                }
                
                // searchString is already applied in the doProcess search step
                
                filteredRecords.add(logLine);
            }
            filteredCount = filteredRecords.size();
            
            // Apply pagination
            PaginationRequest pagination = new PaginationRequest(pageNumber, pageSize);
            // Unlike the table view, an out-of-range page is not reset, and the loop adds no rows.
            int fromIndex = pagination.from();
            int toIndex = pagination.to(filteredCount);
            
            for (int i = fromIndex; i < toIndex; i++) {
                SingleElementLogLine logLine = filteredRecords.get(i);
                StringBuilder line = new StringBuilder();
                // The number shown is the position in the filtered list, not the line's place in
                // the file. After filtering, the numbers run consecutively from 1.
                line.append("<span class=\"line-number\">").append(i + 1).append("</span>");
                // A null highlight gives plain text, and ERROR_WITHOUT_ICON gives the error
                // colour. Any other highlight also adds has-error.
                if (logLine.getHighlight() == null) {
                    line.append("<p class=\"log-text\">");
                } else if (logLine.getHighlight() == Highlight.ERROR_WITHOUT_ICON) {
                    line.append("<p class=\"log-text font-color-error-400\">");
                } else {
                    line.append("<p class=\"log-text font-color-error-400 has-error\">");
                }
                line.append(SecurityUtil.forHtmlContent(logLine.getContent())).append("</p>");
                // Each row is a one-cell list, matching a single-column table.
                data.add(Collections.singletonList(line.toString()));
            }
            
            responseJson.put("draw", draw);
            responseJson.put("recordsTotal", textViewRecords.size());
            responseJson.put("recordsFiltered", filteredCount);
            responseJson.put("data", data);
            responseJson.put("cyriZoView", "LIST_VIEW");
        } catch (Exception e) {
            s_logger.error("Failed to build logs list view response: " + ExceptionUtil.getDetails(e));
            responseJson.put("error", "Internal error while processing list view");
        }
    }

    /**
     * Gets the date format for X-axis labels based on duration.
     */
    public static String getDateFormat(long durationInMillis) {
        // The duration is cut to whole hours before lookup, so 5,400,000 ms becomes "1". Any
        // failure gives "HH:mm".
        try {
            return M3LandingPageHTMLBuilder.getDateFormat(String.valueOf(Duration.ofMillis(durationInMillis).toHours()));
        } catch (Exception e) {
            s_logger.error("Failed to get date format for X-axis labels: " + ExceptionUtil.getDetails(e));
            return "HH:mm";
        }
    }
}
