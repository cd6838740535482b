/*
 * Narrows a parsed log (CyriZo) to the records a user asks for, in two stages that search runs in
 * order: column filters first, then a text match on whatever the filters left. The view picks
 * which record list is used: TABLE_VIEW works on table rows made of elements, and any other view
 * works on list-view lines. The table-view stages and the list-view search each build a new CyriZo
 * and leave the input unchanged, while the list-view filter returns its input as it is.
 */
package io.cyrizo.search;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleElementLogLine;
import io.cyrizo.parser.DynamicDelimiterDetector;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CyriZoSearchEngine {
    private static final Logger s_logger = LogManager.getLogger(DynamicDelimiterDetector.class);

    /**
     * If there are no filters and searchText is not valid, the same instance that was passed in is
     * returned. A null view counts as a non-table view, so it takes the list-view path.
     */
    public static CyriZo search(CyriZo cyriZo, String searchText, MatchCriteria matchCriteria, List<ColumnFilter> columnFilters, CyriZoView view) {
        long startTime = System.currentTimeMillis();
        CyriZo searchResult = cyriZo;
        try{
            if(columnFilters != null && columnFilters.size() > 0){
                searchResult = CyriZoView.TABLE_VIEW == view ? filterMultiElementLog(cyriZo, columnFilters) : filterSingleElementLog(cyriZo, columnFilters);
            }
            if(StringUtil.isValid(searchText)){
                searchResult = CyriZoView.TABLE_VIEW == view ? searchMultiElementLog(searchResult, searchText, matchCriteria) : searchSingleElementLog(searchResult, searchText, matchCriteria);
            }
        }
        catch(Exception e){
            // A failure in either stage ends here with a copy of the input's data and no records,
            // never a partial result. Examples are a row with a null element list or a negative
            // column index in the table filter.
            s_logger.error("Failed to search: " + searchText + ", due to:  " + ExceptionUtil.getDetails(e));
            searchResult = new CyriZo();
            searchResult.copyAllDataNoRecords(cyriZo);
        }
        finally {
            // This is in finally so the elapsed time is logged whether or not the search failed.
            s_logger.error("Time taken to parse: " + (System.currentTimeMillis() - startTime) + " (ms)");
        }
        return searchResult;
    }


    /**
     * Keeps the list-view lines whose content matches, in input order. The result holds only those
     * records and copies nothing else from the input.
     */
    private static CyriZo searchSingleElementLog(CyriZo cyriZo, String searchText, MatchCriteria matchCriteria) {
        if(matchCriteria == null){
            matchCriteria = MatchCriteria.NONE;
        }
        CyriZo searchResult = new CyriZo();
        List<SingleElementLogLine> records = cyriZo.getListViewRecords();
        for (io.cyrizo.entity.SingleElementLogLine singleElementLogLine : records) {
            if(MatchCriteria.isMatch(singleElementLogLine.getContent(), searchText, matchCriteria)){
                searchResult.addTextViewRecord(singleElementLogLine);
            }
        }
        return searchResult;
    }

    /**
     * A row is kept when the content of any of its elements, or any of their additional
     * statements, matches. It is added once, at its first hit, so rows never repeat and they keep
     * their input order. Rows with a null element list are skipped.
     */
    private static CyriZo searchMultiElementLog(CyriZo cyriZo, String searchText, MatchCriteria matchCriteria) {
        if(matchCriteria == null){
            matchCriteria = MatchCriteria.NONE;
        }
        CyriZo searchResult = new CyriZo();
        searchResult.copyAllDataNoRecords(cyriZo);
        List<MultiElementLogLine> records = cyriZo.getTableViewRecords();
        for (MultiElementLogLine multiElementLogLine : records) {
            List<LogLineElement> logLineElements = multiElementLogLine.getElements();
            if(logLineElements == null){
                continue;
            }
            elementLoop:
            for (LogLineElement logLineElement : logLineElements) {
                if(MatchCriteria.isMatch(logLineElement.getContent(), searchText, matchCriteria)){
                    searchResult.addTableViewRecord(multiElementLogLine);
                    // A plain break is enough here because it already leaves the element loop.
                    break;
                }
                List<String> additionalStatements = logLineElement.getAdditionalStatements();
                if(additionalStatements == null){
                    continue;
                }
                for(String additionalStatement: additionalStatements){
                    if(MatchCriteria.isMatch(additionalStatement, searchText, matchCriteria)){
                        searchResult.addTableViewRecord(multiElementLogLine);
                        // The labelled break is needed here. A plain break would only leave the
                        // statements loop, and a later element could then add the same row a
                        // second time.
                        break elementLoop;
                    }
                }
            }
        }
        return searchResult;
    }

    private static CyriZo filterSingleElementLog(CyriZo cyriZo, List<ColumnFilter> columnFilters) {
        return cyriZo;
    }

    /**
     * Normalizes a cell value for filter matching: trim, and treat blank or "-" as "-".
     * Used so that "-", "", " ", and null are all considered the same for filtering.
     */
    private static String normalizeForFilter(String s) {
        if (s == null) return "-";
        String t = s.trim();
        if (t.isEmpty() || "-".equals(t)) {
            return "-";
        }
        return t;
    }

    /**
     * Filters on the same column index are ORed, and filters on different columns are ANDed. For
     * example, filters (2,"ERROR"), (2,"WARN"), (3," ") give {2:{ERROR,WARN}, 3:{-}}. A row whose
     * element 2 is "WARN" and whose element 3 is empty passes. A row whose element 2 is "INFO"
     * fails.
     */
    private static CyriZo filterMultiElementLog(CyriZo cyriZo, List<ColumnFilter> columnFilters) {
        CyriZo searchResult = new CyriZo();
        searchResult.copyAllDataNoRecords(cyriZo);
        List<MultiElementLogLine> records = cyriZo.getTableViewRecords();

        Map<Integer, Set<String>> filterMap = new HashMap<>();

        for (ColumnFilter filter : columnFilters) {
            filterMap
                    .computeIfAbsent(filter.getColumnIndex(), k -> new HashSet<>())
                    .add(normalizeForFilter(filter.getFilterText()));
        }

        for (MultiElementLogLine logLine : records) {

            boolean matchesAllColumns = true;

            // The HashMap's iteration order doesn't matter, because every entry has to match.
            for (Map.Entry<Integer, Set<String>> entry : filterMap.entrySet()) {

                int index = entry.getKey();

                // A row with too few elements fails any filter on a column it lacks. For example,
                // a filter on column 5 rejects a row with four elements.
                if (index >= logLine.getElements().size()) {
                    matchesAllColumns = false;
                    break;
                }

                LogLineElement elem = logLine.getElements().get(index);

                // A null element is treated like an empty cell, so it matches a filter text of
                // "-", blank or null.
                String content = (elem != null) ? elem.getContent() : null;
                String normalizedContent = normalizeForFilter(content);

                Set<String> allowedValues = entry.getValue();

                if (!allowedValues.contains(normalizedContent)) {
                    matchesAllColumns = false;
                    break;
                }
            }

            if (matchesAllColumns) {
                searchResult.addTableViewRecord(logLine);
            }
        }

        return searchResult;
    }

}
