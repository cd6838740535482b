/*
 * Mutable bean that ReportHistoryServlet writes as JSON with Gson. On success it carries status,
 * the two counts and data; on failure it carries status false and error.
 */
package com.renvalor.common.pagination.entity;

import java.util.List;

/**
 * Answer to a data-table page request: the rows and their counts, or the error.
 */
public class PaginationResponse {
    /**
     * Boxed Boolean, so an unset status stays null and Gson leaves it out of the JSON, while the
     * int counts default to 0.
     */
    private Boolean status;
    private int recordsTotal;
    private int recordsFiltered;
    /**
     * The wildcard type accepts a list of any row type.
     */
    private List<? extends Object> data;
    private String error;
    private Object errorData;
    private Boolean reportDataExists;

    public Boolean getStatus() { return status; }
    public void setStatus(Boolean status) { this.status = status; }
    public int getRecordsTotal() { return recordsTotal; }
    public void setRecordsTotal(int recordsTotal) { this.recordsTotal = recordsTotal; }
    public int getRecordsFiltered() { return recordsFiltered; }
    public void setRecordsFiltered(int recordsFiltered) { this.recordsFiltered = recordsFiltered; }
    public List<? extends Object> getData() { return data; }
    public void setData(List<? extends Object> data) { this.data = data; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    public Object getErrorData() { return errorData; }
    public void setErrorData(Object errorData) { this.errorData = errorData; }
    public Boolean getReportDataExists() { return reportDataExists; }
    public void setReportDataExists(Boolean reportDataExists) { this.reportDataExists = reportDataExists; }
}
