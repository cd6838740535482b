package io.cyrizo.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Contains the generated TableView, analytics and data required in browsing a Log File.
 */
public class CyriZo {

	/**
	 * The default rendering view when loading this data
	 */
	private CyriZoView cyriZoView;
	private LogElementType[] tableHeaderElements;
	/**
	 * The column names of the table header row
	 */
	private String[] columnNames;
	private LogMetaData metaData = new LogMetaData();
	private LogAnalytics textViewLogAnalytics = new LogAnalytics();
	private LogAnalytics tableViewLogAnalytics = new LogAnalytics();
	private List<SingleElementLogLine> textViewRecords;
	private List<MultiElementLogLine> tableViewRecords;
	private Map<String, List<String>> filterLabels;

	public CyriZo() {
	}

	/**
	 * metaData is initialized at its declaration, so the file name is recorded here.
	 */
	public CyriZo(final String logFileName) {
		if (metaData != null) {
			metaData.setLogFileName(logFileName);
		}
	}

    /**
     * Merges current state of the instance with the data from the another instance, making it a superset.
     *
     * @param another
     */
    public void merge(final CyriZo another)
    {
        // A null argument leaves this instance unchanged.
        if (another == null)
            return;

        if (tableHeaderElements == null)
        {
            // Takes the other array by reference, so later in-place header merges also change it
            // for the other instance.
            tableHeaderElements = another.tableHeaderElements;
        }
        else
        {
            merge( tableHeaderElements, another.tableHeaderElements );
        }

        // Column names are taken only when none are set here and are never combined.
        if (columnNames == null)
        {
            columnNames = another.columnNames;
        }

        metaData.merge( another.metaData );
        // This instance's view decides which records are merged. Any view other than TABLE_VIEW,
        // including null, merges text records, and the other view's records are ignored. Analytics
        // are merged only when the other instance has records of that view.
        if (cyriZoView == CyriZoView.TABLE_VIEW)
        {
            if (tableViewRecords == null)
            {
                tableViewRecords = new ArrayList<>();
            }
            if (another.tableViewRecords != null)
            {
                tableViewRecords.addAll( another.tableViewRecords );
                tableViewLogAnalytics.merge( another.tableViewLogAnalytics );
            }
        }
        else
        {
            if (textViewRecords == null)
            {
                textViewRecords = new ArrayList<>();
            }
            if (another.textViewRecords != null)
            {
                textViewRecords.addAll( another.textViewRecords );
                textViewLogAnalytics.merge( another.textViewLogAnalytics );
            }
        }

    }

    /**
     * Replaces header element types that can still be updated with the corresponding types from the other header that can no longer be updated.
     *
     * @param thisTableHeaderElements
     *            this object header element types to be modified
     * @param anotherTableHeaderElements
     *            another object header element types given
     */
    private void merge(final LogElementType[] thisTableHeaderElements, final LogElementType[] anotherTableHeaderElements)
    {
        // Positions are compared one by one up to the shorter length; extra positions keep their
        // current types. For example, [A updatable, B] merged with [A2 fixed] becomes [A2, B].
        if (thisTableHeaderElements == null || anotherTableHeaderElements == null)
        {
            return;
        }

        int length = Math.min( thisTableHeaderElements.length, anotherTableHeaderElements.length );

        for (int i = 0; i < length; i++)
        {
            final LogElementType current = thisTableHeaderElements[i];
            LogElementType candidate = anotherTableHeaderElements[i];
            // Only an updatable type is replaced, and only by one that is final, so settled
            // columns never revert.
            if (current != null && candidate != null && current.canBeUpdated() && !candidate.canBeUpdated())
            {
                thisTableHeaderElements[i] = candidate;
            }
        }
    }

	/**
	 * TextView record is a line in the Log File
	 * 
	 * @param aLogLine
	 */
	public void addTextViewRecord(SingleElementLogLine aLogLine) {
		if (textViewRecords == null) {
			textViewRecords = new ArrayList<>();
		}
		textViewRecords.add(aLogLine);
		// aLogLine must be non-null, since it is counted right after being stored.
		aLogLine.incProcessedLines( this );
	}

	/**
	 * TableView record is a line in the Log File
	 * 
	 * @param aLogLine
	 */
	public void addTableViewRecord(MultiElementLogLine aLogLine) {
		if (tableViewRecords == null) {
			tableViewRecords = new ArrayList<>();
		}
		// A null line is skipped, but the list is still created, so the count reads 0 rather than
		// from a null list.
		if (aLogLine != null) {
			tableViewRecords.add(aLogLine);
			aLogLine.incProcessedLines( this );
		}
	}

