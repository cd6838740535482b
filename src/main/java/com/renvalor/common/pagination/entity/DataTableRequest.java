/*
 * Holds one table page request as plain fields with getters and setters and no checks, so every
 * value arrives exactly as given. The int fields start, length and userId are 0 until set, and the
 * object fields are null. The nested Search, Order and Column types each hold one value: the
 * search text, one sort entry and one column name.
 */
package com.renvalor.common.pagination.entity;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.util.App;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A page request of the report-history data table (read from the JSON request body): which
 * table (module), whose rows, the search text, the sort order and the page window.
 */
public class DataTableRequest {
    private App app;
    private int userId;
    private PaginationTable module;
    private ReportType reportType;
    private Search search;
    private List<Order> orders;
    private List<Column> columns;
    /**
     * start and length have no range check, so a negative or zero value is passed on unchanged to
     * whatever reads them.
     */
    private int start;
    private int length;
    /**
     * Java serialization skips transient fields, and Gson also skips them by default, so this
     * field is never filled from JSON and stays null until setRequest is called.
     */
    private transient HttpServletRequest request;

    public static class Search {
        private String value;

        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
    }

    public static class Order {
        /**
         * The sort column is an int position, not a name, and nothing here checks it against the
         * columns list.
         */
        private int column;
        /**
         * The direction is stored as free text, and no value is checked or normalised here.
         */
        private String dir;

        public int getColumn() { return column; }
        public void setColumn(int column) { this.column = column; }
        public String getDir() { return dir; }
        public void setDir(String dir) { this.dir = dir; }
    }

    public static class Column {
        private String name;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    public App getApp() { return app; }
    public void setApp(App app) { this.app = app; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public PaginationTable getModule() { return module; }
    public void setModule(PaginationTable module) { this.module = module; }
    public ReportType getReportType() { return reportType; }
    public void setReportType(ReportType reportType) { this.reportType = reportType; }
    public Search getSearch() { return search; }
    public void setSearch(Search search) { this.search = search; }
    public List<Order> getOrders() { return orders; }
    public void setOrders(List<Order> orders) { this.orders = orders; }
    public List<Column> getColumns() { return columns; }
    public void setColumns(List<Column> columns) { this.columns = columns; }
    public int getStart() { return start; }
    public void setStart(int start) { this.start = start; }
    public int getLength() { return length; }
    public void setLength(int length) { this.length = length; }
    public HttpServletRequest getRequest() { return request; }
    public void setRequest(HttpServletRequest request) { this.request = request; }
}
