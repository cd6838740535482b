package io.cyrizo.search;

/**
 * An exact-match filter on one column of a table-view record. columnIndex is a zero-based position
 * in the record's elements list.
 */
public class ColumnFilter {
    private int columnIndex;
    private String filterText;

    public ColumnFilter(int columnIndex, String filterText) {
        this.columnIndex = columnIndex;
        this.filterText = filterText;
    }

    /** @return the columnIndex */
    public int getColumnIndex() {
        return columnIndex;
    }

    /** @param columnIndex the columnIndex to set */
    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    /** @return the filterText */
    public String getFilterText() {
        return filterText;
    }

    /** @param filterText the filterText to set */
    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }
}
