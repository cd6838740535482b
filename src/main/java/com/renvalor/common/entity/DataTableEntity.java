/*
 * Carries one paging request from a log table. The window, search, order and column lists describe
 * what to return, and fileName, showErrors and filterModel narrow the rows. Only getters are
 * declared, so nothing in the class changes a value after it is set.
 */
package com.renvalor.common.entity;

import java.util.List;
import java.util.Map;

/**
 * A page request of a log data table: the window (draw, start, length), the search, the sort
 * order, the columns and the per-column filters (header name to accepted values).
 */
public class DataTableEntity {
    private int draw;
    private int start;
    private int length;
    /**
     * The regex and caseSensitive flags say how value should be matched.
     */
    private Search search;
    /**
     * A list, so the rows can be sorted by more than one column in turn; dir holds the direction
     * text as received.
     */
    private List<Order> orders;
    private List<Column> columns;
    private String fileName;
    /**
     * A String rather than a boolean, so it is read as text.
     */
    private String showErrors;
    /**
     * Maps each header name to its accepted values; a header with no key has no filter.
     */
    private Map<String, List<String>> filterModel;

    public static class Search {
        private String value;
        private boolean regex;
        private boolean caseSensitive;

        public String getValue() { return value; }
        public boolean isRegex() { return regex; }
        public boolean isCaseSensitive() { return caseSensitive; }
    }

    public static class Order {
        private int column;
        private String dir;

        public int getColumn() { return column; }
        public String getDir() { return dir; }
    }

    /**
     * Each column has a data key and a separate name.
     */
    public static class Column {
        private String data;
        private String name;

        public String getData() { return data; }
        public String getName() { return name; }
    }

    public int getDraw() { return draw; }
    public int getStart() { return start; }
    public int getLength() { return length; }
    public Search getSearch() { return search; }
    public List<Order> getOrders() { return orders; }
    public List<Column> getColumns() { return columns; }
    public String getFileName() { return fileName; }
    public String getShowErrors() { return showErrors; }
    public Map<String, List<String>> getFilterModel() { return filterModel; }
}
