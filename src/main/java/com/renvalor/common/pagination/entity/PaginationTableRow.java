/*
 * Holds one row of the paginated report table as display-ready strings, plus raw values used for
 * sorting. PaginationDAO creates it with the no-arg constructor and fills it through the setters,
 * setting either the GC columns (throughput, pause times) or the FT columns (thread dumps, count,
 * groups), so the other kind stays null. The dataOrder fields keep numeric or status values next
 * to the formatted text, and DT_RowId holds the row identifier that is read and written through
 * getRowId and setRowId.
 */
package com.renvalor.common.pagination.entity;

public class PaginationTableRow {

    private String checkBox;
    private String date;
    private String origin;
    private String fileName;
    private String throughput;
    private String avgPauseTime;
    private String maxPauseTime;
    private String status;
    private String deleteBttn;

    //Ordering avg pause time based on complete value instead of string (time)
    private Float dataOrderAvgPauseTime;
    /**
     * Set from the same Float as maxPauseTime, so sorting follows the number rather than the
     * formatted text.
     */
    private Float dataOrderMaxPauseTime;
    /**
     * Filled from PaginationUtility.getDataOrderStatus for both report kinds, to order the status
     * column.
     */
    private String dataOrderStatus;

    //FT specific columns
    private String threadDumps;
    private String threadCount;
    private String threadGroups;
    /**
     * Set for both GC and FT rows by the tag-button builders, despite sitting under the FT
     * heading.
     */
    private String tags;

    //Common
    private Integer id;
    private String  type;
    /**
     * Filled by PaginationDAO in the form "Report-<display text>-<id>".
     */
    private String  DT_RowId;

    /**
     * Used by PaginationDAO, which then calls the setters one by one.
     */
    public PaginationTableRow() {}

    /**
     * Sets 16 display and sort fields but leaves id, type and DT_RowId null, so these must be set
     * separately.
     */
    public PaginationTableRow(String checkBox, String date, String origin, String fileName, String throughput,
            String avgPauseTime, String maxPauseTime, String status, String deleteBttn, Float dataOrderAvgPauseTime, Float dataOrderMaxPauseTime, String dataOrderStatus,
            String threadDumps, String threadCount, String threadGroups, String tags) {
        super();
        this.checkBox = checkBox;
        this.date = date;
        this.origin = origin;
        this.fileName = fileName;
        this.throughput = throughput;
        this.avgPauseTime = avgPauseTime;
        this.maxPauseTime = maxPauseTime;
        this.status = status;
        this.deleteBttn = deleteBttn;
        this.dataOrderAvgPauseTime = dataOrderAvgPauseTime;
        this.dataOrderMaxPauseTime = dataOrderMaxPauseTime;
        this.dataOrderStatus = dataOrderStatus;
        this.threadDumps = threadDumps;
        this.threadCount = threadCount;
        this.threadGroups = threadGroups;
        this.tags = tags;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getThroughput() {
        return throughput;
    }

    public void setThroughput(String throughput) {
        this.throughput = throughput;
    }

    public String getAvgPauseTime() {
        return avgPauseTime;
    }

    public void setAvgPauseTime(String avgPauseTime) {
        this.avgPauseTime = avgPauseTime;
    }

    public String getMaxPauseTime() {
		return maxPauseTime;
	}

	public void setMaxPauseTime(String maxPauseTime) {
		this.maxPauseTime = maxPauseTime;
	}

	public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCheckBox() {
        return checkBox;
    }

    public void setCheckBox(String checkBox) {
        this.checkBox = checkBox;
    }

    public String getDeleteBttn() {
        return deleteBttn;
    }

    public void setDeleteBttn(String deleteBttn) {
        this.deleteBttn = deleteBttn;
    }

	public Float getDataOrderAvgPauseTime() {
		return dataOrderAvgPauseTime;
	}

	public void setDataOrderAvgPauseTime(Float dataOrderAvgPauseTime) {
		this.dataOrderAvgPauseTime = dataOrderAvgPauseTime;
	}

	public Float getDataOrderMaxPauseTime() {
		return dataOrderMaxPauseTime;
	}

	public void setDataOrderMaxPauseTime(Float dataOrderMaxPauseTime) {
		this.dataOrderMaxPauseTime = dataOrderMaxPauseTime;
	}

	public String getDataOrderStatus() {
		return dataOrderStatus;
	}

	public void setDataOrderStatus(String dataOrderStatus) {
		this.dataOrderStatus = dataOrderStatus;
	}

	public String getThreadDumps() {
		return threadDumps;
	}

	public void setThreadDumps(String threadDumps) {
		this.threadDumps = threadDumps;
	}

	public String getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(String threadCount) {
		this.threadCount = threadCount;
	}

	public String getThreadGroups() {
		return threadGroups;
	}

	public void setThreadGroups(String threadGroups) {
		this.threadGroups = threadGroups;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The accessor pair is named rowId while the field is DT_RowId. Both read and write the same
	 * value.
	 */
	public String getRowId() {
		return DT_RowId;
	}

	public void setRowId(String rowId) {
		DT_RowId = rowId;
	}

}