	/**
	 * Shares references rather than copying them, so later changes to metaData or analytics show
	 * in both instances. Records, column names, view and filter labels are not taken.
	 */
	public void copyAllDataNoRecords(CyriZo parent) {
		tableHeaderElements = parent.tableHeaderElements;
		metaData = parent.metaData;
		tableViewLogAnalytics = parent.tableViewLogAnalytics;
		textViewLogAnalytics = parent.textViewLogAnalytics;
	}

	public long textRecordsCount() {
		return textViewRecords != null ? textViewRecords.size() : 0;
	}

	public long tableRecordsCount() {
		return tableViewRecords != null ? tableViewRecords.size() : 0;
	}

	public LogElementType[] getTableHeaderElements() {
		return this.tableHeaderElements;
	}

	public void setTableHeaderElements(LogElementType[] elementTypes) {
		this.tableHeaderElements = elementTypes;
	}

	public int tableHeaderElementsSize() {
		return tableHeaderElements != null ? tableHeaderElements.length : 0;
	}

	public List<SingleElementLogLine> getListViewRecords() {
		return textViewRecords;
	}

	public void setListViewRecords(List<SingleElementLogLine> logLines) {
		this.textViewRecords = logLines;
	}

	public List<MultiElementLogLine> getTableViewRecords() {
		return tableViewRecords;
	}

	public void setTableViewRecords(List<MultiElementLogLine> multiElementslogLines) {
		this.tableViewRecords = multiElementslogLines;
	}

	/** statistics */
	public LogAnalytics getTextViewLogAnalytics() {
		return this.textViewLogAnalytics;
	}

	public void setTextViewLogAnalytics(LogAnalytics logStats) {
		this.textViewLogAnalytics = logStats;
	}

	/** statistics */
	public LogAnalytics getTableViewLogAnalytics() {
		return this.tableViewLogAnalytics;
	}

	public void setTableViewLogAnalytics(LogAnalytics logStats) {
		this.tableViewLogAnalytics = logStats;
	}

	public LogMetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(LogMetaData metaData) {
		this.metaData = metaData;
	}

	public CyriZoView getCyriZoView() {
		return cyriZoView;
	}

	public void setCyriZoView(CyriZoView cyriZoView) {
		this.cyriZoView = cyriZoView;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}

	/**
	 * Only TABLE_VIEW uses table analytics. LIST_VIEW, RAW_VIEW and a null view all count into
	 * text analytics.
	 */
	private LogAnalytics selectLogAnalytics() {
		return this.cyriZoView == CyriZoView.TABLE_VIEW ? tableViewLogAnalytics : textViewLogAnalytics;
	}

	/**
	 * Increment overall log line count processing so far.
	 *
	 * @return The current overall log line count processing so far.
	 */
	public long incProcessedLineCount() {
		LogAnalytics la = selectLogAnalytics();
		return la.incProcessedLineCount();
	}

	/**
	 * Increment overall log line count processing so far.
	 *
	 * @return The current overall log line count processing so far.
	 */
	public long incProcessedLineCount(int processedLinesCount) {
		LogAnalytics la = selectLogAnalytics();
		return la.incProcessedLineCount(processedLinesCount);
	}

	/**
	 * Sets the total number of raw lines in the metadata.
	 *
	 * @param totalRawLines
	 */
	public void setTotalRawLines(long totalRawLines) {
		// Stored in metaData, so merging keeps the larger total.
		metaData.setTotalRawLines(totalRawLines);
	}

	public long getTotalRawLines() {
		return metaData.getTotalRawLines();
	}

	/**
	 * @return the total processed lines of the analytics of the current view
	 */
	public long getTotalProcessedLines() {
		LogAnalytics la = selectLogAnalytics();
		return la.getTotalProcessedLines();
	}

	public void setTotalProcessedLines(long totalProcessedLines) {
		LogAnalytics la = selectLogAnalytics();
		la.setTotalProcessedLines(totalProcessedLines);
	}

	public Map<String, List<String>> getFilterLabels() {
		return filterLabels;
	}

	public void setFilterLabels(Map<String, List<String>> filterLabels) {
		this.filterLabels = filterLabels;
	}

}
